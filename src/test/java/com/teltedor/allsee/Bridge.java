package com.teltedor.allsee;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.ExposedJsApi;
import org.robolectric.shadows.ShadowLooper;

/**
 * Does cordova.js's part of the bridge, as the app's page would; Robolectric's WebView runs no
 * JavaScript. Each result reads "S01 callbackId PAYLOAD": S for success or F for failure, the
 * keepCallback flag, the PluginResult.Status ordinal, then the payload.
 */
public class Bridge {
    private final ExposedJsApi api;
    /**
     * Answered by gap_init; every exec and retrieve must send it back or the bridge refuses the
     * call.
     */
    private final int secret;
    /**
     * One counter for all services, so ids run NativeMediaPlayer1, TeltedorUtils2 and so on.
     */
    private int callbackId;

    public Bridge(Activity activity) {
        WebView webView = activity.findViewById(100);
        // The prompt's own callback is not needed; its string result carries the secret.
        JsPromptResult prompt = new JsPromptResult(result -> { });
        // Turns the bridge on in polling mode and answers its secret
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, "file:///android_asset/www/index.html", "", "gap_init:0", prompt);
        this.secret = Integer.parseInt(prompt.getStringResult());
        this.api = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
    }

    /** Runs SERVICE.ACTION with a JSON array of arguments; answers the results queued so far. */
    public List<String> exec(String service, String action, String args) throws Exception {
        // Pre-increment makes the first id end in 1.
        return unpack(api.exec(secret, service, action, service + ++callbackId, args));
    }

    /** Lets the main looper run, then answers the results that came since. */
    public List<String> retrieve() throws Exception {
        ShadowLooper.idleMainLooper();
        return unpack(api.retrieveJsMessages(secret, false));
    }

    /** Retrieves until a result comes, for at most the given real time in milliseconds. */
    public List<String> await(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        List<String> results = retrieve();
        while (results.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            results = retrieve();
        }
        return results;
    }

    // Messages are packed as "LEN MESSAGE" one after another, with "*" when more are waiting
    private static List<String> unpack(String packed) {
        List<String> messages = new ArrayList<>();
        int i = 0;
        // Stops on null, at the end of the string, or at a "*", which has no length and space
        // after it; messages marked waiting come on a later retrieve.
        while (packed != null && packed.indexOf(' ', i) > i) {
            int space = packed.indexOf(' ', i);
            // For "5 hello3 abc": space 1, end 7 gives "hello"; then space 8, end 12 gives "abc".
            int end = space + 1 + Integer.parseInt(packed.substring(i, space));
            messages.add(packed.substring(space + 1, end));
            i = end;
        }
        return messages;
    }
}
