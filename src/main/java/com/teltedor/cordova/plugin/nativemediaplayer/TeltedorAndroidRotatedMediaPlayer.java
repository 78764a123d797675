/*
 * Plays a single media item through a MediaPlayer that draws onto a TextureView. The view is
 * rotated and scaled to the configured angle and placed behind the Cordova web view. init only
 * builds the view. The MediaPlayer is created once the view's surface texture becomes available,
 * and only then is OnInitialized reported, so prepare, play and pause must wait for that event.
 * prepare resets the player and loads the first item asynchronously; onPrepared attaches the
 * surface and reports OnPrepared, after which play starts playback. close removes the view and
 * releases the player.
 */
package com.teltedor.cordova.plugin.nativemediaplayer;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;

public class TeltedorAndroidRotatedMediaPlayer extends TeltedorMediaPlayerBase implements TeltedorMediaPlayer, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener, TextureView.SurfaceTextureListener {

    private TextureView videoView;
    private Configuration config;
    /**
     * Created in onSurfaceTextureAvailable and set back to null by release; while it is null, play
     * and pause report an error.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Wraps the TextureView's SurfaceTexture. It is null until the texture is available, and again
     * after the texture is destroyed or the player is released.
     */
    private Surface surface;
    private MediaItem currentMediaItem;
    private Activity context;

    public TeltedorAndroidRotatedMediaPlayer() {
    }

