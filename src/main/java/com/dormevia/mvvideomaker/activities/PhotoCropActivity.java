/*
 * Lets the user crop one photo to a 9:16 frame and hands the result back as a PNG file. The bitmap
 * comes from the static ChoosePhotoActivity.galleryImag; onCreate shows a blocking progress dialog
 * and posts resize, which scales that bitmap through bitmapResize to fit the crop view and
 * dismisses the dialog. The next button shows an interstitial, and only in its callback stores the
 * crop in Constant.cropImg and passes it to StoreToStrage. StoreToStrage writes IMG_<position>.png
 * on external storage and finishes with RESULT_OK, the file path and the position, while the back
 * paths dismiss the dialog and finish with RESULT_CANCELED.
 */
package com.dormevia.mvvideomaker.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.naver.android.helloyako.imagecrop.view.ImageCropView;
import com.dormevia.mvvideomaker.GeneralAdWithAPI.AdmobGeneral;
import com.dormevia.mvvideomaker.R;
import com.dormevia.mvvideomaker.common.Constant;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PhotoCropActivity extends AppCompatActivity
{
    ImageCropView crop_image_view;
    DisplayMetrics metrics;
    int screenheight, screenwidth;
    Bitmap crop_bmp = null;
    ProgressDialog pd;
    /**
     * Slot index taken from the position extra; it names the output file and is sent back so the
     * caller can tell which slot was cropped.
     */
    int img_pos = 0;
    Handler handler;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photocrop_activity);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        LinearLayout lnrAds = findViewById(R.id.admobBanner);
        AdmobGeneral.getInstance().loadAdmobbannerWithLoader(this, lnrAds);
        findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        metrics = getResources().getDisplayMetrics();
        screenheight = metrics.heightPixels;
        screenwidth = metrics.widthPixels;
        crop_image_view = findViewById(R.id.image_cropview);
        // Fixes the crop frame at 9 wide to 16 tall, so the cropped bitmap has that shape whatever
        // the source's shape.
        crop_image_view.setAspectRatio(9, 16);
        pd = new ProgressDialog(this);
        pd.setMessage("Please Wait");
        pd.setCancelable(false);
        pd.show();
        Bundle b = getIntent().getExtras();
        if (b != null) {
            // Bundle.getInt gives 0 when the extra is absent, so a missing position writes and
            // returns slot 0.
            img_pos = b.getInt("position");
        }
        crop_bmp = ChoosePhotoActivity.galleryImag;
        if (crop_bmp != null) {
            handler = new Handler();
            // The 500 ms delay lets layout run first, so crop_image_view reports a nonzero width
            // and height when bitmapResize reads them.
            handler.postDelayed(new resize(), 500);
        } else {
            // Nothing to wait for, so the dialog goes and back can leave the screen.
            pd.dismiss();
        }
        // Replaces the listener set above, so the on-screen back button dismisses the dialog and
        // cancels directly instead of calling onBackPressed.
        findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pd != null) {
                    pd.dismiss();
                }
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        findViewById(R.id.img_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AdmobGeneral.getInstance().displayAdmobInterstitial(PhotoCropActivity.this, new AdmobGeneral.AdmobCallback() {
                    @Override
                    public void callbackCall() {
                        // The crop is read only inside the interstitial callback, so saving and
                        // finishing both wait on that callback.
                        Constant.cropImg = crop_image_view.getCroppedImage();
                        StoreToStrage(Constant.cropImg);
                    }
                });

            }
        });
    }

    public class resize implements Runnable {
        @Override
        public void run() {
            try {
                if (crop_bmp != null)
                {

                    crop_bmp = bitmapResize(crop_bmp);
                    pd.dismiss();
                    // Pins the view's layout size to the pixels it was measured at before the
                    // bitmap goes in; the cast needs the view's parent to be a LinearLayout, and
                    // any exception here lands in the catch below.
                    LinearLayout.LayoutParams vp = (LinearLayout.LayoutParams) crop_image_view.getLayoutParams();
                    vp.width = crop_image_view.getWidth();
                    vp.height = crop_image_view.getHeight();
                    crop_image_view.setLayoutParams(vp);
                    crop_image_view.setImageBitmap(crop_bmp);
                }
            } catch (Exception e)
            {
                e.printStackTrace();
                pd.dismiss();
            }
        }
    }

    public void StoreToStrage(Bitmap img_bitmap)
    {
        //save image to sdcard folder

        File file_path = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), getResources().getString(R.string.mbitsavedfolder));
        if (!file_path.exists())
        {
            file_path.mkdirs();
        }
        File file_path_new = new File(file_path, getResources().getString(R.string.temp_images));
        if (!file_path_new.exists())
        {
            file_path_new.mkdirs();
        }

        // Each position gets one fixed name, e.g. position 2 always writes IMG_2.png, so any old
        // file is deleted first and cropping a slot again replaces it.
        File dest = new File(file_path_new, "IMG_" + img_pos + ".png");
        if (dest.exists()) {
            dest.delete();
        }
        try {
            FileOutputStream out = new FileOutputStream(dest);
            boolean bmpSave = img_bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(dest.getAbsolutePath()))));
            // finish only requests the close, so the flush and close below still run before the
            // method returns; if compress returns false, no result is set and the screen stays
            // open.
            if (bmpSave) {
                Intent returnIntent = new Intent(PhotoCropActivity.this, ChoosePhotoActivity.class);
                returnIntent.putExtra("crop_image", dest.getAbsolutePath());
                returnIntent.putExtra("position", img_pos);
                setResult(Activity.RESULT_OK, returnIntent);

                finish();
            }
            try {
                out.flush();
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

    }


    /**
     * Scales the bitmap to fit inside the crop view while keeping its aspect ratio: the bitmap's
     * longer side is matched to the view, and if the other side then overflows, both are shrunk to
     * fit. For example, with a 1600x900 view and a 1000x800 bitmap, newHeight is 800*1600/1000 =
     * 1280, which is over 900, so the width becomes 1600*900/1280 = 1125 and the result is
     * 1125x900.
     */
    public Bitmap bitmapResize(Bitmap mBit) {
        double photoHeight, photoWidth;
        photoHeight = crop_image_view.getHeight();
        photoWidth = crop_image_view.getWidth();
        double divideby;
        int orignalHeight = mBit.getHeight();
        int orignalWidth = mBit.getWidth();
        // Square bitmaps take this branch too. A 1200x800 bitmap in a 900x1600 view gives
        // newHeight 800*900/1200 = 600, which fits, so the result is 900x600.
        if (orignalWidth >= orignalHeight) {
            divideby = orignalWidth;
            int newHeight = (int) (orignalHeight * photoWidth / divideby);
            if (newHeight > photoHeight) {
                photoWidth = (int) (photoWidth * photoHeight / newHeight);
            } else {
                photoHeight = newHeight;
            }
        } else {
            divideby = orignalHeight;
            int newWidth = (int) (orignalWidth * photoHeight / divideby);
            if (newWidth > photoWidth) {
                photoHeight = (int) (photoHeight * photoWidth / newWidth);
            } else {
                photoWidth = newWidth;
            }
        }

        // createScaledBitmap throws IllegalArgumentException when either size is 0, for example
        // before layout. resize catches and prints it, and then dismisses the dialog.
        return Bitmap.createScaledBitmap(mBit, (int) photoWidth, (int) photoHeight, true);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (pd != null) {
            pd.dismiss();
        }
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Dismisses the dialog so its window does not outlive the activity when the screen is
     * destroyed while the dialog is showing.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (pd != null) {
            pd.dismiss();
        }
    }
}
