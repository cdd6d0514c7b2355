package com.dormevia.mvvideomaker.template;

import static com.dormevia.mvvideomaker.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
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

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
        ChooseVideoActivity choose = Robolectric.buildActivity(ChooseVideoActivity.class).setup().get();
        RecyclerView list = choose.findViewById(R.id.list1);
        idleUntil(() -> list.getChildCount() >= 2);
        assertEquals(View.GONE, choose.findViewById(R.id.loaderlayout).getVisibility());
        ImageView thumb = list.getChildAt(1).findViewById(R.id.img_thumb);
        idleUntil(() -> thumb.getDrawable() != null);

        list.getChildAt(1).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(1, intent.getIntExtra("position", -1));
        String clip = ChooseVideoActivity.selectedItemmvideo.get(1).getStrpath();
        String file = clip.substring(clip.lastIndexOf('/') + 1);
        String folder = ChooseVideoActivity.mainpath + file.replace(".mp4", "") + "/";
        assertEquals(folder, ChooseVideoActivity.full_folder_path);
        assertEquals(folder, PreferenceManager.getDefaultSharedPreferences(choose).getString("path", null));

        VideoDownloadingActivity download = Robolectric.buildActivity(VideoDownloadingActivity.class, intent).setup().get();
        idleUntil(download::isFinishing);
        assertEquals("100%", ((TextView) download.findViewById(R.id.txt_pro)).getText().toString());
        assertEquals(new File("stubs/server/media/mvvideomaker", file).length(), new File(folder, "background_video.mp4").length());
        for (String name : new String[]{file, file.replace(".mp4", ".png"), "system_log.json"}) {
            assertTrue(name, new File(folder, name).length() > 0);
        }
        Intent photo = shadowOf(download).getNextStartedActivity();
        assertEquals(ChoosePhotoActivity.class.getName(), photo.getComponent().getClassName());
        assertEquals(new File(folder).getPath(), photo.getStringExtra("folder_path1"));
    }

    @Test
    public void failedRequestToasts() throws Exception {
        // A proxy that refuses every connection.
        System.setProperty("https.proxyHost", "localhost");
        System.setProperty("https.proxyPort", "1");
        try {
            ChooseVideoActivity choose = Robolectric.buildActivity(ChooseVideoActivity.class).setup().get();
            idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("Network Error ! Try Again", ShadowToast.getTextOfLatestToast());
            assertEquals(View.GONE, choose.findViewById(R.id.loaderlayout).getVisibility());
            assertNull(((RecyclerView) choose.findViewById(R.id.list1)).getAdapter());
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }

    @Test
    public void onlyMp4NamesFillTheFourLists() throws Exception {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(null);
        ChooseVideoActivity choose = Robolectric.buildActivity(ChooseVideoActivity.class).setup().get();
        Class<?> task = Class.forName(ChooseVideoActivity.class.getName() + "$LoadVideoTask");
        Constructor<?> make = task.getDeclaredConstructor(ChooseVideoActivity.class);
        make.setAccessible(true);
        Method post = task.getDeclaredMethod("onPostExecute", String.class);
        post.setAccessible(true);
        post.invoke(make.newInstance(choose), "{\"data\":{\"posts\":[{\"file_name\":\"h/f/a.mp4\"},"
                + "{\"file_name\":\"h/f/b.MP4\"},{\"file_name\":\"h/f/c.Mp4\"},{\"file_name\":\"h/f/d.png\"}]}}");

        assertEquals(Arrays.asList("h/f/b.MP4", "h/f/a.mp4"), paths(ChooseVideoActivity.selectedItemmvideo));
        assertEquals(Arrays.asList("h/f/thumbs/b.png", "h/f/thumbs/a.png"), paths(ChooseVideoActivity.selectedItemsThumb));
        assertEquals(Arrays.asList("h/f/thumbvideo/b.MP4", "h/f/thumbvideo/a.mp4"), paths(ChooseVideoActivity.selectedItemsThumbVideo));
        assertEquals(Arrays.asList("h/f/blend/b.png", "h/f/blend/a.png"), paths(ChooseVideoActivity.selectedItemjson));
        assertEquals(2, ((RecyclerView) choose.findViewById(R.id.list1)).getAdapter().getItemCount());
    }

    private static List<String> paths(ArrayList<MbitOnlineDataModel> items) {
        List<String> out = new ArrayList<>();
        for (MbitOnlineDataModel item : items) {
            out.add(item.getStrpath());
        }
        return out;
    }
}
