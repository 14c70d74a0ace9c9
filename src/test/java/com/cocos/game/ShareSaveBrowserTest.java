/*
 * Robolectric tests for AppActivity's share, save-to-gallery and open-browser calls, each driven
 * through result(): it passes a JSON string to one static entry point, waits for AppHarness to
 * record a new script and returns the data object of the named result event. Started intents are
 * then read from the activity's shadow, and gallery writes from the shadow content resolver's
 * insert log. setUp starts a fresh activity and drops the intents its start-up queued, so
 * getNextStartedActivity in a test sees only what that test caused.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class ShareSaveBrowserTest {
    /**
     * Only the count of these bytes is checked later: a copy written from the Base64 payload must
     * be exactly PNG.length, 10 bytes.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0};
    /**
     * NO_WRAP keeps the text on one line, since a raw line break is not allowed inside the JSON
     * string it is pasted into.
     */
    private static final String PNG_BASE64 = Base64.encodeToString(PNG, Base64.NO_WRAP);

    private AppActivity activity;

    @Before
    public void setUp() {
        activity = AppHarness.start();
        shadowOf(activity).clearNextStartedActivities();
    }

    /**
     * The event name picks the entry point, and any name but the two cases goes to
     * openBrowserExternal. The script count is taken before the call, so awaitScript waits for a
     * script beyond those already there, with 3000 as its limit.
     */
    private JSONObject result(String event, String call) throws Exception {
        int before = AppHarness.scripts().size();
        switch (event) {
            case "share.result": AppActivity.shareToAndroid(call); break;
            case "save_image.result": AppActivity.saveImageToGallery(call); break;
            default: AppActivity.openBrowserExternal(call);
        }
        AppHarness.awaitScript(before, 3000);
        return AppHarness.event(event).getJSONObject("data");
    }

    /**
     * Rewrites shot.png in the files dir on each call, so calling it again after the rename
     * further down makes a fresh file.
     */
    private File imageFile() throws Exception {
        File file = new File(activity.getFilesDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(PNG);
        }
        return file;
    }

    /**
     * Sharing is expected to wrap the real intent in ACTION_CHOOSER; the wrapped intent comes back
     * from EXTRA_INTENT.
     */
    private Intent sharedIntent() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    @Test
    public void shareTextStartsChooserWithTheText() throws Exception {
        JSONObject result = result("share.result", "{\"requestId\":\"s1\",\"text\":\"hi\"}");

        assertEquals("s1", result.getString("requestId"));
        assertTrue(result.getBoolean("ok"));
        Intent shared = sharedIntent();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("hi", shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareImagesGoThroughTheFileProvider() throws Exception {
        File file = imageFile();
        assertTrue(result("share.result", new JSONObject().put("imagePath", file.getPath()).toString()).getBoolean("ok"));
        Intent shared = sharedIntent();
        assertEquals("image/*", shared.getType());
        Uri uri = shared.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("content", uri.getScheme());
        // The file goes out as a content URI under the app's FileProvider authority, not as the
        // raw path, so the receiving app can read it.
        assertEquals("prod.app_jkscus1.com.ShareFileProvider", uri.getAuthority());

        assertTrue(result("share.result", "{\"imageBase64\":\"data:image/png;base64," + PNG_BASE64 + "\"}").getBoolean("ok"));
        uri = sharedIntent().getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("prod.app_jkscus1.com.ShareFileProvider", uri.getAuthority());
        // The Base64 image is expected under cacheDir/shared, named by the URI's last segment; a
        // length of 10 shows the decoded bytes were written whole.
        File written = new File(new File(activity.getCacheDir(), "shared"), uri.getLastPathSegment());
        assertEquals(PNG.length, written.length());
    }

    @Test
    public void shareErrors() throws Exception {
        // Blank text together with an empty imagePath and an empty imageBase64 counts as an empty
        // payload.
        assertEquals("share.err.payload_empty",
                result("share.result", "{\"text\":\" \",\"imagePath\":\"\",\"imageBase64\":\"\"}").getString("errorCode"));
        assertEquals("share.err.image_not_found",
                result("share.result", "{\"imagePath\":\"/no/such/file.png\"}").getString("errorCode"));
        // com.not.installed is unknown to Robolectric's package manager; with
        // fallbackToSystemChooser false, the result must carry ok false and this error code.
        JSONObject result = result("share.result",
                "{\"text\":\"hi\",\"targetPackage\":\"com.not.installed\",\"fallbackToSystemChooser\":false}");
        assertEquals("share.err.target_app_unavailable", result.getString("errorCode"));
        assertEquals(false, result.getBoolean("ok"));
    }

    @Test
    public void saveImageWritesToPicturesJd() throws Exception {
        JSONObject result = result("save_image.result", "{\"requestId\":\"i1\",\"fileName\":\"prize.png\","
                + "\"imageBase64\":\"data:image/png;base64," + PNG_BASE64 + "\"}");
        assertEquals("i1", result.getString("requestId"));
        assertTrue(result.getBoolean("ok"));
        // savedPath is the content URI of the inserted MediaStore row, not a file path.
        assertTrue(result.getString("savedPath").startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(activity.getContentResolver()).getInsertStatements();
        // Each save adds one insert statement, so the latest save is the last entry.
        ContentValues values = inserts.get(inserts.size() - 1).getContentValues();
        assertEquals("prize.png", values.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals("Pictures/JD", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertEquals("image/png", values.getAsString(MediaStore.Images.Media.MIME_TYPE));

        result = result("save_image.result", new JSONObject().put("imagePath", imageFile().getPath()).toString());
        assertTrue(result.getBoolean("ok"));
        inserts = shadowOf(activity.getContentResolver()).getInsertStatements();
        assertEquals("Pictures/JD", inserts.get(inserts.size() - 1).getContentValues()
                .getAsString(MediaStore.Images.Media.RELATIVE_PATH));

        // The file has no extension and sits under a folder with a dot in its name, so the display
        // name must fall back to saved_ plus digits and .png rather than take anything from the
        // folder's dot.
        File noExtension = new File(activity.getFilesDir(), "shots.v1/shot");
        noExtension.getParentFile().mkdirs();
        // renameTo moves shot.png, and the assert guards against a silent false.
        assertTrue(imageFile().renameTo(noExtension));
        assertTrue(result("save_image.result", new JSONObject().put("imagePath", noExtension.getPath()).toString()).getBoolean("ok"));
        inserts = shadowOf(activity.getContentResolver()).getInsertStatements();
        assertTrue(inserts.get(inserts.size() - 1).getContentValues()
                .getAsString(MediaStore.Images.Media.DISPLAY_NAME).matches("saved_\\d+\\.png"));
    }

    @Test
    public void saveImageErrors() throws Exception {
        assertEquals("save_image.err.payload_empty", result("save_image.result", "{\"requestId\":\"i2\"}").getString("errorCode"));
        // Unparseable input still yields a result event, with payload_invalid instead of
        // payload_empty.
        assertEquals("save_image.err.payload_invalid", result("save_image.result", "not json").getString("errorCode"));
    }

    @Test
    public void openBrowserViewsTheUrlOrStartsTheTargetApp() throws Exception {
        JSONObject result = result("browser.result", "{\"requestId\":\"b1\",\"url\":\"example.com\"}");
        assertEquals("b1", result.getString("requestId"));
        assertTrue(result.getBoolean("ok"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com", view.getDataString());

        ComponentName target = new ComponentName("com.example.browser", "com.example.browser.Main");
        // Registers an activity with a MAIN and LAUNCHER filter, so the package manager can find a
        // launch activity for com.example.browser; the result must then start that exact
        // component.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(target);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(target, launcher);
        result = result("browser.result", "{\"url\":\"https://example.com\",\"targetPackage\":\"com.example.browser\"}");
        assertTrue(result.getBoolean("ok"));
        assertEquals(target, shadowOf(activity).getNextStartedActivity().getComponent());

        // A URL of only spaces counts as missing.
        assertEquals("browser.err.url_required", result("browser.result", "{\"url\":\"  \"}").getString("errorCode"));
    }
}
