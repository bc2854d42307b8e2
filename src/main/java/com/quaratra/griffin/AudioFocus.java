/*
 * Records focus and screen events in one static list, guarded by synchronized methods, that
 * decides when background music may start. The screen receiver and the window focus callback add
 * events, the query methods read the history, and clearEvents empties it. setAppContext must run
 * first, because gaining focus while WAITING is recorded sends a broadcast through the stored
 * context.
 */
package com.quaratra.griffin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AudioFocus
{
	private static Context appContext;

	private static List<FocusEvent> focusEvents = new ArrayList<FocusEvent>();

	public static class ScreenReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			// Only the three screen actions add events; any other action is ignored.
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
			{
				addEvent(FocusEvent.SCREENOFF);
			}
			else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
			{
				addEvent(FocusEvent.SCREENON);
			}
			else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT))
			{
				addEvent(FocusEvent.USERPRESENT);
			}
		}
	}

	public enum FocusEvent
	{
		FOCUS,
		UNFOCUS,
		WAITING,
		SCREENON,
		SCREENOFF,
		USERPRESENT
	}

	// Keeps a history of the state changes of the app until cleared.
	public static synchronized void addEvent(FocusEvent event) {
		focusEvents.add(event);
	}

	// Checks the last event recorded; false when nothing is recorded.
	public static synchronized boolean isLastEvent(FocusEvent event) {
		return !focusEvents.isEmpty() && focusEvents.get(focusEvents.size() - 1) == event;
	}

	public static void onWindowFocusChanged(final boolean hasFocus) {
		// The wait is checked before FOCUS is added. So each time focus is gained, the restart
		// broadcast goes out while WAITING stays in the history and music is not muted.
		if (hasFocus && isWaitingForFocus()) {
			appContext.sendBroadcast(new Intent("com.quaratra.music.restart"));
		}
		if (hasFocus) {
			addEvent(FocusEvent.FOCUS);
		} else {
			addEvent(FocusEvent.UNFOCUS);
		}
	}


	// Clears the recorded events.
	public static synchronized void clearEvents() {
		focusEvents.clear();
	}

	public static synchronized boolean shouldPlayBackgroundMusic() {
		return !Cocos2dxActivity.isBackgroundMusicPlaying() && !PlatformUtils.getBooleanPreference("muteMusic");
	}

	public static synchronized boolean isWaitingForFocus() {
		return focusEvents.contains(FocusEvent.WAITING) && !PlatformUtils.getBooleanPreference("muteMusic");
	}

	public static synchronized boolean isUnfocusedOrScreenOff() {
		// An UNFOCUS anywhere in the history counts, but a screen-off counts only while it is the
		// latest event.
		return focusEvents.contains(FocusEvent.UNFOCUS) || isLastEvent(FocusEvent.SCREENOFF);
	}

	public static void setAppContext(final Context context) {
		appContext = context;
	}
}
