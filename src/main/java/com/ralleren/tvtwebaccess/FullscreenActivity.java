package com.ralleren.tvtwebaccess;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * This is the fullscreen activity of the application.
 */
public class FullscreenActivity extends AppCompatActivity {
    // Class internal constants
    private static final String TAG = "TVTWebAccess";

    // Internal variables
    FrameLayout baseLayout;

    /**
     * This creates the activity.
     *
     * @param savedInstanceState saved parameters
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new Intent(this, FullscreenActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Remove title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Window flags
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        // Keeps the screen on and lets the activity show over the lock screen and wake the
        // display.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // Must come before assistActivity, which reads the first child of the content frame.
        setContentView(R.layout.activity_fullscreen);

        baseLayout = findViewById(R.id.base_layout);

        FullScreenInputAssist.assistActivity(this);
     
        TVUtils.setDisplayOrientation(this, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * This function is called when the activity starts
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Coming back to the app keeps the web view and banner that the first start added.
        if (baseLayout.getChildCount() > 0)
            return;

        TVWebView myWebView = new TVWebView(this);
        baseLayout.addView(myWebView);

        myWebView.loadUrl("https://portal.example/WebAccess");

        //***** Create banner label
        TextView banner = new TextView(this);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        banner.setLayoutParams(layoutParams);
        // Set after the params are attached, which still works because the banner holds this same
        // object and layout happens later.
        layoutParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;

        String bannerText;
        // Any failure reading the package info only drops the version from the banner text.
        try {
            bannerText = "TVTWebAccess for Android" + " V" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            bannerText = "TVTWebAccess for Android";
        }

        // Text size is in scaled pixels, so dividing by density keeps the banner near 16 physical
        // pixels: density 2.0 gives 8, which is drawn about 16 pixels high at the default font
        // scale.
        float textSize = 16;
        float scale = getResources().getDisplayMetrics().density;
        textSize /= scale;

        banner.setTextSize(textSize);
        banner.setText(bannerText);
        banner.setTextColor(Color.GRAY);
        banner.setBackgroundColor(Color.TRANSPARENT);
        banner.setPadding(10, 10, 10, 10);
        // Added after the web view so it is drawn on top of it.
        baseLayout.addView(banner);
    }

    /**
     * This method is called after onCreate
     *
     * @param savedInstanceState saved parameters
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Runs after onCreate and onStart, when baseLayout is already set.
        super.onPostCreate(savedInstanceState);
        // Hide status bar
        TVUtils.setUIVisibility(baseLayout, false);
    }
}
