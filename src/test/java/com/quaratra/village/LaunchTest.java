/*
 * Launches from the launcher entry of the manifest and checks that this reaches VillageActivity,
 * resumes the GL view, starts the background music and counts a first run.
 */
package com.quaratra.village;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.quaratra.griffin.PlatformUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.json.JSONObject;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherEntryStartsTheGame() throws Exception {
        Activity activity = Launcher.launch().get();

        assertTrue(activity instanceof VillageActivity);
        // Both checks read the log lines that Robolectric captured under each tag.
        assertTrue(ShadowLog.getLogsForTag("Cocos2dxGLSurfaceView").toString().contains("GL view resumed"));
        assertTrue(ShadowLog.getLogsForTag("Cocos2dxActivity").toString().contains("playBackgroundMusic tiny_village_music.mp3"));
        JSONObject info = new JSONObject(PlatformUtils.getDeviceInfo());
        assertEquals(1, info.getInt("run_number"));
    }
}
