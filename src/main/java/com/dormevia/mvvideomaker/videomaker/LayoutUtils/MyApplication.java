/*
 * Keeps app-wide state in the single Application object: the private preferences, a scan of
 * external storage's images grouped by their parent folder, the chosen folder and the ordered
 * selection. getInstance is null until onCreate runs, so screens read it after start-up.
 * getFolderList rebuilds the folder list and album map together, and the selection methods keep
 * each ImageData's imageCount equal to its copies in selectedImages.
 */
package com.dormevia.mvvideomaker.videomaker.LayoutUtils;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Environment;

import com.dormevia.mvvideomaker.videomaker.AllData.ImageData;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

/**
 * The application: the shared preferences, and the musical video's photo selection shared by its
 * screens (the device's images by folder, the selected folder and the selected images in order).
 */
public class MyApplication extends Application {
    private static MyApplication instance;
    // Set when a drag in ArrangePhotosActivity reorders the selection.
    public static boolean bbreak = false;
    public SharedPreferences sharedpreferences;
    public boolean isEdit_modeenable = false;
    // Lowest selection index moved in ArrangePhotosActivity.
    public int min_pos = Integer.MAX_VALUE;
    // The frames written for the last video, in order.
    public final ArrayList<String> video_images = new ArrayList<>();
    private final ArrayList<String> allFolder = new ArrayList<>();
    private final HashMap<String, ArrayList<ImageData>> allAlbum = new HashMap<>();
    private final ArrayList<ImageData> selectedImages = new ArrayList<>();
    private String selectedFolder = "";

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        sharedpreferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
    }

    /**
     * Loads the .jpg, .jpeg and .png files on external storage, grouped by folder, and keeps the
     * selected folder if it still holds images (else the first folder).
     */
    public void getFolderList() {
        // Both are cleared so a rescan drops deleted files and does not list a folder twice.
        allFolder.clear();
        allAlbum.clear();
        addImages(Environment.getExternalStorageDirectory());
        // Example: the selected folder '/sdcard/Old' holds no image after the scan, so the first
        // folder found, in sorted depth-first order, becomes selected.
        if (!allAlbum.containsKey(selectedFolder) && !allFolder.isEmpty()) {
            selectedFolder = allFolder.get(0);
        }
    }

    private void addImages(File dir) {
        // listFiles gives null for an unreadable path or a non-directory, and the scan then skips
        // it.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            // Lower-cased with a fixed locale, so 'IMG.JPG' matches too and the check does not
            // vary with the device language.
            String name = file.getName().toLowerCase(Locale.US);
            // Hidden entries are skipped, including dot-folders such as the video working folder.
            if (name.startsWith(".")) {
                continue;
            }
            if (file.isDirectory()) {
                addImages(file);
            } else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
                // Images are grouped by their direct parent folder, so '/a/b/x.jpg' goes under
                // '/a/b', not '/a'.
                String folder = dir.getAbsolutePath();
                if (!allAlbum.containsKey(folder)) {
                    allAlbum.put(folder, new ArrayList<ImageData>());
                    allFolder.add(folder);
                }
                ImageData imageData = new ImageData();
                imageData.setImagePath(file.getAbsolutePath());
                allAlbum.get(folder).add(imageData);
            }
        }
    }

    public ArrayList<String> getAllFolder() {
        return allFolder;
    }

    public ArrayList<ImageData> getImageByAlbum(String folder) {
        ArrayList<ImageData> images = allAlbum.get(folder);
        // An unknown folder yields a fresh empty list that is not stored in the map.
        return images == null ? new ArrayList<ImageData>() : images;
    }

    public String getSelectedFolder() {
        return selectedFolder;
    }

    public void setSelectedFolder(String folder) {
        selectedFolder = folder;
    }

    public ArrayList<ImageData> getSelectedImages() {
        return selectedImages;
    }

    /**
     * The same image may be added again; imageCount then counts each copy, e.g. two adds give 2.
     */
    public void addSelectedImage(ImageData imageData) {
        selectedImages.add(imageData);
        imageData.imageCount++;
    }

    public void removeSelectedImage(int i) {
        ImageData imageData = selectedImages.remove(i);
        // The mark may already be cleared by clearAllSelection.
        if (imageData.imageCount > 0) {
            imageData.imageCount--;
        }
    }

    /**
     * Neither image's imageCount changes here.
     */
    public void ReplaceSelectedImage(ImageData imageData, int i) {
        selectedImages.set(i, imageData);
    }

    /**
     * Clears the selection marks of every image; the selection itself is kept.
     */
    public void clearAllSelection() {
        // Only images of the current scan are reset; getFolderList makes new ImageData objects, so
        // selected images from an earlier scan keep their counts.
        for (ArrayList<ImageData> images : allAlbum.values()) {
            for (ImageData imageData : images) {
                imageData.imageCount = 0;
            }
        }
    }
}
