/*
 * Keeps the activity's content child sized to the visible window area so an on-screen keyboard
 * does not cover it. A global layout listener runs the resize check on every layout pass. The
 * check measures the visible frame and, only when its height has changed since the last pass, sets
 * the child's layout height and requests a new layout.
 */
package com.ralleren.tvtwebaccess;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class FullScreenInputAssist {
    private View       mChildOfContent;
    /**
     * Starts at 0, so the first layout pass always sets a height.
     */
    private int        usableHeightPrevious;

    private FrameLayout.LayoutParams frameLayoutParams;

    // Static
    public static void assistActivity (Activity activity) {
        new FullScreenInputAssist(activity);
    }

    // Private constructor
    private FullScreenInputAssist(Activity activity) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        mChildOfContent = content.getChildAt(0);

        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
        frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
    }

    private void possiblyResizeChildOfContent() {
        int usableHeightNow = computeUsableHeight();
        if (usableHeightNow != usableHeightPrevious) {
            int rootViewHeight = mChildOfContent.getRootView().getHeight();
            // Over a quarter hidden counts as keyboard shown: root 1920 and usable 1000 give
            // hidden 920, above 480, so the height becomes 1000.
            int hiddenHeight = rootViewHeight - usableHeightNow;

            // More than a quarter of the screen is hidden
            if (hiddenHeight > (rootViewHeight/4)) {
                // keyboard probably just became visible
                frameLayoutParams.height = rootViewHeight - hiddenHeight;
            } else {
                // keyboard probably just became hidden
                frameLayoutParams.height = rootViewHeight;
            }
            mChildOfContent.requestLayout();
            // Storing the height makes the layout pass that requestLayout triggers find no change,
            // which ends the cycle.
            usableHeightPrevious = usableHeightNow;
        }
    }

    private int computeUsableHeight() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        return (r.bottom - r.top);
    }

}
