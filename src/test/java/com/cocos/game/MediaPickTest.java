package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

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
    private static final byte[] IMAGE = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3, 4, 5};

    private AppActivity activity;
    private Uri imageUri;

    @Before
    public void setUp() throws Exception {
        activity = AppHarness.start();
        AppHarness.answerPermissions(activity, false);
        File image = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(IMAGE);
        }
        imageUri = Uri.fromFile(image);
    }

    private String picked() {
        return "window.onMediaPicked('" + Base64.encodeToString(IMAGE, Base64.NO_WRAP) + "')";
    }

    @Test
    public void albumAsksForPermissionThenPickedImageReachesJs() {
        NativeBridge.openAlbum();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1001, request.requestCode);
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, request.requestedPermissions[0]);

        AppHarness.answerPermissions(activity, true);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());

        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(imageUri));
        AppHarness.idle();

        assertTrue(AppHarness.scripts().contains(picked()));
    }

    @Test
    public void pickImageResultReachesJsAndCancelSendsNothing() {
        MediaUtil.pickImage();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaUtil.REQUEST_IMAGE, started.requestCode);

        List<String> before = AppHarness.scripts();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        AppHarness.idle();
        assertEquals(before, AppHarness.scripts());

        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(imageUri));
        AppHarness.idle();
        assertTrue(AppHarness.scripts().contains(picked()));
    }
}
