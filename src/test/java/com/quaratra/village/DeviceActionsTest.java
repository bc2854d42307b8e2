/*
 * Checks the device-facing calls of PlatformUtils on a launched game under Robolectric, reading
 * their effects from shadow services, started intents and the recorded game calls. Each test
 * launches its own activity. GameLibrary.calls is cleared before each test so counts cover only
 * that test.
 */
package com.quaratra.village;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.quaratra.griffin.PlatformUtils;

import game.GameLibrary;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.cocos2dx.lib.Cocos2dxBitmap;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class DeviceActionsTest {
    @Before
    public void forgetGameCalls() {
        GameLibrary.calls.clear();
    }

    @Test
    public void pushRegistrationAsksForTheSender() {
        Activity activity = Launcher.launch().get();
        PlatformUtils.registerForPush();
        Intent registration = shadowOf(activity).getNextStartedService();
        // Registration goes out as a started service carrying the REGISTER action, not as an
        // activity.
        assertEquals("com.google.android.c2dm.intent.REGISTER", registration.getAction());
        assertEquals("push-sender@mail.example", registration.getStringExtra("sender"));
    }

    @Test
    public void textIsBrokenIntoLinesThatFit() {
        Launcher.launch();
        String text = "The village needs more wood before winter comes\nBuild a mill";
        String[] lines = PlatformUtils.linesFromText(text, "sans-serif", 20, 20, 1);
        // Lines are measured with a paint built from the same font and size, so the check uses the
        // widths the split used.
        Paint paint = Cocos2dxBitmap.newPaint("sans-serif", 20, 1);
        assertTrue(lines.length > 2);
        for (String line : lines) {
            assertTrue(line, paint.measureText(line) <= 20);
        }
        // Joining with spaces gives back the text with its newline turned into a space, so the
        // split drops only separators and no words.
        assertEquals(text.replace("\n", " "), String.join(" ", lines));
        // The newline forces a break, so the second sentence starts its own line and fits whole.
        assertEquals("Build a mill", lines[lines.length - 1]);
        assertTrue(PlatformUtils.lineHeightForFont("sans-serif", 20, 1) > 0);
    }

    @Test
    public void deviceActions() throws Exception {
        Activity activity = Launcher.launch().get();
        PlatformUtils.vibrate();
        // 1500 ms is the duration that vibrate asks for.
        assertEquals(1500, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        PlatformUtils.acquireWakeLock();
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        PlatformUtils.releaseWakeLock();
        // The second release comes after the lock is already released, and it must not throw.
        PlatformUtils.releaseWakeLock();
        assertFalse(wakeLock.isHeld());

        PlatformUtils.sendEmail("mayor@village.example", "Hello", "Body");
        // The started intent wraps the mail intent in EXTRA_INTENT, as a chooser does.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("mailto:mayor@village.example"), mail.getData());
        assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body", mail.getStringExtra(Intent.EXTRA_TEXT));

        PlatformUtils.redirectToURL("https://village.example/news");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://village.example/news", browser.getDataString());

        PlatformUtils.handleBackKey();
        // The finish happens through the main looper, so the looper is idled before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void helpers() throws Exception {
        Activity activity = Launcher.launch().get();
        String log = PlatformUtils.logException(new IOException("outer", new IllegalStateException("inner")), "while saving");
        // The log text is the context, a summary holding each exception of the cause chain on its
        // own line, then the detail.
        assertTrue(log.startsWith("while saving\nEXCEPTION SUMMARY:\njava.io.IOException: outer\n"
                + "Caused by: java.lang.IllegalStateException: inner\nEXCEPTION DETAIL:\n"));

        // 70000 two-byte characters take many buffer reads, so the decode has to hold across read
        // boundaries.
        String text = "é".repeat(70000);
        assertEquals(text, PlatformUtils.streamToString(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))));

        File dir = new File(activity.getCacheDir(), "assets/cache");
        assertTrue(PlatformUtils.createCacheDir(dir.getPath()));
        assertTrue(new File(dir, ".nomedia").exists());
        // The first call creates the directory with its .nomedia file and returns true. The second
        // finds it already there and returns false.
        assertFalse(PlatformUtils.createCacheDir(dir.getPath()));
    }

    @Test
    public void urisAndLowMemoryReachTheGame() {
        ActivityController<? extends Activity> controller = Launcher.launch("village://gift/42");
        // The data URI of the launch intent reaches the game through setLaunchUri.
        assertArrayEquals(new Object[] {"village://gift/42"}, GameLibrary.last("setLaunchUri"));

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("village://quest/7")));
        // An intent with no data sends nothing, so the last onNewUri still carries quest/7.
        controller.newIntent(new Intent());
        assertArrayEquals(new Object[] {"village://quest/7"}, GameLibrary.last("onNewUri"));
        controller.get().onLowMemory();
        // Three calls in all: setLaunchUri, one onNewUri and onLowMemory.
        assertEquals(3, GameLibrary.calls.size());
        assertArrayEquals(new Object[0], GameLibrary.last("onLowMemory"));
    }

    @Test
    public void backOnTheTextFieldClosesTheKeyboard() {
        Activity activity = Launcher.launch().get();
        EditText textField = (EditText) activity.findViewById(R.id.textField);
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(textField, 0);
        assertTrue(shadowOf(imm).isSoftInputVisible());

        // Back before the IME returns false so the event carries on, yet the keyboard is hidden.
        assertFalse(textField.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void destroyUnregistersReceiversAndStopsTheTaskRunner() {
        ActivityController<? extends Activity> controller = Launcher.launch();
        ShadowApplication application = shadowOf(controller.get().getApplication());
        int registered = application.getRegisteredReceivers().size();
        controller.pause().stop().destroy();
        // Destroy removes the two receivers that the launch registered.
        assertEquals(registered - 2, application.getRegisteredReceivers().size());
        try {
            // Once the runner is gone this call throws NullPointerException.
            PlatformUtils.processAsyncResults();
            fail("the task runner must be gone");
        } catch (NullPointerException expected) {
        }
    }
}
