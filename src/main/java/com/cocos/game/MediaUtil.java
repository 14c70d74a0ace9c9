/*
 * Starts a gallery image pick or a camera capture from a stored activity and passes the outcome to
 * the JavaScript function window.onMediaPicked. init must be called first, otherwise every method
 * returns without acting. The host activity must forward its onActivityResult here. The image is
 * sent as Base64 when FileUtils produces it, otherwise as a file path.
 */
package com.cocos.game;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;

import java.io.IOException;

public class MediaUtil {

    /**
     * Request codes for startActivityForResult. onActivityResult does not compare requestCode, so
     * both results are handled the same way.
     */
    public static final int REQUEST_IMAGE = 100;
    public static final int REQUEST_CAMERA = 101;

    private static Activity mActivity;

    public static void init(Activity act) {
        mActivity = act;
    }

    static public void pickImage() {
        if (mActivity == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        mActivity.startActivityForResult(intent, REQUEST_IMAGE);
    }

    static public void takePhoto() {
        if (mActivity == null) {
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        mActivity.startActivityForResult(intent, REQUEST_CAMERA);
    }

    static public void onActivityResult(int requestCode, int resultCode, Intent data) throws IOException {
        if (mActivity == null) {
            return;
        }
        // A cancelled result or a missing Intent sends nothing to JS.
        if (resultCode == Activity.RESULT_OK && data != null) {
            Uri uri = data.getData();
            String path = FileUtils.getPath(mActivity, uri);

            String imgBase = FileUtils.getImageBase64(mActivity,uri);
            Log.d( "onActivityResult 1111111111", String.valueOf(path) );
            Log.d( "onActivityResult 2222222222", String.valueOf(imgBase) );

            // Prefer the Base64 image, fall back to the file path.
            if(imgBase != null) {
                callJSFunction(imgBase);
                return;
            }
            if(path != null) {
                callJSFunction(path);
            }
        }
    }

    static private void callJSFunction(final String param) {
        // Escape the value so it stays inside the single-quoted JS string literal.
        final String escaped = param.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
        CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the Cocos game thread. Example: a param of a'b evaluates
                // window.onMediaPicked('a\'b').
                CocosJavascriptJavaBridge.evalString(String.format("window.%s('%s')", "onMediaPicked", escaped));
            }
        });
    }
}
