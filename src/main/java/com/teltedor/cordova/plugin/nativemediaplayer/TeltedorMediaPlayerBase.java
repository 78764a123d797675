/*
 * Holds the Cordova handles and the event sink shared by both players; subclasses call callbacks
 * at each lifecycle step.
 */
package com.teltedor.cordova.plugin.nativemediaplayer;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;

public class TeltedorMediaPlayerBase {
    protected static final String LOG_TAG = Configuration.LOG_TAG;
    protected CordovaInterface cordova;
    protected CordovaWebView cordovaWebView;
    /**
     * Starts as a handler whose methods all do nothing, so events raised before setCallbackHandler
     * is called are dropped rather than failing.
     */
    protected Callbacks callbacks = new Callbacks() {
    };

    public TeltedorMediaPlayerBase() {
    }

    public TeltedorMediaPlayerBase(CordovaInterface cordova, CordovaWebView webView) {
        this.cordovaWebView = webView;
        this.cordova = cordova;
    }

    public void setCallbackHandler(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Every method has an empty default, so a handler overrides only the events it needs.
     */
    public interface Callbacks {
        default void OnInitialized() {
        }

        default void OnPlaying() {
        }

        default void OnPaused() {
        }

        default void OnCompleted(String id) {
        }

        default void OnError(String message) {
        }

        default void OnPrepared() {
        }

        default void OnClosed() {
        }
    }
}
