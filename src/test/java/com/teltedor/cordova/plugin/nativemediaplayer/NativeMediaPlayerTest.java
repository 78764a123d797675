/*
 * Tests NativeMediaPlayer through the bridge, with Robolectric shadows acting as the device.
 * Before each test, startApp registers a as 2000 ms long and b as 3000 ms long. The helpers build
 * init args, find the player's layout as content's first child, and fire the VideoView's surface
 * callbacks. The expected order is init, then a surface, then prepare, then play. Single-asset and
 * rotated init answer only once their surface exists. Answers that the player posts to the main
 * thread show up only after retrieve idles the looper. Callback ids count every exec in a test,
 * answered or not.
 */
package com.teltedor.cordova.plugin.nativemediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.teltedor.allsee.Bridge;
import com.teltedor.allsee.MainActivity;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

/**
 * Native graphics make drawing on bitmaps change real pixels, which the playlist test reads back
 * with getPixel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NativeMediaPlayerTest {
    private static final String ASSETS = "[[{\"id\":\"a\",\"src\":\"file:///sdcard/a.mp4\"},{\"id\":\"b\",\"src\":\"file:///sdcard/b.mp4\"}]]";
    private Activity activity;
    private Bridge bridge;
    private FrameLayout content;

    @Before
    public void startApp() {
        activity = Robolectric.setupActivity(MainActivity.class);
        bridge = new Bridge(activity);
        content = activity.findViewById(android.R.id.content);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/a.mp4"), new MediaInfo(2000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/b.mp4"), new MediaInfo(3000, 0));
    }

    /**
     * Builds a 640x360 window at (100, 50); each test chooses the mode and the rotation angle.
     */
    private static String init(String mode, int angle) {
        return "[{\"playbackMode\":\"" + mode + "\",\"window\":{\"x\":100,\"y\":50,\"width\":640,\"height\":360},\"rotation\":{\"angle\":" + angle + "}}]";
    }

    /**
     * Valid only after init, which puts the player's layout at index 0, ahead of the WebView.
     */
    private ViewGroup videoLayout() {
        return (ViewGroup) content.getChildAt(0);
    }

    /**
     * Robolectric never creates a VideoView's surface, so this calls each registered holder
     * callback as a device would.
     */
    private void createSurface() {
        VideoView videoView = (VideoView) videoLayout().getChildAt(0);
        for (SurfaceHolder.Callback callback : shadowOf(videoView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(videoView.getHolder());
        }
    }

    private void destroySurface() {
        VideoView videoView = (VideoView) videoLayout().getChildAt(0);
        for (SurfaceHolder.Callback callback : shadowOf(videoView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(videoView.getHolder());
        }
    }

    @Test
    public void singleAssetPlaysOnAVideoViewBehindTheWebView() throws Exception {
        View webView = content.getChildAt(0);
        // Nothing comes back yet, because the init result waits for a surface.
        assertEquals(List.of(), bridge.exec("NativeMediaPlayer", "init", init("ANDROID4_SINGLE_ASSET", 0)));

        // x and y are halved from API 24 on, and the box holds the offsets
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) videoLayout().getLayoutParams();
        assertTrue(videoLayout().getChildAt(0) instanceof VideoView);
        // The WebView has moved to index 1, so the video is drawn behind it.
        assertEquals(webView, content.getChildAt(1));
        // With x halved to 50 and y halved to 25, width is 640 + 50 = 690 and height is 360 + 25 =
        // 385. The margins are 50 and 25.
        assertEquals(List.of(690, 385, 50, 25), List.of(params.width, params.height, params.leftMargin, params.topMargin));

        createSurface();
        // createSurface releases init's result on callback 1.
        assertEquals(List.of("S01 NativeMediaPlayer1 sOK"), bridge.retrieve());
        // prepare also answers only after the looper runs, on callback 2.
        assertEquals(List.of(), bridge.exec("NativeMediaPlayer", "prepare", ASSETS));
        assertEquals(List.of("S01 NativeMediaPlayer2 sOK"), bridge.retrieve());
        // Back from the background the surface is made anew; the prepared player stays
        destroySurface();
        createSurface();
        assertEquals(List.of(), bridge.exec("NativeMediaPlayer", "play", "[]"));
        // Asset a is 2000 ms long, so 2 s of looper time plays it out. Play's callback 3 then
        // answers with a JSON object carrying its id.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(List.of("S01 NativeMediaPlayer3 {\"id\":\"a\"}"), bridge.retrieve());

        // close answers at once and removes the player's layout, leaving the WebView as the only
        // child.
        assertEquals(List.of("S01 NativeMediaPlayer4 sOK"), bridge.exec("NativeMediaPlayer", "close", "[]"));
        assertEquals(1, content.getChildCount());
        assertEquals(webView, content.getChildAt(0));
        // After close, play fails with status ordinal 9 (ERROR) and a JSON message.
        assertTrue(bridge.exec("NativeMediaPlayer", "play", "[]").get(0).startsWith("F09 NativeMediaPlayer5 {\"message\""));
    }

    @Test
    public void rotatedVideoTurnsATextureViewAndSwapsItsBox() throws Exception {
        // A device's MediaPlayer throws on a call in a state that does not allow it
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(InvalidStateBehavior.ASSERT));
        // An angle of 90 selects a TextureView, not a VideoView.
        assertEquals(List.of(), bridge.exec("NativeMediaPlayer", "init", init("ROTATED_VIDEO_SINGLE_ASSET", 90)));

        TextureView textureView = (TextureView) videoLayout().getChildAt(0);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textureView.getLayoutParams();
        // The sides are swapped: width is 360 + 50 = 410 and height is 640 + 25 = 665.
        assertEquals(List.of(410, 665), List.of(params.width, params.height));
        // The scales are 640/360 ≈ 1.78 across and 360/640 = 0.5625 down, so the rotated view is
        // scaled to the window's proportions.
        assertEquals(List.of(90f, 640f / 360f, 360f / 640f), List.of(textureView.getRotation(), textureView.getScaleX(), textureView.getScaleY()));

        // Texture availability stands in for surfaceCreated and answers init on callback 1.
        textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 360, 640);
        assertEquals(List.of("S01 NativeMediaPlayer1 sOK"), bridge.retrieve());
        // Closed before any asset was prepared
        assertEquals(List.of("S01 NativeMediaPlayer2 sOK"), bridge.exec("NativeMediaPlayer", "close", "[]"));

        // A second init succeeds here, so close freed the single instance that errorsAnswerError
        // shows a duplicate init is refused.
        bridge.exec("NativeMediaPlayer", "init", init("ROTATED_VIDEO_SINGLE_ASSET", 90));
        TextureView.SurfaceTextureListener texture = ((TextureView) videoLayout().getChildAt(0)).getSurfaceTextureListener();
        texture.onSurfaceTextureAvailable(new SurfaceTexture(0), 360, 640);
        assertEquals(List.of("S01 NativeMediaPlayer3 sOK"), bridge.retrieve());
        bridge.exec("NativeMediaPlayer", "prepare", ASSETS);
        assertEquals(List.of("S01 NativeMediaPlayer4 sOK"), bridge.retrieve());
        // The view attached again makes a new texture; the prepared player stays
        texture.onSurfaceTextureDestroyed(new SurfaceTexture(0));
        texture.onSurfaceTextureAvailable(new SurfaceTexture(0), 360, 640);
        assertEquals(List.of(), bridge.exec("NativeMediaPlayer", "play", "[]"));
        // Ids so far are init 3, prepare 4, play 5 and pause 6. Pause answers at once on its own
        // callback with the playing asset's id, while play's callback 5 stays open. Under ASSERT,
        // none of these calls hit a state the MediaPlayer forbids.
        assertEquals(List.of("S01 NativeMediaPlayer6 {\"id\":\"a\"}"), bridge.exec("NativeMediaPlayer", "pause", "[]"));
    }

    /**
     * One colour fills the whole bitmap, so pixel (0, 0) stands for the frame.
     */
    private static Bitmap frame(int color) {
        Bitmap bitmap = Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /**
     * The VideoView must be in START; it is then prepared and completed at once. Completion
     * releases play's result, and the 400 ms that follow let the work posted after it run.
     */
    private void playToEnd(VideoView videoView, String expected) throws Exception {
        ShadowVideoView video = shadowOf(videoView);
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        video.getOnPreparedListener().onPrepared(null);
        video.getOnCompletionListener().onCompletion(null);
        assertEquals(List.of(expected), bridge.retrieve());
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
    }

    @Test
    public void playlistShowsTheNextFirstFrameBetweenAssetsAndWraps() throws Exception {
        // Frames are keyed by the bare paths at time 100000, as RunCalls does it.
        ShadowMediaMetadataRetriever.addFrame(activity, Uri.parse("/sdcard/a.mp4"), 100000L, frame(Color.rgb(100, 150, 200)));
        ShadowMediaMetadataRetriever.addFrame(activity, Uri.parse("/sdcard/b.mp4"), 100000L, frame(Color.rgb(50, 60, 70)));

        // In playlist mode init and prepare answer at once, without waiting for a surface.
        assertEquals(List.of("S01 NativeMediaPlayer1 sOK"), bridge.exec("NativeMediaPlayer", "init", init("ANDROID8_PLAYLIST", 0)));
        assertEquals(List.of("S01 NativeMediaPlayer2 sOK"), bridge.exec("NativeMediaPlayer", "prepare", ASSETS));
        VideoView videoView = (VideoView) videoLayout().getChildAt(0);
        // The overlay sits right after the VideoView in the player's layout.
        ImageView overlay = (ImageView) videoLayout().getChildAt(1);

        bridge.exec("NativeMediaPlayer", "play", "[]");
        // The URI is set only after the looper runs, so play's start is posted, not done during
        // exec.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertEquals("/sdcard/a.mp4", shadowOf(videoView).getVideoURIString());
        playToEnd(videoView, "S01 NativeMediaPlayer3 {\"id\":\"a\"}");
        // Contrast 1 and brightness -20
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // The overlay shows b's frame, the asset that comes next. Each channel of 50, 60, 70 is
        // lowered by 20, giving 30, 40, 50.
        assertEquals(Color.rgb(30, 40, 50), ((BitmapDrawable) overlay.getDrawable()).getBitmap().getPixel(0, 0));

        bridge.exec("NativeMediaPlayer", "play", "[]");
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        // The same VideoView is reused for the second asset.
        assertEquals("/sdcard/b.mp4", shadowOf(videoView).getVideoURIString());
        playToEnd(videoView, "S01 NativeMediaPlayer4 {\"id\":\"b\"}");
        // After b the list wraps to a, and 100, 150, 200 each lowered by 20 gives 80, 130, 180.
        assertEquals(Color.rgb(80, 130, 180), ((BitmapDrawable) overlay.getDrawable()).getBitmap().getPixel(0, 0));
    }

    @Test
    public void errorsAnswerError() throws Exception {
        // From the page's own thread, as Cordova's bridge calls, a prepare before init
        List<String> beforeInit = Executors.newSingleThreadExecutor().submit(() -> bridge.exec("NativeMediaPlayer", "prepare", ASSETS)).get();
        // Even on a thread other than the main one, the failure comes back at once with ordinal 9
        // and a JSON message.
        assertEquals(List.of("F09 NativeMediaPlayer1 {\"message\":\"Media player is not initialized. Call init() first.\"}"), beforeInit);

        List<String> unknownMode = bridge.exec("NativeMediaPlayer", "init", init("ANDROID2_SLIDESHOW", 0));
        // The mode string must exactly name a PLAYBACK_MODE constant. Otherwise the enum lookup's
        // message is passed on as the error.
        assertEquals(List.of("F09 NativeMediaPlayer2 {\"message\":\"No enum constant com.teltedor.cordova.plugin.nativemediaplayer.PLAYBACK_MODE.ANDROID2_SLIDESHOW\"}"), unknownMode);

        bridge.exec("NativeMediaPlayer", "init", init("ANDROID4_SINGLE_ASSET", 0));
        createSurface();
        assertEquals(List.of("S01 NativeMediaPlayer3 sOK"), bridge.retrieve());
        // A second init while a player exists is refused. Only close lets init run again.
        assertEquals(List.of("F09 NativeMediaPlayer4 {\"message\":\"Error instantiating media player. Media player already exists and we can only have one instance.\"}"),
                bridge.exec("NativeMediaPlayer", "init", init("ANDROID4_SINGLE_ASSET", 0)));

        // An empty asset list fails with the index error raised by reading asset 0.
        assertEquals(List.of("F09 NativeMediaPlayer5 {\"message\":\"Index 0 out of bounds for length 0\"}"), bridge.exec("NativeMediaPlayer", "prepare", "[[]]"));

        MediaInfo failing = new MediaInfo(2000, 0);
        // bad.mp4 raises an error 500 ms into its 2000 ms, with what 1 and extra -1004.
        failing.scheduleErrorAtOffset(500, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/bad.mp4"), failing);
        bridge.exec("NativeMediaPlayer", "prepare", "[[{\"id\":\"bad\",\"src\":\"/sdcard/bad.mp4\"}]]");
        assertEquals(List.of("S01 NativeMediaPlayer6 sOK"), bridge.retrieve());
        bridge.exec("NativeMediaPlayer", "play", "[]");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // One second of looper time passes the 500 ms offset. Play's callback 7 then fails with
        // the player's two codes in its message.
        assertEquals(List.of("F09 NativeMediaPlayer7 {\"message\":\"MediaPlayer: onError: 1, -1004)\"}"), bridge.retrieve());
    }
}