    public TeltedorAndroidRotatedMediaPlayer(CordovaInterface cordova, CordovaWebView webView) {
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
    public void prepare(MediaItems mediaItems)
    {
        Log.d(LOG_TAG, "prepare: ");

        try {
            // Only the first item is used. An empty list throws here and ends in the catch, as
            // does a call made before the player exists.
            currentMediaItem = mediaItems.getArrayList().get(0);

            // Detaching the surface and resetting return the player to the idle state, so
            // setDataSource is valid even after an earlier item was loaded.
            mediaPlayer.setSurface(null);
            mediaPlayer.reset();

            Log.d(LOG_TAG, "Preparing asset to play. Asset src: " + currentMediaItem.getSrc());
            String src = Utils.getRemappedSrcUriForCordova(currentMediaItem.getSrc(), this.cordovaWebView.getResourceApi());
            Log.d(LOG_TAG, "Remapped asset src: " + src);

            mediaPlayer.setDataSource(src);
            // Returns at once; the result arrives later in onPrepared or onError.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e(LOG_TAG, "prepare: " + e.getMessage() + ", " + e.getStackTrace());
            callbacks.OnError(e.getMessage());
        }
    }

    @Override
    public void play() {
        if (mediaPlayer == null) {
            callbacks.OnError("mediaPlayer is not instantiated");
            return;
        }

        mediaPlayer.start();
        // OnPlaying is reported right after start, without waiting for the first frame.
        callbacks.OnPlaying();
    }

    @Override
    public void pause() {
        if (mediaPlayer == null) {
            callbacks.OnError("mediaPlayer is not instantiated");
            return;
        }
        mediaPlayer.pause();
        // Pause is reported as completion of the current item; this requires an earlier prepare,
        // since only prepare sets currentMediaItem.
        callbacks.OnCompleted(currentMediaItem.getId());
    }

    @Override
    public void close() {
        // The view removal is posted to the UI thread while release runs at once, so the player is
        // already released when the view is taken down.
        hideView();
        release();
        callbacks.OnClosed();
    }

    private void initMediaPlayer() {
        RelativeLayout layout = new RelativeLayout(cordova.getActivity());
        videoView = new TextureView(cordova.getActivity());
        videoView.setSurfaceTextureListener(this);

        RelativeLayout.LayoutParams lp;

        int rotateDegree = config.getRotationConfig().getAngle();
        // The TextureView rotates around its centre; the layout box is sized separately below.
        videoView.setRotation(rotateDegree);

        WindowConfiguration windowConfig = config.getWindowConfig();

        if (rotateDegree == 90 || rotateDegree == 270) {
            lp = new RelativeLayout.LayoutParams(windowConfig.getHeight() + windowConfig.getPosX(), windowConfig.getWidth() + windowConfig.getPosY());
            // For quarter turns the view is scaled so the rotated picture fills the swapped box,
            // e.g. width 1920 and height 1080 give scaleY 0.5625 and scaleX about 1.78.
            videoView.setScaleY((float) windowConfig.getHeight() / (float) windowConfig.getWidth());
            videoView.setScaleX((float) windowConfig.getWidth() / (float) windowConfig.getHeight());
        } else {
            lp = new RelativeLayout.LayoutParams(windowConfig.getWidth() + windowConfig.getPosX(), windowConfig.getHeight() + windowConfig.getPosY());
        }

        lp.setMargins(windowConfig.getPosX(), windowConfig.getPosY(), 0, 0);

        layout.setLayoutParams(lp);
        layout.setGravity(Gravity.TOP | Gravity.LEFT);

        layout.addView(videoView, lp);

        FrameLayout contentLayout = cordova.getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
        View v = contentLayout.getChildAt(0);
        // Index 0 places the player beneath the web view, and hideView later removes the child at
        // index 0.
        contentLayout.addView(layout, 0);

        // Re-focus on the webView
        if(v != null) {
          v.requestFocus();
        }
    }

    private void hideView() {
        try {
            cordova.getActivity().runOnUiThread(() -> {
                FrameLayout contentLayout = this.cordova.getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
                contentLayout.removeViewAt(0);
            });
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error removing view from layout");
        }
    }

    /**
     * Registers this object for every player event and keeps the screen on while playing; the
     * surface is attached later in onPrepared or onSurfaceTextureAvailable.
     */
    private void configureMediaPlayerInstance() {
        Log.d(LOG_TAG, "configureMediaPlayerInstance: ");
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setScreenOnWhilePlaying(true);
    }

    private void release() {
        Log.d(LOG_TAG, "release: ");
        if (this.mediaPlayer != null) {
            // stop is valid only once a source is prepared; release frees the player in any state
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.setDisplay(null);
            mediaPlayer.release();
            // Clearing the fields makes later play and pause calls report an error, and makes a
            // new texture create a fresh player.
            mediaPlayer = null;
            surface = null;
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Every case returns true, so each info event counts as handled; the cases differ only in
        // their log message.
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                Log.d(LOG_TAG, "Media is not properly interleaved.");
                return true;
            case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                Log.d(LOG_TAG, "New set of metadata is available.");
                return true;
            case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                Log.d(LOG_TAG, "Stream is not seekable.");
                return true;
            case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                Log.d(LOG_TAG, "Media is too complex to decode it fast enough.");
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                Log.d(LOG_TAG, "Start of media bufferring.");
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                Log.d(LOG_TAG, "End of media bufferring.");
                break;
            default:
                Log.d(LOG_TAG, "Unknown playback info (" + what + ":" + extra + ").");
                break;
        }
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.d(LOG_TAG, "MediaPlayer: Prepared");

        cordova.getActivity().runOnUiThread(() -> {
            // The surface is missing if the texture is not yet available; in that case
            // onSurfaceTextureAvailable attaches it to the player later.
            if (mediaPlayer != null && surface != null) {
                mediaPlayer.setSurface(surface);
            }

            callbacks.OnPrepared();
        });
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.d(LOG_TAG, "MediaPlayer: Completed");
        this.callbacks.OnCompleted(currentMediaItem.getId());
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(LOG_TAG, "MediaPlayer: onError: " + what + ", " + extra + ")");
        this.callbacks.OnError("MediaPlayer: onError: " + what + ", " + extra + ")");
        // Returning false makes MediaPlayer call onCompletion as well, so an error is followed by
        // OnCompleted for the current item.
        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Log.d(LOG_TAG, "Surface Texture Size Changed");
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log.d(LOG_TAG, "Surface Texture Available");

        cordova.getActivity().runOnUiThread(() -> {
            this.surface = new Surface(surface);

            // A texture made anew (e.g. the view attached again) goes to the player that exists,
            // which keeps its item and is not reported initialized again
            if (mediaPlayer != null) {
                mediaPlayer.setSurface(this.surface);
                return;
            }
            // The player is created only for the first texture, so initialization is tied to the
            // view being laid out; this is why OnInitialized comes from here and not from init.
            configureMediaPlayerInstance();

            callbacks.OnInitialized();
        });
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.d(LOG_TAG, "Surface Texture Destroyed");
        if (this.surface != null) {
            // Frees the Surface wrapper, and the player has nothing to draw on until a new texture
            // arrives.
            this.surface.release();
            this.surface = null;
        }
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }
}
