/*
 * Downloads three remote files for the item the user picked (a video, a preview clip and an image)
 * one after another, then opens ChoosePhotoActivity. The item is found by the "position" extra in
 * the static selection lists of ChooseVideoActivity, and the local folder comes from
 * ChooseVideoActivity.full_folder_path. Each AsyncTask starts the next one from its onPostExecute
 * on the UI thread. The tasks share the activity's fields (target paths, down, process, txt_pro).
 * Back press cancels all three tasks and deletes the folder named by the "path" preference.
 */
package com.dormevia.mvvideomaker.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.dormevia.mvvideomaker.GeneralAdWithAPI.AdmobGeneral;
import com.dormevia.mvvideomaker.R;
import com.dormevia.mvvideomaker.common.Constant;
import com.dormevia.mvvideomaker.common.CustomTextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class VideoDownloadingActivity extends Activity {
    /**
     * Each remote path split on "/", so the last element is the file name reused for the local
     * copy.
     */
    String[] bits, bitsthumb, bitstimghumb;
    String path, pathpreview, path_img_preview, image_path;
    /**
     * Remote URL of the preview clip, fetched by VideoDownloaderPreview into pathpreview.
     */
    public static String songpreviewpathdown;
    public static String vid_name;
    public VideoDownloaderPreview videoDownloaderpreview;
    public VideoDownloaderPic videoDownloaderpic;
    /**
     * Set to false when the main download starts and back to true in every task's onPostExecute.
     */
    boolean down = true;
    CustomTextView txt_pro;
    private VideoDownloader videoDownloader;
    public static File file;
    /**
     * process holds the last percentage computed in an onProgressUpdate. position indexes the
     * ChooseVideoActivity lists and stays 0 when the intent has no extras.
     */
    int process, position;

    /**
     * Local folder: full_folder_path without its last character, set in onCreate and used by
     * copyFile and the next screen.
     */
    String folder_path = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.videodownloading_activity);
        Bundle bundle = getIntent().getExtras();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        folder_path = null;
        image_path = null;
        FrameLayout admobNativeLarge = findViewById(R.id.admobNativeLarge);
        AdmobGeneral.getInstance().loadAdmobNativeWithLoader(this, admobNativeLarge);

        if (bundle != null) {
            position = bundle.getInt("position");
        }

        final AssetManager assetManager = getAssets();


        txt_pro = findViewById(R.id.txt_pro);

        // Only the video entry is null-checked; the thumb and json lists are read at the same
        // index and must hold at least as many entries.
        if (ChooseVideoActivity.selectedItemmvideo.get(position) != null) {

            // For example "…/clips/abc.mp4" gives a last element "abc.mp4".
            bits = ChooseVideoActivity.selectedItemmvideo.get(position).getStrpath().split("/");
            bitsthumb = ChooseVideoActivity.selectedItemsThumbVideo.get(position).getStrpath().split("/");
            bitstimghumb = ChooseVideoActivity.selectedItemjson.get(position).getStrpath().split("/");

            // full_folder_path is expected to end with a separator (it is joined directly with
            // "background_video.mp4" below), so dropping the last character turns "/a/b/" into
            // "/a/b".
            folder_path = removeLastChar(ChooseVideoActivity.full_folder_path);
            File folderstocreate = new File(folder_path);
            folderstocreate.mkdirs();


            image_path = ChooseVideoActivity.selectedItemjson.get(position).getStrpath();
            songpreviewpathdown = ChooseVideoActivity.selectedItemsThumbVideo.get(position).getStrpath();
            // Local variable shadowing the static field file, which this method leaves untouched.
            File file = new File(folder_path);
            file.mkdirs();
            new File(folder_path).mkdir();


            String[] filetocopy = null;

            try {
                // Lists the "json" asset folder and opens its first entry only to check it opens;
                // the stream is closed unread.
                filetocopy = assetManager.list("json");
                InputStream inputStreamjson = assetManager.open("json" + "/" + filetocopy[0]);
                inputStreamjson.close();
                // Must run after folder_path is set and created, since copyFile writes into it.
                copyFile("system_log.json");
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Target paths inside folder_path. The main video is not saved here; it goes to
            // full_folder_path + "background_video.mp4".
            path = file.getAbsolutePath() + (File.separator) + bits[bits.length - 1];
            vid_name = bits[bits.length - 1];
            pathpreview = file.getAbsolutePath() + (File.separator) + bitsthumb[bitsthumb.length - 1];
            path_img_preview = file.getAbsolutePath() + (File.separator) + bitstimghumb[bitstimghumb.length - 1];

            // AsyncTask instances run only once, so each download needs its own object. Only the
            // first is started here; the others are started by the previous task's onPostExecute.
            videoDownloader = new VideoDownloader();
            videoDownloaderpreview = new VideoDownloaderPreview();
            videoDownloaderpic = new VideoDownloaderPic();

            // A freshly built task is PENDING, so this check passes on every onCreate.
            if (videoDownloader.getStatus() != AsyncTask.Status.RUNNING) {
                videoDownloader.execute(ChooseVideoActivity.selectedItemmvideo.get(position).getStrpath(), ChooseVideoActivity.full_folder_path + "background_video.mp4");
            }
        }
    }

    /**
     * Drops the final character; an empty string throws StringIndexOutOfBoundsException.
     */
    private static String removeLastChar(String str) {
        return str.substring(0, str.length() - 1);
    }

    /**
     * Streams the main video to a file in 4096-byte buffers and reports live percentages to
     * txt_pro.
     */
    class VideoDownloader extends AsyncTask<String, Long, Boolean> {
        private File mediaFile;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            down = false;
        }

        @Override
        protected Boolean doInBackground(String... strings) {

            // Each task builds its own OkHttpClient.
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(strings[0]).get().build();
            InputStream input = null;
            FileOutputStream output = null;

            try {
                Response response = client.newCall(request).execute();
                // Only 200 and 201 count as success. Any other code returns before the output file
                // is created, so mediaFile stays null and the result is false.
                if (response.code() != 200 && response.code() != 201) {
                    response.close();
                    return false;
                }
                ResponseBody responseBody = response.body();


                Long length = responseBody.contentLength();
                input = responseBody.byteStream();

                byte[] buffer = new byte[4096];
                int bufferLength;
                Long total = 0L;
                mediaFile = new File(strings[1]);
                output = new FileOutputStream(mediaFile);

                while ((bufferLength = input.read(buffer)) != -1) {
                    output.write(buffer, 0, bufferLength);
                    // Progress is published before total is updated, so it trails by one buffer.
                    // For 10000 bytes read as 4096, 4096 and 1808, updates carry 0, 4096 and 8192,
                    // and the label ends at 81 %.
                    publishProgress(total, length);
                    total += bufferLength;
                    // Cancellation is checked once per buffer; the finally block still closes the
                    // output file.
                    if (isCancelled()) {
                        if (input != null)
                            input.close();
                        return false;
                    }
                }
                output.flush();
                output.close();
                // OkHttp reports contentLength() as -1 when the server sends no length; a body cut
                // short then ends in an IOException instead.
                if (total.equals(length) || length == -1)
                    return true;
                if (input != null)
                    input.close();
                else return false;


            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Closes both streams whatever the outcome and ignores close errors; closing an
                // already closed FileOutputStream does nothing.
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();


                } catch (IOException e) {
                }
            }
            return false;
        }


        @Override
        public void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Marks downloading as finished whether the result is true or false.
            down = true;

            // The chain continues only when the whole clip arrived. A short read, an IOException or
            // a non-200/201 reply stops it here.
            if (result && mediaFile != null)
                if (mediaFile.exists()) {
                    videoDownloaderpreview.execute(songpreviewpathdown, (pathpreview));
                }

        }


        @Override
        public void onProgressUpdate(Long... values) {
            super.onProgressUpdate(values);
            // computed in long so large downloads do not overflow the percentage
            process = (int) (values[0] * 100 / values[1]);
            // Runs on the UI thread, so the label can be updated directly.
            txt_pro.setText(process + " %");

        }
    }


    /**
     * Same streaming loop as VideoDownloader, but it reports progress once before reading and
     * accepts only an exact length match. An unknown length (-1) therefore returns false.
     */
    class VideoDownloaderPreview extends AsyncTask<String, Long, Boolean> {
        private File mediaFile;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... strings) {

            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(strings[0]).get().build();
            InputStream input = null;
            FileOutputStream output = null;

            try {
                Response response = client.newCall(request).execute();
                if (response.code() != 200 && response.code() != 201) {
                    response.close();
                    return false;
                }
                ResponseBody responseBody = response.body();


                Long length = responseBody.contentLength();
                input = responseBody.byteStream();

                byte[] buffer = new byte[4096];
                int bufferLength;
                Long total = 0L;
                mediaFile = new File(strings[1]);
                output = new FileOutputStream(mediaFile);
                // The only progress update for this task, always with a count of 0.
                publishProgress(0L, length);

                while ((bufferLength = input.read(buffer)) != -1) {
                    output.write(buffer, 0, bufferLength);
                    total += bufferLength;
                    if (isCancelled()) {
                        if (input != null)
                            input.close();
                        return false;
                    }
                }
                output.flush();
                output.close();
                if (total.equals(length))
                    return true;
                if (input != null)
                    input.close();
                else return false;


            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();


                } catch (IOException e) {

                }
            }
            return false;
        }


        @Override
        public void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Ignores result, so the image download starts and blend_path is set even when the
            // preview failed.
            down = true;

            // Stores the local image path in shared static state before that file is downloaded.
            Constant.blend_path = path_img_preview;

            videoDownloaderpic.execute(image_path, (path_img_preview));


        }


        @Override
        public void onProgressUpdate(Long... values) {
            super.onProgressUpdate(values);
            // Integer percentage kept in process; the label itself always reads "100%".
            process = values[0].intValue() * 100 / values[1].intValue();
            txt_pro.setText("100%");

        }
    }

    /**
     * Downloads the image from image_path to path_img_preview with the same loop and length check
     * as VideoDownloaderPreview.
     */
    class VideoDownloaderPic extends AsyncTask<String, Long, Boolean> {
        private File mediaFile;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... strings) {

            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(strings[0]).get().build();
            InputStream input = null;
            FileOutputStream output = null;

            try {
                Response response = client.newCall(request).execute();
                if (response.code() != 200 && response.code() != 201) {
                    response.close();
                    return false;
                }
                ResponseBody responseBody = response.body();

                Long length = responseBody.contentLength();
                input = responseBody.byteStream();

                byte[] buffer = new byte[4096];
                int bufferLength;
                Long total = 0L;
                mediaFile = new File(strings[1]);
                output = new FileOutputStream(mediaFile);
                publishProgress(0L, length);

                while ((bufferLength = input.read(buffer)) != -1) {
                    output.write(buffer, 0, bufferLength);
                    total += bufferLength;
                    if (isCancelled()) {
                        if (input != null)
                            input.close();
                        return false;
                    }
                }
                output.flush();
                output.close();
                if (total.equals(length))
                    return true;
                if (input != null)
                    input.close();
                else return false;


            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();


                } catch (IOException e) {

                }
            }
            return false;
        }


        @Override
        public void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Also ignores result: the next screen opens whether or not the image arrived.
            down = true;

            Intent intent = new Intent(VideoDownloadingActivity.this, ChoosePhotoActivity.class);
            // Hands the next screen the item index, the local folder and the local preview-clip
            // path.
            intent.putExtra("position1", position);
            intent.putExtra("folder_path1", folder_path);
            intent.putExtra("videothumbpath", pathpreview);
            startActivity(intent);
            // Removes this screen so back from ChoosePhotoActivity does not return to the download
            // page.
            finish();
        }


        @Override
        public void onProgressUpdate(Long... values) {
            super.onProgressUpdate(values);
            process = values[0].intValue() * 100 / values[1].intValue();
            txt_pro.setText("100%");

        }
    }

    @Override
    public void onBackPressed() {
        // Stops the downloads first, so none writes into the folder deleted below or opens the
        // next screen.
        videoDownloader.cancel(true);
        videoDownloaderpreview.cancel(true);
        videoDownloaderpic.cancel(true);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The stored path is trimmed by removeLastChar like full_folder_path, so it is expected to
        // end with a separator.
        String folderpath = preferences.getString("path", "defaultStringIfNothingFound");
        if (folderpath != null) {
            File folder = new File(removeLastChar(folderpath));
            if (folder.exists()) {
                deleteRecursive(folder);
            }
        }
        // The activity is finished before the default back handling runs.
        finish();
        super.onBackPressed();
    }


    /**
     * Removes children first, because File.delete only removes empty directories.
     */
    public void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }

    /**
     * Copies a root asset byte for byte into folder_path, dropping a ".jpg" suffix from the name
     * ("a.jpg" becomes folder_path + "/a"). Any exception is swallowed, so a missing asset simply
     * leaves no file.
     */
    private void copyFile(String filename) {
        AssetManager assetManager = this.getAssets();

        InputStream in = null;
        OutputStream out = null;
        String newFileName = null;
        try {
            in = assetManager.open(filename);
            if (filename.endsWith(".jpg"))
                newFileName = folder_path + "/" + filename.substring(0, filename.length() - 4);
            else
                newFileName = folder_path + "/" + filename;

            out = new FileOutputStream(newFileName);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.flush();
            out.close();

        } catch (Exception e) {
        }

    }
}
