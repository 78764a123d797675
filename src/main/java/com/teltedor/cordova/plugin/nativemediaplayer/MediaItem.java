/*
 * Holds one asset parsed from a JSON entry and can extract a frame near its start.
 * generateFirstFrameBitmap remaps the raw source through Cordova's resource API, reads a frame
 * with MediaMetadataRetriever and stores a contrast- and brightness-adjusted copy that
 * getFirstFrameBitmap returns.
 */
package com.teltedor.cordova.plugin.nativemediaplayer;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;

public class MediaItem {
    private static final String LOG_TAG = Configuration.LOG_TAG;
    private String src;
    private Boolean playToLength;
    private int duration;
    private Bitmap firstFrame;
    private CordovaInterface cordova;
    private CordovaWebView webView;
    private String id;

    public MediaItem() {
    }

    /**
     * Missing keys fall back to the org.json opt defaults instead of throwing.
     */
    public MediaItem(JSONObject asset, CordovaInterface cordova, CordovaWebView webView) {
        this.src = asset.optString("src");
        this.playToLength = asset.optBoolean("playToLength");
        this.duration = asset.optInt("duration");
        this.id = asset.optString("id");
        this.cordova = cordova;
        this.webView = webView;
    }

    public String getId() {
        return id;
    }

    public String getSrc() {
        // Returns the source with the file protocol stripped by Utils; generateFirstFrameBitmap
        // reads the raw field instead.
        return Utils.stripFileProtocolFromUri(src);
    }

    public Boolean getPlayToLength() {
        return playToLength;
    }

    public int getDuration() {
        return duration;
    }

    public Bitmap getFirstFrameBitmap() {
        return this.firstFrame;
    }

    public void generateFirstFrameBitmap() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            Log.d(LOG_TAG, "generateFirstFrameBitmap, ID: " + id);
            Uri rawSrcUri = Uri.parse(this.src);

            Log.d(LOG_TAG, "generateFirstFrameBitmap: Src:" + rawSrcUri);
            String remappedSrcUri = Utils.getRemappedSrcUriForCordova(this.src, webView.getResourceApi());

            retriever.setDataSource(cordova.getActivity(), Uri.parse(remappedSrcUri));

            // Gets the frame closest to the time offset, then adjusts its contrast and brightness
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The offset is 100000 microseconds, 0.1 s, and OPTION_CLOSEST takes the frame nearest
            // that time, not only a sync frame; the frame is then adjusted with contrast 1 and
            // brightness -20.
            Bitmap bmFrame = retriever.getFrameAtTime(Configuration.FIRST_FRAME_TIME_OFFSET, MediaMetadataRetriever.OPTION_CLOSEST);

            // Change Contrast and brightness
            this.firstFrame = Utils.changeBitmapContrastBrightness(bmFrame, Configuration.FIRST_FRAME_CONTRAST_ADJUSTMENT, Configuration.FIRST_FRAME_BRIGHTNESS_ADJUSTMENT);
        } catch (Exception e) {
            // Any failure is only logged, leaving firstFrame at its previous value, null if never
            // set.
            Log.e(LOG_TAG, "PluginController.execute(): Error: " + e.getMessage());
        } finally {
            try {
                // Release runs in finally so the retriever is freed whether or not extraction
                // failed.
                retriever.release();
            } catch (Exception e) {
                Log.e(LOG_TAG, "generateFirstFrameBitmap: release: " + e.getMessage());
            }
        }

    }
}
