/*
 * Runs one external command on Cordova's thread pool and answers with a JSON object holding its
 * exit code and standard output. The command comes either as an array of arguments or as a single
 * string, which is used as the program name unsplit. Standard error is drained on a second pool
 * thread and thrown away, so it never reaches the result.
 */
package org.apache.cordova.plugin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A plugin to execute one shell command.
 */
public class ShellExec extends CordovaPlugin {
    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        if (action.equals("exec")) {
            
            String[] cmd;
            try {
                // A JSON array becomes the argument vector; any other first argument makes
                // getJSONArray throw, which moves to the string form below.
                JSONArray cmdarray = args.getJSONArray(0); //exec(array of string)
                cmd = new String[cmdarray.length()];
                for (int i=0; i<cmdarray.length(); i++) {
                  cmd[i] = cmdarray.getString(i);
                }
            }catch (JSONException e) {
                // A string such as "ls -l" becomes a one-element vector, so exec looks for a
                // program literally named "ls -l", fails with IOException, and the reply carries
                // exit status 100 and empty output.
                String cmdstring = args.getString(0); //exec(string)
                cmd = new String[1];
                cmd[0] = cmdstring;
            }
            final String[] command = cmd;
            
            // The command runs off the calling thread; execute returns true at once and the
            // callback is answered later from the pool.
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    StringBuffer output = new StringBuffer();
                    // The value stays 100 whenever exec, reading or waiting fails, since it is
                    // replaced only after waitFor returns.
                    int exitCode = 100;
                    Process p = null;
                    try {
                        p = Runtime.getRuntime().exec(command);
                        // The error stream is read off apart, so a command that writes much to it
                        // does not fill its pipe and block
                        final InputStream errors = p.getErrorStream();
                        cordova.getThreadPool().execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    byte[] skipped = new byte[1024];
                                    while (errors.read(skipped) != -1) {
                                    }
                                } catch (IOException e) {
                                    // closed by destroy below
                                }
                            }
                        });
                        // Lines are decoded with the platform default charset, and each one gets
                        // "\n" appended, so output ends with a newline even when the command's
                        // last line had none.
                        BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
                        String line = "";
                        while ((line = reader.readLine()) != null) {
                            output.append(line + "\n");
                        }
                        exitCode = p.waitFor();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } finally {
                        // Closes the process's streams
                        if (p != null) {
                            p.destroy();
                        }
                    }

                    try {
                        JSONObject resJson = new JSONObject();
                        resJson.put("exitStatus", exitCode);
                        resJson.put("output", output.toString());
                        callbackContext.success(resJson);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // If building the JSON fails, success is still sent, with no payload.
                        callbackContext.success();
                    }

                }
            });
            return true;
        }
        return false;
    }
}
