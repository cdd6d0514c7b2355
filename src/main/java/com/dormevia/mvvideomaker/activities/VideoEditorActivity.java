/*
 * Turns the shared selection in MyApplication into an H.264 MP4. makeFrames copies the selection
 * and renders each photo to a numbered, letterboxed JPEG on a worker thread. Back on the UI thread
 * it records the frame paths in video_images and calls makeVideo only if every photo was written.
 * makeVideo runs ffmpeg over the numbered files, reports progress from ffmpeg's frame counter, and
 * opens SavedShareVideoActivity with the result. The make button stays disabled from the start of
 * makeFrames until onSuccess or failed() re-enables it.
 */
package com.dormevia.mvvideomaker.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.dormevia.mvvideomaker.R;
import com.dormevia.mvvideomaker.common.AdjustBitmap;
import com.dormevia.mvvideomaker.videomaker.AllData.ImageData;
import com.dormevia.mvvideomaker.videomaker.LayoutUtils.MyApplication;
import com.dormevia.mvvideomaker.videomaker.PicEditingPart.ui.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.bravobit.ffmpeg.ExecuteBinaryResponseHandler;
import nl.bravobit.ffmpeg.FFmpeg;

/**
 * Makes the slideshow video of the selected photos in their arranged order: each photo is fitted
 * onto a WIDTH x HEIGHT frame in FileUtil.getSlideVideo(), then ffmpeg shows each frame for
 * SECONDS. Add and Arrange reopen the picker and the arrange screen on the same selection.
 */
