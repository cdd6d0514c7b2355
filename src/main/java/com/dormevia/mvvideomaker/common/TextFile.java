/*
 * Reads a whole file into memory and decodes it as UTF-8.
 */
package com.dormevia.mvvideomaker.common;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class TextFile {

    /**
     * The text of the file at this path.
     */
    public static String read(String path) throws IOException {
        InputStream in = new FileInputStream(path);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        // Bytes are collected first and decoded once at the end, so a multi-byte character split
        // across two 4096-byte reads stays intact.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
