/*
 * Acts as the home screen. It loads an interstitial ad, shows a horizontal strip of promoted apps
 * saved by the splash screen under "moreAppList", and routes its two main buttons through
 * AdmobGeneral before opening ChooseVideoActivity or MainActivity. On each resume it checks
 * read-storage, write-storage and camera permissions. While any of them is missing and not yet
 * requested, it shows a non-cancellable dialog whose Allow button asks the system for the missing
 * ones. Back opens an exit confirmation instead of leaving at once. The nested AppListAdapter
 * binds each promoted app's icon and name and opens its URL on tap.
 */
package com.dormevia.mvvideomaker.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dormevia.mvvideomaker.GeneralAdWithAPI.AdAppModel;
import com.dormevia.mvvideomaker.GeneralAdWithAPI.AdmobGeneral;
import com.dormevia.mvvideomaker.R;
import com.dormevia.mvvideomaker.common.CustomTextView;
import com.dormevia.mvvideomaker.videomaker.LayoutUtils.MyApplication;

import java.util.ArrayList;
import java.util.List;

public class StartActivity extends AppCompatActivity
{

    AppListAdapter mAdapter;

    /**
     * Passed to requestPermissions so the system's answer for this batch can be told apart from
     * other requests.
     */
    private static final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;



    RecyclerView rvAdListView;
    // Set once Allow has asked the system, so a refusal does not bring the dialog back.
    boolean permissionAsked = false;
    /**
     * Starts empty and is replaced by the parsed list only when stored JSON exists.
     */
    ArrayList<AdAppModel> adArrayList=new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start_activity);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

      // Started here so an ad can be ready before either main button is pressed.
      AdmobGeneral.getInstance().loadAdmobIntertialads(this);

        rvAdListView = findViewById(R.id.rvAdListView);


        Gson gson = new Gson();
        String moremodel =  MyApplication.getInstance().sharedpreferences.getString("moreAppList","");
        // getString returns the given default when the splash never saved a list, for example when
        // it went on without network. In that case the strip stays hidden.
        if (moremodel.isEmpty()){
            rvAdListView.setVisibility(View.GONE);
        }
        else {
            // The anonymous TypeToken subclass keeps the element type List<AdAppModel> at runtime,
            // so Gson builds AdAppModel objects rather than generic maps.
            adArrayList = gson.fromJson(moremodel, new TypeToken<List<AdAppModel>>(){}.getType());
            if (adArrayList.size()==0 || adArrayList==null){
                rvAdListView.setVisibility(View.GONE);
            }
            else {
                rvAdListView.setVisibility(View.VISIBLE);
                mAdapter = new AppListAdapter(adArrayList);
                rvAdListView.setLayoutManager(new LinearLayoutManager(this,RecyclerView.HORIZONTAL,false));
                rvAdListView.setItemAnimator(new DefaultItemAnimator());
                rvAdListView.setAdapter(mAdapter);
            }
        }

        // Navigation happens only inside callbackCall, so when ChooseVideoActivity opens is left
        // to AdmobGeneral.
        findViewById(R.id.btn_mbitvideo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdmobGeneral.getInstance().displayAdmobInterstitial(StartActivity.this, new AdmobGeneral.AdmobCallback() {
                    @Override
                    public void callbackCall() {
                        startActivity(new Intent(getApplicationContext(), ChooseVideoActivity.class));
                    }
                });
            }
        });

        // Same pattern as the first button, but the callback opens MainActivity.
        findViewById(R.id.btn_musicalvideo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdmobGeneral.getInstance().displayAdmobInterstitial(StartActivity.this, new AdmobGeneral.AdmobCallback() {
                    @Override
                    public void callbackCall() {
                        startActivity(new Intent(getApplicationContext(),MainActivity.class));
                    }
                });
            }
        });

    }

    @SuppressLint("WrongConstant")
    public boolean needPermissionCheck() {
        // Returns true when the device runs API 23 or later and at least one of the three
        // permissions is not granted. Below API 23 every clause is false, so the result is false.
        // Example: API 30 with both storage permissions granted and camera denied gives true.
        if (((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (getApplicationContext().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) || ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (getApplicationContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) || ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (getApplicationContext().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED))) {
            return true;
        }
        return false;
    }

    /**
     * Collects the permissions not yet granted and asks for all of them in one system prompt with
     * code 124. If all three are already granted, the list stays empty and nothing is requested.
     * Example: only camera missing sends a one-element array.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void getPermission() {
        List<String> allNeededPermissions = new ArrayList<>();
        List<String> allPermissionsToRequest = new ArrayList<>();


        if (!addPermission(allPermissionsToRequest, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            allNeededPermissions.add("Read Storage");
        }
        if (!addPermission(allPermissionsToRequest, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            allNeededPermissions.add("Write Storage");
        }
        if (!addPermission(allPermissionsToRequest, Manifest.permission.CAMERA)) {
            allNeededPermissions.add("Camera");
        }

        if (allPermissionsToRequest.size() > 0) {
            if (allNeededPermissions.size() > 0) {
                for (int a = 0; a < 1; a++) {
                    requestPermissions(allPermissionsToRequest.toArray(new String[allPermissionsToRequest.size()]), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
                }
                return;
            }
            requestPermissions(allPermissionsToRequest.toArray(new String[allPermissionsToRequest.size()]), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
        }
    }

    @SuppressLint("WrongConstant")
    @TargetApi(Build.VERSION_CODES.M)
    private boolean addPermission(List<String> permissionsList, String permission) {
        if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        permissionsList.add(permission);
        if (!shouldShowRequestPermissionRationale(permission)) {
            return false;
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This runs on every resume, including a return from the system permission prompt. While
        // any of the three permissions is missing, the dialog comes back until Allow has asked
        // for them once.
        if ((ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    needPermissionCheck();
                }
            }, 2000);
        } else if (!permissionAsked) {
            PermissionDialog();
        }
    }

    /**
     * Builds the same custom dialog layout as ExitDialog, but with the No button hidden and no way
     * to cancel, so Allow is the only way to close it.
     */
    public void PermissionDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.mycustom_dialog);
        dialog.setCancelable(false);
        CustomTextView text_title = dialog.findViewById(R.id.txt_title);
        CustomTextView text_hint = dialog.findViewById(R.id.txt_hint);
        CustomTextView text_no = dialog.findViewById(R.id.txt_no);
        CustomTextView text_yes = dialog.findViewById(R.id.txt_yes);

        text_title.setText("Permission Alert");
        text_hint.setText("Require permission for camera & internal storage ...");
        text_no.setVisibility(View.GONE);

        text_yes.setText("Allow");
        text_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        text_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Permissions may have been granted between showing and tapping, so they are
                // checked again before deciding to request.
                if ((ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            needPermissionCheck();
                        }
                    }, 2000);
                } else {
                    // Set before the request, so the onResume that follows the system prompt does
                    // not reopen the dialog. Being an instance field, it resets whenever the
                    // activity is recreated.
                    permissionAsked = true;
                    getPermission();
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Back never leaves directly; it only opens the confirmation dialog.
     */
    @Override
    public void onBackPressed() {
        ExitDialog();
    }

    public void ExitDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.mycustom_dialog);
        dialog.setCancelable(false);
        CustomTextView text_title = dialog.findViewById(R.id.txt_title);
        CustomTextView text_hint = dialog.findViewById(R.id.txt_hint);
        CustomTextView text_no = dialog.findViewById(R.id.txt_no);

        CustomTextView text_yes = dialog.findViewById(R.id.txt_yes);

        text_title.setText("Exit Alert");
        text_hint.setText("Do you want to exit this app ?");
        text_no.setText("No");
        text_yes.setText("Yes");
        text_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Yes closes this activity and, through finishAffinity, every activity below it in the
        // same task, then dismisses the dialog.
        text_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
                finishAffinity();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Holds the list it is given without copying it, so the row count follows that list.
     */
    public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.MyViewHolder> {

        private List<AdAppModel> appList;

        public AppListAdapter(List<AdAppModel> appList) {
            this.appList = appList;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches rows itself; passing parent
            // still gives the row correct layout params.
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.app_list_row, parent, false);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
         final AdAppModel app = appList.get(position);

            // Glide is bound to the application context, so icon loads are not cancelled with this
            // activity's lifecycle.
            Glide.with(getApplicationContext()).load(app.getApp_icon())
                    .into(holder.ivAppLogo);

            holder.tvAppName.setText(app.getApp_name());

            holder.ivAppLogo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the icon hands the stored app_url to whichever app handles
                    // ACTION_VIEW for it. Only the icon responds to taps; the name does not.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getApp_url()));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(app.getApp_url())));
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return appList.size();
        }

        /**
         * Looks up the icon and name views once per inflated row, so binding a recycled row does
         * not search the layout again.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {
            public ImageView ivAppLogo;
            TextView tvAppName;
            public MyViewHolder(View view) {
                super(view);
                ivAppLogo =  view.findViewById(R.id.ivAppLogo);
                tvAppName =  view.findViewById(R.id.tvAppName);
            }

        }
    }
}
