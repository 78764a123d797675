/*
 * Plays a single asset with android.media.MediaPlayer inside a VideoView placed under the existing
 * Cordova content. init stores the configuration and adds the view; the MediaPlayer itself is
 * created only when the view's surface first exists, which also reports OnInitialized. prepare
 * loads the first item asynchronously, onPrepared attaches the surface and reports OnPrepared, and
 * play and pause act on that player. close queues the view's removal, releases the player and
 * reports OnClosed; player events are forwarded to the inherited callbacks.
 */
package com.teltedor.cordova.plugin.nativemediaplayer;

import android.app.Activity;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaResourceApi;
import org.apache.cordova.CordovaWebView;

/*
Single-asset player built on android.media.MediaPlayer and a VideoView.
 */
public class TeltedorAndroid4MediaPlayer extends TeltedorMediaPlayerBase implements TeltedorMediaPlayer, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener {
    private static final String LOG_TAG = Configuration.LOG_TAG;
    private Activity context;
    /**
     * Created in surfaceCreated and nulled by release, so play and pause report an error outside
     * that window.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Holds the current surface, or null while none exists; onPrepared attaches it.
     */
    private SurfaceHolder surfaceHolder;
    private Configuration config;
    /**
     * Set by prepare and used for completion ids; null until the first prepare.
     */
    private MediaItem currentMediaItem;
    private VideoView videoView;

    public TeltedorAndroid4MediaPlayer() {
        super();
    }

    public TeltedorAndroid4MediaPlayer(CordovaInterface cordova, CordovaWebView webView) {
        super(cordova, webView);
    }

    @Override
    public void init(Configuration config, Activity context) {
        Log.d(LOG_TAG, "init: ");
        this.config = config;
        this.context = context;
        initMediaPlayer();
    }

    @Override
    public void prepare(MediaItems mediaItems) {
        Log.d(LOG_TAG, "prepare: ");
        try {
            // Only the first item is played. An empty list, or a prepare before the surface has
            // created the player, throws here and is reported through OnError.
            currentMediaItem = mediaItems.getArrayList().get(0);
            // Detaching and resetting returns the player to the idle state, where MediaPlayer
            // allows setDataSource even after an earlier source.
            this.mediaPlayer.setDisplay(null);
            this.mediaPlayer.reset();
            Log.d(LOG_TAG, "Preparing asset to play. Asset src: " + currentMediaItem.getSrc());
            CordovaResourceApi resourceApi = this.cordovaWebView.getResourceApi();
            String remappedSrcUri = Utils.getRemappedSrcUriForCordova(currentMediaItem.getSrc(), resourceApi);
            Log.d(LOG_TAG, "Remapped asset src: " + remappedSrcUri);
            this.mediaPlayer.setDataSource(remappedSrcUri);
            // Preparation finishes asynchronously in onPrepared, which attaches the surface and
            // sends OnPrepared.
            this.mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e(LOG_TAG, "prepare: " + e.getMessage() + ", " + e.getStackTrace());
            this.callbacks.OnError(e.getMessage());
        }
    }
    @Override
    public void play() {
        if (this.mediaPlayer == null) {
            this.callbacks.OnError("mediaPlayer is not instantiated");
            return;
        }

        this.mediaPlayer.start();
        this.callbacks.OnPlaying();

    }

    @Override
    public void pause() {
        if (this.mediaPlayer == null) {
            this.callbacks.OnError("mediaPlayer is not instantiated");
            return;
        }

        this.mediaPlayer.pause();
        // A pause is reported as completion of the current item; before any prepare
        // currentMediaItem is null and this throws to the caller.
        this.callbacks.OnCompleted(this.currentMediaItem.getId());

    }

    @Override
    public void close() {
        // The view removal is only queued on the UI thread, while the player is released at once
        // on the calling thread and OnClosed follows immediately.
        hideView();
        release();
        this.callbacks.OnClosed();
    }

