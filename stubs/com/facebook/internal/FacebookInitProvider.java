package com.facebook.internal;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import com.facebook.FacebookSdk;

/**
 * Stand-in for the Facebook SDK's start-up provider (stubs/): at app start it reads the manifest
 * meta-data {@code com.facebook.sdk.ApplicationId} (a string or a string resource) into
 * FacebookSdk. It serves no data.
 */
public class FacebookInitProvider extends ContentProvider {
    private static final String META_APPLICATION_ID = "com.facebook.sdk.ApplicationId";

    @Override
    public boolean onCreate() {
        Context context = getContext();
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Object value = info.metaData == null ? null : info.metaData.get(META_APPLICATION_ID);
            // An Integer is read here as a string resource id. The Facebook SDK rejects a numeric
            // app id and strips a leading fb from string ids, which this stub keeps.
            if (value instanceof Integer) {
                value = context.getString((Integer) value);
            }
            FacebookSdk.setApplicationId(value == null ? null : String.valueOf(value));
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
