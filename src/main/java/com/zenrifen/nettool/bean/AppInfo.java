/*
 * A plain bean for the app's version code and name. A getter-based JSON writer such as fastjson
 * gives its keys as app_version_code and app_version_name, the form that appInfoThroughTheBridge
 * checks.
 */
package com.zenrifen.nettool.bean;

public class AppInfo {

    private int app_version_code;
    private String app_version_name;

    public int getApp_version_code() {
        return app_version_code;
    }

    public void setApp_version_code(int app_version_code) {
        this.app_version_code = app_version_code;
    }

    public String getApp_version_name() {
        return app_version_name;
    }

    public void setApp_version_name(String app_version_name) {
        this.app_version_name = app_version_name;
    }
}
