/*
 * Shares text and/or an image from a JSON payload through an ACTION_SEND intent and reports the
 * outcome as a "share.result" event through CocosBridge. shareToAndroid parses the payload on the
 * calling thread and hands it to handleSharePayload on the UI thread. handleSharePayload builds
 * the intent, turns an image path or base64 data into a FileProvider content URI, and either
 * starts a named target app directly or goes through the system chooser. Input and launch failures
 * are mapped to "share.err.*" codes instead of being thrown.
 */
package com.cocos.game;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

public final class ShareBridge {
  private static final String TAG = "ShareBridge";
  /**
   * Chooser title used when the payload has no title.
   */
  private static final String DEFAULT_SHARE_CHOOSER_TITLE = "Share";

  private ShareBridge() {
  }

  public static void shareToAndroid(String payloadJson) {
    Log.d(TAG, "shareToAndroid payload=" + payloadJson);
    final JSONObject payload;
    try {
      payload = new JSONObject(payloadJson == null ? "{}" : payloadJson);
    } catch (Throwable e) {
      sendShareResult("",false,
          "share.err.payload_invalid",
          e.getMessage());
      return;
    }

    final AppActivity activity = AppActivity.getInstance();
    if (activity == null) {
      sendShareResult(payload.optString("requestId", ""),false,
          "share.err.activity_unavailable",
          "activity is unavailable");
      return;
    }

    // Intent building and startActivity run on the UI thread, so shareToAndroid returns before the
    // share starts.
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        handleSharePayload(activity,payload);
      }
    });
  }

  /**
   * Accepts any combination of text, imagePath and imageBase64. title applies only to the chooser,
   * and fallbackToSystemChooser defaults to true.
   */
  private static void handleSharePayload(AppActivity activity,final JSONObject payload) {
    String requestId = payload.optString("requestId", "");
    final String text = payload.optString("text", "").trim();
    final String title = payload.optString("title", "").trim();
    final String subject = payload.optString("subject", "").trim();
    final String imagePath = payload.optString("imagePath", "").trim();
    final String imageBase64 = payload.optString("imageBase64", "").trim();
    final String targetPackage = payload.optString("targetPackage", "").trim();
    final boolean fallbackToSystemChooser = payload.optBoolean("fallbackToSystemChooser", true);

    final boolean textEmpty = TextUtils.isEmpty(text);
    final boolean imagePathEmpty = TextUtils.isEmpty(imagePath);
    final boolean imageBase64Empty = TextUtils.isEmpty(imageBase64);
    if (textEmpty && imagePathEmpty && imageBase64Empty) {
      sendShareResult(requestId,false,
          "share.err.payload_empty",
          "text/imagePath/imageBase64 are all empty");
      return;
    }

    try {
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      // Lets the receiving app read the content URI attached as EXTRA_STREAM.
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      if (!TextUtils.isEmpty(subject)) {
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
      }
      if (!textEmpty) {
        intent.putExtra(Intent.EXTRA_TEXT, text);
      }

      Uri streamUri = null;
      // imagePath takes precedence over imageBase64, and at most one image is attached.
      if (!imagePathEmpty) {
        streamUri = resolveShareUriByPath(activity,imagePath);
      } else if (!imageBase64Empty) {
        streamUri = resolveShareUriByBase64(activity,imageBase64);
      }

      if (streamUri != null) {
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, streamUri);
      } else {
        intent.setType("text/plain");
      }

      if (!TextUtils.isEmpty(targetPackage)) {
        intent.setPackage(targetPackage);
      }

      // An empty targetPackage counts as resolved and leads to the chooser. If the package is set
      // but cannot be resolved, fallback true clears it and opens the chooser, while fallback
      // false fails with target_app_unavailable.
      boolean targetResolved = TextUtils.isEmpty(targetPackage) || canResolveIntent(activity,intent);
      if (!targetResolved) {
        if (!fallbackToSystemChooser) {
          sendShareResult(requestId,false,
              "share.err.target_app_unavailable",
              "target package unavailable: " + targetPackage);
          return;
        }

        intent.setPackage(null);
      }

      // Only a named target that resolves is launched directly, skipping the chooser.
      if (!TextUtils.isEmpty(targetPackage) && targetResolved) {
        activity.startActivity(intent);
      } else {
        Intent chooser = Intent.createChooser(intent,
            TextUtils.isEmpty(title) ? DEFAULT_SHARE_CHOOSER_TITLE : title);
        activity.startActivity(chooser);
      }

      // Success means startActivity returned without throwing, not that the user finished sharing.
      sendShareResult(requestId,true,
          "", "");
    } catch (IllegalArgumentException e) {
      // Message prefixes from the resolve helpers pick the code. Any other
      // IllegalArgumentException, including one from FileProvider for a file outside its
      // configured paths, becomes payload_invalid.
      String message = e.getMessage() == null ? "" : e.getMessage();
      String code = "share.err.payload_invalid";
      if (message.contains("share.err.image_not_found")) {
        code = "share.err.image_not_found";
      } else if (message.contains("share.err.image_base64_invalid")) {
        code = "share.err.image_base64_invalid";
      } else if (message.contains("share.err.image_write_failed")) {
        code = "share.err.image_write_failed";
      }
      sendShareResult(requestId,false,code,message);
    } catch (IOException e) {
      // The IOException comes from creating the cache directory or writing the decoded image.
      sendShareResult(requestId,false,
          "share.err.image_write_failed",
          e.getMessage() == null ? "write shared image failed" : e.getMessage());
    } catch (Throwable e) {
      sendShareResult(requestId,false,
          "share.err.intent_failed",
          e.getMessage() == null ? "share intent failed" : e.getMessage());
    }
  }

  private static Uri resolveShareUriByPath(AppActivity activity,String imagePath) {
    String path = imagePath == null ? "" : imagePath.trim();
    if (path.startsWith("file://")) {
      path = path.substring("file://".length());
    }

    if (TextUtils.isEmpty(path)) {
      return null;
    }

    File file = new File(path);
    if (!file.exists() || !file.isFile()) {
      throw new IllegalArgumentException("share.err.image_not_found: " + path);
    }

    String authority = activity.getPackageName() + ".ShareFileProvider";
    return FileProvider.getUriForFile(activity, authority, file);
  }

  /**
   * Writes the decoded bytes to cacheDir/shared as "share_<millis>.png" and returns the file's
   * content URI. The name ends in ".png" whatever the image format.
   */
  private static Uri resolveShareUriByBase64(AppActivity activity,String imageBase64) throws IOException {
    byte[] bytes = decodeImageBase64(imageBase64);
    if (bytes == null || bytes.length <= 0) {
      throw new IllegalArgumentException("share.err.image_base64_invalid: empty bytes");
    }

    File sharedDir = new File(activity.getCacheDir(), "shared");
    if (!sharedDir.exists() && !sharedDir.mkdirs()) {
      throw new IOException("share.err.image_write_failed: create cache dir failed");
    }

    String fileName = "share_" + System.currentTimeMillis() + ".png";
    File outputFile = new File(sharedDir, fileName);
    FileOutputStream outputStream = null;
    try {
      outputStream = new FileOutputStream(outputFile);
      outputStream.write(bytes);
      outputStream.flush();
    } finally {
      if (outputStream != null) {
        try {
          outputStream.close();
        } catch (IOException ignore) {
        }
      }
    }

    String authority = activity.getPackageName() + ".ShareFileProvider";
    return FileProvider.getUriForFile(activity, authority, outputFile);
  }

  /**
   * Strips a data-URI prefix the same way as SaveImageBridge. Its error prefix maps to
   * share.err.image_base64_invalid.
   */
  private static byte[] decodeImageBase64(String imageBase64) {
    if (TextUtils.isEmpty(imageBase64)) {
      return new byte[0];
    }

    String payload = imageBase64.trim();
    // Strip a "data:<mime>;base64," prefix if present.
    int comma = payload.indexOf(',');
    if (comma > 0 && payload.startsWith("data:")) {
      payload = payload.substring(comma + 1);
    }

    try {
      return Base64.decode(payload, Base64.DEFAULT);
    } catch (Throwable e) {
      throw new IllegalArgumentException("share.err.image_base64_invalid: decode failed");
    }
  }

  /**
   * Any exception during resolution counts as unresolvable, which sends the flow to the fallback
   * decision.
   */
  private static boolean canResolveIntent(AppActivity activity,Intent intent) {
    try {
      return intent != null && intent.resolveActivity(activity.getPackageManager()) != null;
    } catch (Throwable ignore) {
      return false;
    }
  }

  /**
   * Sends "share.result" with non-null fields and matching "success" and "ok" flags. Errors while
   * sending are only logged.
   */
  private static void sendShareResult(String requestId,boolean ok,
      String code,
      String message) {
    try {
      JSONObject detail = new JSONObject();
      detail.put("requestId", requestId == null ? "" : requestId);
      detail.put("success", ok);
      detail.put("ok", ok);
      detail.put("errorCode", code == null ? "" : code);
      detail.put("message", message == null ? "" : message);
      CocosBridge.sendEvent("share.result", detail);
    } catch (Throwable e) {
      Log.e(TAG, "sendShareResult failed", e);
    }
  }
}
