/*
 * Drives the app by hand. After AppHarness starts it, each non-blank line of the calls file not
 * starting with # becomes a reflective call. print() runs after every step with the count of
 * scripts already shown, so each script is printed once and each permission dialog is granted as
 * soon as it is seen.
 */
package com.cocos.game;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): starts the app under Robolectric, then plays the game's JS side. Each line
 * {@code Class.method {json}} (or with no argument) of the file named by -Dcalls calls that public
 * static method of com.cocos.game; what reached JS, a return value and started screens are
 * printed, and each permission the app asks for is granted. Its name keeps it out of the plain
 * test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void run() throws Exception {
        AppActivity activity = AppHarness.start();
        int shown = print(activity, 0);
        // Without -Dcalls the file is calls.txt, resolved against the working directory.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "calls.txt")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // Example: AppActivity.initRadarSDK {"requestId":"r1"} splits at the first space into
            // target and trimmed argument. It then splits at the last dot into class AppActivity
            // and method initRadarSDK, looked up with one parameter. A target without a dot makes
            // substring throw.
            int space = line.indexOf(' ');
            String target = space < 0 ? line : line.substring(0, space);
            String argument = space < 0 ? null : line.substring(space + 1).trim();
            int dot = target.lastIndexOf('.');
            Class<?> type = Class.forName("com.cocos.game." + target.substring(0, dot));
            System.out.println("> " + line);
            Method method = find(type, target.substring(dot + 1), argument == null ? 0 : 1);
            // The argument is always passed as a String, so a one-parameter method with another
            // parameter type fails inside invoke.
            Object result = argument == null ? method.invoke(null) : method.invoke(null, argument);
            if (method.getReturnType() != void.class) {
                System.out.println("  returned: " + result);
            }
            // Waits up to 1.5 seconds for the first new script, since some calls answer from a
            // background thread.
            AppHarness.awaitScript(shown, 1500);
            shown = print(activity, shown);
        }
    }

    private static Method find(Class<?> type, String name, int parameters) throws NoSuchMethodException {
        // Only the name and the parameter count are compared, so among overloads with equal counts
        // the first one getMethods reports is used.
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && Modifier.isStatic(method.getModifiers())
                    && method.getParameterCount() == parameters) {
                return method;
            }
        }
        throw new NoSuchMethodException(type.getSimpleName() + "." + name + " with " + parameters + " argument(s)");
    }

    /** Prints the screens the app opened, granting each permission it asks for, then what reached JS. */
    private static int print(AppActivity activity, int from) {
        List<Intent> opened = new ArrayList<>();
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            // Inserting at the front reverses the order in which the intents are drained.
            opened.add(0, started);
        }
        for (Intent started : opened) {
            System.out.println("  started: " + started + " " + started.getExtras());
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) {
                AppHarness.answerPermissions(activity, started, true);
                System.out.println("  the user allowed it");
            }
        }
        // The scripts are read after the answers are delivered, so output caused by granting shows
        // up in this same round.
        List<String> scripts = AppHarness.scripts();
        for (String script : scripts.subList(from, scripts.size())) {
            System.out.println("  JS <- " + AppHarness.readable(script));
        }
        return scripts.size();
    }
}
