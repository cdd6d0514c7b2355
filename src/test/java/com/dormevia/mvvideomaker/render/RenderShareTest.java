/*
 * Covers the template path for a single photo. setUp leaves a 90x160 magenta bitmap both in
 * Constant.cropImg and as TempImages/IMG_0.png, and lists that file in
 * ChoosePhotoActivity.photo_list, where the later screens read it. The tests check the two exits
 * from the photo editor, a full render of that photo over an ffmpeg-made clip into Output, the
 * wake lock and share intents of the saved-video screen, and the parser that turns ffmpeg log
 * lines into progress. clip makes H.264/AAC test clips with the ffmpeg command line and is also
 * used by MyCreationsTest. decode reads a PNG back for pixel comparison.
 */
package com.dormevia.mvvideomaker.render;

import static com.dormevia.mvvideomaker.TestSupport.ffmpeg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.dormevia.mvvideomaker.R;
import com.dormevia.mvvideomaker.TestSupport;
import com.dormevia.mvvideomaker.activities.ChoosePhotoActivity;
import com.dormevia.mvvideomaker.activities.PhotoEditActivity;
import com.dormevia.mvvideomaker.activities.PhotoStickerTextActivity;
import com.dormevia.mvvideomaker.activities.SavedShareVideoActivity;
import com.dormevia.mvvideomaker.activities.StartActivity;
import com.dormevia.mvvideomaker.activities.VideoRenderingActivity;
import com.dormevia.mvvideomaker.common.Constant;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RenderShareTest {
    /**
     * The application gives access to assets and default preferences.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The app's own folder under external storage; the temporary images, Output and template
     * folders all sit under it.
     */
    final File root = new File(Environment.getExternalStorageDirectory(), "MVVideoMaker");
    /**
     * The temporary PNG; the sticker test compares it with cropImg after editing.
     */
    File slot;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetLibraries();
        // The crop left a 9:16 magenta photo in slot 0.
        Constant.cropImg = Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888);
        // 90x160 is 9:16. Magenta (255, 0, 255) is easy to tell apart in a video frame.
        Constant.cropImg.eraseColor(Color.MAGENTA);
        slot = new File(root, "TempImages/IMG_0.png");
        slot.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(slot)) {
            Constant.cropImg.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // photo_list is static, so it is cleared before adding the slot path; otherwise a path
        // from an earlier test could remain.
        ChoosePhotoActivity.photo_list.clear();
        ChoosePhotoActivity.photo_list.add(slot.getPath());
    }

    /** A 3 s 360x640 H.264 + AAC clip, as the template server serves. */
    static File clip(File file) throws Exception {
        // ffmpeg does not create missing folders, so the parent is made first.
        file.getParentFile().mkdirs();
        // lavfi testsrc gives 3 s of 360x640 video at 25 fps (75 frames), and sine gives a 3 s
        // tone. -shortest ends the output with the shorter stream, and yuv420p keeps the H.264
        // output widely playable. -y overwrites any file already there.
        ffmpeg("-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=duration=3:size=360x640:rate=25", "-f", "lavfi",
                "-i", "sine=duration=3", "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-c:a", "aac",
                "-shortest", file.getPath());
        // The same File is returned, so callers can create and keep the path in one step.
        return file;
    }

    static Bitmap decode(File file) throws Exception {
        // BitmapFactory returns null for bytes it cannot decode, so a missing or broken PNG fails
        // at sameAs.
        byte[] png = Files.readAllBytes(file.toPath());
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    @Test
    public void originalGoesToRenderingAndEditedPhotoGetsTheText() throws Exception {
        PhotoEditActivity edit = Robolectric.buildActivity(PhotoEditActivity.class).setup().get();
        // Choosing the original photo goes straight to rendering, marked with intentfrom "skip".
        edit.findViewById(R.id.btn_originalphoto).performClick();
        Intent render = shadowOf(edit).getNextStartedActivity();
        assertEquals(VideoRenderingActivity.class.getName(), render.getComponent().getClassName());
        assertEquals("skip", render.getStringExtra("intentfrom"));

        edit.findViewById(R.id.btn_editedphoto).performClick();
        PhotoStickerTextActivity sticker = TestSupport.next(edit, PhotoStickerTextActivity.class);
        ((EditText) sticker.findViewById(R.id.edt_text)).setText("Hello");
        // Next writes the texted image back over the slot file, so the PNG no longer matches the
        // magenta cropImg. sameAs compares size, config and pixels.
        sticker.findViewById(R.id.img_next).performClick();
        assertFalse(decode(slot).sameAs(Constant.cropImg));
        render = shadowOf(sticker).getNextStartedActivity();
        assertEquals(VideoRenderingActivity.class.getName(), render.getComponent().getClassName());
        assertNotNull(render.getExtras());
    }

    @Test
    public void renderMakesAVideoOfThePhotoOverTheClip() throws Exception {
        // The template folder as VideoDownloadingActivity leaves it, and what ChoosePhotoActivity sets.
        File folder = new File(root, "clip");
        // The clip must be named background_video.mp4, and system_log.json is copied in from the
        // app's assets next to it.
        clip(new File(folder, "background_video.mp4"));
        try (InputStream in = app.getAssets().open("system_log.json")) {
            Files.copy(in, new File(folder, "system_log.json").toPath());
        }
        // The folder is given twice: as the static folder_path, and as the "path" preference with
        // a trailing slash.
        ChoosePhotoActivity.folder_path = folder.getPath();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("path", folder.getPath() + "/").commit();
        // Matches the 3 s clip. Progress is measured against this length, as the last test shows.
        Constant.time = "03";

        VideoRenderingActivity render = Robolectric.buildActivity(VideoRenderingActivity.class,
                new Intent().putExtra("intentfrom", "skip")).setup().get();
        // The render screen finishes itself once it has started the saved-video screen.
        TestSupport.idleUntil(render::isFinishing);
        assertEquals("100 %", ((TextView) render.findViewById(R.id.tv_progress)).getText().toString());
        // The template folder is deleted once the video is made.
        assertFalse(folder.exists());
        SavedShareVideoActivity saved = TestSupport.next(render, SavedShareVideoActivity.class);
        String video = saved.getIntent().getStringExtra("videopath");
        assertTrue(video.matches(root + "/Output/Video_\\d+\\.mp4"));
        assertEquals(video, ((JCVideoPlayerStandard) saved.findViewById(R.id.videoplayer)).url);

        // ffprobe prints one codec name per stream with no header, so the output must be h264
        // followed by aac.
        assertTrue(new String(new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_name",
                "-of", "csv=p=0", video).start().getInputStream().readAllBytes()).matches("h264\\s+aac\\s*"));
        // The centre of a frame is the magenta photo.
        int[] rgb = TestSupport.rgb(video, 1, "crop=2:2");
        // A crop with no x or y is centred by ffmpeg. The bounds leave room for compression error
        // around 255, 0, 255.
        assertTrue(rgb[0] > 200 && rgb[1] < 50 && rgb[2] > 200);
    }

    @Test
    public void shareSendsTheVideoToTheChosenApp() throws Exception {
        // Only a playable file is needed here, not a render.
        File video = clip(new File(root, "Output/Video_1.mp4"));
        ActivityController<SavedShareVideoActivity> screen = Robolectric.buildActivity(SavedShareVideoActivity.class,
                new Intent().putExtra("videopath", video.getPath())).setup();
        SavedShareVideoActivity share = screen.get();
        // The screen stays on only while it is in front.
        screen.pause();
        // Pausing must release the latest wake lock, and resuming must take it again.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        screen.resume();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        share.findViewById(R.id.img_fbshare).performClick();
        assertEquals("Facebook not installed !", ShadowToast.getTextOfLatestToast());
        // With the package absent, the tap shows a toast and starts nothing.
        assertNull(shadowOf(share).getNextStartedActivity());

        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        // Installed through the application's package manager, which the screen's package check
        // sees as well.
        shadowOf(app.getPackageManager()).installPackage(facebook);
        share.findViewById(R.id.img_fbshare).performClick();
        Intent sent = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.facebook.katana", sent.getPackage());
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is shared through the app's provider authority, with the external storage root
        // mapped to the "external" path segment.
        assertEquals("content://com.dormevia.mvvideomaker.provider/external/MVVideoMaker/Output/Video_1.mp4", stream.toString());

        share.findViewById(R.id.img_moreshare).performClick();
        sent = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The general share button sends ACTION_SEND with no package set.
        assertNull(sent.getPackage());

        share.onBackPressed();
        // Back opens StartActivity rather than going back to the render screen.
        assertEquals(StartActivity.class.getName(), shadowOf(share).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void progressIsTheLastTimeOfAnFfmpegLineOverTheClipLength() {
        // 180 s is the clip length that progress is measured against.
        Constant.time = "180";
        VideoRenderingActivity render = new VideoRenderingActivity();
        // Only the last time= counts: 00:01:30.50 is 90.5 s, and 90.5 / 180 gives 50. The earlier
        // 10 s would have given 5.
        assertEquals(50, render.durationToprogtess("frame= 9 time=00:00:10.00 x time=00:01:30.50 speed=1x"));
        // A line with no time= returns the last value again, so the same instance reports 50 once
        // more.
        assertEquals(50, render.durationToprogtess("[libx264] frame I:1"));
        // A time= of N/A gives 0 rather than the previous value.
        assertEquals(0, render.durationToprogtess("size=0kB time=N/A bitrate=N/A"));
    }
}
