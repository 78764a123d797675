/*
 * Both players implement this lifecycle: init, then prepare a list of items, then play, pause and
 * close; they send their events to the callback handler.
 */
package com.teltedor.cordova.plugin.nativemediaplayer;

import android.app.Activity;

public interface TeltedorMediaPlayer {
    void init(Configuration config, Activity activity);

    void prepare(MediaItems mediaItem);

    void play();

    void pause();

    void close();

    void setCallbackHandler(TeltedorMediaPlayerBase.Callbacks callbacks);
}
