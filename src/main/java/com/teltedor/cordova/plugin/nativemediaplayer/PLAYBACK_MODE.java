/*
 * Configuration parses one from playbackMode; PluginController builds the matching player class.
 */
package com.teltedor.cordova.plugin.nativemediaplayer;

public enum PLAYBACK_MODE {
    ANDROID4_SINGLE_ASSET,
    ROTATED_VIDEO_SINGLE_ASSET,
    ANDROID8_PLAYLIST,

}
