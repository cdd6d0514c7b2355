/*
 * Holds one more-apps entry as four strings: icon, name, URL and id. The JSON keys map to these
 * exact field names, so renaming a field changes which key fills it. id has a setter but no
 * getter.
 */
package com.dormevia.mvvideomaker.GeneralAdWithAPI;

/**
 * One entry of the more-apps list. Gson stores and reads it by these field names.
 */
public class AdAppModel {
    private String app_icon;
    private String app_name;
    private String app_url;
    private String id;

    public String getApp_icon() {
        return app_icon;
    }

    public void setApp_icon(String app_icon) {
        this.app_icon = app_icon;
    }

    public String getApp_name() {
        return app_name;
    }

    public void setApp_name(String app_name) {
        this.app_name = app_name;
    }

    public String getApp_url() {
        return app_url;
    }

    public void setApp_url(String app_url) {
        this.app_url = app_url;
    }

    public void setId(String id) {
        this.id = id;
    }
}
