/*
 * Saves an image, given as a file path or as base64 data, into the shared Pictures/JD collection
 * and reports the outcome as a "save_image.result" event through CocosBridge. saveImageToGallery
 * checks the JSON payload. It then either starts a background thread running doSave or, below
 * Android Q without the write permission, parks the payload in sPendingPermissionPayload and asks
 * for the permission. onRequestPermissionsResult takes that payload back and re-enters
 * saveImageToGallery. doSave reads the bytes, derives a file name and MIME type, and picks the
 * MediaStore path or the direct-file path by API level. Failures at each stage go out through
 * sendResult with a "save_image.err.*" code instead of being thrown.
 */
package com.cocos.game;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

public final class SaveImageBridge {
  private static final String TAG = "SaveImageBridge";
  /**
   * Request code passed to EasyPermissions and checked in onRequestPermissionsResult, so results
   * for other permission requests are ignored.
   */
  public static final int REQ_WRITE_EXTERNAL_STORAGE = 21417;

  /**
   * Holds the payload JSON of the one save waiting on a permission answer, and is empty when none
   * is waiting. A second request before the answer overwrites it.
   */
  private static String sPendingPermissionPayload = "";

  private SaveImageBridge() {
  }

  /**
   * Entry point for a JSON object with requestId, imagePath, imageBase64 and fileName. A null
   * payload is treated as "{}", which then fails the empty check. The method returns without
   * waiting, because the file work happens on a new thread or after a permission prompt.
   */
  public static void saveImageToGallery(final String payloadJson) {
    final String requestId;
    final String imagePath;
    final String imageBase64;
    final String fileName;

    final JSONObject payload;
    try {
      payload = new JSONObject(payloadJson == null ? "{}" : payloadJson);
    } catch (Throwable e) {
      // An unparsable payload has no requestId to echo, so the result carries an empty one.
      sendResult("",false,
          "save_image.err.payload_invalid",
          e.getMessage(),
          "");
      return;
    }

    requestId = payload.optString("requestId", "");
    imagePath = payload.optString("imagePath", "").trim();
    imageBase64 = payload.optString("imageBase64", "").trim();
    fileName = payload.optString("fileName", "").trim();

    // At least one image source is required. When both are given, readImageBytes uses imagePath.
    if (TextUtils.isEmpty(imagePath) && TextUtils.isEmpty(imageBase64)) {
      sendResult(requestId,false,
          "save_image.err.payload_empty",
          "imagePath/imageBase64 are all empty",
          "");
      return;
    }

    final AppActivity activity = AppActivity.getInstance();
    if (activity == null) {
      sendResult(requestId,false,
          "save_image.err.activity_unavailable",
          "activity is unavailable",
          "");
      return;
    }

    // Android Q and later write through MediaStore and need no storage permission.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || EasyPermissions.hasPermissions(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
      // The read and the write run off the calling thread, and the result event is sent from this
      // worker thread.
      new Thread(new Runnable() {
        @Override
        public void run() {
          doSave(activity, requestId, imagePath, imageBase64, fileName);
        }
      }).start();
      return;
    }

