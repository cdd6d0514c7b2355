/*
 * Shows a finished video in an embedded player and lets the user share it. onCreate reads the path
 * from the "filepath" extra, cancels notification 1001, starts playback and deletes the folder
 * held in the "path" preference. Four buttons then send the file as a FileProvider content URI:
 * three are aimed at one app each, and one is open to any app that accepts video. A full wake lock
 * keeps the screen on while the activity is resumed; it is acquired in onResume and released in
 * onPause.
 */
package com.dormevia.mvvideomaker.activities;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.dormevia.mvvideomaker.R;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

import java.io.File;

public class VideoSharingActivity extends AppCompatActivity {
    DisplayMetrics metrics;
    int width, height;
    String videoPath;
    File videoFile;
    PowerManager powerManager;
    /**
     * Created once in onCreate and acquired on every onResume; onPause releases it, so acquire and
     * release stay paired.
     */
    PowerManager.WakeLock wakeLock;

    @SuppressLint({"WrongConstant", "InvalidWakeLockTag"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.savedsharevideo_activity);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        metrics = getResources().getDisplayMetrics();
        height = metrics.heightPixels;
        width = metrics.widthPixels;

        // FULL_WAKE_LOCK keeps the screen fully bright; acquire is given no timeout, so the lock
        // lasts until onPause releases it.
        powerManager = (PowerManager) getSystemService(getApplicationContext().POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "DoNjfdhotDimScreen");

        // The intent must carry extras with a "filepath" string; without extras this line throws.
        videoPath = getIntent().getExtras().getString("filepath");
        cancelNotification();
        videoFile = new File(videoPath);

        final JCVideoPlayerStandard jcVideoPlayerStandard = findViewById(R.id.videoplayer);
        // Plays the file straight from its path with an empty title, starting at once.
        jcVideoPlayerStandard.setUp(videoPath, JCVideoPlayer.SCREEN_LAYOUT_NORMAL, "");
        jcVideoPlayerStandard.startVideo();

        // Repeats the cleanup done after rendering: the "path" preference minus its last character
        // names a folder that is deleted if it still exists.
        String folderpath = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getString("path", "defaultStringIfNothingFound");


        if (folderpath != null) {
            File file = new File(removeLastChar(folderpath));
            if (file.exists()) deleteRecursive(file);
        }

        findViewById(R.id.img_fbshare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each app-specific button checks for the package first, then sends the file
                // through the FileProvider authority <package>.provider, which has to match the
                // provider declared in the manifest; setPackage limits delivery to that app.
                if (isAppInstalled("com.facebook.katana")) {
                    File imageFileToShare = new File(videoPath);
                    Uri uri = FileProvider.getUriForFile(getApplicationContext(),
                            getApplicationContext().getPackageName() + ".provider",
                            imageFileToShare);
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    shareIntent.setPackage("com.facebook.katana");
                    shareIntent.setType("video/*");
                    startActivity(shareIntent);
                } else {
                    // Shown instead of sharing when the package lookup fails.
                    Toast.makeText(VideoSharingActivity.this, "Facebook not installed !", Toast.LENGTH_SHORT).show();
                }
            }
        });
        findViewById(R.id.img_whatshare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAppInstalled("com.whatsapp")) {
                    File imageFileToShare = new File(videoPath);
                    Uri uri = FileProvider.getUriForFile(getApplicationContext(),
                            getApplicationContext().getPackageName() + ".provider",
                            imageFileToShare);
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    shareIntent.setPackage("com.whatsapp");
                    shareIntent.setType("video/*");
                    startActivity(shareIntent);

                } else {
                    Toast.makeText(VideoSharingActivity.this, "WhatsApp not installed !", Toast.LENGTH_SHORT).show();
                }

            }
        });
        findViewById(R.id.img_instashare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAppInstalled("com.instagram.android")) {
                    File imageFileToShare = new File(videoPath);
                    Uri uri = FileProvider.getUriForFile(getApplicationContext(),
                            getApplicationContext().getPackageName() + ".provider",
                            imageFileToShare);
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    shareIntent.setPackage("com.instagram.android");
                    shareIntent.setType("video/*");
                    startActivity(shareIntent);

                } else {
                    Toast.makeText(VideoSharingActivity.this, "Instagram not installed !", Toast.LENGTH_SHORT).show();
                }

            }
        });


        findViewById(R.id.img_moreshare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                File imageFileToShare = new File(videoPath);
                Uri uri = FileProvider.getUriForFile(getApplicationContext(),
                        getApplicationContext().getPackageName() + ".provider",
                        imageFileToShare);
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                shareIntent.setType("video/*");
                startActivity(shareIntent);

            }
        });


    }

    /**
     * getPackageInfo throws NameNotFoundException for a package it cannot find, and that becomes
     * false.
     */
    private boolean isAppInstalled(String packageName) {
        PackageManager pm = getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    @SuppressLint("WrongConstant")
    public void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(getApplicationContext().NOTIFICATION_SERVICE);
        notificationManager.cancel(1001);
    }

    /**
     * Drops the final character of a non-empty string; an empty string makes substring throw.
     */
    private static String removeLastChar(String s) {
        return s.substring(0, s.length() - 1);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops and releases the player when the screen leaves the foreground, then releases the
        // wake lock; the isHeld check avoids releasing a lock that is not held, which would throw.
        JCVideoPlayer.releaseAllVideos();
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Acquired on each resume; the matching release is in onPause.
        wakeLock.acquire();
    }

    @Override
    public void onBackPressed() {
        // JCVideoPlayer.backPress returns true when the player consumed the press, and the
        // activity then stays open.
        if (JCVideoPlayer.backPress()) {
            return;
        }
        finish();
    }

    /**
     * Deletes children before their directory, since File.delete cannot remove a non-empty one;
     * the caller checks that the path exists first.
     */
    public void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }

}
