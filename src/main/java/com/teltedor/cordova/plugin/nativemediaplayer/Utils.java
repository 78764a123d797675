/*
 * Static helpers for the players: turning a Cordova source into a path that MediaPlayer accepts,
 * changing bitmap contrast and brightness, and building JSON result objects.
 */
package com.teltedor.cordova.plugin.nativemediaplayer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.util.Log;

import org.apache.cordova.CordovaResourceApi;
import org.json.JSONObject;

public class Utils
{
  private static final String LOG_TAG = Configuration.LOG_TAG;

  public static String stripFileProtocolFromUri(String src)
  {
    if (src.startsWith("file://"))
    {
      return Uri.parse(src).getPath();
    }
    return src;
  }

  public static String getRemappedSrcUriForCordova(String src, CordovaResourceApi cordovaResourceApi) {
    String adjustedAssetSrc = src;
    try {
      // Lets Cordova plugins rewrite the URI; if remapUri throws IllegalArgumentException, the
      // original text is kept.
      adjustedAssetSrc = cordovaResourceApi.remapUri(Uri.parse(adjustedAssetSrc)).toString();
    } catch (IllegalArgumentException e) {
    }

    adjustedAssetSrc = stripFileProtocolFromUri(adjustedAssetSrc);
    Log.v(LOG_TAG, adjustedAssetSrc);

    return adjustedAssetSrc;
  }

  public static Bitmap changeBitmapContrastBrightness(Bitmap image, float contrast, float brightness)
  {
    // Each colour channel becomes channel times contrast plus brightness, with alpha unchanged,
    // e.g. contrast 1.2 and brightness 10 turn red 100 into 130; results are clamped to the range
    // 0 to 255.
    ColorMatrix cm = new ColorMatrix(new float[]
            {
                    contrast, 0, 0, 0, brightness,
                    0, contrast, 0, 0, brightness,
                    0, 0, contrast, 0, brightness,
                    0, 0, 0, 1, 0
            });

    // Draws into a new bitmap of the same size and config, so the input bitmap is left unchanged.
    Bitmap ret = Bitmap.createBitmap(image.getWidth(), image.getHeight(), image.getConfig());

    Canvas canvas = new Canvas(ret);

    Paint paint = new Paint();
    paint.setColorFilter(new ColorMatrixColorFilter(cm));
    canvas.drawBitmap(image, 0, 0, paint);

    return ret;
  }

  public static JSONObject createJSONErrorObject(String message) {
    JSONObject message_object = new JSONObject();
    try {
      message_object.put("message", message);
    } catch(Exception e) {
      Log.e(LOG_TAG, "Utils: createJSONErrroObject: " + e.getMessage());
    } finally {
      // Returning from finally hands back the object even if put failed, in which case it may lack
      // the key.
      return message_object;
    }
  }

  public static JSONObject createJSONCompleteResultObject(String id) {
    JSONObject message_object = new JSONObject();
    try {
      message_object.put("id", id);
    } catch(Exception e) {
      Log.e(LOG_TAG, "Utils: createJSONCompleteResultObject: " + e.getMessage());
    } finally {
      return message_object;
    }
  }
}
