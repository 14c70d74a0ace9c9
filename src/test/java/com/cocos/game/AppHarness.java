/*
 * Fakes an installed app and its user for Robolectric tests. start() prepares package and settings
 * state before AppActivity is built, and answerPermissions feeds dialog answers back. scripts,
 * event and readable read what CocosJavascriptJavaBridge logged under its tag, and that log stands
 * for what reached JS. Every helper that delivers something idles the main looper afterwards,
 * because the app posts its JS calls there; awaitScript also polls for work done on other threads.
 */
package com.cocos.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.provider.Settings;

import com.cocos.lib.CocosJavascriptJavaBridge;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the device and the game's JS side for the launcher and the tests: starts AppActivity as
 * the launcher icon would, and reads what reached JS (CocosJavascriptJavaBridge's log).
 */
final class AppHarness {
    /**
     * start() writes this into Settings.Secure, and the tests compare device IDs against it.
     */
    static final String ANDROID_ID = "5f3a9c21d07e4b86";

    private AppHarness() {}

    /**
     * Gives the package one signing certificate and the device an ANDROID_ID, as an installed app
     * on a device has, starts the app's content providers, as Android does when it starts the
     * app's process, then starts AppActivity.
     */
    static AppActivity start() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // The package's signatures are replaced with one certificate built from these fixed bytes
        // before any provider or the activity starts and can read them.
        info.signatures = new Signature[] {new Signature(new byte[] {0x30, 0x01, 0x02, 0x03})};
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        // Acquiring and at once closing a client for each declared authority makes Robolectric
        // create those providers now, ahead of the activity.
        for (ProviderInfo provider : info.providers) {
            app.getContentResolver().acquireContentProviderClient(provider.authority).close();
        }
        // setup() runs create, start, postCreate, resume and visible. The idle after it drains
        // what startup posted, so the returned activity has already sent its startup events.
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        idle();
        return controller.get();
    }

    /**
     * The user's answer to a permission dialog the app opened: each permission it asked for is
     * granted or denied, and the answer reaches the activity the way Android delivers it.
     */
    static void answerPermissions(Activity activity, Intent request, boolean grant) {
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            // The shadow app's grant state changes first, so any permission check the activity
            // makes while handling the answer sees the same outcome.
            if (grant) {
                shadowOf(activity.getApplication()).grantPermissions(names[i]);
            } else {
                shadowOf(activity.getApplication()).denyPermissions(names[i]);
            }
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        idle();
    }

    /** Answers the permission dialog the activity opened last. */
    static void answerPermissions(Activity activity, boolean grant) {
        // Takes the next pending started-for-result intent off the shadow's queue. Anything other
        // than a permission request fails the test instead of being answered.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.getAction())) {
            throw new AssertionError("no permission dialog is open: " + request);
        }
        answerPermissions(activity, request, grant);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every script that reached JS so far, oldest first. */
    static List<String> scripts() {
        List<String> scripts = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(CocosJavascriptJavaBridge.TAG)) {
            scripts.add(item.msg);
        }
        return scripts;
    }

    /** Runs the main looper until a new script reaches JS from another thread, or the time is up. */
    static void awaitScript(int countBefore, long millis) throws InterruptedException {
        // The do-while idles at least once, even when millis is zero. When time runs out it
        // returns without failing, so the caller must check for the script itself.
        long end = System.currentTimeMillis() + millis;
        do {
            idle();
            if (scripts().size() > countBefore) {
                return;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** A script as JS gets it: a function call whose single string argument is shown decoded. */
    static String readable(String script) {
        // Example: for if (onLogin) {onLogin("{\"a\":1}")}, open and close mark the quoted
        // literal, and the text after the last brace before open gives onLogin. JSONTokener reads
        // the literal as {"a":1}, so the result is onLogin {"a":1}. With no brace, lastIndexOf
        // gives -1 and the name starts at index 0.
        int open = script.lastIndexOf("(\"");
        int close = script.lastIndexOf("\")");
        if (open < 0 || close < open) {
            return script;
        }
        String function = script.substring(script.lastIndexOf('{', open) + 1, open);
        try {
            return function + " " + new JSONTokener(script.substring(open + 1, close + 1)).nextValue();
        } catch (Exception e) {
            return script;
        }
    }

    /** The envelope of the last __nativeOnMessage event of that name, or null. */
    static JSONObject event(String name) throws Exception {
        JSONObject found = null;
        for (String script : scripts()) {
            String prefix = "window.__nativeOnMessage(";
            int at = script.indexOf(prefix);
            // Only the double-quoted form is parsed here; scripts that pass the envelope in single
            // quotes are skipped.
            if (at < 0 || script.charAt(at + prefix.length()) != '"') {
                continue;
            }
            String quoted = (String) new JSONTokener(script.substring(at + prefix.length())).nextValue();
            JSONObject envelope = new JSONObject(quoted);
            // The loop keeps going after a match, so a later event of the same name replaces an
            // earlier one.
            if (name.equals(envelope.optString("event"))) {
                found = envelope;
            }
        }
        return found;
    }
}
