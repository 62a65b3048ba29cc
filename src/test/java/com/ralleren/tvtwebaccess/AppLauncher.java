package com.ralleren.tvtwebaccess;

import static org.robolectric.Shadows.shadowOf;

import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start command: Robolectric hosts the app as Android would and this prints what the
 * screen holds. It asserts nothing; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void start() {
        ShadowLog.stream = System.out;
        FullscreenActivity activity = Robolectric.buildActivity(FullscreenActivity.class).setup().get();

        FrameLayout baseLayout = activity.findViewById(R.id.base_layout);
        TVWebView webView = (TVWebView) baseLayout.getChildAt(0);
        TextView banner = (TextView) baseLayout.getChildAt(1);
        System.out.println("Loaded page: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("User agent: " + webView.getSettings().getUserAgentString());
        System.out.println("Banner: " + banner.getText());
        System.out.println("Requested orientation: " + activity.getRequestedOrientation()
                + ", system UI visibility: 0x" + Integer.toHexString(baseLayout.getSystemUiVisibility()));
    }
}
