package com.pelnonix.utils;

import android.os.Environment;

public class Config {
    /** Download folder of the service APK. */
    public static final String SAVEPATH = Environment.getExternalStorageDirectory().getPath() + "/MJVR/";

    /** System property that points the app at another cloud server. */
    public static final String SERVER_PROPERTY = "cloudgame.server";

    public static String getServerUrl() {
        return System.getProperty(SERVER_PROPERTY, "https://cloud.example");
    }
}
