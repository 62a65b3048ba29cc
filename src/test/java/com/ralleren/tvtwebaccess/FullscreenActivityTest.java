/*
 * Tests the full-screen activity and its web view under Robolectric, with no real page ever
 * loaded. Before each test a freshly set-up activity is built, and its web view and version banner
 * are read as the first two children of the base layout. The WebViewClient that Robolectric
 * captured is then called directly to simulate page starts, redirects, finishes and errors. Where
 * the view keeps its state in private fields (errorCount, mProvider, mListenerInfo), the tests
 * reach them by reflection.
 */
package com.ralleren.tvtwebaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.webkit.WebViewProvider;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.Map;

/**
 * Jobs 1 to 9: the activity as Robolectric starts it from the manifest, and the web view it holds.
 */
@RunWith(RobolectricTestRunner.class)
public class FullscreenActivityTest {
    /**
     * Start address that the activity is expected to load on launch; several tests also use it as
     * the page being started and finished.
     */
    private static final String PORTAL = "https://portal.example/WebAccess";
    /**
     * Script URL that the client is expected to load after a tracked page finishes, so that the
     * first video on the page starts playing.
     */
    private static final String PLAY = "javascript:(function() { document.getElementsByTagName('video')[0].play(); })()";

    /**
     * The controller is kept, not just the activity, so that a test can drive pause, stop, restart
     * and resume later.
     */
    private ActivityController<FullscreenActivity> controller;
    private FullscreenActivity activity;
    private FrameLayout baseLayout;
    private TVWebView webView;
    private WebViewClient client;

    @Before
    public void startActivity() {
        // The static error history is cleared before the activity exists, so that entries logged
        // by earlier tests cannot inflate the count of three asserted in the error test.
        TVLog.resetHistory();
        // setup() runs create, start and resume, so the layout, the web view and its first load
        // are all in place when the test body runs.
        controller = Robolectric.buildActivity(FullscreenActivity.class).setup();
        activity = controller.get();
        baseLayout = activity.findViewById(R.id.base_layout);
        webView = (TVWebView) baseLayout.getChildAt(0);
        // Robolectric's shadow records the client that the activity installed, which lets tests
        // call its callbacks without a network.
        client = shadowOf(webView).getWebViewClient();
    }

    /**
     * Checks that both hiding flags are set; other flags such as immersive or layout flags are
     * ignored.
     */
    private static boolean barsHidden(View view) {
        int hidden = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        return (view.getSystemUiVisibility() & hidden) == hidden;
    }

    @Test
    public void startsFullScreenInPortrait() {
        int wanted = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
        // Masking with the wanted flags lets the window carry other flags without failing the
        // check, while any one of the four that is missing does fail it.
        assertEquals(wanted, activity.getWindow().getAttributes().flags & wanted);
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertTrue(barsHidden(baseLayout));
    }

    @Test
    public void loadsThePortalInAFullSizeWebView() {
        // The last loaded URL is the portal, so no other load followed the first one during setup.
        assertEquals(PORTAL, shadowOf(webView).getLastLoadedUrl());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, webView.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, webView.getLayoutParams().height);
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
        assertTrue(settings.getBuiltInZoomControls());
        assertEquals(TVUtils.getDesktopUserAgent(), settings.getUserAgentString());

