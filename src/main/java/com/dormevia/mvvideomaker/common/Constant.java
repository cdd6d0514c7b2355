/*
 * Keeps static values shared across screens and resolves picked image URIs to file paths.
 */
package com.dormevia.mvvideomaker.common;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Values shared between the template screens.
 */
public class Constant {
    public static String blend_path;
    public static String time;
    /**
     * Must be set before PhotoStickerTextActivity opens. That screen only copies it and never
     * changes it.
     */
    public static Bitmap cropImg;

    /**
     * The file path of a picked image: a file URI's path, or the MediaStore data column of a
     * content URI.
     */
    public static String getRealPath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        // Only the DATA column is queried. A null cursor or an empty result leaves path null.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return path;
    }
}
