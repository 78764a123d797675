/*
 * Plays a list of media items one after another in a VideoView placed behind the Cordova web view,
 * with an ImageView on top that shows each item's first frame while the next item loads. init
 * builds both views and reports initialization. prepare selects the first item and asks every item
 * to build its first-frame bitmap. play loads and starts the current item. Completion, pause or a
 * playback error each run onCompletion, which reports the finished item, advances the index with
 * wrap-around and shows the next item's first frame; onPrepared hides that frame 400 ms after the
 * new item is ready.
 */
package com.teltedor.cordova.plugin.nativemediaplayer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;

public class TeltedorAndroid8MediaPlayer extends TeltedorMediaPlayerBase implements TeltedorMediaPlayer, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

    private VideoView videoView;
    private ImageView imageView;
    private Activity context;
    /**
     * Index into mediaItems of the item that play() will load; incrementItemIndex keeps it in the
     * range 0 to size-1.
     */
    private int currentItemIndex;
    private Configuration config;
    private MediaItems mediaItems;
    private MediaItem currentMediaItem;

    public TeltedorAndroid8MediaPlayer() {
    }

    public TeltedorAndroid8MediaPlayer(CordovaInterface cordova, CordovaWebView webView) {
        super(cordova, webView);
    }

    @Override
    public void init(Configuration config, Activity context) {
        Log.d(LOG_TAG, "init: ");
        this.config = config;
        this.context = context;
        // The views must exist before OnInitialized is reported, because play and onCompletion use
        // videoView and imageView directly.
        initMediaPlayer();
        callbacks.OnInitialized();
    }

    @Override
    public void prepare(MediaItems mediaItems)
    {
        Log.d(LOG_TAG, "prepare: ");

        this.mediaItems = mediaItems;

        currentItemIndex = 0;

        // An empty list makes get(0) throw IndexOutOfBoundsException, and in that case OnPrepared
        // is not reported.
        currentMediaItem = mediaItems.getArrayList().get(currentItemIndex);

        // Generate a first frame bitmap for each item
        for (MediaItem item : mediaItems.getArrayList()) {
            item.generateFirstFrameBitmap();
        }

        callbacks.OnPrepared();
    }

    @Override
    public void play() {
        Log.d(LOG_TAG, "play: ");
        Log.d(LOG_TAG, "Preparing asset to play. Asset src: " + currentMediaItem.getSrc());
        String src = Utils.getRemappedSrcUriForCordova(currentMediaItem.getSrc(), this.cordovaWebView.getResourceApi());
        Log.d(LOG_TAG, "Remapped asset src: " + src);

        // The view calls run on the UI thread; setVideoURI starts asynchronous preparation, which
        // ends in onPrepared.
        cordova.getActivity().runOnUiThread(() -> {
            this.videoView.setVideoURI(Uri.parse(src));
            this.videoView.start();
        });
    }

    @Override
    public void pause() {
        cordova.getActivity().runOnUiThread(() -> {
            videoView.pause();
        });

        // Pausing also runs the completion path, so the paused item is reported as completed and
        // the next item's first frame is put up.
        onCompletion(null);
    }

    @Override
    public void close() {
        cordova.getActivity().runOnUiThread(() -> {
            FrameLayout contentLayout = this.cordova.getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
            // Removes the first child of the content frame, which is the layout that init inserted
            // at index 0, provided nothing else was inserted there since.
            contentLayout.removeViewAt(0);
            callbacks.OnClosed();
        });
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.d(LOG_TAG, "onCompletion: ");

        cordova.getActivity().runOnUiThread(() -> {
            videoView.pause();
            this.callbacks.OnCompleted(currentMediaItem.getId());

            // Place a first frame image to "mask" the empty view space.
            // This is used to cover up the delay caused by waiting for the media to be loaded.
            // A short delay is used to ensure the empty view is not displayed.
            //
            // ---todo---
            // There may be a scenario where the video has a large amount of quality (8k).
            // It could take longer than 400ms to load.
            // ---todo---
            new Handler().postDelayed(() -> {
                // The Handler is created inside runOnUiThread, so this runs on the UI thread 400
                // ms later; the index wraps, e.g. with 3 items index 2 becomes 0.
                incrementItemIndex();
                currentMediaItem = mediaItems.getArrayList().get(currentItemIndex);
                Bitmap bitmap = currentMediaItem.getFirstFrameBitmap();
                imageView.setImageBitmap(bitmap);
                imageView.setVisibility(View.VISIBLE);
            }, 400);
        });
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.d(LOG_TAG, "onPrepared: ");

        // After 400 ms hideFirstFrame removes the mask on the UI thread and playback is reported,
        // which gives the video time to draw before the image goes away.
        new Handler().postDelayed(() -> {
            hideFirstFrame();
            callbacks.OnPlaying();
        }, 400);
    }

    /**
     * Moves to the next item and wraps to 0 when the index reaches the list size, so successive
     * completions cycle through the list.
     */
    private void incrementItemIndex() {
        currentItemIndex++;
        if (currentItemIndex == mediaItems.getArrayList().size()) {
            currentItemIndex = 0;
        }
    }

    private void hideFirstFrame() {
        Log.d(LOG_TAG, "hideFirstFrame: ");
        cordova.getActivity().runOnUiThread(() -> {
            imageView.setVisibility(View.GONE);
        });
    }

    private void initMediaPlayer() {
        Log.d(LOG_TAG, "initMediaPlayerLayout: ");

        RelativeLayout layout = new RelativeLayout(cordova.getActivity());
        videoView = new VideoView(cordova.getActivity());
        imageView = new ImageView(cordova.getActivity());
        RelativeLayout.LayoutParams lp;

        videoView.setMediaController(null);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        videoView.setOnPreparedListener(this);

        WindowConfiguration windowConfig = config.getWindowConfig();
        int rotateDegree = config.getRotationConfig().getAngle();

        // For quarter turns width and height are swapped and each size also adds its offset, e.g.
        // width 1920, height 1080, x 0, y 0 at 90 degrees gives params of 1080 by 1920.
        if (rotateDegree == 90 || rotateDegree == 270) {
            lp = new RelativeLayout.LayoutParams(windowConfig.getHeight() + windowConfig.getPosX(), windowConfig.getWidth() + windowConfig.getPosY());
        } else {
            lp = new RelativeLayout.LayoutParams(windowConfig.getWidth() + windowConfig.getPosX(), windowConfig.getHeight() + windowConfig.getPosY());
        }

        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setAdjustViewBounds(true);

        // The same params carry the x and y margins and are used for the layout and for both
        // children, so the image sits exactly over the video.
        lp.setMargins(windowConfig.getPosX(), windowConfig.getPosY(), 0, 0);

        layout.setLayoutParams(lp);
        layout.setGravity(Gravity.TOP | Gravity.LEFT);

        layout.addView(videoView, lp);
        // Because it is added after the video, the image is drawn above it and can mask it.
        layout.addView(imageView, lp);

        FrameLayout contentLayout = cordova.getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
        View v = contentLayout.getChildAt(0);
        // Inserting at index 0 draws the player beneath the content that was already there, so the
        // web view stays on top.
        contentLayout.addView(layout, 0);

        // Re-focus on the webView
        if(v != null) {
          v.requestFocus();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(LOG_TAG, "MediaPlayer: onError: " + what + ", " + extra + ")");
        this.callbacks.OnError("MediaPlayer: onError: " + what + ", " + extra + ")");
        // Returning false makes MediaPlayer call the completion listener as well, so an error also
        // advances to the next item.
        return false;
    }
}
