/*
 * Tests the online template list and its download screen. ChooseVideoActivity loads a list of
 * posts into four static lists (clips, thumbnails, preview clips and blend images), which
 * VideoDownloadingActivity reads by position. Tapping a row stores the template folder in the
 * static full_folder_path and in the "path" preference, then starts the download. The download
 * fills that folder and opens ChoosePhotoActivity. A local HttpServer that sends fewer bytes than
 * it announces shows that a short clip or a back press stops the chain. Other tests send HTTPS
 * through a proxy that refuses connections, and call onPostExecute by reflection with JSON the
 * test writes.
 */
package com.dormevia.mvvideomaker.template;

import static com.dormevia.mvvideomaker.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dormevia.mvvideomaker.R;
import com.dormevia.mvvideomaker.activities.ChoosePhotoActivity;
import com.dormevia.mvvideomaker.activities.ChooseVideoActivity;
import com.dormevia.mvvideomaker.activities.VideoDownloadingActivity;
import com.dormevia.mvvideomaker.models.MbitOnlineDataModel;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TemplateListTest {

    @Test
    public void listsClipsAndDownloadsTheTappedOne() throws Exception {
        // A list screen left while it was still loading.
        Robolectric.buildActivity(ChooseVideoActivity.class).setup().pause().stop().destroy();
        ChooseVideoActivity choose = Robolectric.buildActivity(ChooseVideoActivity.class).setup().get();
        RecyclerView list = choose.findViewById(R.id.list1);
        // Row 1 is tapped below, so the test waits for at least two rows.
        idleUntil(() -> list.getChildCount() >= 2);
        List<String> clips = paths(ChooseVideoActivity.selectedItemmvideo);
        // A set the same size as the list means no clip path appears twice.
        assertEquals(new HashSet<>(clips).size(), clips.size());
        assertEquals(View.GONE, choose.findViewById(R.id.loaderlayout).getVisibility());
        ImageView thumb = list.getChildAt(1).findViewById(R.id.img_thumb);
        // Thumbnails load in the background, so the test waits for row 1's image.
        idleUntil(() -> thumb.getDrawable() != null);

        list.getChildAt(1).performClick();
        // Read from the application's record, which holds activity starts from any context.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(1, intent.getIntExtra("position", -1));
        String clip = ChooseVideoActivity.selectedItemmvideo.get(1).getStrpath();
        String file = clip.substring(clip.lastIndexOf('/') + 1);
        // Example: a clip path ending in "/x/abc.mp4" gives file "abc.mp4" and folder mainpath +
        // "abc/". Only a lowercase ".mp4" is stripped.
        String folder = ChooseVideoActivity.mainpath + file.replace(".mp4", "") + "/";
        assertEquals(folder, ChooseVideoActivity.full_folder_path);
        assertEquals(folder, PreferenceManager.getDefaultSharedPreferences(choose).getString("path", null));

        VideoDownloadingActivity download = Robolectric.buildActivity(VideoDownloadingActivity.class, intent).setup().get();
        idleUntil(download::isFinishing);
        assertEquals("100%", ((TextView) download.findViewById(R.id.txt_pro)).getText().toString());
        // background_video.mp4 must be byte-for-byte the size of the source clip.
        assertEquals(new File("stubs/server/media/mvvideomaker", file).length(), new File(folder, "background_video.mp4").length());
        // The clip under its own name, its PNG and system_log.json must each be non-empty.
        for (String name : new String[]{file, file.replace(".mp4", ".png"), "system_log.json"}) {
            assertTrue(name, new File(folder, name).length() > 0);
        }
        Intent photo = shadowOf(download).getNextStartedActivity();
        assertEquals(ChoosePhotoActivity.class.getName(), photo.getComponent().getClassName());
        // The folder is passed without its trailing slash, since File.getPath drops it.
        assertEquals(new File(folder).getPath(), photo.getStringExtra("folder_path1"));
    }

    @Test
    public void cutClipOrBackStopsTheDownloads() throws Exception {
        // stalled signals that the preview request is midway through its body; release lets that
        // request finish.
        CountDownLatch stalled = new CountDownLatch(1), release = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Each file says 100 bytes. The cut clip sends 10; the preview sends 50, then waits for release.
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath();
            // Every reply announces 100 bytes, so any reply that sends less is a short download.
            exchange.sendResponseHeaders(200, 100);
            exchange.getResponseBody().write(new byte[name.equals("/cut.mp4") ? 10 : 50]);
            exchange.getResponseBody().flush();
            if (name.equals("/preview.mp4")) {
                stalled.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    // The handler may only throw IOException, so the interrupt is wrapped.
                    throw new IOException(e);
                }
            }
            // cut.mp4 stops at 10 of 100 bytes. Other files send 50 more, making 100 in all.
            exchange.getResponseBody().write(new byte[name.equals("/cut.mp4") ? 0 : 50]);
            exchange.close();
        });
        // A thread pool keeps other requests served while the preview handler waits.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // Port 0 made the server choose a free port, which is read back here.
        String host = "http://localhost:" + server.getAddress().getPort() + "/";
        File folder = new File(Environment.getExternalStorageDirectory(), "MVVideoMaker/cut");
        // The folder is set both as the static path and as the preference, the same way a row tap
        // sets them.
        ChooseVideoActivity.full_folder_path = folder + "/";
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("path", folder + "/").commit();
        try {
            for (String clip : new String[]{"cut.mp4", "whole.mp4"}) {
                // Each pass replaces the static lists with one entry each. The download screen
                // reads entry 0 of each without any list tap.
                ChooseVideoActivity.selectedItemmvideo.clear();
                ChooseVideoActivity.selectedItemmvideo.add(new MbitOnlineDataModel(host + clip, true));
                ChooseVideoActivity.selectedItemsThumbVideo.clear();
                ChooseVideoActivity.selectedItemsThumbVideo.add(new MbitOnlineDataModel(host + "preview.mp4", true));
                ChooseVideoActivity.selectedItemjson.clear();
                ChooseVideoActivity.selectedItemjson.add(new MbitOnlineDataModel(host + "blend.png", true));
                VideoDownloadingActivity download = Robolectric.buildActivity(VideoDownloadingActivity.class).setup().get();
                // The preview and image tasks are taken before any of them can finish.
                AsyncTask<?, ?, ?> preview = download.videoDownloaderpreview, pic = download.videoDownloaderpic;
                if (clip.equals("cut.mp4")) {
                    // The clip task is private, so reflection is needed to wait on it.
                    Field field = VideoDownloadingActivity.class.getDeclaredField("videoDownloader");
                    field.setAccessible(true);
                    AsyncTask<?, ?, ?> clipTask = (AsyncTask<?, ?, ?>) field.get(download);
                    idleUntil(() -> clipTask.getStatus() == AsyncTask.Status.FINISHED);
                    // After the short clip, the preview task never starts: the downloads run in
                    // sequence and a short clip ends the chain.
                    assertEquals(AsyncTask.Status.PENDING, preview.getStatus());
                } else {
                    // For the whole clip, back is pressed while the preview is midway. Only then
                    // is the preview released, and afterward the folder must be gone.
                    idleUntil(() -> stalled.getCount() == 0);
                    download.onBackPressed();
                    release.countDown();
                    idleUntil(() -> preview.getStatus() == AsyncTask.Status.FINISHED
                            && pic.getStatus() != AsyncTask.Status.RUNNING);
                    assertFalse(folder.exists());
                }
                // In neither case does the download move on to another screen.
                assertNull(shadowOf(download).getNextStartedActivity());
            }
        } finally {
            // Stopped in finally, so the server's thread and port are freed even when an assertion
            // fails.
            server.stop(0);
        }
    }

    @Test
    public void failedRequestToasts() throws Exception {
        // A proxy that refuses every connection.
        System.setProperty("https.proxyHost", "localhost");
        System.setProperty("https.proxyPort", "1");
        try {
            // The screen's request fails, so it must show the error toast and hide the loader.
            ChooseVideoActivity choose = Robolectric.buildActivity(ChooseVideoActivity.class).setup().get();
            idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("Network Error ! Try Again", ShadowToast.getTextOfLatestToast());
            assertEquals(View.GONE, choose.findViewById(R.id.loaderlayout).getVisibility());
            // The list never gets an adapter when the request fails.
            assertNull(((RecyclerView) choose.findViewById(R.id.list1)).getAdapter());
        } finally {
            // Cleared in finally so later tests in the same JVM connect directly.
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }

    @Test
    public void onlyMp4NamesFillTheFourLists() throws Exception {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The active network is cleared before the screen is built. The assertions below expect
        // only what the direct onPostExecute call supplies.
        shadowOf(cm).setActiveNetworkInfo(null);
        ChooseVideoActivity choose = Robolectric.buildActivity(ChooseVideoActivity.class).setup().get();
        // LoadVideoTask is an inner class, so its constructor takes the enclosing
        // ChooseVideoActivity.
        Class<?> task = Class.forName(ChooseVideoActivity.class.getName() + "$LoadVideoTask");
        Constructor<?> make = task.getDeclaredConstructor(ChooseVideoActivity.class);
        make.setAccessible(true);
        Method post = task.getDeclaredMethod("onPostExecute", String.class);
        post.setAccessible(true);
        // Of the four posts, a.mp4 and b.MP4 are kept, while c.Mp4 and d.png are dropped. The kept
        // two come out in reverse order, b before a.
        post.invoke(make.newInstance(choose), "{\"data\":{\"posts\":[{\"file_name\":\"h/f/a.mp4\"},"
                + "{\"file_name\":\"h/f/b.MP4\"},{\"file_name\":\"h/f/c.Mp4\"},{\"file_name\":\"h/f/d.png\"}]}}");

        assertEquals(Arrays.asList("h/f/b.MP4", "h/f/a.mp4"), paths(ChooseVideoActivity.selectedItemmvideo));
        // Each related path puts a folder (thumbs, thumbvideo or blend) before the file name.
        // Thumbnails and blend images change the extension to .png, and preview clips keep it.
        assertEquals(Arrays.asList("h/f/thumbs/b.png", "h/f/thumbs/a.png"), paths(ChooseVideoActivity.selectedItemsThumb));
        assertEquals(Arrays.asList("h/f/thumbvideo/b.MP4", "h/f/thumbvideo/a.mp4"), paths(ChooseVideoActivity.selectedItemsThumbVideo));
        assertEquals(Arrays.asList("h/f/blend/b.png", "h/f/blend/a.png"), paths(ChooseVideoActivity.selectedItemjson));
        // The adapter shows one row per kept clip.
        assertEquals(2, ((RecyclerView) choose.findViewById(R.id.list1)).getAdapter().getItemCount());
    }

    /**
     * Reduces each model to its path, so lists can be compared with equals.
     */
    private static List<String> paths(ArrayList<MbitOnlineDataModel> items) {
        List<String> out = new ArrayList<>();
        for (MbitOnlineDataModel item : items) {
            out.add(item.getStrpath());
        }
        return out;
    }
}
