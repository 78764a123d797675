package com.teltedor.cordova.plugin.nativemediaplayer;

import android.os.Build;

import org.json.JSONObject;

public class WindowConfiguration {
    private final JSONObject config;

    public WindowConfiguration(JSONObject rawConfig) {
        this.config = rawConfig;
    }

    public Integer getPosX() {
        Integer x = this.config.optInt("x", 0);

        // Halve positive x positions on Android 7 (API 24) and later
        if (x > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
          x = x / 2;
        }

        return x;
    }

    public Integer getPosY() {
      Integer y = this.config.optInt("y", 0);

      // Halve positive y positions on Android 7 (API 24) and later
      if (y > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        y = y / 2;
      }

      return y;
    }

    public Integer getWidth() {
        // A missing width reads as 0.
        return this.config.optInt("width");
    }

    public Integer getHeight() {
        return this.config.optInt("height");
    }
}
