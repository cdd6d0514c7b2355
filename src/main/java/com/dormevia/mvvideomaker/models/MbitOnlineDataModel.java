/*
 * Holds an immutable path and flag for one template file. Only the path has a getter, which the
 * grid uses for thumbnails and folder names.
 */
package com.dormevia.mvvideomaker.models;

/**
 * One file of an online template: its URL and whether it is online.
 */
public class MbitOnlineDataModel {
    private final String strpath;
    private final boolean online;

    public MbitOnlineDataModel(String strpath, boolean online) {
        this.strpath = strpath;
        this.online = online;
    }

    public String getStrpath() {
        return strpath;
    }
}
