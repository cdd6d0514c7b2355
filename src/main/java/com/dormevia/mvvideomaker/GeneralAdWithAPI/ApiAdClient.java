/*
 * Lazily builds and caches one Retrofit instance for the ad-settings server, with Gson conversion.
 * Every caller of getClient shares it.
 */
package com.dormevia.mvvideomaker.GeneralAdWithAPI;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The one Retrofit of the ad-settings server. Callbacks run on the main thread.
 */
public class ApiAdClient {
    public static final String BASE_URL = "https://adsettings-api.example/";
    private static Retrofit retrofit = null;

    public static Retrofit getClient() {
        // Built only on the first call and reused afterwards, so the converter and the callback
        // executor stay fixed for the life of the process.
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .build();
        }
        return retrofit;
    }
}
