/*
 * Checks how background music follows window focus, the mute preference, screen broadcasts and
 * volume keys, through AudioFocus and the static music state of Cocos2dxActivity. Because that
 * state is static, tests stop the music with Cocos2dxActivity.end before measuring, and the
 * AudioFocus history is cleared after each test.
 */
package com.quaratra.village;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.quaratra.griffin.AudioFocus;
import com.quaratra.griffin.PlatformUtils;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {
    @After
    public void forgetFocusHistory() {
        // The event history is static and would otherwise carry into the next test.
        AudioFocus.clearEvents();
    }

    @Test
    public void musicWaitsForFocusAndFocusRestartsIt() {
        ActivityController<? extends Activity> controller = Launcher.launch();
        controller.windowFocusChanged(false);
        Cocos2dxActivity.end();

        // Resuming without window focus leaves music off and records WAITING.
        controller.pause().resume();
        assertFalse(Cocos2dxActivity.isBackgroundMusicPlaying());
        assertTrue(AudioFocus.isLastEvent(AudioFocus.FocusEvent.WAITING));

        controller.windowFocusChanged(true);
        // Regaining focus restarts the music through the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Cocos2dxActivity.isBackgroundMusicPlaying());
    }

    @Test
    public void muteMusicKeepsItSilent() {
        // Written before launch so the activity is muted from its first start.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("muteMusic", true).commit();
        Cocos2dxActivity.end();
        ActivityController<? extends Activity> controller = Launcher.launch();
        assertFalse(Cocos2dxActivity.isBackgroundMusicPlaying());

        controller.windowFocusChanged(false);
        controller.pause().resume();
        controller.windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Cocos2dxActivity.isBackgroundMusicPlaying());
        // Muted music never waits for focus.
        assertFalse(AudioFocus.isWaitingForFocus());
    }

    @Test
    public void screenBroadcastsAreRecorded() {
        Activity activity = Launcher.launch().get();
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        // Screen off counts as unfocused until screen on arrives.
        assertTrue(AudioFocus.isUnfocusedOrScreenOff());

        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AudioFocus.isUnfocusedOrScreenOff());
        assertTrue(AudioFocus.isLastEvent(AudioFocus.FocusEvent.SCREENON));

        activity.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AudioFocus.isLastEvent(AudioFocus.FocusEvent.USERPRESENT));
    }

    @Test
    public void volumeKeysChangeTheMusicStream() {
        Activity activity = Launcher.launch().get();
        AudioManager audio = (AudioManager) activity.getSystemService(Activity.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);

        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        // Volume keys step STREAM_MUSIC by one from 5. Other keys are not handled and return
        // false.
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
    }
}
