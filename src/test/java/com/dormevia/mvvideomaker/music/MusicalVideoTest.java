/*
 * Drives the photo slideshow flow under Robolectric, from album picking through arranging to a
 * video rendered with ffmpeg. The @Before step writes four images to external storage: a white one
 * in a camera folder, and red, green and blue ones in Pictures, the blue JPEG stored sideways with
 * an EXIF rotate-90 tag. The tap helper lets a list lay out before clicking a row, and
 * selectColours fills the MyApplication selection directly so tests can skip the picking screens.
 * colour reads one pixel block of a rendered frame through TestSupport.rgb. Several tests expect
 * the shared selection to be empty when they start.
 */
package com.dormevia.mvvideomaker.music;

import static com.dormevia.mvvideomaker.TestSupport.idleUntil;
import static com.dormevia.mvvideomaker.TestSupport.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.dormevia.mvvideomaker.R;
import com.dormevia.mvvideomaker.TestSupport;
import com.dormevia.mvvideomaker.activities.ArrangePhotosActivity;
import com.dormevia.mvvideomaker.activities.MainActivity;
import com.dormevia.mvvideomaker.activities.SavedShareVideoActivity;
import com.dormevia.mvvideomaker.activities.SelectPhotosActivity;
import com.dormevia.mvvideomaker.activities.VideoEditorActivity;
import com.dormevia.mvvideomaker.videomaker.AllData.ImageData;
import com.dormevia.mvvideomaker.videomaker.LayoutUtils.MyApplication;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The musical video: pick photos by album, arrange them, make the slideshow with ffmpeg. */
@RunWith(RobolectricTestRunner.class)
public class MusicalVideoTest {
    /**
     * selectColours adds these in this order, so the arrange screen starts as red, green, blue;
     * the BGR expected after dragging position 0 onto 2 means the two ends trade places instead of
     * green moving up.
     */
    private static final String[] COLOURS = {"red.png", "green.png", "blue.jpg"};

