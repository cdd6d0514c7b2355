/*
 * Checks the list of saved videos. With one ffmpeg-made clip in the Output folder, the list shows
 * it; tapping it opens the sharing screen with its path. The share buttons show a toast while the
 * target package is absent, and send ACTION_SEND with a content URI once Robolectric's package
 * manager knows the package. With no clip, the empty view shows and the list has no items.
 */
package com.dormevia.mvvideomaker.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dormevia.mvvideomaker.R;
import com.dormevia.mvvideomaker.TestSupport;
import com.dormevia.mvvideomaker.activities.MBitVideoCreationActivity;
import com.dormevia.mvvideomaker.activities.VideoSharingActivity;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyCreationsTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test so neither test depends on the other's state.
        TestSupport.resetLibraries();
    }

    @Test
    public void aSavedVideoOpensAndSharesFromTheList() throws Exception {
        // The clip is written before the screen is built, so the screen finds it on its first
        // load.
        File video = RenderShareTest.clip(new File(Environment.getExternalStorageDirectory(), "MVVideoMaker/Output/Video_1.mp4"));
        MBitVideoCreationActivity creations = Robolectric.buildActivity(MBitVideoCreationActivity.class).setup().get();
        // Runs posted work so the list and the empty view reflect the finished load.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, creations.findViewById(R.id.txt_empty).getVisibility());
        // Only one file exists, so the first row on screen is that clip.
        View cell = ((RecyclerView) creations.findViewById(R.id.rcv_creation)).getChildAt(0);
        assertEquals("Video_1.mp4", ((TextView) cell.findViewById(R.id.txt_name)).getText().toString());

        cell.performClick();
        VideoSharingActivity sharing = TestSupport.next(creations, VideoSharingActivity.class);
        // This screen receives the path under the key "filepath".
        assertEquals(video.getPath(), sharing.getIntent().getStringExtra("filepath"));
        sharing.findViewById(R.id.img_instashare).performClick();
        // No packages are installed yet, so this share must stop at a toast.
        assertEquals("Instagram not installed !", ShadowToast.getTextOfLatestToast());
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        // Registering the package with the shadow package manager makes the app's
        // installed-package check succeed.
        shadowOf(sharing.getPackageManager()).installPackage(whatsapp);
        sharing.findViewById(R.id.img_whatshare).performClick();
        Intent sent = shadowOf(sharing).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.whatsapp", sent.getPackage());
        // The stream must be a content URI, not a file path.
        assertEquals("content", ((android.net.Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());

        sharing.onBackPressed();
        assertTrue(sharing.isFinishing());
    }

    @Test
    public void noVideosShowsTheEmptyView() {
        MBitVideoCreationActivity creations = Robolectric.buildActivity(MBitVideoCreationActivity.class).setup().get();
        // No file was written, so the empty view is visible and the adapter has no items.
        assertEquals(View.VISIBLE, creations.findViewById(R.id.txt_empty).getVisibility());
        assertEquals(0, ((RecyclerView) creations.findViewById(R.id.rcv_creation)).getAdapter().getItemCount());
    }
}
