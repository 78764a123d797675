/*
 * Turns the prepare action's JSON asset array into an ordered list of MediaItem objects; an
 * element that is not a JSON object is skipped after its stack trace prints, so the list can be
 * shorter than the array.
 */
package com.teltedor.cordova.plugin.nativemediaplayer;

import java.util.ArrayList;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class MediaItems {
    private ArrayList<MediaItem> mediaItems;

    public MediaItems(JSONArray assets, CordovaInterface cordova, CordovaWebView webView) {
        this.mediaItems = new ArrayList<>();

        for (int i = 0; i < assets.length(); i++) {
            try {
                this.mediaItems.add(new MediaItem(assets.getJSONObject(i), cordova, webView));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public MediaItems(CordovaInterface cordova, CordovaWebView webView) {
        this.mediaItems = new ArrayList<>();
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public ArrayList<MediaItem> getArrayList() {
        return mediaItems;
    }
}
