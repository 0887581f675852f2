/*
 * Plays the scripts' part from a command file and prints each command and every event the app
 * sends back. run reads the file's lines and skips blank lines and lines starting with #. It
 * splits each remaining line at the first space into a command and its data, then hands them to
 * send. send turns System.exit into an exception, so the run can stop and report the exit status
 * instead of ending the JVM. After the last line the activity is torn down and settled, so events
 * from shutdown are printed too.
 */
package com.cocos.game;

import com.cocos.lib.JsbBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;

/**
 * The console: plays the Cocos scripts' part. Run as
 * {@code mvn -q test -Dtest=ScriptConsole -Dscript=FILE}; each line of FILE is {@code command} or
 * {@code command {json}}, and every event the app sends back is printed as {@code event data}.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptConsole {

    @Test
    public void run() throws Exception {
        String script = System.getProperty("script");
        if (script == null || script.isEmpty()) {
            System.out.println("usage: mvn -q test -Dtest=ScriptConsole -Dscript=FILE");
            return;
        }
        // The listener is set before the activity is built, so events sent during startup are
        // printed as well.
        JsbBridge.setScriptListener((event, data) -> System.out.println(event + " " + data));
        ActivityController<AppActivity> activity = Robolectric.buildActivity(AppActivity.class).setup();
        for (String line : Files.readAllLines(Paths.get(script), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // For example, the line "ad_init {\"a\":1}" gives the command ad_init and the data
            // {"a":1}. A line without a space is sent with empty data.
            int space = line.indexOf(' ');
            System.out.println("> " + line);
            if (!send(space < 0 ? line : line.substring(0, space), space < 0 ? "" : line.substring(space + 1).trim())) {
                // Returning here skips the remaining lines and the teardown, because the app has
                // already asked the process to end.
                return;
            }
        }
        activity.pause().stop().destroy();
        ScriptSide.settle();
    }

    /** Sends one command; false once the app has ended the process. */
    @SuppressWarnings("removal")
    private static boolean send(String command, String data) {
        // app_exit ends the process with System.exit; the console reports the status instead.
        System.setSecurityManager(new SecurityManager() {
            // Every other permission check passes, so only exiting is blocked.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            JsbBridge.sendToNative(command, data);
            ScriptSide.settle();
            return true;
        } catch (SecurityException exit) {
            System.out.println("process " + exit.getMessage());
            return false;
        } finally {
            // The security manager is removed after every command, so exits outside send behave
            // normally again.
            System.setSecurityManager(null);
        }
    }
}
