/*
 * Tests the TeltedorUtils actions through the bridge: audio volume and mute, time zones, keeping
 * the screen on, screen status and size, firmware, CPU speed, and warm restart. The fields give
 * every test its own activity and bridge. Numbers come back with the n prefix and strings with the
 * s prefix.
 */
package cordova.plugin.teltedor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.view.WindowManager;

import com.teltedor.allsee.Bridge;
import com.teltedor.allsee.MainActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TeltedorUtilsTest {
    /**
     * JUnit builds a new instance for each test, so every test gets a fresh activity and callback
     * ids that start at 1.
     */
    private final ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
    private final Bridge bridge = new Bridge(app.get());

    @Test
    public void audioAnswersTheSystemStream() throws Exception {
        AudioManager audioManager = (AudioManager) app.get().getSystemService(Context.AUDIO_SERVICE);
        // Only the system stream is set, and the volume answer follows it with 4.
        audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, 4, 0);

        assertEquals(List.of("S01 TeltedorUtils1 n4"), bridge.exec("TeltedorUtils", "getAudioVolume", "[]"));
        assertEquals(List.of("S01 TeltedorUtils2 n" + audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM)), bridge.exec("TeltedorUtils", "getMaxVolume", "[]"));
        // isMuted answers with the number 0 or 1, not a boolean.
        assertEquals(List.of("S01 TeltedorUtils3 n0"), bridge.exec("TeltedorUtils", "isMuted", "[]"));
        audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_MUTE, 0);
        assertEquals(List.of("S01 TeltedorUtils4 n1"), bridge.exec("TeltedorUtils", "isMuted", "[]"));
    }

    @Test
    public void timeZonesAreListedAndSet() throws Exception {
        // The zones come back as one JSON payload, with each slash escaped as \/.
        assertTrue(bridge.exec("TeltedorUtils", "getAvailableTimeZones", "[]").get(0).contains("\"Asia\\/Kolkata\""));
        // The zone that was set is echoed back, and getCurrentTimeZone then reports it.
        assertEquals(List.of("S01 TeltedorUtils2 sAsia/Kolkata"), bridge.exec("TeltedorUtils", "setCurrentTimeZone", "[\"Asia/Kolkata\"]"));
        assertEquals(List.of("S01 TeltedorUtils3 sAsia/Kolkata"), bridge.exec("TeltedorUtils", "getCurrentTimeZone", "[]"));
    }

    @Test
    @Config(qualifiers = "w1280dp-h720dp-mdpi")
    public void screenIsTurnedOffAndOnAndMeasured() throws Exception {
        int flags = app.get().getWindow().getAttributes().flags;
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // appStart answers 1 and adds FLAG_KEEP_SCREEN_ON, which was clear before.
        assertEquals(List.of("S01 TeltedorUtils1 n1"), bridge.exec("TeltedorUtils", "appStart", "[]"));
        flags = app.get().getWindow().getAttributes().flags;
        assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The turn calls use callbacks 2 and 4; only the status answers are checked.
        bridge.exec("TeltedorUtils", "turnScreenOff", "[]");
        assertEquals(List.of("S01 TeltedorUtils3 soff"), bridge.exec("TeltedorUtils", "getScreenOnOffStatus", "[]"));
        bridge.exec("TeltedorUtils", "turnScreenOn", "[]");
        assertEquals(List.of("S01 TeltedorUtils5 son"), bridge.exec("TeltedorUtils", "getScreenOnOffStatus", "[]"));

        assertEquals(List.of("S01 TeltedorUtils6 n1280"), bridge.exec("TeltedorUtils", "getScreenWidth", "[]"));
        assertEquals(List.of("S01 TeltedorUtils7 n720"), bridge.exec("TeltedorUtils", "getScreenHeight", "[]"));
    }

    @Test
    public void deviceAnswersFirmwareAndCpuSpeed() throws Exception {
        // The firmware version is Build.VERSION.INCREMENTAL, sent as a string.
        assertEquals(List.of("S01 TeltedorUtils1 s" + Build.VERSION.INCREMENTAL), bridge.exec("TeltedorUtils", "getCurrentFirmwareVersion", "[]"));
        // /system/bin/cat cannot run here
        assertEquals(List.of("S01 TeltedorUtils2 n0"), bridge.exec("TeltedorUtils", "getMaxCPUSpeed", "[]"));
    }

    @Test
    public void warmRestartRecreatesTheActivity() throws Exception {
        MainActivity before = app.get();
        // warmRestart answers 1 before the activity is replaced, and idling the looper carries out
        // the replacement.
        assertEquals(List.of("S01 TeltedorUtils1 n1"), bridge.exec("TeltedorUtils", "warmRestart", "[]"));
        ShadowLooper.idleMainLooper();

        assertNotSame(before, app.get());
        // A new Bridge is needed for the new activity, and its ids start again at 1.
        assertEquals(List.of("F07 TeltedorUtils1 sInvalid action"), new Bridge(app.get()).exec("TeltedorUtils", "rewind", "[]"));
    }
}