        // Leaving the app and coming back keeps the one web view and banner.
        webView.loadUrl("https://portal.example/page");
        // A full leave-and-return cycle; the next checks prove that restart neither adds views nor
        // reloads the start page over the page the user had reached.
        controller.pause().stop().restart().resume();
        assertEquals(2, baseLayout.getChildCount());
        assertSame(webView, baseLayout.getChildAt(0));
        assertEquals("https://portal.example/page", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void showsTheVersionBannerOverTheWebView() {
        TextView banner = (TextView) baseLayout.getChildAt(1);
        assertEquals("TVTWebAccess for Android V1.0", banner.getText().toString());
        assertEquals(Gravity.RIGHT | Gravity.BOTTOM, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
        assertEquals(Color.GRAY, banner.getCurrentTextColor());
    }

    @Test
    public void resizesTheContentWhileMoreThanAQuarterIsHidden() {
        // The first child of android.R.id.content is the root of the activity's own layout, whose
        // height the resize logic is expected to change.
        View content = ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
        int full = content.getRootView().getHeight();
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());

        // Example with a full height of 800: the display shows 600, so exactly a quarter (200) is
        // hidden, which is not more than a quarter, and the height stays 800.
        display.setHeight(full - full / 4);
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(full, content.getLayoutParams().height);

        // With half hidden (400 of 800) the content height is expected to shrink to the visible
        // 400.
        display.setHeight(full / 2);
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(full / 2, content.getLayoutParams().height);

        // Once the display is whole again, the height goes back to full.
        display.setHeight(full);
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(full, content.getLayoutParams().height);
    }

    @Test
    public void loadsEveryLinkInTheSameView() {
        String link = "https://elsewhere.example/page";
        // Returning true means the client handles the link itself; it loads the link in this view,
        // and the next check shows that no external activity was started for it.
        assertTrue(client.shouldOverrideUrlLoading(webView, link));
        assertEquals(link, shadowOf(webView).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void finishedPageShowsRecordsAndPlaysOncePerStart() {
        webView.setVisibility(View.INVISIBLE);
        webView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        // The play script is expected only after a start followed by a finish, so the view is
        // first made invisible and the bars shown in order to prove that the finish undoes both.
        client.onPageStarted(webView, PORTAL, null);
        client.onPageFinished(webView, PORTAL);
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertTrue(barsHidden(webView));
        assertEquals(PLAY, shadowOf(webView).getLastLoadedUrl());

        // A finish that has no new start before it, as after the play script's own load, must not
        // run the script again; the history still holds a single entry.
        webView.loadUrl(PORTAL);
        client.onPageFinished(webView, PORTAL);
        assertEquals(PORTAL, shadowOf(webView).getLastLoadedUrl());
        assertEquals(1, webView.getHistorySize());

        // A new start re-arms the finish, so the play script is loaded once more.
        client.onPageStarted(webView, PORTAL, null);
        client.onPageFinished(webView, PORTAL);
        assertEquals(PLAY, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void skipsTheFinishOfARedirect() {
        String login = "https://portal.example/login";
        client.onPageStarted(webView, PORTAL, null);
        // Overriding to the login page between the start and the finish marks the portal load as a
        // redirect.
        client.shouldOverrideUrlLoading(webView, login);
        // The portal's finish is skipped: nothing is added to the history.
        client.onPageFinished(webView, PORTAL);
        assertEquals(0, webView.getHistorySize());

        // Only the redirect target's finish is recorded; the portal never enters the history.
        client.onPageFinished(webView, login);
        assertTrue(webView.isInHistory(login));
        assertFalse(webView.isInHistory(PORTAL));
    }

    @Test
    public void keepsAnAppSideHistory() {
        webView.addToHistory("https://portal.example/a");
        // With a single entry, back returns null and leaves that entry in place.
        assertNull(webView.backInHistory());
        assertEquals(1, webView.getHistorySize());

        webView.addToHistory("https://portal.example/b");
        webView.addToHistory("https://portal.example/c");
        assertTrue(webView.isInHistory("https://portal.example/b"));
        assertFalse(webView.isInHistory("https://portal.example/d"));
        // With a, b and c, back drops the current c and also removes and returns b, so only a
        // remains, which is why the size is 1 and b is no longer in the history.
        assertEquals("https://portal.example/b", webView.backInHistory());
        assertEquals(1, webView.getHistorySize());
        assertFalse(webView.isInHistory("https://portal.example/b"));

        webView.clearHistory();
        assertEquals(0, webView.getHistorySize());
    }

    @Test
    public void logsAndCountsPageErrorsAndCancelsSslErrors() throws InterruptedException {
        // The older form of onReceivedError with a code, a description and a URL; the next call
        // uses the newer form with request and error objects.
        client.onReceivedError(webView, -2, "host lookup failed", PORTAL);
        client.onReceivedError(webView, new Request(), new WebResourceError() {
            public int getErrorCode() { return -6; }
            public CharSequence getDescription() { return "connection refused"; }
        });
        boolean[] cancelled = {false};
        client.onReceivedSslError(webView, new SslErrorHandler() {
            public void cancel() { cancelled[0] = true; }
        }, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, PORTAL));

        assertTrue(cancelled[0]);
        // Both page errors are counted, while the SSL error is not counted, although it is logged
        // and cancelled.
        assertEquals(2, (int) ReflectionHelpers.getField(webView, "errorCount"));
        // The history fills on a thread of its own, so this polls every 10 ms for up to 500
        // rounds, about five seconds, until three entries (two page errors and the SSL error) are
        // present.
        for (int i = 0; i < 500 && TVLog.getHistory().size() < 3; i++)
            Thread.sleep(10);
        assertEquals(3, TVLog.getHistory().size());
        assertEquals("TVWebView/webViewClient", TVLog.getHistory().get(0).tag);

        // The chrome client forwards page console output to the TVWebView log tag with its line
        // and source.
        shadowOf(webView).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("hello", "page.js", 7, ConsoleMessage.MessageLevel.LOG));
        assertEquals("In Web Page: hello -- From line 7 of page.js", ShadowLog.getLogsForTag("TVWebView").get(0).msg);
    }

    @Test
    public void touchGivesTheWebViewFocus() {
        // Robolectric's WebView engine refuses focus; this one records the request instead.
        boolean[] focusRequested = {false};
        // The real engine provider and its view delegate are kept, so that every call except
        // requestFocus can be forwarded to them.
        WebViewProvider provider = ReflectionHelpers.getField(webView, "mProvider");
        WebViewProvider.ViewDelegate delegate = provider.getViewDelegate();
        ReflectionHelpers.setField(webView, "mProvider", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebViewProvider.class, WebViewProvider.ViewDelegate.class}, (proxy, method, args) -> {
                    // Returning the proxy as its own view delegate routes the view's requestFocus
                    // through this handler.
                    if (method.getName().equals("getViewDelegate"))
                        return proxy;
                    if (method.getName().equals("requestFocus"))
                        return focusRequested[0] = true;
                    // The call is sent to the provider or to the delegate, whichever interface
                    // declares the method, so the rest of the view keeps working.
                    return method.invoke(method.getDeclaringClass() == WebViewProvider.class ? provider : delegate, args);
                }));
        // The touch listener is read from View's private listener holder, because View has no
        // getter for it.
        View.OnTouchListener listener = ReflectionHelpers.getField(
                ReflectionHelpers.getField(webView, "mListenerInfo"), "mOnTouchListener");

        // A move does not ask for focus, and false lets every touch go on to the web view's own
        // handling.
        assertFalse(listener.onTouch(webView, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, 1, 0)));
        assertFalse(focusRequested[0]);
        assertFalse(listener.onTouch(webView, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
        assertTrue(focusRequested[0]);
    }

    /** A request for the newer form of onReceivedError. */
    private static class Request implements WebResourceRequest {
        /**
         * Only the URL and the main-frame flag carry meaning here; the rest are fixed values that
         * satisfy the interface.
         */
        public Uri getUrl() { return Uri.parse(PORTAL); }
        public boolean isForMainFrame() { return true; }
        public boolean isRedirect() { return false; }
        public boolean hasGesture() { return false; }
        public String getMethod() { return "GET"; }
        public Map<String, String> getRequestHeaders() { return null; }
    }
}
