/*
 * Wraps the init action's JSON object, returning new window and rotation wrappers on each call and
 * the playback mode as an enum constant; the static constants hold the log tag and first-frame
 * tuning values the player classes share.
 */
package com.teltedor.cordova.plugin.nativemediaplayer;

import org.json.JSONObject;

public class Configuration {
    public static final String LOG_TAG = "TeltedorNativeAndroidMediaPlayer";

    public static final int FIRST_FRAME_BRIGHTNESS_ADJUSTMENT = -20;
    public static final int FIRST_FRAME_CONTRAST_ADJUSTMENT = 1;
    public static final long FIRST_FRAME_TIME_OFFSET = 100000L; // In Microseconds
    public static final Boolean USE_RAW_ASSETS = false;

    private final JSONObject config;

    public Configuration(JSONObject config) {
        this.config = config;
    }

    public final WindowConfiguration getWindowConfig() {
        return new WindowConfiguration(this.config.optJSONObject("window"));
    }

    public final RotationConfiguration getRotationConfig() {
        return new RotationConfiguration(this.config.optJSONObject("rotation"));
    }
    public final PLAYBACK_MODE getPlaybackMode() {
        // valueOf throws IllegalArgumentException for a missing or unknown playbackMode.
        return PLAYBACK_MODE.valueOf(this.config.optString("playbackMode"));
    }


}
