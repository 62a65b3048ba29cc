package com.ralleren.tvtwebaccess;

import android.app.Activity;
import android.os.Environment;
import android.view.View;

/**
 * This class holds the helper functions shared by the activity, the WebView and the logger.
 */
public class TVUtils {
    // Class internal constants
    private static final String desktopUserAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";

    /**
     * This function sets the requested orientation of the activity.
     *
     * @param activity    activity to be oriented
     * @param orientation ActivityInfo screen orientation (0 = landscape, 1 = portrait)
     */
    public static void setDisplayOrientation(Activity activity, int orientation) {
        activity.setRequestedOrientation(orientation);
    }

    /**
     * This function shows or hides the status and navigation bars.
     *
     * @param view    view whose window is changed
     * @param visible true to show the bars, false to hide them (immersive, so they stay hidden)
     */
    public static void setUIVisibility(View view, boolean visible) {
        if (visible)
            view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        else
            view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * This function returns the user agent of a desktop browser, so that sites serve their desktop pages.
     *
     * @return desktop user agent string
     */
    public static String getDesktopUserAgent() {
        return desktopUserAgent;
    }

    /**
     * This function returns the path of the external storage directory.
     *
     * @return path of the external storage directory
     */
    public static String getStorageDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
