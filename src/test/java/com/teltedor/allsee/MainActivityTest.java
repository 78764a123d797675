/*
 * Starts the app and sends an unknown action to each of the three plugin services through the
 * bridge. An "Invalid action" reply can only come from a plugin that was found, so each such reply
 * shows that its service is registered. A service with no plugin gets a different reply from
 * Cordova itself.
 */
package com.teltedor.allsee;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsAndEachServiceAnswersThroughTheBridge() throws Exception {
        Bridge bridge = new Bridge(Robolectric.setupActivity(MainActivity.class));

        // Callback ids count up per Bridge: this is its first exec, so the id is
        // NativeMediaPlayer1. F07 reads as failure, keepCallback 0, status ordinal 7
        // (INVALID_ACTION).
        assertEquals(List.of("F07 NativeMediaPlayer1 sInvalid action"), bridge.exec("NativeMediaPlayer", "rewind", "[]"));
        assertEquals(List.of("F07 TeltedorUtils2 sInvalid action"), bridge.exec("TeltedorUtils", "rewind", "[]"));
        assertEquals(List.of("F07 ShellExec3 sInvalid action"), bridge.exec("ShellExec", "rewind", "[]"));
        // No plugin answers to Camera, so Cordova replies with ordinal 2
        // (CLASS_NOT_FOUND_EXCEPTION) instead of reaching an action.
        assertEquals(List.of("F02 Camera4 sClass not found"), bridge.exec("Camera", "snap", "[]"));
    }
}
