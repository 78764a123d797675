/*
 * Replays a file of bridge calls against a live MainActivity. Each call then gets a settling loop
 * in which the device's part is faked and the looper is advanced until a result arrives.
 * playDevice walks the view tree each round and sends creation callbacks for new surfaces and
 * textures. The shared surfaces set makes sure each view announces its surface only once across
 * the whole run. After every call the activity is checked again, and the bridge is rebuilt if a
 * restart replaced it.
 */
package com.teltedor.allsee;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.teltedor.cordova.plugin.nativemediaplayer.Utils;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;

/**
 * The start: builds MainActivity and sends each line of the calls file (-Dcalls=FILE), read as
 * "SERVICE ACTION JSON-ARGS", through the bridge, printing every result that comes back for it.
 * Robolectric's shadows stand in for the device: this creates the surfaces that the player adds,
 * gives every media source 3 s, plays a started VideoView to its end and gives each asset a first
 * frame. Run with: mvn -q test -Dtest=RunCalls -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class RunCalls {
    /**
     * Views whose surface was already announced. Without this set, every round of the settling
     * loop would send the player a fresh surfaceCreated or onSurfaceTextureAvailable.
     */
    private final Set<View> surfaces = new HashSet<>();

    @Test
    public void run() throws Exception {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        Activity activity = app.get();
        Bridge bridge = new Bridge(activity);
        // Every data source reports 3000 ms of duration and no preparation delay, so no source
        // fails to load.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));

        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // Splitting into at most three parts keeps spaces inside the JSON args. A blank line
            // splits to one empty part and is skipped by the length check.
            String[] call = line.trim().split("\\s+", 3);
            if (call.length < 3) {
                continue;
            }
            System.out.println("> " + line.trim());
            // The first element of prepare's args is the asset array. Frames are added before the
            // call so they are there when prepare runs; if that element is not an array,
            // optJSONArray gives null and addFirstFrames does nothing.
            if (call[1].equals("prepare")) {
                addFirstFrames(activity, new JSONArray(call[2]).optJSONArray(0));
            }
            List<String> results = bridge.exec(call[0], call[1], call[2]);
            // Calls that answer later, such as init waiting for a surface or play waiting for the
            // end of a video, get up to 5 s of real time. Each round fakes the device, advances
            // the looper one second and polls for 100 ms.
            long end = System.currentTimeMillis() + 5000;
            while (results.isEmpty() && System.currentTimeMillis() < end) {
                playDevice(activity.findViewById(android.R.id.content));
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                results = bridge.await(100);
            }
            results.forEach(result -> System.out.println("  " + result));
            // After warmRestart the page comes up again in the new activity
            ShadowLooper.idleMainLooper();
            // warmRestart swaps the activity inside the controller. The old Bridge still holds the
            // old WebView's interface and secret, so a new one must be built.
            if (app.get() != activity) {
                activity = app.get();
                bridge = new Bridge(activity);
            }
        }
    }

    private static void addFirstFrames(Activity activity, JSONArray assets) {
        for (int i = 0; assets != null && i < assets.length(); i++) {
            Bitmap frame = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.GRAY);
            String src = Utils.stripFileProtocolFromUri(assets.optJSONObject(i).optString("src"));
            ShadowMediaMetadataRetriever.addFrame(activity, Uri.parse(src), 100000L, frame);
        }
    }

    /**
     * Depth-first: children are visited before the view itself, so surfaces deep inside the
     * player's layout are found from the content root.
     */
    private void playDevice(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                playDevice(((ViewGroup) view).getChildAt(i));
            }
        }
        // A VideoView is also a SurfaceView, so it gets its surfaceCreated here as well as
        // playback in the branch below.
        if (view instanceof SurfaceView && surfaces.add(view)) {
            SurfaceHolder holder = ((SurfaceView) view).getHolder();
            for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(holder);
            }
        }
        if (view instanceof TextureView && surfaces.add(view)) {
            ((TextureView) view).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), view.getWidth(), view.getHeight());
        }
        // Only a VideoView in START is played. It is prepared, then given 3 s of looper time to
        // match the 3000 ms every source reports, then completed.
        if (view instanceof VideoView) {
            ShadowVideoView video = shadowOf((VideoView) view);
            if (video.getCurrentVideoState() == ShadowVideoView.START) {
                video.getOnPreparedListener().onPrepared(null);
                ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
                video.getOnCompletionListener().onCompletion(null);
            }
        }
    }
}
