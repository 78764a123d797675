/*
 * Cordova plugin entry point driving a single native media player through the init, prepare, play,
 * pause and close actions. init parses the configuration, builds the player class for its playback
 * mode, registers callbacks and queues the player's own init on the UI thread; the other actions
 * forward to that player. Player events return through the callbacks and are answered on the
 * context saved by the latest execute call. After the player reports closed, everything is cleared
 * and init must run again.
 */
package com.teltedor.cordova.plugin.nativemediaplayer;

import android.os.Handler;
import android.util.Log;

import java.util.Objects;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginController extends CordovaPlugin {
    private static final String LOG_TAG = Configuration.LOG_TAG;
    /**
     * Null until init builds it and again after a close; play, pause and close use it unchecked,
     * so calling them first throws and yields an ERROR result.
     */
    private TeltedorMediaPlayer teltedorMediaPlayer;
    private Configuration config;
    /**
     * Replaced on every execute call and read by the callbacks only when they fire, so each player
     * event answers the most recent action's context.
     */
    private CallbackContext callbackContext;
    /**
     * Dispatches an action by name; returning true only means the action was accepted, since most
     * results reach JavaScript later through the player callbacks.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        this.callbackContext = callbackContext;

        try {
            switch (action) {
                case "init": {
                    Log.i(LOG_TAG, "PluginController.execute(): Action: Init");
                    // optJSONObject gives null for a missing or non-object argument;
                    // getPlaybackMode then throws on the null config and the catch below reports
                    // it.
                    return init(args.optJSONObject(0));
                }
                case "prepare": {
                    Log.i(LOG_TAG, "PluginController.execute(): Action: Prepare");
                    return prepare(args.optJSONArray(0));
                }
                case "play": {
                    Log.i(LOG_TAG, "PluginController.execute(): Action: Play");
                    switch (this.config.getPlaybackMode()) {
                        case ANDROID8_PLAYLIST:
                            // Playlist mode defers play by 400 ms through a Handler made here; the
                            // field is read when the delay ends, outside this try.
                            new Handler().postDelayed(() -> {
                                this.teltedorMediaPlayer.play();
                            }, 400);
                            break;
                        default:
                            teltedorMediaPlayer.play();
                            break;
                    }

                    // OnPlaying sends nothing, so a successful play produces no result for
                    // JavaScript.
                    return true;

                }

                case "pause": {
                    Log.i(LOG_TAG, "PluginController.execute(): Action: Pause");
                    // The Android4 player answers a pause through OnCompleted with the current
                    // item's id, not OnPaused.
                    teltedorMediaPlayer.pause();
                    return true;
                }
                case "close": {
                    Log.i(LOG_TAG, "PluginController.execute(): Action: Close");
                    teltedorMediaPlayer.close();
                    return true;
                }
                default: {
                    Log.e(LOG_TAG, "PluginController.execute(): Invalid Action: " + action);
                    CordovaCallbackResponse cordovaCallbackResponse = new CordovaCallbackResponse(callbackContext);
                    cordovaCallbackResponse.send(PluginResult.Status.INVALID_ACTION, false);
                    return false;
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "PluginController.execute(): Error: " + e.getMessage());
            // Any exception from an action, including null fields before init, is reported as an
            // ERROR result carrying its message.
            CordovaCallbackResponse cordovaCallbackResponse = new CordovaCallbackResponse(callbackContext);
            cordovaCallbackResponse.send(PluginResult.Status.ERROR, Utils.createJSONErrorObject(e.getMessage()), false);
            return false;
        }

    }

    private Boolean init(JSONObject config) {
        Log.d(LOG_TAG, "PluginController.initMediaPlayer(): ");
        // Only one player may exist; a second init fails until close has reset the controller.
        if (this.teltedorMediaPlayer != null) {
            String msg = "Error instantiating media player. Media player already exists and we can only have one instance.";
            Log.e(LOG_TAG, msg);
            CordovaCallbackResponse cordovaCallbackResponse = new CordovaCallbackResponse(callbackContext);
            cordovaCallbackResponse.send(PluginResult.Status.ERROR, Utils.createJSONErrorObject(msg), false);
            return false;
        }

        this.config = new Configuration(config);
        instantiateMediaPlayer();

        if (this.teltedorMediaPlayer == null) {
            String msg = "Error instantiating media player for playback mode: " + this.config.getPlaybackMode().toString();
            Log.e(LOG_TAG, msg);
            CordovaCallbackResponse cordovaCallbackResponse = new CordovaCallbackResponse(callbackContext);
            cordovaCallbackResponse.send(PluginResult.Status.ERROR, Utils.createJSONErrorObject(msg), false);
            return false;
        }

        // Callbacks are attached before the player's init is queued so events raised during init
        // find a handler; init's OK result arrives later through OnInitialized.
        registerMediaPlayerCallbacks();
        // Runs on the UI thread because the player's init creates and adds views.
        cordova.getActivity().runOnUiThread(() -> this.teltedorMediaPlayer.init(this.config, this.cordova.getActivity()));
        return true;
    }

    private Boolean prepare(JSONArray assets) {
        // A null assets array, or a player that init has not made or close has reset, throws a
        // NullPointerException here, and execute turns it into an ERROR result.
        MediaItems mediaItems = new MediaItems(assets, this.cordova, this.webView);
        // The player is captured in a local so the queued prepare uses this instance even if a
        // close resets the field first.
        TeltedorMediaPlayer player = Objects.requireNonNull(this.teltedorMediaPlayer, "Media player is not initialized. Call init() first.");

        // Runs on the UI thread
        cordova.getActivity().runOnUiThread(() -> player.prepare(mediaItems));
        return true;
    }

    /**
     * Every callback that replies sends a final result with keepCallback false on the context
     * current when it fires.
     */
    private void registerMediaPlayerCallbacks() {
        Log.d(LOG_TAG, "PluginController.registerMediaPlayerCallbacks(): ");
        this.teltedorMediaPlayer.setCallbackHandler(new TeltedorMediaPlayerBase.Callbacks() {
            @Override
            public void OnInitialized() {
                Log.d(LOG_TAG, "OnInitialized Callback: Teltedor media player initialized");
                CordovaCallbackResponse cordovaCallbackResponse = new CordovaCallbackResponse(callbackContext);
                cordovaCallbackResponse.send(PluginResult.Status.OK, false);
            }

            @Override
            public void OnPrepared() {
                Log.d(LOG_TAG, "OnPrepared Callback: Teltedor media player prepared");
                CordovaCallbackResponse cordovaCallbackResponse = new CordovaCallbackResponse(callbackContext);
                cordovaCallbackResponse.send(PluginResult.Status.OK, false);
            }

            @Override
            public void OnPlaying() {
                Log.d(LOG_TAG, "OnPlaying Callback: Teltedor media player playing item");
            }

            @Override
            public void OnCompleted(String id) {
                Log.d(LOG_TAG, "OnCompleted Callback: Asset Id: " + id + " has finished playing");

                CordovaCallbackResponse cordovaCallbackResponse = new CordovaCallbackResponse(callbackContext);
                cordovaCallbackResponse.send(PluginResult.Status.OK, Utils.createJSONCompleteResultObject(id), false);
            }

            @Override
            public void OnPaused() {
                Log.d(LOG_TAG, "OnPaused Callback: media playback paused");
                CordovaCallbackResponse cordovaCallbackResponse = new CordovaCallbackResponse(callbackContext);
                cordovaCallbackResponse.send(PluginResult.Status.OK, false);
            }

            @Override
            public void OnClosed() {
                // The reset clears callbackContext, so the close call's context is taken first
                CallbackContext closeContext = callbackContext;
                // A null config means the controller was already reset; a repeated OnClosed then
                // finds closeContext null too, and the send below does nothing.
                if (config != null) {
                    Log.d(LOG_TAG, "OnClosed Callback: Media player closed. Media player must be reinitialized by calling init()");
                    //reset all
                    resetController();

                }
                CordovaCallbackResponse cordovaCallbackResponse = new CordovaCallbackResponse(closeContext);
                cordovaCallbackResponse.send(PluginResult.Status.OK, false);
            }

            @Override
            public void OnError(String message) {
                Log.e(LOG_TAG, "OnError Callback: Error Message: " + message);
                CordovaCallbackResponse cordovaCallbackResponse = new CordovaCallbackResponse(callbackContext);
                // Errors reach JavaScript as ERROR results with the message in a JSON object built
                // by Utils.
                cordovaCallbackResponse.send(PluginResult.Status.ERROR,Utils.createJSONErrorObject(message), false);
            }
        });
    }

    /**
     * Maps each playback mode to its player class; a mode without a case leaves the field null,
     * which init reports.
     */
    private void instantiateMediaPlayer() {
        Log.d(LOG_TAG, "PluginController.instantiateMediaPlayer(): " + this.config.getPlaybackMode().toString());

        switch (this.config.getPlaybackMode()) {
            case ANDROID8_PLAYLIST:
                teltedorMediaPlayer = new TeltedorAndroid8MediaPlayer(this.cordova, this.webView);
                break;
            case ANDROID4_SINGLE_ASSET:
                teltedorMediaPlayer = new TeltedorAndroid4MediaPlayer(this.cordova, this.webView);
                break;
            case ROTATED_VIDEO_SINGLE_ASSET:
                teltedorMediaPlayer = new TeltedorAndroidRotatedMediaPlayer(this.cordova, this.webView);
                break;
            default:
                teltedorMediaPlayer = null;
                break;
        }

    }

    /**
     * Clearing all three lets init accept a new call; until then play, pause and close throw and
     * reach execute's catch.
     */
    private void resetController() {
        this.teltedorMediaPlayer = null;
        this.config = null;
        this.callbackContext = null;
    }
}