    @Before
    public void photos() throws Exception {
        // Runs before any image is written, so every test starts from the same four files.
        TestSupport.resetLibraries();
        // This white image is the only one outside Pictures, so the album list has two entries and
        // Pictures, at index 1, holds exactly three images.
        photo("DCIM/Camera/other.jpg", Color.WHITE, 50, 50);
        photo("Pictures/red.png", Color.RED, 300, 400);
        photo("Pictures/green.png", Color.GREEN, 400, 300);
        // Stored on its side, as a camera held upright writes it: blue left, red right, EXIF "rotate 90".
        File blue = new File(Environment.getExternalStorageDirectory(), "Pictures/blue.jpg");
        // The bitmap is 400 wide by 300 high; the red rectangle covers x 200 to 400, the right
        // half. Turning it 90 degrees clockwise moves the left edge to the top, so upright it is
        // blue above red.
        Bitmap sideways = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        sideways.eraseColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        new Canvas(sideways).drawRect(200, 0, 400, 300, red);
        try (FileOutputStream out = new FileOutputStream(blue)) {
            sideways.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The orientation is added after compress, because Bitmap.compress writes no EXIF
        // orientation tag.
        ExifInterface exif = new ExifInterface(blue.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
    }

    @Test
    public void selectsThreePhotosFromAnAlbum() throws Exception {
        // setup() takes the screen through create, start and resume, so the button is live.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_selectphotos).performClick();
        SelectPhotosActivity select = next(main, SelectPhotosActivity.class);
        // Tapping album 1 opens Pictures. The returned album list holds two albums.
        assertEquals(2, tap(select, R.id.image_album_view, 1).getAdapter().getItemCount());
        assertEquals(3, ((RecyclerView) select.findViewById(R.id.imagesList)).getAdapter().getItemCount());
        tap(select, R.id.imagesList, 0);
        tap(select, R.id.imagesList, 1);
        // With only two photos picked, done_next must show a toast and start nothing; three is the
        // least it accepts.
        assertEquals("Selected Photo 2", text(select, R.id.count_imgs));
        select.findViewById(R.id.done_next).performClick();
        assertEquals("Select More Than 3 Photos For Create Video", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(select).getNextStartedActivity());
        tap(select, R.id.imagesList, 2);
        // The third pick shows up in the strip of selected thumbnails, and done_next then moves on
        // to arranging.
        assertEquals(3, ((RecyclerView) select.findViewById(R.id.selected_imgV)).getAdapter().getItemCount());
        select.findViewById(R.id.done_next).performClick();
        next(select, ArrangePhotosActivity.class);
    }

    @Test
    public void tapOnASelectedPhotoRemovesItAndClearEmptiesTheSelection() throws Exception {
        // Built on its own, without MainActivity, since only the selection screen is under test.
        SelectPhotosActivity select = Robolectric.buildActivity(SelectPhotosActivity.class).setup().get();
        tap(select, R.id.image_album_view, 1);
        // Photo 0 is tapped twice, so it is picked twice. Duplicates are kept: after the tap on
        // photo 1 there are three picks, and the label on photo 0 counts its picks as "2".
        tap(select, R.id.imagesList, 0);
        tap(select, R.id.imagesList, 0);
        tap(select, R.id.imagesList, 1);
        // A negative index only lays the list out, so the first row's label can be read.
        assertEquals("2", ((TextView) tap(select, R.id.imagesList, -1).getChildAt(0).findViewById(R.id.txt_label)).getText());
        // Removing the first selected thumbnail drops one pick of photo 0. The count falls from 3
        // to 2 and its label from "2" to "1".
        tap(select, R.id.selected_imgV, 0);
        assertEquals("Selected Photo 2", text(select, R.id.count_imgs));
        assertEquals("1", ((TextView) tap(select, R.id.imagesList, -1).getChildAt(0).findViewById(R.id.txt_label)).getText());
        // Clear must empty both the on-screen counter and the MyApplication list.
        select.findViewById(R.id.clr_btn).performClick();
        assertEquals("Selected Photo 0", text(select, R.id.count_imgs));
        assertEquals(0, MyApplication.getInstance().getSelectedImages().size());
    }

    @Test
    public void arrangeWithFewerThanThreePhotosShowsTheEmptyListAndStays() {
        // Nothing is selected, so the empty-list view shows and done_next refuses with a toast.
        ArrangePhotosActivity arrange = Robolectric.buildActivity(ArrangePhotosActivity.class).setup().get();
        assertEquals(View.VISIBLE, arrange.findViewById(R.id.LinearEmptylist).getVisibility());
        arrange.findViewById(R.id.arrange_photo_done_next).performClick();
        assertEquals("Need Minimum 3 Photo For Create Video", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(arrange).getNextStartedActivity());
    }

    @Test
    public void draggedOrderMakesThePlayedVideo() throws Exception {
        selectColours();
        ArrangePhotosActivity arrange = Robolectric.buildActivity(ArrangePhotosActivity.class).setup().get();
        RecyclerView grid = tap(arrange, R.id.VideoAlbum, -1);
        // The drag callback is a private field, read by reflection so the test can drive a drag
        // without touch events.
        Field field = ArrangePhotosActivity.class.getDeclaredField("callback");
        field.setAccessible(true);
        ItemTouchHelper.Callback drag = (ItemTouchHelper.Callback) field.get(arrange);
        // The user drags the first photo onto the third and lets go.
        drag.onMoved(grid, grid.findViewHolderForAdapterPosition(0), 0, grid.findViewHolderForAdapterPosition(2), 2, 0, 0);
        // A null holder with state 0 (ItemTouchHelper.ACTION_STATE_IDLE) is the drop that ends the
        // drag.
        drag.onSelectedChanged(null, 0);
        assertEquals(View.GONE, arrange.findViewById(R.id.LinearEmptylist).getVisibility());
        arrange.findViewById(R.id.arrange_photo_done_next).performClick();
        VideoEditorActivity editor = next(arrange, VideoEditorActivity.class);
        editor.findViewById(R.id.btn_makevideo).performClick();
        // Rendering runs in the background, so the looper is run until the editor has started the
        // next screen.
        idleUntil(() -> shadowOf(editor).peekNextStartedActivity() != null);
        SavedShareVideoActivity share = next(editor, SavedShareVideoActivity.class);
        String video = ((JCVideoPlayerStandard) share.findViewById(R.id.videoplayer)).url;
        // The player's URL must be a numbered mp4 in the app's Output folder.
        assertTrue(video.matches(".*/MVVideoMaker/Output/Video_\\d+\\.mp4"));
        // Each photo shows for 2 seconds: blue, green, red.
        assertEquals("BGR", colour(video, 1, "ih/3") + colour(video, 3, "ih/3") + colour(video, 5, "ih/3"));
        // Turned upright, the blue photo's red right half stands below its blue left half.
        assertEquals("R", colour(video, 1, "ih*2/3"));
    }

    @Test
    public void addFromTheEditorReturnsToItWithTheLargerSelection() throws Exception {
        selectColours();
        // The controller is kept so the editor can be paused and resumed after the picker returns.
        ActivityController<VideoEditorActivity> editor = Robolectric.buildActivity(VideoEditorActivity.class).setup();
        editor.get().findViewById(R.id.btn_addphoto).performClick();
        // The picker is started for a result, and its intent carries EXTRA_FROM_PREVIEW.
        Intent asked = shadowOf(editor.get()).getNextStartedActivityForResult().intent;
        assertTrue(asked.hasExtra(SelectPhotosActivity.EXTRA_FROM_PREVIEW));
        // Built from that intent, done_next finishes the picker with RESULT_OK instead of opening
        // the arrange screen, even though only one photo is tapped here.
        SelectPhotosActivity select = Robolectric.buildActivity(SelectPhotosActivity.class, asked).setup().get();
        tap(select, R.id.imagesList, 0);
        select.findViewById(R.id.done_next).performClick();
        assertTrue(select.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        // Pausing and resuming lets the editor read the selection again: 3 from selectColours plus
        // 1 new pick gives "4 photos".
        editor.pause().resume();
        assertEquals("4 photos", text(editor.get(), R.id.tv_progress));
    }

    /**
     * Fills the shared selection without the picking screens. The loop runs over COLOURS rather
     * than over the album, so images go in as red, green, blue whatever order the album returns
     * them in.
     */
    private static void selectColours() {
        MyApplication app = MyApplication.getInstance();
        // The return value is ignored; only the call made before getImageByAlbum counts.
        app.getFolderList();
        for (String name : COLOURS) {
            for (ImageData image : app.getImageByAlbum(new File(Environment.getExternalStorageDirectory(), "Pictures").getPath())) {
                // Matches by file-name suffix, and only within Pictures, so the camera image is
                // never added.
                if (image.getImagePath().endsWith(name)) {
                    app.addSelectedImage(image);
                }
            }
        }
    }

    private static void photo(String path, int colour, int width, int height) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The format follows the extension. The quality of 95 only affects JPEG; PNG is
            // lossless.
            bitmap.compress(path.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, out);
        }
    }

    /** Lays the list out and taps its item n (none when n < 0). */
    private static RecyclerView tap(Activity activity, int id, int n) {
        // A RecyclerView row has no view holder until it is laid out. Without this idle,
        // findViewHolderForAdapterPosition returns null and the click fails with a
        // NullPointerException.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView list = activity.findViewById(id);
        if (n >= 0) {
            list.findViewHolderForAdapterPosition(n).itemView.performClick();
            // A second idle runs the work the click posts, so callers see its effects.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return list;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The strongest channel (R, G or B) a quarter in from the left, at height y, of the video's frame at that second. */
    private static String colour(String video, int second, String y) throws Exception {
        // ffmpeg crop takes width:height:x:y, so this is an 8 by 8 block a quarter of the way in
        // from the left, at the height given by the expression y.
        int[] rgb = TestSupport.rgb(video, second, "crop=8:8:iw/4:" + y);
        int r = rgb[0], g = rgb[1], b = rgb[2];
        // Ties fall through: r = g = 200 with b = 0 gives "G", and equal g and b give "B".
        return r > g && r > b ? "R" : g > b ? "G" : "B";
    }
}
