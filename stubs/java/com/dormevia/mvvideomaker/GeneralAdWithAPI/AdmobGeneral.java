package com.dormevia.mvvideomaker.GeneralAdWithAPI;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: no ad network is reachable here, so no banner, native or
 * interstitial ad loads or shows. displayAdmobInterstitial calls its callback straight away, so
 * every screen behind an interstitial opens.
 */
public class AdmobGeneral {
    private static AdmobGeneral instance;

    public interface AdmobCallback {
        void callbackCall();
    }

    public static AdmobGeneral getInstance() {
        if (instance == null) {
            instance = new AdmobGeneral();
        }
        return instance;
    }

    public void loadAdmobIntertialads(Activity activity) {
    }

    public void displayAdmobInterstitial(Activity activity, AdmobCallback callback) {
        callback.callbackCall();
    }

    public void loadAdmobbannerWithLoader(Activity activity, LinearLayout container) {
    }

    public void loadAdmobNativeWithLoader(Activity activity, FrameLayout container) {
    }
}
