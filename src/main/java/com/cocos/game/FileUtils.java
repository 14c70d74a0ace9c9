package com.cocos.game;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;

public class FileUtils {
    /**
     * Returns the "_data" column of the first row. It returns null for a null uri or cursor, and
     * throws if the provider has no such column.
     */
    public static String getPath(Context mContext, Uri uri) {
        if (null == uri) return null;
        String[] projection = {"_data"};
        Cursor cursor = mContext.getContentResolver().query(uri, projection, null, null, null);
        if (null == cursor) return null;
        int index = cursor.getColumnIndexOrThrow("_data");
        cursor.moveToFirst();
        String data = cursor.getString(index);
        cursor.close();
        return data;
    }

    /**
     * Reads the stream into a buffer sized by available() and Base64-encodes it. Below API 26,
     * java.util.Base64 is absent, so null is returned.
     */
    public static String getImageBase64(Context mContext, Uri uri) throws IOException {
        FileInputStream inputStream;

        inputStream = (FileInputStream) mContext.getContentResolver().openInputStream(uri);

        byte[] buffer = new byte[inputStream.available()];
        inputStream.read(buffer);
        inputStream.close();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            return java.util.Base64.getEncoder().encodeToString(buffer);
        } else {
            Log.e("AppActivity", "读取图片失败：" + uri);
            return null;
        }
    }
}
