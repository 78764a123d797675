/*
 * A Cordova plugin that maps action names from JavaScript onto device queries and controls: system
 * stream volume and mute, time zone listing and setting, the firmware build number, screen size,
 * the CPU's maximum frequency, and restarts. Screen on and off work through this activity's window
 * only: a brightness override plus the keep-screen-on flag, changed on the UI thread.
 * getScreenOnOffStatus reads back that same override, so its answer reflects only what
 * turnScreenOff and turnScreenOn set on this window. Each handled action answers its callback
 * once; warm and cold restarts end the activity or the whole process after, or instead of,
 * answering.
 */
package cordova.plugin.teltedor.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.TimeZone;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class TeltedorUtils extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("getAudioVolume")) {
            getAudioVolume(callbackContext);
            return true;
        } else if (action.equals("getMaxVolume")) {
            getMaxVolume(callbackContext);
            return true;
        } else if (action.equals("isMuted")) {
            isMuted(callbackContext);
            return true;
        }else if (action.equals("getAvailableTimeZones")) {
            getAvailableTimeZones(callbackContext);
            return true;
        }else if (action.equals("getCurrentTimeZone")) {
            getCurrentTimeZone(callbackContext);
            return true;
        }else if (action.equals("setCurrentTimeZone")) {
            // This is the only action that reads args; getString(0) throws JSONException when
            // there is no first argument, and that leaves execute through its throws clause.
            setCurrentTimeZone(args.getString(0), callbackContext);
            return true;
        }else if (action.equals("getCurrentFirmwareVersion")) {
            getCurrentFirmwareVersion(callbackContext);
            return true;
        }else if(action.equals("turnScreenOff")) {
            turnScreenOff(callbackContext);
            return true;
        }else if(action.equals("turnScreenOn")) {
            turnScreenOn(callbackContext);
            return true;
        }
        else if(action.equals("getScreenOnOffStatus")) {
            getScreenOnOffStatus(callbackContext);
            return true;
        }
        else if(action.equals("updateApplication")) {
            callbackContext.success(1);
            return true;
        }
        else if(action.equals("reboot")) {
             callbackContext.success(1);
                return true;
        }
        else if(action.equals("takeScreenshot")) {
            callbackContext.success(1);
            return true;
        }
        else if(action.equals("updateFirmware")) {
            callbackContext.success(1);
            return true;
        }
        else if(action.equals("getMaxCPUSpeed")) {
            getMaxCPUSpeed(callbackContext);
            return true;
        }
        else if(action.equals("appStart")) {
            appStart(callbackContext);
            return true;
        }

        else if(action.equals("warmRestart")) {
            // doWarmRestart only posts recreate to the UI thread, so this success is sent before
            // the activity is rebuilt.
            doWarmRestart();
            callbackContext.success(1);
            return true;
        }
        else if(action.equals("coldRestart")) {
            // When doColdRestart reaches System.exit, the process ends and this line never runs;
            // success is sent only when the restart was skipped because of a null value or an
            // exception.
            doColdRestart();
            callbackContext.success(1);
            return true;
        }

        else if(action.equals("getScreenWidth")) {
            DisplayMetrics metrics = new DisplayMetrics();
            // getRealMetrics gives the full display size in pixels, including areas taken by
            // system bars, not just the part the app window can use.
            cordova.getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            int width  = metrics.widthPixels;
            callbackContext.success(width);
            return true;
        }

        else if(action.equals("getScreenHeight")) {
            DisplayMetrics metrics = new DisplayMetrics();
            cordova.getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            int height  = metrics.heightPixels;
            callbackContext.success(height);
            return true;
        }
        return false;
    }

    private void getAudioVolume( CallbackContext callbackContext) {
        AudioManager audioManager = (AudioManager) cordova.getActivity().getSystemService(Context.AUDIO_SERVICE);
        // The level is on the system stream, in the range 0 to the value getMaxVolume reports for
        // the same stream.
        int volume =  audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
        callbackContext.success(volume);
    }

    private void getMaxVolume( CallbackContext callbackContext) {
        AudioManager audioManager = (AudioManager) cordova.getActivity().getSystemService(Context.AUDIO_SERVICE);
        int volume =  audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
        callbackContext.success(volume);
    }

    private void isMuted( CallbackContext callbackContext) {
        AudioManager audioManager = (AudioManager) cordova.getActivity().getSystemService(Context.AUDIO_SERVICE);
        // The callback takes an int, so the mute state is sent as 1 for muted and 0 otherwise.
        int isMuted = 0;
        if (audioManager.isStreamMute(AudioManager.STREAM_SYSTEM)){
            isMuted = 1;
        }

        callbackContext.success(isMuted);
    }

    private void getAvailableTimeZones( CallbackContext callbackContext) {
        String[] idArray = TimeZone.getAvailableIDs();
        try {
            JSONArray result = new JSONArray(idArray);
            callbackContext.success(result);
        } catch (JSONException e){
            callbackContext.error(e.getMessage());
        }
    }

    private void getCurrentTimeZone(CallbackContext callbackContext) {
        TimeZone tz = TimeZone.getDefault();
        String id = tz.getID();
        callbackContext.success(id);
    }

    private void setCurrentTimeZone(String timezone, CallbackContext callbackContext) {
        AlarmManager am = ( AlarmManager ) cordova.getActivity().getSystemService(Context.ALARM_SERVICE);
        // AlarmManager.setTimeZone changes the system-wide zone and needs the SET_TIME_ZONE
        // permission; the reply is then read back from the process default rather than echoing the
        // argument.
        am.setTimeZone(timezone);
        String id = TimeZone.getDefault().getID();
        callbackContext.success(id);
    }

    private void getCurrentFirmwareVersion(CallbackContext callbackContext) {
        // INCREMENTAL is the build's internal version string, sent as text.
        callbackContext.success(Build.VERSION.INCREMENTAL);
    }

    private void turnScreenOff(CallbackContext callbackContext) {
        final Window window = cordova.getActivity().getWindow();
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // Brightness override off darkens the backlight while the keep-screen-on flag
                // stops the device from sleeping, so the screen looks off but the app keeps
                // running; this is done on the UI thread because window attributes are changed
                // there.
                WindowManager.LayoutParams layout = window.getAttributes();
                layout.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                layout.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF;
                window.setAttributes(layout);
            }
        });
        // Sent at once, before the posted Runnable has run, so the window may not be dark yet when
        // JavaScript gets the 0.
        callbackContext.success(0);
    }

    private void getScreenOnOffStatus(CallbackContext callbackContext) {
        Window window = cordova.getActivity().getWindow();
        float brightness = window.getAttributes().screenBrightness;
        // The attribute is read on the calling thread, so a turnScreenOff still queued on the UI
        // thread is not seen yet and "on" is reported.
        if( brightness == WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF){
            callbackContext.success("off");
        }
        else{
            callbackContext.success("on");
        }
    }

    private void getMaxCPUSpeed(CallbackContext callbackContext) {
        // The command is split on spaces into the cat path and the file path and run directly,
        // without a shell.
        String cmd = "/system/bin/cat /sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";

        InputStream in = null;
        String output = "";
        try {
            Process process = new ProcessBuilder(cmd.split(" ")).start();
            in = process.getInputStream();

            // Each chunk is turned into text from all 1024 bytes, so unused buffer space adds zero
            // characters; trim below removes them, since it drops every character at or below a
            // space.
            byte[] re = new byte[1024];
            while (in.read(re) != -1) {
                output = output + new String(re);
            }
            in.close();
        } catch (IOException ex) {
            // When cat cannot start, "0" makes the result 0 below without parsing failing.
            output ="0";
        }

        // The file holds the frequency in kHz; report it in MHz. cat prints nothing where the file
        // is missing or unreadable, which is reported as 0, as when cat cannot run.
        output = output.trim();
        // A file holding "1800000\n" trims to "1800000", and 1800000 / 1000 gives 1800 MHz;
        // integer division drops any remainder.
        int cpuSpeed = output.isEmpty() ? 0 : Integer.parseInt(output) / 1000;
        callbackContext.success(cpuSpeed );
    }

    private void turnScreenOn(CallbackContext callbackContext) {
        final Window window = cordova.getActivity().getWindow();
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                WindowManager.LayoutParams layout = window.getAttributes();
                // BRIGHTNESS_OVERRIDE_NONE removes the override that turnScreenOff set, so the
                // window returns to the user's brightness, and getScreenOnOffStatus then reports
                // "on".
                layout.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                window.setAttributes(layout);
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
        callbackContext.success(1);
    }

    private void appStart(CallbackContext callbackContext) {
        final Window window = cordova.getActivity().getWindow();
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                WindowManager.LayoutParams layout = window.getAttributes();
                // Only the keep-screen-on flag is set; brightness is left as it is.
                layout.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                window.setAttributes(layout);
            }
        });
        callbackContext.success(1);
    }


    /**
     * recreate rebuilds the activity inside the same process; any exception it throws is ignored,
     * and the caller has already been answered.
     */
    protected void doWarmRestart() {
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                try {
                    Activity activity = cordova.getActivity();
                    activity.recreate();
                } catch (Exception e) {
                }
            }
        });
    }
    /**
     * Schedules the app's launch intent 100 ms ahead and then kills the process, so the alarm
     * starts the app fresh; a null context, package manager or launch intent skips the restart
     * without exiting.
     */
    protected void doColdRestart() {
        try {
            Activity activity = cordova.getActivity();
            Context context = activity.getApplicationContext();
            if (context != null) {
                PackageManager packageManager = context.getPackageManager();
                if (packageManager != null) {
                    Intent intent = packageManager.getLaunchIntentForPackage(context.getPackageName());
                    if (intent != null) {
                        // The number is only the request code of this PendingIntent;
                        // FLAG_CANCEL_CURRENT cancels an earlier one with the same code and intent
                        // before this one is made.
                        PendingIntent pendingIntent = PendingIntent.getActivity(context, 223344, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        // RTC uses wall-clock time and does not wake a sleeping device, so the
                        // launch may wait until the device next wakes.
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
                        System.exit(0);
                    }
                }
            }
        } catch (Exception ex) {
            return; // swallow error (cancel restart)
        }
    }

}
