/*
 * Shows a full-screen splash, writes default ad settings into the app's shared preferences, then
 * pings a fixed host on a worker thread to decide how to continue. When the ping answers,
 * getAdAppList fetches app and ad settings from a remote API, stores them (including the
 * "moreAppList" JSON that StartActivity reads), and then opens StartActivity. When the ping fails,
 * the choice depends on the "isFirstTime" flag. On the first run, InternetDialog blocks the app
 * until the user exits. On later runs, StartActivity opens after three seconds. Every path that
 * does not exit ends by starting StartActivity and finishing this screen.
 */
package com.dormevia.mvvideomaker.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.dormevia.mvvideomaker.GeneralAdWithAPI.AdAppModel;
import com.dormevia.mvvideomaker.GeneralAdWithAPI.ApiAdClient;
import com.dormevia.mvvideomaker.GeneralAdWithAPI.ApiAdInterface;
import com.dormevia.mvvideomaker.R;
import com.dormevia.mvvideomaker.common.CustomTextView;
import com.dormevia.mvvideomaker.videomaker.LayoutUtils.MyApplication;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SplashScreenActivity  extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splashscreen_activity);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // A builder with no detect calls yields a VM policy that detects nothing, and setting it
        // replaces whatever VM policy was active for the process.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        // Seeds ad status "1" and the three AdMob ids from string resources, so these keys hold
        // values even when the fetch below fails or never runs. A successful getAdAppList
        // overwrites them. apply() writes in the background and does not block onCreate.
        SharedPreferences.Editor editor = MyApplication.getInstance().sharedpreferences.edit();
        editor.putString("adstatus", "1");
        editor.putString("admobbanner", getString(R.string.Admob_banner_id));
        editor.putString("admobnative", getString(R.string.Admob_native_id));
        editor.putString("admobinter", getString(R.string.Admob_int_id));
        editor.apply();

        // The ping can wait seconds on a slow network, so it runs off the main thread and its
        // answer is handled back on it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean online = isOnline();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            // Left while the ping ran: no dialog on a closing screen.
                            return;
                        }
                        if (online)
                        {
                            getAdAppList();
                        }
                        else
                        {

                            // The default true holds until getAdAppList has parsed one full
                            // response, so an offline first launch gets the blocking dialog. After
                            // that, launches without network pass on to StartActivity.
                            if (MyApplication.getInstance().sharedpreferences.getBoolean("isFirstTime", true)){
                                InternetDialog();
                            }else
                            {
                                // This runs on the main thread, so the Handler posts to the main
                                // looper; 3 * 1000 gives a 3000 ms pause before StartActivity
                                // opens.
                                new Handler().postDelayed(new Runnable() {
                                    @SuppressLint("WrongConstant")
                                    @Override
                                    public void run() {
                                        startActivity(new Intent(getApplicationContext(),StartActivity.class));
                                        finish();
                                    }
                                }, 3 * 1000);
                            }
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Runs a single ping and waits for it to exit; exit code 0 means a reply came back. Any
     * exception, such as the command being unavailable or the wait being interrupted, is printed
     * and counts as offline. This blocks the calling thread, which is why onCreate calls it off
     * the main thread.
     */
    public Boolean isOnline() {
        try {
            Process process = java.lang.Runtime.getRuntime().exec("ping -c 1 www.google.com");
            int returnVal = process.waitFor();
            return (returnVal == 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void getAdAppList() {

        // The package name is sent as the request argument, so the server can pick the settings
        // for this app.
        ApiAdInterface apiService = ApiAdClient.getClient().create(ApiAdInterface.class);
        final Call call = apiService.getAll(getApplicationContext().getPackageName());
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {

                if (response.isSuccessful()) {

                    try {
                        // The body is turned back into JSON text with Gson, so org.json can walk
                        // it by key names whatever Java type Retrofit produced.
                        String responseData = new Gson().toJson(response.body());

                        JSONObject jObject = new JSONObject(responseData);
                        // "appdetail" is read as text and parsed again as an object. Each
                        // getString below throws if its key is absent, which lands in the catch.
                        String appdetailsDetail = jObject.getString("appdetail");
                        JSONObject arrayAppDetail = new JSONObject(appdetailsDetail);

                        SharedPreferences.Editor editor = MyApplication.getInstance().sharedpreferences.edit();

                        editor.putString("appstatus", arrayAppDetail.getString("appstatus"));
                        editor.putString("adstatus", arrayAppDetail.getString("adstatus"));
                        editor.putString("counter", arrayAppDetail.getString("counter"));
                        editor.putString("packagename", arrayAppDetail.getString("package"));
                        editor.putString("appname", arrayAppDetail.getString("appname"));

                        editor.putString("fbbanner", arrayAppDetail.getString("fbbanner"));
                        editor.putString("fbnativebanner", arrayAppDetail.getString("fbnativebanner"));
                        editor.putString("fbnative", arrayAppDetail.getString("fbnative"));
                        editor.putString("fbinter", arrayAppDetail.getString("fbinter"));
                        editor.putString("fbreward", arrayAppDetail.getString("fbreward"));

                        editor.putString("admobbanner", arrayAppDetail.getString("admobbanner"));
                        editor.putString("admobnative", arrayAppDetail.getString("admobnative"));
                        editor.putString("admobinter", arrayAppDetail.getString("admobinter"));
                        editor.putString("admobreward", arrayAppDetail.getString("admobreward"));
                        editor.putString("admobappid", arrayAppDetail.getString("admobappid"));
                        editor.putString("privacy", arrayAppDetail.getString("privacy"));
                        // Set only here, after every app-detail key has been read. The flag is
                        // saved only if the ads list below also parses.
                        editor.putBoolean("isFirstTime", false);



                        String appdetails = jObject.getString("adsdetail");
                        JSONArray arrayAppdetail = new JSONArray(appdetails);
                        ArrayList<AdAppModel> appList = new ArrayList<>();
                        appList.clear();

                        // Each "adsdetail" entry must carry app_icon, app_name, app_url and id. If
                        // any entry lacks one, the whole response is dropped through the catch.
                        for (int ii = 0; ii < arrayAppdetail.length(); ii++)
                        {
                            JSONObject jsonObject = arrayAppdetail.getJSONObject(ii);

                            final AdAppModel exploreModel = new AdAppModel();
                            exploreModel.setApp_icon(jsonObject.getString("app_icon"));
                            exploreModel.setApp_name(jsonObject.getString("app_name"));
                            exploreModel.setApp_url(jsonObject.getString("app_url"));
                            exploreModel.setId(jsonObject.getString("id"));
                            appList.add(exploreModel);
                        }

                        // The list is stored as one JSON string under "moreAppList", which
                        // StartActivity turns back into AdAppModel objects.
                        editor.putString("moreAppList",new Gson().toJson(appList));
                        // This is the only apply for the fetched values. When any step above
                        // throws, none of them is written, and the defaults from onCreate and
                        // isFirstTime stay as they were.
                        editor.apply();

                    }catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    // Reached whether or not parsing succeeded, so a malformed response still
                    // moves the user on.
                    startActivity(new Intent(SplashScreenActivity.this,StartActivity.class));
                    finish();

                } else {
                    startActivity(new Intent(SplashScreenActivity.this,StartActivity.class));
                    finish();
                }
            }

            // Network errors and unreadable bodies come here and also go straight on to
            // StartActivity, without touching preferences.
            @Override
            public void onFailure(Call call, Throwable t) {
                startActivity(new Intent(SplashScreenActivity.this,StartActivity.class));
                finish();
            }
        });
    }

    /**
     * Reuses the shared custom dialog layout with only the OK button visible. It cannot be
     * cancelled, so back or an outside tap does nothing. OK is the only way out, and it closes
     * this activity and every activity below it in the task.
     */
    public void InternetDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.mycustom_dialog);
        dialog.setCancelable(false);
        CustomTextView text_title=dialog.findViewById(R.id.txt_title);
        CustomTextView text_hint=dialog.findViewById(R.id.txt_hint);
        CustomTextView text_no=dialog.findViewById(R.id.txt_no);
        CustomTextView  text_yes=dialog.findViewById(R.id.txt_yes);

        text_title.setText("Internet Alert");
        text_hint.setText("No internet connection ! please check your internet connection and try again ...");
        text_no.setVisibility(View.GONE);
        text_yes.setText("OK");
        text_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
                finishAffinity();
            }
        });
        dialog.show();

    }



}
