/*
 * Locates the hidden working folder for video frames and empties a folder recursively.
 */
package com.dormevia.mvvideomaker.videomaker.PicEditingPart.ui;

import android.os.Environment;

import com.dormevia.mvvideomaker.R;
import com.dormevia.mvvideomaker.videomaker.LayoutUtils.MyApplication;

import java.io.File;

public class FileUtil {

    /**
     * The musical video's working folder, created if absent. Its name starts with a dot, so the
     * photo picker does not list the frames written there.
     */
    public static File getSlideVideo() {
        // The path is external storage, then the folder named by the mbitsavedfolder string, then
        // .slidevideo; mkdirs makes both levels.
        File dir = new File(Environment.getExternalStorageDirectory(),
                MyApplication.getInstance().getString(R.string.mbitsavedfolder) + "/.slidevideo");
        dir.mkdirs();
        return dir;
    }

    /**
     * Deletes everything inside dir, keeping dir itself.
     */
    public static void deleteFileInDir(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // Contents go first because File.delete does not remove a non-empty folder.
                deleteFileInDir(file);
            }
            file.delete();
        }
    }
}
