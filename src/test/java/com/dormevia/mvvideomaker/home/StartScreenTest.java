/*
 * Tests the home screen: a saved more-apps list fills a strip whose logo taps open the app's link,
 * the two buttons open the two editors, and an empty or absent list hides the strip. Missing
 * permissions bring an alert that requests them, and back asks before exiting. start grants the
 * permissions and saves the list before building the screen, since the screen reads both when
 * created.
 */
package com.dormevia.mvvideomaker.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.dormevia.mvvideomaker.R;
import com.dormevia.mvvideomaker.activities.ChooseVideoActivity;
import com.dormevia.mvvideomaker.activities.MainActivity;
import com.dormevia.mvvideomaker.activities.StartActivity;
import com.dormevia.mvvideomaker.videomaker.LayoutUtils.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {
    /**
     * Order matters: the permission test compares the requested array to this one.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

    private StartActivity start(String moreApps) {
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front, so no permission alert appears.
        shadowOf(app).grantPermissions(PERMISSIONS);
        // commit finishes the write before the screen is built and reads it.
        MyApplication.getInstance().sharedpreferences.edit().putString("moreAppList", moreApps).commit();
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    private static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.txt_title)).getText().toString();
    }

    @Test
    public void homeShowsMoreAppsAndOpensBothEditors() {
        StartActivity start = start("[{\"app_icon\":\"https://adsettings-api.example/icons/1.png\",\"app_name\":\"Photo Frames\","
                + "\"app_url\":\"https://apps.example/details?id=frames\",\"id\":\"1\"},{\"app_icon\":\"https://adsettings-api.example/icons/2.png\","
                + "\"app_name\":\"Collage\",\"app_url\":\"https://apps.example/details?id=collage\",\"id\":\"2\"}]");
        RecyclerView strip = start.findViewById(R.id.rvAdListView);
        assertEquals(View.VISIBLE, strip.getVisibility());
        assertEquals(2, strip.getAdapter().getItemCount());
        // Child 1 is the second row, 'Collage', laid out by setup.
        View row = strip.getChildAt(1);
        assertEquals("Collage", ((TextView) row.findViewById(R.id.tvAppName)).getText().toString());

        row.findViewById(R.id.ivAppLogo).performClick();
        // The logo tap starts ACTION_VIEW on the row's app_url.
        Intent view = shadowOf(start).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://apps.example/details?id=collage", view.getDataString());

        // btn_mbitvideo leads to ChooseVideoActivity and btn_musicalvideo to MainActivity.
        start.findViewById(R.id.btn_mbitvideo).performClick();
        assertEquals(ChooseVideoActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        start.findViewById(R.id.btn_musicalvideo).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void stripIsHiddenWhenNothingOrAnEmptyListIsSaved() {
        // Both an empty string and an empty JSON array hide the strip.
        assertEquals(View.GONE, start("").findViewById(R.id.rvAdListView).getVisibility());
        assertEquals(View.GONE, start("[]").findViewById(R.id.rvAdListView).getVisibility());
    }

    @Test
    public void missingPermissionShowsAlertWhoseAllowRequestsThem() {
        // Nothing is granted here, so setup shows the permission alert.
        ActivityController<StartActivity> screen = Robolectric.buildActivity(StartActivity.class).setup();
        StartActivity start = screen.get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Permission Alert", title(dialog));

        dialog.findViewById(R.id.txt_yes).performClick();
        assertFalse(dialog.isShowing());
        // Allow closes the alert and requests all three permissions in PERMISSIONS order.
        assertArrayEquals(PERMISSIONS, shadowOf(start).getLastRequestedPermission().requestedPermissions);
        // The prompt was refused: home comes back without the alert.
        screen.pause().resume();
        // The latest dialog is still the same one, so no new alert was made on resume.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void backAsksBeforeExiting() {
        StartActivity start = start("");
        // With permissions granted no dialog appears on launch.
        assertNull(ShadowDialog.getLatestDialog());

        start.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Exit Alert", title(dialog));
        // No dismisses the exit alert and keeps home open.
        dialog.findViewById(R.id.txt_no).performClick();
        assertFalse(start.isFinishing());

        start.onBackPressed();
        // Yes on a fresh exit alert finishes home.
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_yes).performClick();
        assertTrue(start.isFinishing());
    }
}
