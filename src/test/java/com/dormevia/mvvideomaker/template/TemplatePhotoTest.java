/*
 * Robolectric tests of the template photo flow. ChoosePhotoActivity is opened on a template folder
 * and shows one slot per entry of that folder's system_log.json. A tapped slot goes to the gallery
 * and then to PhotoCropActivity, and the saved crop is shown back in the slot. Other tests check
 * the crop ratio, cancelling the crop, and the rotation read from EXIF. The activities share the
 * picked bitmap, slot paths and folder through static fields (galleryImag, photo_list, photo_path,
 * full_folder_path), so each test sets the ones it relies on before building an activity. Every
 * file is written under the external storage root, where the saved crops are also looked for.
 */
package com.dormevia.mvvideomaker.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.RecyclerView;

import com.dormevia.mvvideomaker.R;
import com.dormevia.mvvideomaker.TestSupport;
import com.dormevia.mvvideomaker.activities.ChoosePhotoActivity;
import com.dormevia.mvvideomaker.activities.ChooseVideoActivity;
import com.dormevia.mvvideomaker.activities.PhotoCropActivity;
import com.dormevia.mvvideomaker.activities.PhotoEditActivity;
import com.dormevia.mvvideomaker.common.Constant;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TemplatePhotoTest {
    /**
     * Test inputs and the crop files the activities write both live under this directory, so the
     * expected paths below are built from it too.
     */
    private final File root = Environment.getExternalStorageDirectory();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetLibraries();
        // photo_path is static and would otherwise carry a value from an earlier test into the
        // next one.
        ChoosePhotoActivity.photo_path = null;
    }

    @Test
    public void tappedSlotGetsTheCroppedPhoto() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File folder = new File(root, "MVVideoMaker/clip");
        folder.mkdirs();
        // As after the process is restored: only the extra names the folder.
        ChooseVideoActivity.full_folder_path = null;
        // The three empty objects under images are what make the three slots counted below; their
        // contents are not needed for that.
        Files.write(new File(folder, "system_log.json").toPath(), "{\"images\": [{}, {}, {}]}".getBytes());
        File video = new File(folder, "background_video.mp4");
        video.createNewFile();
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", video);
        // The video file is empty, so its duration is registered for the exact content Uri that
        // FileProvider gives for it; without this entry the retriever has no duration for that
        // source.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(context, uri), MediaMetadataRetriever.METADATA_KEY_DURATION, "95000");
        // videothumbpath names clip.mp4, which is never created; only the path is passed.
        Intent start = new Intent(context, ChoosePhotoActivity.class).putExtra("position1", 0)
                .putExtra("folder_path1", folder.getPath()).putExtra("videothumbpath", new File(folder, "clip.mp4").getPath());
        ChoosePhotoActivity choose = Robolectric.buildActivity(ChoosePhotoActivity.class, start).setup().get();
        ShadowActivity shadow = shadowOf(choose);
        RecyclerView slots = choose.findViewById(R.id.rcv_image);
        // Runs the work queued on the main looper so that the slots are laid out before
        // getChildCount is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, slots.getChildCount());
        assertEquals("35", Constant.time);
        choose.findViewById(R.id.img_next).performClick();
        // With every slot empty, Next only shows this toast; the later Next press, after a photo
        // is placed, is the one that starts PhotoEditActivity.
        assertEquals("Please Select Photo !", ShadowToast.getTextOfLatestToast());

        slots.getChildAt(1).performClick();
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The JPEG pixels are 400 wide and 300 high, and only the EXIF tag says to rotate by 90.
        File photo = jpeg(400, 300, ExifInterface.ORIENTATION_ROTATE_90);
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // A width of 300, not 400, shows that galleryImag was rotated by the EXIF angle, which
        // swaps width and height.
        assertEquals(300, ChoosePhotoActivity.galleryImag.getWidth());
        Intent cropIntent = shadow.getNextStartedActivityForResult().intent;
        // The crop request carries the tapped slot, index 1, which also gives the saved file its
        // name IMG_1.png.
        assertEquals(1, cropIntent.getIntExtra("position", -1));

        Intent result = crop(cropIntent);
        String saved = new File(root, "MVVideoMaker/TempImages/IMG_1.png").getPath();
        assertEquals(saved, result.getStringExtra("crop_image"));
        shadow.receiveResult(cropIntent, Activity.RESULT_OK, result);
        // photo_list holds one entry per slot, with an empty string for each slot that has no
        // photo.
        assertEquals(Arrays.asList("", saved, ""), ChoosePhotoActivity.photo_list);
        shadowOf(Looper.getMainLooper()).idle();
        // slotBitmap throws if the ImageView has no drawable, so this passes only where the empty
        // slot holds a BitmapDrawable with a null bitmap.
        assertNull(slotBitmap(slots, 0));
        // Comparing with the decoded file shows that the slot displays the saved crop rather than
        // the uncropped gallery photo.
        assertEquals(BitmapFactory.decodeFile(saved).getHeight(), slotBitmap(slots, 1).getHeight());
        choose.findViewById(R.id.img_next).performClick();
        assertEquals(PhotoEditActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cropIsNineBySixteenForWideAndTallPhotos() throws Exception {
        // One wide and one tall bitmap, so that the 9:16 check in crop covers cutting width away
        // and cutting height away. For 800x200 with the height kept, the width is 200*9/16 = 112,
        // and 112*16 - 200*9 = -8, which is within the tolerance.
        for (int[] size : new int[][]{{800, 200}, {100, 600}}) {
            // galleryImag is set directly, with no ChoosePhotoActivity run before, because
            // PhotoCropActivity takes its input from this static field.
            ChoosePhotoActivity.galleryImag = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
            crop(new Intent().putExtra("position", 2));
        }
    }

    @Test
    public void headerBackCancelsTheCrop() {
        // No photo to crop (the process was restored): nothing to wait for, so no dialog blocks back.
        ChoosePhotoActivity.galleryImag = null;
        PhotoCropActivity crop = Robolectric.buildActivity(PhotoCropActivity.class).setup().get();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        crop.findViewById(R.id.img_back).performClick();
        assertTrue(crop.isFinishing());
        // Back must return RESULT_CANCELED, so the caller gets no crop_image path.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
        // No crop file may be written for position 0 when the crop is cancelled.
        assertFalse(new File(root, "MVVideoMaker/TempImages/IMG_0.png").exists());
    }

    @Test
    public void exifOrientationGivesRotation() throws Exception {
        // The activity is only constructed, not taken through onCreate; getCameraPhotoOrientation
        // is given the activity itself as its Context.
        ChoosePhotoActivity choose = Robolectric.buildActivity(ChoosePhotoActivity.class).get();
        int[][] cases = {{ExifInterface.ORIENTATION_ROTATE_90, 90}, {ExifInterface.ORIENTATION_ROTATE_180, 180},
                {ExifInterface.ORIENTATION_ROTATE_270, 270}, {ExifInterface.ORIENTATION_FLIP_HORIZONTAL, 0}};
        for (int[] c : cases) {
            // Each orientation writes its own photo<orientation>.jpg, so the cases do not
            // overwrite one another.
            assertEquals(c[1], choose.getCameraPhotoOrientation(choose, jpeg(20, 10, c[0]).getPath()));
        }
    }

    /** Runs PhotoCropActivity on ChoosePhotoActivity.galleryImag, presses Next and checks the saved 9:16 crop. */
    private Intent crop(Intent intent) {
        PhotoCropActivity crop = Robolectric.buildActivity(PhotoCropActivity.class, intent).setup().get();
        // Lets main-looper work that is posted with a delay of up to half a second run before Next
        // is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        crop.findViewById(R.id.img_next).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        Intent result = shadowOf(crop).getResultIntent();
        // The result must echo the requested position. The -1 default means a missing extra never
        // matches, because the positions used here are 0 to 2.
        assertEquals(intent.getIntExtra("position", 0), result.getIntExtra("position", -1));
        Bitmap saved = BitmapFactory.decodeFile(result.getStringExtra("crop_image"));
        // Cross-multiplied 9:16 check with a tolerance for rounding. Flooring the derived side
        // loses under one pixel, which shifts w*16 by under 16, or h*9 by under 9. For example,
        // 100x600 gives a height of 177, and 1600 - 1593 = 7.
        assertTrue(saved.getWidth() + "x" + saved.getHeight(), Math.abs(saved.getWidth() * 16 - saved.getHeight() * 9) < 16);
        return result;
    }

    private static Bitmap slotBitmap(RecyclerView slots, int i) {
        // Throws ClassCastException if the drawable is not a BitmapDrawable, and
        // NullPointerException if there is none.
        return ((BitmapDrawable) ((ImageView) slots.getChildAt(i).findViewById(R.id.img_photo)).getDrawable()).getBitmap();
    }

    private File jpeg(int width, int height, int orientation) throws Exception {
        // The file name carries the orientation, so files with different tags never share a path.
        File file = new File(root, "photo" + orientation + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        // Only the tag is written and the pixels stay unrotated, so any rotation the app applies
        // can come only from reading EXIF.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file;
    }
}
