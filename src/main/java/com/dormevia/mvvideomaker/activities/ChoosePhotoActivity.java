/*
 * Lets the user fill the photo slots of a template: the slot count comes from the images array of
 * a system_log JSON file in the folder passed as folder_path1, and each slot starts as an empty
 * string. A slot is filled by picking an image, correcting its EXIF rotation into the static
 * galleryImag bitmap and opening PhotoCropActivity, whose crop_image result replaces that slot and
 * rebuilds the horizontal list. The template's preview video plays at the top, and the duration of
 * background_video.mp4 sets Constant.time. Next opens PhotoEditActivity once a photo has been
 * picked, and back deletes the folder stored under the preferences key path.
 */
package com.dormevia.mvvideomaker.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dormevia.mvvideomaker.GeneralAdWithAPI.AdmobGeneral;
import com.dormevia.mvvideomaker.R;
import com.dormevia.mvvideomaker.adapters.ImageListAdapter;
import com.dormevia.mvvideomaker.common.AdjustBitmap;
import com.dormevia.mvvideomaker.common.Constant;
import com.dormevia.mvvideomaker.common.TextFile;
import com.dormevia.mvvideomaker.common.VideoSettings;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChoosePhotoActivity extends AppCompatActivity {
    /**
     * Request codes for the crop and image-select results; the gallery pick uses the literal 123
     * instead.
     */
    private static final int CROP_IMAGE = 456;
    private static final int SELECT_IMAGE = 678;
    /**
     * Holds the last decoded and rotated pick as a process-wide static; it is written just before
     * each PhotoCropActivity launch.
     */
    public static Bitmap galleryImag = null;
    public static String photo_path = null;
    public static String videothumbpath = null;
    ImageListAdapter adapter;
    VideoSettings videoSettings;
    int position;
    /**
     * Slot index remembered by goToGallery and sent to the crop as position after a gallery pick.
     */
    int img_pos;
    /**
     * Screen size in pixels, used as the decode bounds for every picked image.
     */
    int screenheight;
    int screenwidth;
    JSONObject json_obj;
    public static String folder_path;
    File videoFolder;
    String videoUri = "";
    /**
     * Static and cleared at the start of onCreate; an empty string marks a slot that has no
     * cropped image yet.
     */
    public static ArrayList<String> photo_list = new ArrayList<>();
    public ArrayList<String> imagePlaceholders = new ArrayList<>();
    DisplayMetrics metrics;
    RecyclerView rcv_images;
    LinearLayout layout_recyclerview;
    JCVideoPlayerStandard jcVideoPlayerStandard;

    @Override
    @SuppressLint("WrongConstant")
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choosephoto_activity);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // photo_list and videothumbpath are reset on each creation, while the static photo_path is
        // not.
        photo_list.clear();
        videothumbpath = null;
        metrics = getResources().getDisplayMetrics();
        screenheight = metrics.heightPixels;
        screenwidth = metrics.widthPixels;

        layout_recyclerview = (LinearLayout) findViewById(R.id.layout_recyclerview);

        rcv_images = (RecyclerView) findViewById(R.id.rcv_image);

        position = getIntent().getExtras().getInt("position1");
        videothumbpath = getIntent().getExtras().getString("videothumbpath");

        // Built from literal strings; its getImageCount() value sets how many imagePlaceholders
        // entries are added.
        videoSettings = new VideoSettings("{pythoncomplex}", "{pythonmerge}", "{pythono}", "{pythonz}", "{pythonf}", "0", "0", "0", "0", "0", "0", "0", "0");
        videoUri = videoSettings.getVideoUri();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            position = extras.getInt("position1");
            folder_path = extras.getString("folder_path1");
            videoFolder = new File(folder_path);

            // Each file whose name contains system_log is parsed; a second match would append
            // another set of empty slots and build the adapter again.
            if (folder_path != null && videoFolder.exists()) {
                for (File fileEntry : videoFolder.listFiles()) {

                    if (fileEntry.getName().contains("system_log")) {
                        try {
                            json_obj = new JSONObject(TextFile.read(fileEntry.getAbsolutePath()));
                            // One empty slot is added per entry of the images array: an array of 4
                            // gives photo_list ["", "", "", ""].
                            JSONArray jsonArray = json_obj.getJSONArray("images");
                            for (int j = 0; j < jsonArray.length(); j++) {
                                photo_list.add("");
                            }

                            adapter = new ImageListAdapter(ChoosePhotoActivity.this, photo_list);
                            rcv_images.setLayoutManager(new LinearLayoutManager(ChoosePhotoActivity.this, LinearLayoutManager.HORIZONTAL, false));
                            rcv_images.setAdapter(adapter);
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                }
                // One placeholder per videoSettings.getImageCount(), added only when the folder
                // exists.
                for (int i = 0; i < videoSettings.getImageCount(); i++) {
                    imagePlaceholders.add("");

                }
            }
        }


        jcVideoPlayerStandard = findViewById(R.id.videoplayer);
        // The preview plays the path received as videothumbpath, with an empty title.
        jcVideoPlayerStandard.setUp(videothumbpath, JCVideoPlayer.SCREEN_LAYOUT_NORMAL, "");
        jcVideoPlayerStandard.startVideo();

        File file;
        if (ChooseVideoActivity.full_folder_path == null) {
            // The static is lost when the process is restored; the extra names the same folder.
            file = new File(folder_path, "background_video.mp4");
        } else {
            // full_folder_path is joined to the file name with no separator, so it must already
            // end with one for the file to lie inside that folder.
            file = new File(ChooseVideoActivity.full_folder_path + "background_video.mp4");
        }


        Uri uri;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // From Android M on, a content URI from the app's FileProvider, whose authority is the
        // package name plus .provider, replaces the file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            uri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", file);
        } else {
            uri = Uri.fromFile(file);
        }


        retriever.setDataSource(getApplicationContext(), uri);
        // The duration metadata is a string of milliseconds; parseLong throws if the retriever
        // returns no value.
        long duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        try {
            // Declared to throw IOException from API 33 on.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Keeps the second field of the formatted duration: 95,000 ms gives 01:35 and stores 35,
        // while 3,725,000 ms gives 01:02:05 and stores 02.
        Constant.time = ChoosePhotoActivity.convertMillieToHMmSs(duration).split(":")[1];

        findViewById(R.id.img_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // photo_path is set only by the gallery result (request 123), and as a static it
                // keeps the last pick made in this process.
                if (photo_path != null) {
                    AdmobGeneral.getInstance().displayAdmobInterstitial(ChoosePhotoActivity.this, new AdmobGeneral.AdmobCallback() {
                        @Override
                        public void callbackCall() {
                            Intent intent = new Intent(ChoosePhotoActivity.this, PhotoEditActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                } else {
                    Toast.makeText(ChoosePhotoActivity.this, "Please Select Photo !", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public static String convertMillieToHMmSs(long millie) {
        // Each unit is a remainder: 3,725,000 ms gives 3725 mod 60 = 5 s, 62 mod 60 = 2 min and 1
        // h, which formats as 01:02:05; the hour wraps at 24.
        long second = (millie / 1000) % 60;
        long minute = (millie / (1000 * 60)) % 60;
        long hour = (millie / (1000 * 60 * 60)) % 24;
        // The hour field appears only when it is nonzero, so the result has either two or three
        // colon-separated fields.
        return hour > 0 ? String.format("%02d:%02d:%02d", hour, minute, second) : String.format("%02d:%02d", minute, second);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {

            case 123:
                // Gallery pick: the content URI is turned into a file path, decoded within the
                // screen bounds, rotated by its EXIF angle and passed through galleryImag to the
                // crop, tagged with the remembered slot.
                if (resultCode == RESULT_OK && data.getData() != null) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        photo_path = Constant.getRealPath(ChoosePhotoActivity.this, uri);
                        int rotated = getCameraPhotoOrientation(this, photo_path);
                        System.gc();
                        galleryImag = rotate(AdjustBitmap.decodeFile(new File(photo_path), screenwidth, screenheight), rotated);
                        startActivityForResult(new Intent(this, PhotoCropActivity.class).putExtra("position", img_pos), CROP_IMAGE);
                    }
                }
                break;
            case CROP_IMAGE:
                // The crop returns the path of the cropped image and a slot index, which defaults
                // to 0 when absent.
                if (resultCode == RESULT_OK) {
                    jcVideoPlayerStandard.startVideo();
                    String crop_image = data.getStringExtra("crop_image");
                    int position = data.getIntExtra("position" ,0);
                    // Removing and then inserting at the same index replaces the slot and keeps
                    // the list size; position must lie inside photo_list.
                    photo_list.remove(position);
                    photo_list.add(position, crop_image);
                    // A new adapter and layout manager are set, not an update to the existing
                    // adapter.
                    adapter = new ImageListAdapter(ChoosePhotoActivity.this, photo_list);
                    rcv_images.setLayoutManager(new LinearLayoutManager(ChoosePhotoActivity.this, LinearLayoutManager.HORIZONTAL, false));
                    rcv_images.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }
                break;
            case SELECT_IMAGE:
                // Unlike request 123, this result already carries a file path and its own slot
                // index, and both are forwarded to the crop.
                if (resultCode == RESULT_OK) {
                    jcVideoPlayerStandard.startVideo();
                    String image_path = data.getStringExtra("image_path");
                    int position = data.getIntExtra("position" ,0);
                    int rotated = getCameraPhotoOrientation(this, image_path);
                    System.gc();
                    galleryImag = rotate(AdjustBitmap.decodeFile(new File(image_path), screenwidth, screenheight), rotated);
                    Intent intent = new Intent(this, PhotoCropActivity.class);
                    intent.putExtra("image_path" , image_path);
                    intent.putExtra("position" , position);
                    startActivityForResult(intent, CROP_IMAGE);
                }
                break;
        }

    }

    public static Bitmap rotate(Bitmap bitmap, int rotation) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.setRotate(rotation);
        // Filtering is on, and the result is sized to the rotated bounds: a 400x300 source turned
        // 90 degrees comes back 300x400.
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    public static int getCameraPhotoOrientation(Context context, String filePath) {
        int rotate = 0;
        try {
            ExifInterface exif = new ExifInterface(new File(filePath).getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            // Only the three plain rotations are mapped; normal, flipped or transposed
            // orientations and any read error all give 0.
            if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                rotate = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                rotate = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                rotate = 270;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rotate;
    }

    private static String removeLastChar(String s) {
        // Drops exactly one trailing character; an empty string throws
        // StringIndexOutOfBoundsException.
        return s.substring(0, s.length() - 1);
    }

    /**
     * The result arrives as request 123; the slot is kept for the crop.
     */
    public void goToGallery(int slot) {
        img_pos = slot;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, 123);
    }

    public void deleteRecursive(File fileOrDirectory) {
        // Children are deleted first because File.delete fails on a non-empty directory; the
        // directory itself is deleted last.
        if (fileOrDirectory.exists()) {
            if (fileOrDirectory.isDirectory()) {
                for (File child : fileOrDirectory.listFiles()) {
                    deleteRecursive(child);
                }
            }
            fileOrDirectory.delete();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback stops whenever the screen is left; the crop and select results start it again
        // on return.
        JCVideoPlayer.releaseAllVideos();
    }

    public void onBackPressed() {
        // When the player consumes the back press, the activity stays open and nothing is deleted.
        if (JCVideoPlayer.backPress()) {
            return;
        }
        super.onBackPressed();
        // With no stored value, the default string minus its last character is checked as a
        // relative path, and something is deleted only if that file exists.
        String folderpath = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("path", "defaultStringIfNothingFound");
        if (folderpath != null) {
            File file = new File(removeLastChar(folderpath));
            if (file.exists()) {
                deleteRecursive(file);
            }
        }
        finish();
    }
}
