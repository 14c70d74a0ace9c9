/*
 * Connects the Cocos game to Android for two jobs: picking a gallery image and sending an HTTP
 * DELETE with a body. init must store the activity first, because the permission check, the picker
 * and the content reads all go through it. openAlbum launches the picker, and the activity passes
 * its result to onActivityResult, which encodes the image as Base64 and calls window.onMediaPicked
 * on the game thread. deleteWithBody parses a JSON message and runs the request on a new thread,
 * replying through window.__nativeOnMessage.
 */
package com.cocos.game;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Static bridge between the game activity and Cocos JS; every entry point reads the activity
 * stored by init.
 */
public class NativeBridge {

  private static AppActivity sActivity;
  private static final String TAG = "NativeBridge";
  /**
   * Shared by the permission request and the picker; onActivityResult acts only on this code
   * together with RESULT_OK.
   */
  private static final int REQUEST_ALBUM = 1001;
  private static int _type = 0;

  /**
   * 初始化
   */
  public static void init(AppActivity activity) {
    sActivity = activity;
  }

  /**
   * 相册
   */
  public static void openAlbum() {
    Log.d("AppActivity", "openAlbum1：");

    // Nothing happens, not even a permission request, until init has been called.
    if (sActivity == null) return;

    Log.d("AppActivity", "openAlbum：");


    // 兼容 Android 13+ 权限
    String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        ? Manifest.permission.READ_MEDIA_IMAGES
        : Manifest.permission.READ_EXTERNAL_STORAGE;

    // Android 13 (TIRAMISU) uses READ_MEDIA_IMAGES in place of READ_EXTERNAL_STORAGE. Without the
    // permission, only the system dialog is shown and this call returns without opening the
    // picker; the dialog's answer goes to the activity under REQUEST_ALBUM.
    if (sActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
      sActivity.requestPermissions(new String[]{permission}, REQUEST_ALBUM);
    } else {
      Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI); // 使用 ACTION_PICK 直接列出媒体文件
      intent.setType("image/*"); // 只列出图片类型的媒体文件
      sActivity.startActivityForResult(intent, REQUEST_ALBUM);
    }
  }

  /**
   * 通过Uri获取图片真实路径
   */
  private static String getImagePath(Uri uri) {
    // Reads the path held in the media DATA column for a content Uri, returning null when there is
    // no cursor or no such column.
    String[] filePathColumns = new String[]{MediaStore.Images.Media.DATA};
    Cursor cursor = sActivity.getContentResolver().query(uri, filePathColumns, null, null, null);

    if (cursor == null) {
      return null;
    }

    int columnIndex = cursor.getColumnIndex(filePathColumns[0]);
    if (columnIndex < 0) {
      cursor.close();
      return null;
    }

    cursor.moveToFirst();
    String imagePath = cursor.getString(columnIndex);
    cursor.close();
    return imagePath;
  }

  /**
   * 通过Uri获取图片的base64字符串
   */
  private static String getImageBase64(Uri uri) throws IOException {
    // 获取媒体文件的 InputStream
    Log.e("AppActivity", "读取图片成功1");
    InputStream inputStream = sActivity.getContentResolver().openInputStream(uri);
    Log.e("AppActivity", "读取图片成功2");
    // 读取图像数据到字节数组
    byte[] imageData = FileUtils.readAll(inputStream);
    inputStream.close();

    // java.util.Base64 exists only from API 26 (O); below that null is returned, and
    // onActivityResult then sends nothing to JS.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Log.e("AppActivity", "读取图片成功：" + uri);
      return Base64.getEncoder().encodeToString(imageData);
    } else {
      Log.e("AppActivity", "读取图片失败：" + uri);
      return null;
    }
  }

  /**
   * Posts window.funcName('param') to the game thread. param goes inside single quotes unescaped,
   * which Base64 text and the empty string both fit.
   */
  private static void callJSFunction(String funcName, String param) {
    Log.d("AppActivity", "调用cocos");
    CocosHelper.runOnGameThread(new Runnable() {
      @Override
      public void run() {
        CocosJavascriptJavaBridge.evalString(
                String.format("window.%s('%s')", funcName, param)
        );
      }
    });
  }

  /**
   * A cancelled pick, a missing Uri or another request code returns without calling JS. A readable
   * image sends window.onMediaPicked(base64), and an exception while reading sends an empty string
   * instead.
   */
  public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    Log.d("AppActivity", "requestCode：" + requestCode);
    Log.d("AppActivity", "resultCode：" + resultCode);
    // 相册
    if (requestCode == REQUEST_ALBUM && resultCode == Activity.RESULT_OK) {
      if (data == null) return;

      Uri uri = data.getData();
      if (uri == null) return;
      try {
        String imgBase64 = getImageBase64(uri);
        if (imgBase64 != null) {
          Log.e("AppActivity", "读取图片imgBase64：" + imgBase64);
          callJSFunction("onMediaPicked", imgBase64);
          return;
        }

      } catch (Exception ex) {
        Log.e("AppActivity", "读取图片失败：" + ex.getMessage());
        callJSFunction("onMediaPicked", "");
        return;
      }
    }
  }

  /**
   * 调 delete HTTP 接口，通过普通 HttpURLConnection 实现
   */
  public static void deleteWithBody(String message) {
    // url is required: getString throws when it is absent and the catch only logs, so no reply
    // reaches JS. module defaults to nativeDeleteHttp and is echoed back in the reply.
    try {
      JSONObject in = new JSONObject(message);
      String url = in.getString("url");                                // 必填
      String jsonBody = in.optString("jsonBody", "");                  // 可空
      String headers = in.optString("headers", "");                    // 可空
      String requestId = in.optString("requestId", "");                // 可空
      String module = in.optString("module", "nativeDeleteHttp");      // 可空

      doDeleteRequest(url, jsonBody, headers, requestId, module);
    } catch (Exception e) {
      Log.e(TAG, "解析消息失败", e);
    }
  }

  // ---------- 内部工具 ----------

  /**
   * 在子线程执行 DELETE，再将结果回调 JS
   */
  private static void doDeleteRequest(String url, String jsonBody, String headers, String requestId, String module) {
    // Each request runs on its own new thread, so network I/O stays off the caller's thread.
    new Thread(() -> {           // 放到子线程执行
      HttpURLConnection conn = null;
      try {
        /* ---------- 组装请求 ---------- */
        URL u = new URL(url);
        conn = (HttpURLConnection) u.openConnection();
        conn.setRequestMethod("DELETE");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setConnectTimeout(10_000);
        conn.setReadTimeout(10_000);

        // 额外 Header
        if (headers != null && !headers.isEmpty()) {
          // Each key of the headers JSON becomes a request header. setRequestProperty replaces
          // earlier values, so a Content-Type key overrides the default. Headers that are not a
          // JSON object throw into the outer catch and yield a failed reply.
          JSONObject hObj = new JSONObject(headers);
          Iterator<String> it = hObj.keys();
          while (it.hasNext()) {
            String key = it.next();
            conn.setRequestProperty(key, hObj.getString(key));
          }
        }

        // 写入 Body
        if (jsonBody != null && !jsonBody.isEmpty()) {
          byte[] data = jsonBody.getBytes("UTF-8");
          // Fixed-length mode sends Content-Length and streams without buffering; it must be set
          // before getOutputStream is called.
          conn.setFixedLengthStreamingMode(data.length);
          OutputStream os = conn.getOutputStream();
          os.write(data);
          os.flush();
          os.close();
        }

        /* ---------- 读取响应 ---------- */
        int status = conn.getResponseCode();
        String body = "";
        try {
          // Non-2xx statuses read the error stream, which is null when the server sent no body. A
          // read failure is logged, and a reply with an empty body is still sent.
          InputStream is = (status >= 200 && status < 300)
              ? conn.getInputStream()
              : conn.getErrorStream();
          if (is != null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int len; (len = is.read(buf)) != -1; ) {
              bos.write(buf, 0, len);
            }
            body = bos.toString("UTF-8");
            is.close();
          }
        } catch (Exception readErr) {
          Log.w(TAG, "读取响应体失败", readErr);
        }

        // For example, status 404 gives success false, error HTTP 404 and the server's error body
        // as responseData.
        boolean success = status >= 200 && status < 300;
        sendNativeResponseToJS(module, requestId, success, body,
            success ? "" : ("HTTP " + status));

      } catch (Exception e) {
        Log.e(TAG, "DELETE 请求异常", e);
        sendNativeResponseToJS(module, requestId, false, "", e.getMessage());
      } finally {
        if (conn != null) conn.disconnect();
      }
    }).start();
  }

  /**
   * 回调 cocos 的 window.__nativeOnMessage
   */
  private static void sendNativeResponseToJS(String module, String requestId, boolean success, String responseData, String error) {
    try {
      JSONObject msg = new JSONObject();
      msg.put("module", module);
      msg.put("requestId", requestId);

      JSONObject data = new JSONObject();
      data.put("success", success);
      data.put("responseData", responseData);
      data.put("error", error);
      msg.put("data", data);

      // The && guard skips the call when window.__nativeOnMessage is undefined. Escaping keeps the
      // JSON intact inside the single-quoted literal.
      String js = String.format("window.__nativeOnMessage && window.__nativeOnMessage('%s')", escapeForJS(msg.toString()));
      CocosHelper.runOnGameThread(() ->
          CocosJavascriptJavaBridge.evalString(js));
    } catch (Exception e) {
      Log.e(TAG, "回调 JS 失败", e);
    }
  }

  /**
   * 处理 JSON 字符串中的特殊字符，防止 JS 执行错误
   */
  private static String escapeForJS(String str) {
    if (str == null) return "";
    // Backslashes are doubled first so the ones added for quotes and line breaks are not doubled
    // again; for example, it's becomes it\'s.
    return str.replace("\\", "\\\\")
        .replace("'", "\\'")
        .replace("\n", "\\n")
        .replace("\r", "\\r");
  }

}
