/*
 * Plays a finished video and offers to share it. onCreate reads the path from the videopath extra,
 * cancels notification 1001, starts the player, deletes the folder named by the "path" preference,
 * and wires four share buttons that each send the file as a FileProvider content URI under the
 * authority package name plus ".provider". Three of those buttons target one app and first check
 * that it is installed. A screen wake lock is taken in onResume and given back in onPause, and
 * back is either used by the player or opens StartActivity.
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

public class SavedShareVideoActivity extends AppCompatActivity {
    DisplayMetrics metrics;
    int height,width;
    File videoFile;
    String videoPath;
    PowerManager powerManager;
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

        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // Wake locks count references by default, so each acquire in onResume has to be paired
        // with one release in onPause.
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "DoNjfdhotDimScreen");

        videoPath = null;
        // The videopath extra must be present: a null path makes the File constructor below throw
        // NullPointerException.
        videoPath = getIntent().getStringExtra("videopath");
        cancelNotification();
        videoFile = new File(videoPath);

        JCVideoPlayerStandard player=findViewById(R.id.videoplayer);
        player.setUp(videoPath, JCVideoPlayer.SCREEN_LAYOUT_NORMAL,"");
        player.startVideo();

        // getString returns the default when the key is absent, so imgPathFolder is never null and
        // the check below always passes; the trimmed default is a relative path, deleted only if
        // such a file exists.
        String imgPathFolder = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("path", "defaultStringIfNothingFound");
        if (imgPathFolder != null) {
            // removeLastChar drops the stored value's last character, e.g. "/a/b/" becomes "/a/b";
            // an empty stored value makes substring throw StringIndexOutOfBoundsException.
            File file_dd = new File(removeLastChar(imgPathFolder));
            if (file_dd.exists()) {
                deleteRecursive(file_dd);
            }
        }
        findViewById(R.id.img_fbshare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAppInstalled("com.facebook.katana")) {
                    File fileWithinMyDir = new File(videoPath);
                    // The file goes out as a content URI rather than a raw path; getUriForFile
                    // throws IllegalArgumentException when the file lies outside the paths
                    // configured for that provider.
                    Uri myUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", fileWithinMyDir);
                    Intent intent1 = new Intent(Intent.ACTION_SEND);
                    intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent1.putExtra(Intent.EXTRA_STREAM, myUri);
                    intent1.setPackage("com.facebook.katana");
                    intent1.setType("video/*");
                    startActivity(intent1);
                } else {
                    Toast.makeText(SavedShareVideoActivity.this, "Facebook not installed !", Toast.LENGTH_SHORT).show();
                }
            }
        });

        findViewById(R.id.img_whatshare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAppInstalled("com.whatsapp")) {
                    File fileWithinMyDir = new File(videoPath);
                    Uri myUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", fileWithinMyDir);
                    Intent intent1 = new Intent(Intent.ACTION_SEND);
                    intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent1.putExtra(Intent.EXTRA_STREAM, myUri);
                    intent1.setPackage("com.whatsapp");
                    intent1.setType("video/*");
                    startActivity(intent1);
                } else {
                    Toast.makeText(SavedShareVideoActivity.this, "WhatsApp not installed !", Toast.LENGTH_SHORT).show();
                }
            }
        });

        findViewById(R.id.img_instashare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAppInstalled("com.instagram.android")) {
                    File fileWithinMyDir = new File(videoPath);
                    Uri myUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", fileWithinMyDir);
                    Intent intent1 = new Intent(Intent.ACTION_SEND);
                    intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent1.putExtra(Intent.EXTRA_STREAM, myUri);
                    intent1.setPackage("com.instagram.android");
                    intent1.setType("video/*");
                    startActivity(intent1);
                } else {
                    Toast.makeText(SavedShareVideoActivity.this, "Instagram not installed !", Toast.LENGTH_SHORT).show();
                }
            }
        });

        findViewById(R.id.img_moreshare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File fileWithinMyDir = new File(videoPath);
                Uri myUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", fileWithinMyDir);
                Intent intent1 = new Intent(Intent.ACTION_SEND);
                intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent1.putExtra(Intent.EXTRA_STREAM, myUri);
                intent1.setType("video/*");
                startActivity(intent1);
            }
        });
    }

    /**
     * Returns false only when the lookup throws NameNotFoundException.
     */
    private boolean isAppInstalled(String packageName) {
        PackageManager packageManager = getPackageManager();
        boolean installed = true;
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * NotificationManager.cancel matches by id, so this removes only a notification posted with id
     * 1001 and no tag.
     */
    public void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(1001);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops every player instance when the screen leaves the foreground, and lets the screen
        // turn off until onResume takes the wake lock again.
        JCVideoPlayer.releaseAllVideos();
        // Releasing a counted lock more times than it was acquired throws, so the release happens
        // only while the lock is held.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The FULL_WAKE_LOCK keeps the screen on while the screen is in front; onPause releases it.
        wakeLock.acquire();
    }

    @Override
    public void onBackPressed() {
        // When the player's backPress returns true, it has used the press and nothing else
        // happens.
        if (JCVideoPlayer.backPress()) {
            return;
        }
        // super.onBackPressed is not called and this screen is not finished, so it stays on the
        // back stack beneath StartActivity.
        startActivity(new Intent(getApplicationContext(), StartActivity.class));
    }

    private static String removeLastChar(String str) {
        return str.substring(0, str.length() - 1);
    }

    /**
     * Depth-first: children are deleted before their directory, since File.delete fails on a
     * non-empty directory. For a folder holding one image, the image goes first and then the
     * folder; failed deletes pass silently because the boolean results are not checked.
     */
    public void deleteRecursive(File fileOrDirectory) {

        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }
}
