/*
 * Decodes images while saving memory. The file is read twice: first for its bounds only, then for
 * pixels at the chosen sample size.
 */
package com.dormevia.mvvideomaker.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class AdjustBitmap {

    /**
     * Decodes the file scaled down by a power of two while it stays at least width x height.
     */
    public static Bitmap decodeFile(File file, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        int scale = 1;
        // Doubles the scale while the halved size still covers both targets. For a 4000 x 3000
        // file and a 720 x 1280 target it stops at scale 2 (2000 x 1500), because the next
        // halving, 1000 x 750, would fall short of the height.
        while (options.outWidth / (scale * 2) >= width && options.outHeight / (scale * 2) >= height) {
            scale *= 2;
        }
        // New options turn inJustDecodeBounds off again, so the second decode returns pixels.
        options = new BitmapFactory.Options();
        options.inSampleSize = scale;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }
}
