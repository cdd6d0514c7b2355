/*
 * Helpers the Robolectric tests share: wait on the main looper while real threads work, build the
 * screen an activity started, run the host's ffmpeg to sample video colours, and reset library
 * statics between tests.
 */
package com.dormevia.mvvideomaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.core.content.FileProvider;

import fm.jiecao.jcvideoplayer_lib.JCMediaManager;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerManager;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** What the tests share: waiting on the main looper, following startActivity, resetting library statics. */
public final class TestSupport {

    /** Runs the main looper until done holds, while background work (AsyncTask, OkHttp, ffmpeg) goes on. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // The wait fails after two minutes of wall time.
        long end = System.currentTimeMillis() + 120_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep gives background threads real time to finish and post to the main looper.
            Thread.sleep(20);
        }
    }

    /** The screen that this one started, built with that intent as the system would. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails unless the next started intent targets type.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the machine's ffmpeg with these arguments; what it writes to standard output. */
    public static byte[] ffmpeg(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = "ffmpeg";
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).start();
        // Output is read fully before waitFor so a full pipe cannot block ffmpeg.
        byte[] out = process.getInputStream().readAllBytes();
        assertEquals(0, process.waitFor());
        return out;
    }

    /** The average colour (r, g, b) of the area that crop cuts from the video's frame at that second. */
    public static int[] rgb(String video, int second, String crop) throws Exception {
        // Scaling the crop to 1x1 averages it into one pixel, so the rgb24 raw output is three
        // bytes; e.g. crop 'crop=100:100:0:0' samples the top-left corner.
        byte[] rgb = ffmpeg("-v", "error", "-ss", String.valueOf(second), "-i", video, "-frames:v", "1",
                "-vf", crop + ",scale=1:1", "-f", "rawvideo", "-pix_fmt", "rgb24", "-");
        // Masking turns signed bytes into 0 to 255, e.g. -1 becomes 255.
        return new int[]{rgb[0] & 255, rgb[1] & 255, rgb[2] & 255};
    }

    /** Clears the library statics that outlive a test inside one sandbox. */
    public static void resetLibraries() throws Exception {
        // FileProvider's static cache outlives a test, so it is emptied through reflection.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        JCVideoPlayerManager.FIRST_FLOOR_JCVD = null;
        JCVideoPlayerManager.SECOND_FLOOR_JCVD = null;
        // JCMediaManager's static field of the same name is set to null.
        Field media = JCMediaManager.class.getDeclaredField("JCMediaManager");
        media.setAccessible(true);
        media.set(null, null);
    }
}
