/*
 * Reads enabled and angle from the rotation JSON, defaulting to false and 0; a missing rotation
 * object leaves config null and both getters throw.
 */
package com.teltedor.cordova.plugin.nativemediaplayer;

import org.json.JSONObject;

public class RotationConfiguration {
    private final JSONObject config;

    public RotationConfiguration(JSONObject config) {
        this.config = config;
    }

    public Boolean getEnabled() {
        return this.config.optBoolean("enabled");
    }
    public int getAngle() {
        return this.config.optInt("angle");
    }
}
