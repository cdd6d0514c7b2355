package com.naver.android.helloyako.imagecrop.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Stand-in for the image-crop library's view, which no registry here serves: an ImageView that
 * keeps its bitmap and crops the largest centred part of it with the set aspect ratio.
 */
public class ImageCropView extends ImageView {
    private Bitmap bitmap;
    private int aspectWidth = 1;
    private int aspectHeight = 1;

    public ImageCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(int width, int height) {
        aspectWidth = width;
        aspectHeight = height;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        super.setImageBitmap(bm);
    }

    /**
     * Always returns the largest centred area at the set ratio, unlike the library's view, which
     * crops the part the user has panned and zoomed into its frame.
     */
    public Bitmap getCroppedImage() {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if ((long) width * aspectHeight > (long) height * aspectWidth) {
            width = height * aspectWidth / aspectHeight;
        } else {
            height = width * aspectHeight / aspectWidth;
        }
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2, (bitmap.getHeight() - height) / 2, width, height);
    }
}
