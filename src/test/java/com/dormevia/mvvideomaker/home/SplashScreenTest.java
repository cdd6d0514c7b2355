/*
 * Tests the launch screen. With the real settings server it saves the reply and opens home; with a
 * local server whose reply lacks keys it saves nothing from it. Offline, a first launch shows an
 * alert whose OK closes the app, and a later launch opens home after three seconds. OfflineSplash
 * replaces the ping, and setClient swaps ApiAdClient's static Retrofit through reflection.
 */
package com.dormevia.mvvideomaker.home;

import static com.dormevia.mvvideomaker.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.dormevia.mvvideomaker.GeneralAdWithAPI.ApiAdClient;
import com.dormevia.mvvideomaker.R;
import com.dormevia.mvvideomaker.activities.SplashScreenActivity;
import com.dormevia.mvvideomaker.activities.StartActivity;
import com.dormevia.mvvideomaker.videomaker.LayoutUtils.MyApplication;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    /** The launch screen with the ping answered as the network would be down. */
    public static class OfflineSplash extends SplashScreenActivity {
        /**
         * Volatile because the ping thread writes it and the test thread reads it.
         */
        static volatile Thread ping;

        @Override
        public Boolean isOnline() {
            ping = Thread.currentThread();
            return false;
        }
    }

    /** Opens the offline launch screen, whose ping must not hold the main thread, and runs its answer. */
    private static OfflineSplash offline() throws InterruptedException {
        // Cleared first so the wait sees this launch's ping, not an earlier one.
        OfflineSplash.ping = null;
        OfflineSplash splash = Robolectric.buildActivity(OfflineSplash.class).setup().get();
        idleUntil(() -> OfflineSplash.ping != null);
        // The ping must have run on another thread than the main looper's.
        assertNotSame(Looper.getMainLooper().getThread(), OfflineSplash.ping);
        // Joining ensures the ping's answer was posted before the main looper runs it.
        OfflineSplash.ping.join();
        shadowOf(Looper.getMainLooper()).idle();
        return splash;
    }

    private final SharedPreferences prefs() {
        return MyApplication.getInstance().sharedpreferences;
    }

    @After
    public void useRealServer() throws Exception {
        // Clears the injected client after each test so no later test uses a stopped local server.
        setClient(null);
    }

    @Test
    public void launchFetchesSettingsAndOpensHome() throws Exception {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Waits on the real network until the screen finishes.
        idleUntil(splash::isFinishing);

        assertEquals(StartActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertFalse(prefs().getBoolean("isFirstTime", true));
        assertEquals("com.dormevia.mvvideomaker", prefs().getString("packagename", null));
        // The saved more-apps list has at least two entries, the first with an icon.
        assertTrue(new JSONArray(prefs().getString("moreAppList", "")).length() >= 2);
        assertTrue(new JSONArray(prefs().getString("moreAppList", "")).getJSONObject(0).has("app_icon"));
    }

    @Test
    public void replyMissingAKeySavesNoneAndStillOpensHome() throws Exception {
        // Port 0 takes any free port on localhost.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/api.php", exchange -> {
            // The expected values show nothing from this reply is saved: appstatus stays unset and
            // adstatus reads '1', not the reply's '0'.
            byte[] body = "{\"appdetail\":{\"appstatus\":\"1\",\"adstatus\":\"0\"},\"adsdetail\":[]}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // Retrofit requires a base URL ending in '/'.
            setClient(new Retrofit.Builder().baseUrl("http://localhost:" + server.getAddress().getPort() + "/")
                    .addConverterFactory(GsonConverterFactory.create()).build());
            SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
            idleUntil(splash::isFinishing);

            assertEquals(StartActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
            assertNull(prefs().getString("appstatus", null));
            assertTrue(prefs().getBoolean("isFirstTime", true));
            assertEquals("", prefs().getString("moreAppList", ""));
            assertEquals("1", prefs().getString("adstatus", null));
        } finally {
            // Stops at once, in finally, so a failed assertion does not leave the port open.
            server.stop(0);
        }
    }

    @Test
    public void offlineFirstLaunchShowsInternetAlertWhoseOkClosesTheApp() throws Exception {
        OfflineSplash splash = offline();
        Dialog dialog = ShadowDialog.getLatestDialog();

        assertEquals("Internet Alert", ((TextView) dialog.findViewById(R.id.txt_title)).getText().toString());
        // txt_yes is the alert's OK.
        dialog.findViewById(R.id.txt_yes).performClick();
        assertTrue(splash.isFinishing());
        // No screen is started, so OK only closes the app.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void offlineReturningLaunchOpensHomeAfterThreeSeconds() throws Exception {
        // commit writes synchronously, so the screen sees a returning user.
        prefs().edit().putBoolean("isFirstTime", false).commit();
        OfflineSplash splash = offline();

        // 2900 ms then 100 ms more shows home opens at 3000 ms, not before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(StartActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    private static void setClient(Retrofit retrofit) throws Exception {
        // ApiAdClient's static retrofit field is set directly; null clears it.
        Field field = ApiAdClient.class.getDeclaredField("retrofit");
        field.setAccessible(true);
        field.set(null, retrofit);
    }
}
