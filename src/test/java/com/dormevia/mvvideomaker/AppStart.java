/*
 * Runs the app end to end under Robolectric: it opens the launcher screen, then a loop of ticks
 * advances the main looper, lets background threads run, prints toasts, opens each activity
 * started and pops finished screens back to the one below. Screens live on a stack whose top is
 * the current activity. Each step in -Dsteps waits through tick until its view or screen appears,
 * and at the end the final screen's decor view is drawn to a PNG.
 */
package com.dormevia.mvvideomaker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.dormevia.mvvideomaker.activities.ChooseVideoActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The app's start (README): launches the manifest's launcher activity under Robolectric and lets
 * it run as a device would, its delays and network replies included. It prints each screen it
 * reaches, plays the user's taps given in -Dsteps, and saves a PNG of the last screen (-Dpng).
 * -Dphotos=DIR copies the photos in DIR to the device's DCIM/Camera, as a gallery holds them.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The open screens, newest on top; top() reads the first.
     */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    /**
     * How many toasts have been printed, so each new one is printed once.
     */
    private int toasts;

    @Test
    public void start() throws Exception {
        // The user granted storage and camera at the system prompt.
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA");
        String photos = System.getProperty("photos");
        if (photos != null) {
            File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
            camera.mkdirs();
            // Files.copy throws if a photo of that name is already in the camera folder.
            for (File photo : new File(photos).listFiles()) {
                Files.copy(photo.toPath(), new File(camera, photo.getName()).toPath());
            }
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(launch);
        // Steps are comma-separated, e.g. 'click:btn_musicalvideo,back'; the default empty string
        // gives one empty step, which is skipped.
        for (String step : System.getProperty("steps", "").split(",")) {
            if (!step.isEmpty()) {
                // The limit of 3 keeps colons in typed text: 'type:edt:a:b' becomes type, edt and
                // 'a:b'.
                run(step.trim().split(":", 3));
            }
        }
        // settle(5000) is 50 ticks, 2.5 s of looper clock plus 2.5 s of sleep, before the screen
        // is drawn.
        settle(5000);
        File png = new File(System.getProperty("png", "target/screen.png"));
        View root = top().getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("last screen: " + top().getClass().getSimpleName() + ", drawn to " + png.getAbsolutePath());
    }

    /** One user step: click:ID, item:ID:N, type:ID:TEXT, pick:FILE (answers the gallery), back, wait:SCREEN. */
    private void run(String[] step) throws Exception {
        // Each step first lets the device run 10 ticks.
        settle(1000);
        System.out.println("step: " + String.join(":", step));
        switch (step[0]) {
            case "click":
                until(() -> view(step[1]) != null && view(step[1]).isShown());
                view(step[1]).performClick();
                break;
            case "item":
                int n = Integer.parseInt(step[2]);
                // N counts attached child views, not adapter positions, so only rows that are laid
                // out can be clicked.
                until(() -> view(step[1]) != null && ((RecyclerView) view(step[1])).getChildCount() > n);
                ((RecyclerView) view(step[1])).getChildAt(n).performClick();
                break;
            case "type":
                ((TextView) view(step[1])).setText(step[2]);
                break;
            case "pick":
                // Answers the latest startActivityForResult of the top screen with a file under
                // external storage.
                Intent asked = shadowOf(top()).getNextStartedActivityForResult().intent;
                Uri picked = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), step[1]));
                shadowOf(top()).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(picked));
                break;
            case "back":
                top().onBackPressed();
                break;
            case "wait":
                until(() -> top().getClass().getSimpleName().equals(step[1]));
                break;
            default:
                throw new IllegalArgumentException("unknown step " + step[0]);
        }
    }

    private View view(String id) {
        // An unknown id name gives identifier 0, so no view matches and until keeps waiting.
        return top().findViewById(app.getResources().getIdentifier(id, "id", app.getPackageName()));
    }

    private Activity top() {
        return screens.peek().get();
    }

    private void open(Intent intent) throws Exception {
        // Intents with no component or for another package are only printed, e.g. a browser or
        // share intent.
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
            System.out.println("sent to another app: " + intent);
            return;
        }
        if (intent.getComponent().getClassName().endsWith(".ChoosePhotoActivity")) {
            // The device's media framework reports the clip's length; here ffprobe reads it.
            File clip = new File(ChooseVideoActivity.full_folder_path + "background_video.mp4");
            Uri uri = androidx.core.content.FileProvider.getUriForFile(app, app.getPackageName() + ".provider", clip);
            // Registered before the screen is built so its duration lookup for this uri finds it.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, uri),
                    android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, probeMillis(clip));
        }
        if (!screens.isEmpty()) {
            // The screen being covered is paused and stopped, as the system does.
            screens.peek().pause().stop();
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the new screen through create, start and resume.
        screens.push(Robolectric.buildActivity(type, intent).setup());
        System.out.println("screen: " + top().getClass().getSimpleName());
    }

    /** Runs the device for a while: the main looper with its clock, the background threads in real time. */
    private void tick() throws Exception {
        // Each tick advances the main looper 50 ms of its clock and sleeps 50 ms of real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Thread.sleep(50);
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        // At most one started activity is opened per tick.
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next != null) {
            open(next);
        }
        boolean back = false;
        // Finished screens are popped, the first never; a result goes down only when the screen
        // below asked for one.
        while (screens.size() > 1 && top().isFinishing()) {
            ActivityController<? extends Activity> done = screens.pop();
            done.pause().stop().destroy();
            if (shadowOf(top()).getNextStartedActivityForResult() != null) {
                shadowOf(top()).receiveResult(done.getIntent(), shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
            }
            back = true;
        }
        if (back) {
            // The uncovered screen restarts once, after all finished screens are gone.
            screens.peek().restart().start().resume();
            System.out.println("back to: " + top().getClass().getSimpleName());
        }
    }

    private void settle(long millis) throws Exception {
        for (long t = 0; t < millis; t += 100) {
            tick();
        }
    }

    private void until(java.util.function.BooleanSupplier done) throws Exception {
        for (int t = 0; !done.getAsBoolean(); t += 100) {
            // 180000 counted in steps of 100 is 1800 ticks, about 90 s of looper clock.
            if (t > 180_000) {
                throw new IllegalStateException("the screen did not get there: " + top().getClass().getSimpleName());
            }
            tick();
        }
    }

    private static String probeMillis(File clip) throws Exception {
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "csv=p=0", clip.getAbsolutePath()).start();
        String seconds = new String(probe.getInputStream().readAllBytes()).trim();
        probe.waitFor();
        // ffprobe prints seconds, e.g. '12.345', which becomes '12345' milliseconds.
        return String.valueOf((long) (Double.parseDouble(seconds) * 1000));
    }
}
