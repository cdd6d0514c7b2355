/*
 * Renders a slideshow video with FFmpeg from a JSON template in a template folder, filling its
 * image slots with the photos picked on the previous screen. onCreate prepares output folders,
 * copies the static photo list and starts CommandAync, which loads the template into json_obj off
 * the main thread. Its onPostExecute calls click_next, which leads to Create_Cmd and
 * executeCommand. Create_Cmd joins json_obj, img_path_list and videoFolder into one argument
 * array, and executeCommand runs it, showing FFmpeg's time reports as a percentage. On success the
 * folder in the "path" preference is deleted, an interstitial shows and the saved-video screen
 * opens with output_path.
 */
package com.dormevia.mvvideomaker.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.dormevia.mvvideomaker.GeneralAdWithAPI.AdmobGeneral;
import com.dormevia.mvvideomaker.R;
import com.dormevia.mvvideomaker.common.Constant;
import com.dormevia.mvvideomaker.common.TextFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.bravobit.ffmpeg.ExecuteBinaryResponseHandler;
import nl.bravobit.ffmpeg.FFmpeg;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoRenderingActivity extends AppCompatActivity {
    DisplayMetrics metrics;
    int screenwidth, screenheight, img_width;
    File VideoName_Path, root, outputFolder, videoFolder;
    JSONObject json_obj;
    TextView tv_progress;
    /**
     * bg_video_path is set by CommandAync to a file whose name contains "background_video";
     * seekInputPath and str_start feed the optional -ss input in Create_Cmd.
     */
    String bg_video_path = "", folder_path, seekInputPath;
    public boolean hasSeekInput = false;
    /**
     * The initial 23 is replaced in doInBackground by 30, then by the third entry of the
     * template's "d" array once that is read; img_length counts the template's image slots.
     */
    int frame_rate = 23, img_length = 0;
    /**
     * Holds the chosen photos first, then one empty string per template image appended by
     * CommandAync; Create_Cmd reads index m for template image m.
     */
    public ArrayList<String> img_path_list = new ArrayList<>();
    /**
     * is_success blocks a second render in click_next once FFmpeg reports success; is_watermark
     * selects the "b1" filter section and an extra image input instead of "b".
     */
    public boolean is_success = false, is_watermark = false;
    /**
     * Last percentage computed, returned again for log lines that carry no time.
     */
    int last = 0;
    FFmpeg ffmpeg;
    String output_path = "", str_start = "";
    /**
     * Matches FFmpeg's progress token such as time=00:01:05.40; it is compiled anew on each call
     * to durationToprogtess.
     */
    String timeRe = "\\btime=\\b\\d\\d:\\d\\d:\\d\\d.\\d\\d";



    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.videorendering_activity);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        final FrameLayout adContainerView = findViewById(R.id.admobNativeLarge);
        AdmobGeneral.getInstance().loadAdmobNativeWithLoader(this, adContainerView);
        findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        metrics = getResources().getDisplayMetrics();
        screenheight = metrics.heightPixels;
        screenwidth = metrics.widthPixels;

        // Rendered files go to the output subfolder of this app folder on external storage; both
        // are created on first run.
        root = new File(Environment.getExternalStorageDirectory(), getResources().getString(R.string.mbitsavedfolder));
        if (!root.exists()) {
            root.mkdirs();
        }

        outputFolder = new File(root, getResources().getString(R.string.output));
        if (!outputFolder.exists()) {
            outputFolder.mkdirs();
        }

        // The photos are copied before CommandAync starts at the end of onCreate, so they sit at
        // the front of img_path_list, ahead of the padding entries the task appends.
        img_path_list.addAll(ChoosePhotoActivity.photo_list);

        // videoFolder is set only when the intent carries extras and
        // ChoosePhotoActivity.folder_path is non-null; CommandAync and Create_Cmd both read files
        // from it.
        if (getIntent().getExtras() != null) {
            folder_path = ChoosePhotoActivity.folder_path;
            if (folder_path != null) {
                videoFolder = new File(folder_path);
            }
        }

        // The shared instance kept here is used by executeCommand to run the job and by
        // onBackPressed to kill it.
        ffmpeg = FFmpeg.getInstance(VideoRenderingActivity.this);
        FFmpeg.getInstance(VideoRenderingActivity.this).isSupported();
        new CommandAync().execute();


        tv_progress = findViewById(R.id.tv_progress);
    }



    /**
     * Starts a render unless one already succeeded; clearing is_watermark makes Create_Cmd use the
     * "b" filter section and skip the watermark input.
     */
    public void click_next() {
        if (!is_success) {
            is_watermark = false;
            Create_Cmd();
        }
    }

    // Expands the template placeholders into FFmpeg option and filter names
    public String replace_command(String cmd) {
        cmd = cmd.replace("{pythoncomplex}", "filter_complex");
        cmd = cmd.replace("{pythonmerge}", "alphamerge");
        cmd = cmd.replace("{pythono}", "overlay");
        cmd = cmd.replace("{pythonz}", "zoom");
        cmd = cmd.replace("{pythonf}", "fade");
        // Matching includes the closing brace, so "{system}" leaves "{systembeta}" and "{syscon}"
        // for their own replacements.
        cmd = cmd.replace("{system}", "-filter_complex");
        cmd = cmd.replace("{systembeta}", "alphamerge");
        cmd = cmd.replace("{sarlog}", "setsar");
        cmd = cmd.replace("{alphaversion}", "zoompan");
        cmd = cmd.replace("{scancode}", "fade");
        cmd = cmd.replace("{syscon}", "concat");
        cmd = cmd.replace("{logdash}", "overlay");
        cmd = cmd.replace("{dashcode}", "-map");
        return cmd;
    }

    /**
     * Arguments are added in a fixed order because FFmpeg numbers inputs by their -i order and
     * applies options to the next input or output named: image inputs, template inputs, the
     * optional seek and watermark inputs, the filter sections a, b or b1, c and d, then preset and
     * output path. Any exception, such as json_obj being null or a missing key, is logged and
     * nothing runs.
     */
    public void Create_Cmd() {
        List<String> finalCommand = new ArrayList<>();
        long time = System.currentTimeMillis();
        // A millisecond timestamp makes the name, e.g. Video_<millis>.mp4; an existing file of
        // that name is deleted first.
        File output_file = new File(outputFolder, "Video_" + time + ".mp4");
        if (output_file.exists()) output_file.delete();
        output_path = output_file.getAbsolutePath();

        try {

            JSONArray json_images = json_obj.getJSONArray("images");
            for (int m = 0; m < json_images.length(); m++) {

                // Each template image gives its own prefix tokens, then the photo path, then its
                // postfix tokens.
                JSONObject cmdobj = json_images.getJSONObject(m);
                JSONArray json_prefix_cmd = cmdobj.getJSONArray("prefix");

                if (json_prefix_cmd.length() > 0) {
                    for (int r = 0; r < json_prefix_cmd.length(); r++) {
                        String cmd_str = json_prefix_cmd.getString(r);
                        finalCommand.add(cmd_str);
                    }
                }

                // If fewer photos were chosen than the template has images, these indices reach
                // the empty strings appended by CommandAync instead of going out of range.
                finalCommand.add(img_path_list.get(m));

                JSONArray json_postfix_cmd = cmdobj.getJSONArray("postfix");
                if (json_postfix_cmd.length() > 0) {
                    for (int r = 0; r < json_postfix_cmd.length(); r++) {
                        String cmd_str = json_postfix_cmd.getString(r);
                        finalCommand.add(cmd_str);
                    }
                }

            }


            final JSONArray json_initial_inputs = json_obj.getJSONArray("initial_inputs");

            for (int m = 0; m < json_initial_inputs.length(); m++) {
                JSONObject obj = json_initial_inputs.getJSONObject(m);
                JSONArray list = obj.getJSONArray("prefix");

                if (list.length() > 0) {
                    for (int j = 0; j < list.length(); j++) {
                        String cmd = list.getString(j);

                        finalCommand.add(cmd);
                    }
                }

                // Template inputs are files inside videoFolder, named by each entry's "name".
                finalCommand.add(videoFolder.getAbsolutePath() + File.separator + obj.getString("name"));
                JSONArray list2 = obj.getJSONArray("postfix");

                if (list2.length() > 0) {
                    for (int j = 0; j < list2.length(); j++) {
                        String cmd = list2.getString(j);
                        finalCommand.add(cmd);
                    }
                }
            }

            // -ss placed before -i makes FFmpeg seek within that input before reading it.
            if (seekInputPath != null && str_start != null) {
                hasSeekInput = true;
                finalCommand.add("-ss");
                finalCommand.add(str_start);

                finalCommand.add("-i");
                finalCommand.add(seekInputPath);
            }


            // The watermark input is looked up as watermark.png in the watermark folder, which is
            // created under the app folder when missing.
            if (is_watermark) {

                finalCommand.add("-i");

                File watermark = new File(root, getResources().getString(R.string.watermark));
                if (!watermark.exists()) watermark.mkdirs();

                File wtr = new File(watermark, "watermark.png");
                String wtr_path = wtr.getAbsolutePath();
                if (wtr.exists()) {
                    finalCommand.add(wtr_path);
                }
            }

            // Filter sections pass through replace_command so placeholders become FFmpeg names;
            // the input tokens above are added as they are.
            JSONArray json_a_cmd = json_obj.getJSONArray("a");
            if (json_a_cmd.length() > 0) {
                for (int r = 0; r < json_a_cmd.length(); r++) {
                    String cmd_str = json_a_cmd.getString(r);
                    cmd_str = replace_command(cmd_str);
                    finalCommand.add(cmd_str);
                }
            }

            // b1 and b are alternatives: only one of them is added, chosen by is_watermark.
            if (is_watermark) {
                JSONArray json_b1_cmd = json_obj.getJSONArray("b1");
                if (json_b1_cmd.length() > 0) {
                    for (int r = 0; r < json_b1_cmd.length(); r++) {
                        String cmd_str = json_b1_cmd.getString(r);
                        cmd_str = replace_command(cmd_str);
                        finalCommand.add(cmd_str);
                    }
                }
            } else {
                JSONArray json_b_cmd = json_obj.getJSONArray("b");
                if (json_b_cmd.length() > 0) {
                    for (int r = 0; r < json_b_cmd.length(); r++) {
                        String cmd_str = json_b_cmd.getString(r);
                        cmd_str = replace_command(cmd_str);
                        finalCommand.add(cmd_str);
                    }
                }
            }

            JSONArray json_c_cmd = json_obj.getJSONArray("c");
            if (json_c_cmd.length() > 0) {
                for (int r = 0; r < json_c_cmd.length(); r++) {
                    String cmd_str = json_c_cmd.getString(r);
                    cmd_str = replace_command(cmd_str);
                    finalCommand.add(cmd_str);
                }
            }

            JSONArray json_d_cmd = json_obj.getJSONArray("d");
            if (json_d_cmd.length() > 0) {

                for (int r = 0; r < json_d_cmd.length(); r++) {
                    String cmd_str = json_d_cmd.getString(r);
                    cmd_str = replace_command(cmd_str);

                    finalCommand.add(cmd_str);
                }
            }

            // Output options must come before the output path they apply to; ultrafast favours
            // encoding speed over file size.
            finalCommand.add("-preset");
            finalCommand.add("ultrafast");


            finalCommand.add(output_path);
            Gson gson = new Gson();
            // Logs the whole argument list as a JSON array, one string per argument.
            Log.e("#DEBUG", "  FFMPEG  " + gson.toJson(finalCommand));

            String[] input = finalCommand.toArray(new String[finalCommand.size()]);
            // execute returns before the job ends; results arrive in the handler built in
            // executeCommand.
            executeCommand(input);
            show_Dialog();
        } catch (Throwable e) {
            Log.e("JSONParser>>>", Log.getStackTraceString(e));
        }
    }


    /**
     * Runs the argument array with the bundled FFmpeg and reacts to its callbacks; an exception
     * thrown by execute itself is only printed.
     */
    public void executeCommand(String[] input) {


        for (String s : input) {
            Log.e("execFFmpegBinary: ", "" + s);
        }
        try {
            ffmpeg.execute(input, new ExecuteBinaryResponseHandler() {
                @Override
                public void onSuccess(String message) {
                    // Set first so that a later click_next cannot start the same render again.
                    is_success = true;

                    // Deletes the folder saved under the "path" preference after dropping its last
                    // character, e.g. "/x/tmp/" becomes "/x/tmp"; the target is deleted only if it
                    // exists.
                    String folderpath = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).
                            getString("path",
                                    "defaultStringIfNothingFound");

                    if (folderpath != null) {
                        File file = new File(VideoRenderingActivity.removeLastChar(folderpath));
                        if (file.exists()) deleteRecursive(file);
                    }

                    AdmobGeneral.getInstance().displayAdmobInterstitial(VideoRenderingActivity.this, new AdmobGeneral.AdmobCallback() {
                        @Override
                        public void callbackCall() {
                            // Runs inside the ad callback, so the static photo list is cleared
                            // just before the saved-video screen opens; finish keeps this screen
                            // out of the back stack.
                            ChoosePhotoActivity.photo_list.clear();

                            Intent intent = new Intent(VideoRenderingActivity.this, SavedShareVideoActivity.class);
                            intent.putExtra("videopath", output_path);
                            startActivity(intent);
                            finish();
                        }
                    });
                }

                @Override
                public void onProgress(String message) {

                    // Percentages over 100 are not shown, e.g. when the encoded time passes
                    // Constant.time, so the label keeps its last value up to 100.
                    int per = durationToprogtess(message);

                    if (per <= 100) {
                        tv_progress.setText(per + " %");
                    }
                }

                @Override
                public void onFailure(String message) {

                    // A failure only reaches the base handler: the label stays at its last
                    // percentage and no other screen opens.
                    super.onFailure(message);
                }

                @Override
                public void onStart() {
                }

                @Override
                public void onFinish() {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Converts the last "time=hh:mm:ss.xx" in an FFmpeg log line into a percentage of Constant.time
    public int durationToprogtess(String message) {
        Pattern timePattern = Pattern.compile(timeRe);
        Matcher m = timePattern.matcher(message);

        if (!TextUtils.isEmpty(message) && message.contains("time=")) {

            // If the line holds "time=" but no full match, per stays 0 and last is reset to 0.
            int per = 0;
            // Walks every match so the last time in the line wins; e.g. time=00:01:05.40 gives
            // 0*3600 + 1*60 + 5.40 = 65.4 s, and with Constant.time "130" the result is (int)(6540
            // / 130) = 50.
            while (m.find()) {
                String duration = m.group();
                String substring = duration.substring(duration.lastIndexOf('=') + 1);
                String[] times = substring.split(":");
                float totalSecond = Float.valueOf(times[0]) * 60 * 60 + Float.valueOf(times[1]) * 60 + Float.valueOf(times[2]);
                Log.e("time", "totalSecond:" + totalSecond);
                // This is float division, so a Constant.time of "0" gives infinity, which the int
                // cast turns into Integer.MAX_VALUE, and onProgress then does not display it.
                per = (int) ((totalSecond * 100) / Integer.parseInt(Constant.time));
            }
            last = per;
            return per;
        } else {
            Log.e("time", "not contain time " + message);
            return last;
        }
    }

    /**
     * Drops the final character; s must be non-empty, or substring throws.
     */
    public static String removeLastChar(String s) {
        return s.substring(0, s.length() - 1);
    }

    /**
     * Deletes children first because File.delete does not remove a non-empty directory.
     */
    public void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.exists()) {
            if (fileOrDirectory.isDirectory())
                for (File child : fileOrDirectory.listFiles())
                    deleteRecursive(child);

            fileOrDirectory.delete();
        }
    }


    /**
     * Loads the template off the main thread, then continues on the main thread in onPostExecute;
     * results are shared through the activity's fields rather than returned.
     */
    private class CommandAync extends AsyncTask<Void, Void, Void> {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... voids) {

            // When several names contain "background_video", the last one listed wins.
            if (videoFolder.exists()) {

                for (File child : videoFolder.listFiles()) {
                    if (child.getName().contains("background_video"))
                        bg_video_path = child.getAbsolutePath();
                }
            }

            // Stays in force when no template file is found or its parse fails before "d" is read.
            frame_rate = 30;

            VideoName_Path = new File(videoFolder.getAbsolutePath());

            if (VideoName_Path.exists()) {

                // Every file whose name contains "system_log" is parsed; if several match,
                // json_obj holds the last one read as JSON.
                for (File child : VideoName_Path.listFiles()) {
                    if (child.getName().contains("system_log")) {
                        try {
                            String str = TextFile.read(child.getAbsolutePath());
                            json_obj = new JSONObject(str);

                            if (json_obj != null) {

                                JSONArray images = json_obj.getJSONArray("images");

                                JSONArray list = json_obj.getJSONArray("d");
                                frame_rate = list.getInt(2);

                                img_length = images.length();
                                for (int k = 0; k < images.length(); k++) {

                                    // One empty placeholder per template image, added after the
                                    // photos already in the list.
                                    img_path_list.add("");
                                    // img_width keeps the "w" of the last image and chooses the
                                    // layout hook in onPostExecute.
                                    img_width = images.getJSONObject(k).getInt("w");
                                    Log.e("img_width", "" + img_width);

                                }

                            }
                        } catch (Throwable tx) {
                            // A read or parse error is printed and leaves json_obj as it was, null
                            // if nothing parsed; Create_Cmd then fails inside its own catch.
                            tx.printStackTrace();
                        }
                    }
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            // Runs on the main thread; both layout hooks have empty bodies, so either branch goes
            // on to start the render through click_next.
            if (img_width == 540) {
                onLargeImageLayout();
            } else {
                onSmallImageLayout();
            }

            click_next();
        }
    }

    @Override
    public void onBackPressed() {
        // A render left running would open the saved screen after this one has gone.
        ffmpeg.killRunningProcesses();
        finish();
    }

    public void show_Dialog() {
    }

    public void onSmallImageLayout() {


    }


    public void onLargeImageLayout() {

    }
}
