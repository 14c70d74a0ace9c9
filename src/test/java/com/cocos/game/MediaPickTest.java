/*
 * Checks that an image the user picks reaches JS as window.onMediaPicked with its bytes in Base64.
 * This holds whether the picker returns a file URI or a content URI served as a stream. It is
 * tested through NativeBridge.openAlbum, which asks for media permission first, and through
 * MediaUtil.pickImage.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MediaPickTest {
    /**
     * The same fixed bytes are written to the picked file and served by the stream provider, so
     * both paths must produce the same script.
     */
    private static final byte[] IMAGE = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3, 4, 5};

    private AppActivity activity;
    private Uri imageUri;

    @Before
    public void setUp() throws Exception {
        activity = AppHarness.start();
        // Denies the dialog opened during start, so the next dialog answered is the album's.
        AppHarness.answerPermissions(activity, false);
        File image = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(IMAGE);
        }
        imageUri = Uri.fromFile(image);
    }

    private String picked() {
        // NO_WRAP keeps the Base64 on one line, and the whole script must match exactly.
        return "window.onMediaPicked('" + Base64.encodeToString(IMAGE, Base64.NO_WRAP) + "')";
    }

    /** A provider that serves the image as a stream, not from a local file. */
    private Uri streamedImage() {
        Uri uri = Uri.parse("content://com.example.gallery/images/7");
        // No file stands behind this URI, so the app can only get the bytes by opening an input
        // stream through the content resolver.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(IMAGE));
        return uri;
    }

    private void assertPickReachesJs(Intent picker, Uri uri) {
        int before = AppHarness.scripts().size();
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        AppHarness.idle();
        List<String> scripts = AppHarness.scripts();
        // The result must add at least one script, and the last one must be the picked image.
        assertTrue(scripts.size() > before);
        assertEquals(picked(), scripts.get(scripts.size() - 1));
    }

    @Test
    public void albumAsksForPermissionThenPickedImageReachesJs() {
        NativeBridge.openAlbum();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Opening the album asks for READ_MEDIA_IMAGES with request code 1001, and ACTION_PICK is
        // started only after the grant.
        assertEquals(1001, request.requestCode);
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, request.requestedPermissions[0]);

        AppHarness.answerPermissions(activity, true);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());

        assertPickReachesJs(picker, imageUri);
        assertPickReachesJs(picker, streamedImage());
    }

    @Test
    public void pickImageResultReachesJsAndCancelSendsNothing() {
        MediaUtil.pickImage();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaUtil.REQUEST_IMAGE, started.requestCode);

        List<String> before = AppHarness.scripts();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        AppHarness.idle();
        // A cancelled pick leaves the script list unchanged.
        assertEquals(before, AppHarness.scripts());

        assertPickReachesJs(started.intent, imageUri);
        assertPickReachesJs(started.intent, streamedImage());
    }
}
