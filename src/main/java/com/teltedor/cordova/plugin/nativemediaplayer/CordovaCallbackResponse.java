/*
 * Sends one Cordova plugin result, bare or with a JSON payload, on the callback context given at
 * construction; both send methods return without sending when that context is null, as it is after
 * PluginController resets.
 */
package com.teltedor.cordova.plugin.nativemediaplayer;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;

public class CordovaCallbackResponse {
    private CallbackContext callbackContext;

    public CordovaCallbackResponse(CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
    }

    public void send( PluginResult.Status status, boolean keepCallback) {
        if (this.callbackContext == null) {
            return;
        }
        PluginResult result = new PluginResult(status);
        // With keepCallback false Cordova takes this as the call's final result.
        result.setKeepCallback(keepCallback);
        this.callbackContext.sendPluginResult(result);
    }

    public void send(PluginResult.Status status, JSONObject payload, boolean keepCallback) {
        if (this.callbackContext == null) {
            return;
        }
        PluginResult result = new PluginResult(status,payload);
        result.setKeepCallback(keepCallback);
        this.callbackContext.sendPluginResult(result);
    }
}
