/*
 * Keeps thirteen strings by constructor position. Only the second is exposed, as the video URI,
 * and only the ninth is read, parsed as the image count.
 */
package com.dormevia.mvvideomaker.common;

/**
 * Video settings built from thirteen string values.
 */
public class VideoSettings {
    private final String[] values;

    public VideoSettings(String a, String b, String c, String d, String e, String f, String g, String h, String i, String j, String k, String l, String m) {
        values = new String[]{a, b, c, d, e, f, g, h, i, j, k, l, m};
    }

    public String getVideoUri() {
        return values[1];
    }

    public int getImageCount() {
        // Throws NumberFormatException when the ninth value is not an integer.
        return Integer.parseInt(values[8]);
    }
}
