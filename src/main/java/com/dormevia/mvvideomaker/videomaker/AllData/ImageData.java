/*
 * Holds one image file's path and how many copies of it are selected; MyApplication's selection
 * methods keep imageCount.
 */
package com.dormevia.mvvideomaker.videomaker.AllData;

/**
 * One image file; imageCount is how many times it is in the selection (the mark shown in the grid).
 */
public class ImageData {
    public int imageCount = 0;
    private String imagePath;

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }
}