    // The payload is re-serialized and kept so that the same save can resume once the permission
    // is granted.
    requestStoragePermission(activity, payload.toString());
  }

  /**
   * Handles only the answer for REQ_WRITE_EXTERNAL_STORAGE. The pending payload is taken and
   * cleared first, so a repeated callback finds it empty and does nothing.
   */
  public static void onRequestPermissionsResult(AppActivity activity,int requestCode, String[] permissions, int[] grantResults) {
    if (requestCode != REQ_WRITE_EXTERNAL_STORAGE) {
      return;
    }

    String payload = sPendingPermissionPayload;
    sPendingPermissionPayload = "";
    if (TextUtils.isEmpty(payload)) {
      return;
    }

    // Only the first result is checked, since a single permission was requested.
    boolean granted = grantResults != null
        && grantResults.length > 0
        && grantResults[0] == PackageManager.PERMISSION_GRANTED;

    if (granted) {
      // Re-entering the public entry point repeats validation. With the permission now held, the
      // save goes straight to the worker thread.
      saveImageToGallery(payload);
      return;
    }

    // requestId is read again from the stored payload so the denial event can be matched to its
    // request. A parse failure leaves it empty.
    String requestId = "";
    try {
      JSONObject payloadJson = new JSONObject(payload);
      requestId = payloadJson.optString("requestId", "");
    } catch (Throwable ignore) {
    }

    sendResult(requestId,false,
        "save_image.err.permission_required",
        "WRITE_EXTERNAL_STORAGE permission denied",
        "");
  }

  /**
   * Runs on the worker thread. On success it reports the saved location, which is a content URI
   * string on Q and later and an absolute file path below Q.
   */
  private static void doSave(AppActivity activity,String requestId,
      String imagePath,
      String imageBase64,
      String fileName) {
    try {
      byte[] bytes = readImageBytes(imagePath, imageBase64);
      // A zero-length file, or base64 that decodes to nothing, is reported as an invalid payload.
      if (bytes == null || bytes.length <= 0) {
        sendResult(requestId,false,
            "save_image.err.payload_invalid",
            "image bytes is empty",
            "");
        return;
      }

      String finalFileName = buildFileName(fileName, imagePath, imageBase64);
      String mimeType = inferMimeType(finalFileName, imageBase64);

      // Q and later go through MediaStore and need no storage permission, while older versions
      // write the file directly.
      String savedPath = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
          ? saveByMediaStoreQPlus(activity, bytes, finalFileName, mimeType)
          : saveByLegacyPath(activity, bytes, finalFileName, mimeType);

      sendResult(requestId,true,"", "",savedPath);
    } catch (IllegalArgumentException e) {
      String message = e.getMessage() == null ? "" : e.getMessage();
      String code = message.contains("save_image.err.image_not_found")
          ? "save_image.err.image_not_found"
          : "save_image.err.image_base64_invalid";
      sendResult(requestId,false,code,message,"");
    } catch (Throwable e) {
      sendResult(requestId,false,
          "save_image.err.save_failed",
          e.getMessage(),
          "");
    }
  }

  private static byte[] readImageBytes(String imagePath,String imageBase64) throws IOException {
    if (!TextUtils.isEmpty(imagePath)) {
      String path = imagePath.trim();
      if (path.startsWith("file://")) {
        path = path.substring("file://".length());
      }

      File file = new File(path);
      // Both missing paths and directories fail here. The message prefix lets doSave choose
      // image_not_found.
      if (!file.exists() || !file.isFile()) {
        throw new IllegalArgumentException("save_image.err.image_not_found: " + path);
      }

      FileInputStream inputStream = null;
      ByteArrayOutputStream outputStream = null;
      try {
        inputStream = new FileInputStream(file);
        outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[8 * 1024];
        int read;
        // Copies in 8 KB chunks until read reports the end of the stream.
        while ((read = inputStream.read(buffer)) > 0) {
          outputStream.write(buffer, 0, read);
        }
        return outputStream.toByteArray();
      } finally {
        if (inputStream != null) {
          try { inputStream.close(); } catch (IOException ignore) {}
        }
        if (outputStream != null) {
          try { outputStream.close(); } catch (IOException ignore) {}
        }
      }
    }

    return decodeImageBase64(imageBase64);
  }

  /**
   * Empty input gives an empty array instead of an exception, which doSave then reports as empty
   * image bytes.
   */
  private static byte[] decodeImageBase64(String imageBase64) {
    if (TextUtils.isEmpty(imageBase64)) {
      return new byte[0];
    }

    String payload = imageBase64.trim();
    // Strip a "data:<mime>;base64," prefix if present.
    int comma = payload.indexOf(',');
    // The prefix is stripped only when the string starts with "data:" and has a comma after it, so
    // "data:image/png;base64,AAAA" decodes "AAAA". A plain base64 string is decoded whole.
    if (comma > 0 && payload.startsWith("data:")) {
      payload = payload.substring(comma + 1);
    }

    try {
      return Base64.decode(payload, Base64.DEFAULT);
    } catch (Throwable e) {
      throw new IllegalArgumentException("save_image.err.image_base64_invalid: decode failed");
    }
  }

  /**
   * A caller-supplied name is used as given. Otherwise the name is built from the current time and
   * an inferred extension; for example, imagePath "/a/b.JPEG" gives "saved_<millis>.jpg".
   */
  private static String buildFileName(String fileName, String imagePath, String imageBase64) {
    String trimmed = fileName == null ? "" : fileName.trim();
    if (!TextUtils.isEmpty(trimmed)) {
      return trimmed;
    }

    String ext = inferExt(imagePath, imageBase64);
    long timestamp = System.currentTimeMillis();
    return "saved_" + timestamp + "." + ext;
  }

  /**
   * The path suffix takes precedence. Without one, a jpeg, webp or gif data-URI prefix picks the
   * extension, and anything else, including plain base64, gives "png".
   */
  private static String inferExt(String imagePath,String imageBase64) {
    String pathExt = inferExtFromPath(imagePath);
    if (!TextUtils.isEmpty(pathExt)) {
      return pathExt;
    }

    String mime = inferMimeFromBase64Prefix(imageBase64);
    if ("image/jpeg".equals(mime)) {
      return "jpg";
    }
    if ("image/webp".equals(mime)) {
      return "webp";
    }
    if ("image/gif".equals(mime)) {
      return "gif";
    }
    return "png";
  }

  /**
   * "a/photo.JPEG" gives "jpg", while "photo.", "photo" or "a.b/photo" gives "". Any other
   * suffix, such as "bmp", is returned unchanged.
   */
  private static String inferExtFromPath(String path) {
    String trimmed = path == null ? "" : path.trim();
    int dot = trimmed.lastIndexOf('.');
    // The dot must exist, must come after the last slash, and must not be the final character.
    if (dot < 0 || dot < trimmed.lastIndexOf('/') || dot >= trimmed.length() - 1) {
      return "";
    }
    String ext = trimmed.substring(dot + 1).toLowerCase();
    return "jpeg".equals(ext) ? "jpg" : ext;
  }

  /**
   * Matching ignores case because the value is lowercased. An unknown or missing prefix defaults
   * to image/png.
   */
  private static String inferMimeFromBase64Prefix(String imageBase64) {
    String value = imageBase64 == null ? "" : imageBase64.trim().toLowerCase();
    if (value.startsWith("data:image/jpeg;")) {
      return "image/jpeg";
    }
    if (value.startsWith("data:image/webp;")) {
      return "image/webp";
    }
    if (value.startsWith("data:image/gif;")) {
      return "image/gif";
    }
    return "image/png";
  }

  /**
   * The final file name's suffix decides first, so a caller name "a.jpg" is labelled image/jpeg
   * whatever the data. Other suffixes, such as ".bmp", fall back to the base64 prefix and then to
   * png.
   */
  private static String inferMimeType(String fileName,String imageBase64) {
    String lower = fileName == null ? "" : fileName.toLowerCase();
    if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
      return "image/jpeg";
    }
    if (lower.endsWith(".webp")) {
      return "image/webp";
    }
    if (lower.endsWith(".gif")) {
      return "image/gif";
    }
    if (lower.endsWith(".png")) {
      return "image/png";
    }
    return inferMimeFromBase64Prefix(imageBase64);
  }

  /**
   * Inserts a MediaStore row under Pictures/JD and writes the bytes through the URI it returns.
   */
  private static String saveByMediaStoreQPlus(AppActivity activity,
                                              byte[] bytes,
                                              String fileName,
                                              String mimeType) throws IOException {
    ContentResolver resolver = activity.getContentResolver();

    ContentValues values = new ContentValues();
    values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
    values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
    values.put(MediaStore.Images.Media.RELATIVE_PATH,
        Environment.DIRECTORY_PICTURES + "/JD");
    // IS_PENDING set to 1 keeps the row hidden from other apps until the bytes are written. It is
    // set back to 0 below.
    values.put(MediaStore.Images.Media.IS_PENDING, 1);

    // A null URI from insert becomes an IOException, which doSave reports as save_failed.
    Uri itemUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    if (itemUri == null) {
      throw new IOException("MediaStore insert failed");
    }

    OutputStream stream = null;
    try {
      stream = resolver.openOutputStream(itemUri);
      if (stream == null) {
        throw new IOException("openOutputStream returned null");
      }
      stream.write(bytes);
      stream.flush();
    } catch (IOException e) {
      // The hidden pending row is dropped, so a failed save leaves no entry behind.
      resolver.delete(itemUri, null, null);
      throw e;
    } finally {
      if (stream != null) {
        try { stream.close(); } catch (IOException ignore) {}
      }
    }

    ContentValues done = new ContentValues();
    done.put(MediaStore.Images.Media.IS_PENDING, 0);
    // The row is published only after the finally block has closed the stream.
    resolver.update(itemUri, done, null, null);

    // On Q and later, callers receive this content URI string as savedPath, not a file path.
    return itemUri.toString();
  }

  /**
   * Writes into the public Pictures/JD directory, creating it if needed. It relies on the storage
   * permission that saveImageToGallery checks.
   */
  private static String saveByLegacyPath(AppActivity activity,
                                         byte[] bytes,
                                         String fileName,
                                         String mimeType) throws IOException {
    File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    File targetDir = new File(picturesDir, "JD");
    if (!targetDir.exists() && !targetDir.mkdirs()) {
      throw new IOException("create pictures dir failed");
    }

    File outputFile = new File(targetDir, fileName);
    String targetDirPath = targetDir.getCanonicalPath();
    String outputFilePath = outputFile.getCanonicalPath();
    // Comparing canonical paths rejects names that resolve outside JD, such as "../a.png". The
    // trailing separator also rejects a name that resolves to JD itself.
    if (!outputFilePath.startsWith(targetDirPath + File.separator)) {
      throw new IOException("invalid file name: " + fileName);
    }
    FileOutputStream outputStream = null;
    try {
      outputStream = new FileOutputStream(outputFile);
      outputStream.write(bytes);
      outputStream.flush();
    } finally {
      if (outputStream != null) {
        try { outputStream.close(); } catch (IOException ignore) {}
      }
    }

    // Asks the media scanner to index the new file so gallery apps can list it. No completion
    // callback is passed.
    MediaScannerConnection.scanFile(activity,
        new String[] { outputFile.getAbsolutePath() },
        new String[] { mimeType },
        null);

    return outputFile.getAbsolutePath();
  }

  /**
   * Builds the event detail with every field non-null, and "success" and "ok" carry the same flag.
   * A failure to build or send is only logged, so callers never see an exception.
   */
  private static void sendResult(String requestId,boolean ok,String code,String message,String savedPath) {
    try {
      JSONObject detail = new JSONObject();
      detail.put("requestId", requestId == null ? "" : requestId);
      detail.put("success", ok);
      detail.put("ok", ok);
      detail.put("errorCode", code == null ? "" : code);
      detail.put("message", message == null ? "" : message);
      detail.put("savedPath", savedPath == null ? "" : savedPath);
      CocosBridge.sendEvent("save_image.result", detail);
    } catch (Throwable e) {
      LogManager.e(TAG, "sendResult failed", e);
    }
  }

  /**
   * The payload is stored before prompting so that onRequestPermissionsResult can resume it. The
   * prompt itself runs on the UI thread.
   */
  private static void requestStoragePermission(final AppActivity activity,
                                               final String payloadJson) {
    sPendingPermissionPayload = payloadJson == null ? "" : payloadJson;
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        try {
          EasyPermissions.requestPermissions(activity,
              "Storage permission is required to save image.",
              REQ_WRITE_EXTERNAL_STORAGE,
              Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } catch (Throwable e) {
          // If the prompt cannot be shown, the request is reported as permission_required, and
          // sPendingPermissionPayload stays set.
          String requestId = "";
          try {
            JSONObject payload = new JSONObject(payloadJson == null ? "{}" : payloadJson);
            requestId = payload.optString("requestId", "");
          } catch (Throwable ignore) {
          }

          sendResult(requestId,false, "save_image.err.permission_required",
              "request WRITE_EXTERNAL_STORAGE failed: " + e.getMessage(),
              "");
        }
      }
    });

  }
}