public class VideoEditorActivity extends Activity implements View.OnClickListener {
    /**
     * With an input rate of 1/SECONDS, each photo lasts 2 seconds. At an output rate of FPS that
     * is 50 frames per photo, and totalFrames is built from this product.
     */
    static final int WIDTH = 720, HEIGHT = 1280, SECONDS = 2, FPS = 25;
    /**
     * Extracts the frame count from ffmpeg progress lines such as "frame= 120".
     */
    private static final Pattern FRAME = Pattern.compile("frame=\\s*(\\d+)");
    MyApplication myApplication;
    TextView tvProgress;
    View btnMake;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.videoeditor_activity);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        myApplication = MyApplication.getInstance();
        tvProgress = findViewById(R.id.tv_progress);
        btnMake = findViewById(R.id.btn_makevideo);
        btnMake.setOnClickListener(this);
        findViewById(R.id.btn_addphoto).setOnClickListener(this);
        findViewById(R.id.btn_arrangephoto).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The picker and the arrange screen change the shared selection.
        tvProgress.setText(myApplication.getSelectedImages().size() + " photos");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_addphoto) {
            // The results of both screens are not read here. onResume refreshes the photo count
            // when either screen returns.
            startActivityForResult(new Intent(this, SelectPhotosActivity.class)
                    .putExtra(SelectPhotosActivity.EXTRA_FROM_PREVIEW, true), 101);
        } else if (v.getId() == R.id.btn_arrangephoto) {
            startActivityForResult(new Intent(this, ArrangePhotosActivity.class)
                    .putExtra(SelectPhotosActivity.EXTRA_FROM_PREVIEW, true), 102);
        } else {
            makeFrames();
        }
    }

    /**
     * Writes img000.jpg, img001.jpg... off the main thread, then runs ffmpeg.
     */
    void makeFrames() {
        btnMake.setEnabled(false);
        tvProgress.setText("Preparing photos...");
        // Copied so that later changes to the shared selection cannot shift indexes while the
        // worker thread runs.
        final ArrayList<ImageData> images = new ArrayList<>(myApplication.getSelectedImages());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final File dir = FileUtil.getSlideVideo();
                // Old frames are removed first. ffmpeg's img%03d input reads numbers in sequence
                // until the first missing one, so leftovers from a longer earlier run would
                // otherwise be appended.
                FileUtil.deleteFileInDir(dir);
                final ArrayList<String> frames = new ArrayList<>();
                try {
                    for (int i = 0; i < images.size(); i++) {
                        // Names must match the img%03d pattern given to ffmpeg: photo 0 becomes
                        // img000.jpg and photo 12 becomes img012.jpg.
                        File frame = new File(dir, String.format(Locale.US, "img%03d.jpg", i));
                        writeFrame(VideoEditorActivity.this, new File(images.get(i).getImagePath()), frame);
                        frames.add(frame.getAbsolutePath());
                    }
                } catch (IOException e) {
                    // If one photo cannot be written, all frames are discarded, so the size check
                    // below fails and no video is made.
                    frames.clear();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Afterwards video_images holds this run's frame paths, or nothing after a
                        // failure.
                        myApplication.video_images.clear();
                        myApplication.video_images.addAll(frames);
                        if (frames.size() == images.size()) {
                            makeVideo(dir, frames.size());
                        } else {
                            failed();
                        }
                    }
                });
            }
        }).start();
    }

    /** The photo stands as its EXIF orientation says, turned as ChoosePhotoActivity turns it. */
    static void writeFrame(Context context, File photo, File frame) throws IOException {
        // The photo is decoded at a power-of-two reduction that stays at least 720 x 1280, then
        // rotated by the angle derived from its EXIF orientation.
        Bitmap bitmap = ChoosePhotoActivity.rotate(AdjustBitmap.decodeFile(photo, WIDTH, HEIGHT),
                ChoosePhotoActivity.getCameraPhotoOrientation(context, photo.getPath()));
        Bitmap canvasBitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(canvasBitmap);
        canvas.drawColor(Color.BLACK);
        // Fit-inside scale: a 1000 x 1000 photo gets min(0.72, 1.28) = 0.72. It is drawn at 720 x
        // 720, with 280-pixel black bars above and below.
        float scale = Math.min((float) WIDTH / bitmap.getWidth(), (float) HEIGHT / bitmap.getHeight());
        float w = bitmap.getWidth() * scale, h = bitmap.getHeight() * scale;
        canvas.drawBitmap(bitmap, null, new RectF((WIDTH - w) / 2, (HEIGHT - h) / 2, (WIDTH + w) / 2, (HEIGHT + h) / 2),
                new Paint(Paint.FILTER_BITMAP_FLAG));
        // try-with-resources closes the stream even if writing throws. In that case the recycle
        // calls below are not reached.
        try (FileOutputStream out = new FileOutputStream(frame)) {
            canvasBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        bitmap.recycle();
        canvasBitmap.recycle();
    }

    void makeVideo(File dir, int count) {
        File folder = new File(Environment.getExternalStorageDirectory(),
                getString(R.string.mbitsavedfolder) + "/" + getString(R.string.output));
        // Creates the folder that MBitVideoCreationActivity lists. The timestamp in the file name
        // keeps earlier videos from being overwritten.
        folder.mkdirs();
        final File video = new File(folder, "Video_" + System.currentTimeMillis() + ".mp4");
        // Expected output frames, for example 5 photos x 2 s x 25 fps = 250. This is the
        // denominator of the progress percentage.
        final int totalFrames = count * SECONDS * FPS;
        // -y overwrites an existing file, -framerate 1/2 shows each image for two seconds, -r 25
        // resamples the output to 25 fps, and yuv420p is the pixel format most H.264 players
        // accept.
        String[] cmd = {"-y", "-framerate", "1/" + SECONDS, "-i", dir.getAbsolutePath() + "/img%03d.jpg",
                "-c:v", "libx264", "-preset", "ultrafast", "-r", String.valueOf(FPS), "-pix_fmt", "yuv420p",
                video.getAbsolutePath()};
        FFmpeg.getInstance(this).execute(cmd, new ExecuteBinaryResponseHandler() {
            @Override
            public void onProgress(String message) {
                Matcher matcher = FRAME.matcher(message);
                if (matcher.find()) {
                    // Capped at 100 in case the counter passes the estimate. Frame 125 of 250
                    // shows 50%.
                    tvProgress.setText("Creating video " + Math.min(100, Integer.parseInt(matcher.group(1)) * 100 / totalFrames) + "%");
                }
            }

            @Override
            public void onSuccess(String message) {
                tvProgress.setText("Video saved");
                btnMake.setEnabled(true);
                startActivity(new Intent(VideoEditorActivity.this, SavedShareVideoActivity.class)
                        .putExtra("videopath", video.getAbsolutePath()));
            }

            @Override
            public void onFailure(String message) {
                failed();
            }
        });
    }

    void failed() {
        // Restores the count text that onResume shows and re-enables the button so the user can
        // try again.
        tvProgress.setText(myApplication.getSelectedImages().size() + " photos");
        btnMake.setEnabled(true);
        Toast.makeText(this, "Video creation failed", Toast.LENGTH_SHORT).show();
    }
}