    private void initMediaPlayer() {
        RelativeLayout layout = new RelativeLayout(cordova.getActivity());

        this.videoView = new VideoView(cordova.getActivity());

        final SurfaceHolder holder = this.videoView.getHolder();
        holder.setKeepScreenOn(true);

        holder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    Log.d(LOG_TAG, "Surface Created");
                    surfaceHolder = holder;
                    // A surface made anew (e.g. back from the background) goes to the player that
                    // exists, which keeps its item and is not reported initialized again
                    if (mediaPlayer != null) {
                        mediaPlayer.setDisplay(holder);
                        return;
                    }
                    // The first surface creates the player, so OnInitialized waits until the view
                    // is attached and its surface exists.
                    configureMediaPlayerInstance();
                    callbacks.OnInitialized();
                } catch (Exception e) {
                    Log.e(Configuration.LOG_TAG, e.getMessage() + ", " + e.getStackTrace());
                    callbacks.OnError(e.getMessage());
                }

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // The player stays, without a display until surfaceCreated gives it the new one
                surfaceHolder = null;
                if (mediaPlayer != null) {
                    mediaPlayer.setDisplay(null);
                }
            }
        });

        WindowConfiguration windowConfig = this.config.getWindowConfig();
        int angle = this.config.getRotationConfig().getAngle();

        RelativeLayout.LayoutParams layoutParams;

        // For 90 or 270 degrees width and height trade places. Example: a 1920 by 1080 window at x
        // 10, y 20 with angle 90 gives params 1090 wide and 1940 high, then margins 10 and 20.
        if (angle == 90 || angle == 270) {
            //Swap width and height values to rotate them not the size of the view

            layoutParams = new RelativeLayout.LayoutParams(
                    windowConfig.getHeight() + windowConfig.getPosX(),
                    windowConfig.getWidth() + windowConfig.getPosY()
            );
        } else {
            layoutParams = new RelativeLayout.LayoutParams(
                    windowConfig.getWidth() + windowConfig.getPosX(),
                    windowConfig.getHeight() + windowConfig.getPosY()
            );
        }
        layoutParams.setMargins(windowConfig.getPosX(), windowConfig.getPosY(), 0, 0);

        // The same params object sizes both the layout and the VideoView added to it.
        layout.setLayoutParams(layoutParams);
        layout.setGravity(Gravity.TOP | Gravity.LEFT);

        // We add the VideoView to the relative layout
        layout.addView(this.videoView, layoutParams);

        // We add the relativeLayout (with our view), to the main layout.
        FrameLayout main = cordova.getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
        // Index 0 puts the player layout beneath the content already shown, and focus goes back to
        // the view that was first before it.
        View firstLayerView = main.getChildAt(0);
        main.addView(layout, 0);
        if (firstLayerView != null) {
            firstLayerView.requestFocus();
        }
    }

    private void hideView() {
        try {
            cordova.getActivity().runOnUiThread(() -> {
                FrameLayout main = cordova.getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
                // Removes whatever sits at index 0, relying on the player layout still being
                // first.
                main.removeViewAt(0);
            });
        } catch (Exception e) {
            // This catch covers only posting the runnable; an exception inside it occurs later on
            // the UI thread.
            Log.e(LOG_TAG, "Error removing view from layout");
        }

    }

    //Creates a new instance of the media player.
    private void configureMediaPlayerInstance() {
        // This object is the listener for preparation, info, completion and errors.
        Log.d(LOG_TAG, "configureMediaPlayerInstance: ");
        this.mediaPlayer = new MediaPlayer();
        this.mediaPlayer.setOnPreparedListener(this);
        this.mediaPlayer.setOnInfoListener(this);
        this.mediaPlayer.setOnCompletionListener(this);
        this.mediaPlayer.setOnErrorListener(this);
        this.mediaPlayer.setScreenOnWhilePlaying(true);
    }

    private void release() {
        Log.d(LOG_TAG, "release: ");
        // Stops only a playing player, then releases it and clears both fields so later calls see
        // no player.
        if (this.mediaPlayer != null) {
            if (this.mediaPlayer.isPlaying()) {
                this.mediaPlayer.stop();
            }
            this.mediaPlayer.setDisplay(null);
            this.mediaPlayer.release();
            this.mediaPlayer = null;
            this.surfaceHolder = null;
        }

    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Only logs the event; it returns true for every code.
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                Log.d(LOG_TAG, "End of media bufferring.");
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                Log.d(LOG_TAG, "Start of media bufferring.");
                break;
            case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                Log.d(LOG_TAG, "Media is too complex to decode it fast enough.");
                break;
            case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                Log.d(LOG_TAG, "New set of metadata is available.");
                return true;
            case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                Log.d(LOG_TAG, "Stream is not seekable.");
                return true;
            case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                Log.d(LOG_TAG, "Media is not properly interleaved.");
                return true;
            default:
                Log.d(LOG_TAG, "Unknown playback info (" + what + ":" + extra + ").");
                return true;
        }
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.d(LOG_TAG, "MediaPlayer: Prepared");
        // The surface is attached on the UI thread if both exist at that point; otherwise
        // surfaceCreated attaches it when a surface arrives.
        cordova.getActivity().runOnUiThread(() -> {
            if (this.mediaPlayer != null && this.surfaceHolder != null) {
                this.mediaPlayer.setDisplay(this.surfaceHolder);
            }
            this.callbacks.OnPrepared();
        });
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.d(LOG_TAG, "MediaPlayer: Completed");
        this.callbacks.OnCompleted(this.currentMediaItem.getId());
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(LOG_TAG, "MediaPlayer: onError: " + what + ", " + extra + ")");
        this.callbacks.OnError("MediaPlayer: onError: " + what + ", " + extra + ")");
        // Returning false makes MediaPlayer call onCompletion after an error, so an OnError is
        // followed by an OnCompleted for the current item.
        return false;
    }
}
