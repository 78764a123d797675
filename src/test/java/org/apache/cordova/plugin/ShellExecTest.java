/*
 * Runs real processes on the host through ShellExec and checks the exit status and standard output
 * for each. Each exec is answered from the main looper, so await polls for it for up to 5 s.
 */
package org.apache.cordova.plugin;

import static org.junit.Assert.assertEquals;

import com.teltedor.allsee.Bridge;
import com.teltedor.allsee.MainActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShellExecTest {
    @Test
    public void execRunsTheCommandAndAnswersItsExitStatusAndOutput() throws Exception {
        Bridge bridge = new Bridge(Robolectric.setupActivity(MainActivity.class));

        // The command is given as an array of arguments, and exec returns nothing at first.
        assertEquals(List.of(), bridge.exec("ShellExec", "exec", "[[\"echo\",\"hi\",\"there\"]]"));
        assertEquals(List.of("S01 ShellExec1 {\"exitStatus\":0,\"output\":\"hi there\\n\"}"), bridge.await(5000));

        // A bare string is accepted in place of the array. The output is the test's working
        // directory with its slashes escaped.
        bridge.exec("ShellExec", "exec", "[\"pwd\"]");
        String cwd = System.getProperty("user.dir").replace("/", "\\/");
        assertEquals(List.of("S01 ShellExec2 {\"exitStatus\":0,\"output\":\"" + cwd + "\\n\"}"), bridge.await(5000));

        bridge.exec("ShellExec", "exec", "[[\"sh\",\"-c\",\"exit 3\"]]");
        // The exit code is passed through unchanged, and output is empty.
        assertEquals(List.of("S01 ShellExec3 {\"exitStatus\":3,\"output\":\"\"}"), bridge.await(5000));

        // A program that cannot be started
        bridge.exec("ShellExec", "exec", "[[\"/no/such/program\"]]");
        // A program that cannot be started is reported as exit status 100 with empty output.
        assertEquals(List.of("S01 ShellExec4 {\"exitStatus\":100,\"output\":\"\"}"), bridge.await(5000));

        // More written to the error stream than its pipe holds
        bridge.exec("ShellExec", "exec", "[[\"sh\",\"-c\",\"head -c 100000 /dev/zero >&2; echo done\"]]");
        // Only standard output is returned. The 100000 bytes written to the error stream stay out
        // of it, and the run still finishes within 5 s.
        assertEquals(List.of("S01 ShellExec5 {\"exitStatus\":0,\"output\":\"done\\n\"}"), bridge.await(5000));
    }
}
