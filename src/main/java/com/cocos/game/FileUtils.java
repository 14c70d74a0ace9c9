package com.cocos.game;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {
    /**
     * Returns the "_data" column of the first row. It returns null for a null uri, a null cursor or
     * no rows, and throws if the provider has no such column.
     */
    public static String getPath(Context context, Uri uri) {
        if (null == uri) return null;
        String[] projection = {"_data"};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (null == cursor) return null;
        try {
            int index = cursor.getColumnIndexOrThrow("_data");
            if (!cursor.moveToFirst()) return null;
            return cursor.getString(index);
        } finally {
            cursor.close();
        }
    }

    /**
     * Reads the whole stream and Base64-encodes it. Below API 26, java.util.Base64 is absent, so
     * null is returned.
     */
    public static String getImageBase64(Context context, Uri uri) throws IOException {
        InputStream inputStream = context.getContentResolver().openInputStream(uri);

        byte[] buffer = readAll(inputStream);
        inputStream.close();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            return java.util.Base64.getEncoder().encodeToString(buffer);
        } else {
            Log.e("AppActivity", "读取图片失败：" + uri);
            return null;
        }
    }

    /**
     * Reads to the end of the stream, since a pipe or remote provider may hold more than
     * available() counts.
     */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8 * 1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
