package com.ralleren.tvtwebaccess;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;

/**
 * This class extends the WebView.
 */
public class TVWebView extends WebView {
    // Class internal constants
    private static final String TAG = "TVWebView";
    /**
     * #URL is the placeholder for the refused address.
     */
    private static String refusalMessage = "Vous n'avez pas l'acc\u00e9s au site #URL";
    /**
     * Entries are compared as substrings of the lowercased host, so they must be lowercase to
     * match.
     */
    private static String[] authorizedSites = {};

    // Internal variables
    private Context context;
    /**
     * playCommandSent limits the video play() injection to once per page start; loadingFinished
     * and redirect let onPageFinished skip finishes that belong to a redirect.
     */
    private boolean playCommandSent = false;
    private boolean loadingFinished = true;
    private boolean redirect = false;
    private int errorCount = 0;
    private String mainPage = "";
    private String actualpage = "";

    /**
     * App-side list of finished URLs, separate from the WebView's own back/forward list; every
     * access synchronizes on it.
     */
    final ArrayList<String> history = new ArrayList<>();

    /**
     * This creates the WebView and initializes it.
     *
     * @param context activity context
     */
    public TVWebView(Context context) {
        super(context);

        this.context = context;
        // The context must be an Activity. The other constructors skip init, so they get no
        // settings or clients.
        init((Activity) context);

        this.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * This creates a WebView.
     *
     * @param context application context
     * @param attrs   attributes
     */
    public TVWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This creates a WebView.
     *
     * @param context      application context
     * @param attrs        attributes
     * @param defStyleAttr default style attribute
     */
    public TVWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * This creates a WebView.
     *
     * @param context      application context
     * @param attrs        attributes
     * @param defStyleAttr default style attribute
     * @param defStyleRes  default style resource
     */
    public TVWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * This function initializes the WebView settings.
     *
     * @param activity activity
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void init(final Activity activity) {
        // Clears the app-side URL list; this override does not clear the WebView's own history.
        clearHistory();

        //***** Initialize video display
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        else
            setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);

        // Opaque white.
        setBackgroundColor(Color.argb(0xff, 0xff, 0xff, 0xff));

        //***** Initialize settings
        WebSettings webSettings = this.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        webSettings.setDomStorageEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setBlockNetworkImage(false);
        webSettings.setLoadsImagesAutomatically(true);
        // Every load goes to the network, never to the cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Lets the injected play() call start a video without a user tap.
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setUserAgentString(TVUtils.getDesktopUserAgent());

        //***** Initialize display parameters
        // Add zoom controls to settings
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(true);

        setScrollbarFadingEnabled(false);
        setVerticalFadingEdgeEnabled(false);
        webSettings.setSupportZoom(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setUseWideViewPort(false);
        webSettings.setLoadWithOverviewMode(true);

        // Fullscreen: initial scale and TEXT_AUTOSIZING
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        // Initial scale in percent.
        this.setInitialScale(120);

        setClickable(true);
        requestFocus(View.FOCUS_DOWN);
        // Request focus on touch
        this.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();

                if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
                    if (!view.hasFocus())
                        view.requestFocus();
                }
                // Returns false so the WebView still handles the touch; the listener only makes
                // sure the view has focus.
                return false;
            }
        });
        this.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });

        setWebChromeClient(new WebChromeClient() {
            public boolean onConsoleMessage(ConsoleMessage cm) {
                TVLog.i(TAG, "In Web Page: " + cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
                // Returning false keeps the default console output as well.
                return false;
            }

            public void onShowCustomView(View view, CustomViewCallback callback) {
                TVLog.i(TAG, "onShowCustomView");
            }

            public void onHideCustomView() {
                TVLog.i(TAG, "onHideCustomView");
            }
        });

        // This subclass overrides shouldOverrideUrlLoading, so the base class's external-viewer
        // behaviour is never used by this view.
        this.setWebViewClient(new MyWebViewClient(activity) {
            static final String TAG = "TVWebView/webViewClient";

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                TVLog.i(TAG, "History Update: " + url + (isReload ? " (RELOAD)" : ""));
            }

            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                TVLog.e(TAG, "SSL ERROR: " + error.getPrimaryError() + " - " + error.toString() + " in" + error.getUrl());
                // Cancelling stops the load of a page with an invalid certificate.
                handler.cancel(); // refuse invalid certificates
            }

            // Two signatures receive errors from newer and older WebView implementations; both
            // count errors the same way.
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                TVLog.e(TAG, "ERROR: " + error.getErrorCode() + " - " + error.getDescription() + " in " + request.getUrl().toString());
                errorCount++;
            }

            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                TVLog.e(TAG, "ERROR: " + errorCode + " - " + description + " - " + failingUrl);
                errorCount++;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A navigation that starts before the previous page finished is treated as a
                // redirect.
                if (!loadingFinished) {
                    redirect = true;
                }

                TVLog.i(TAG, "UrlLoading: " + url + " redirect " + redirect);

                boolean load = false;
                // Check if URL is authorized (if table is empty, accept ALL URLs)
                if (TVWebView.authorizedSites.length > 0) {
                    try {
                        String value = new URL(url).getHost().toLowerCase();

                        for (int i = 0; i < TVWebView.authorizedSites.length; i++) {
                            if (value.contains(TVWebView.authorizedSites[i])) {
                                load = true;
                                break;
                            }
                        }
                    } catch (Exception e) {
                        // When the URL cannot be parsed, the whole lowercased URL text is matched
                        // instead of the host.
                        String msg = url.toLowerCase();

                        for (int i = 0; i < TVWebView.authorizedSites.length; i++) {
                            if (msg.contains(TVWebView.authorizedSites[i])) {
                                load = true;
                                break;
                            }
                        }
                    }
                } else
                    load = true;

                // Load only authorized URLs
                if (load) {
                    loadingFinished = false;
                    // Every allowed URL is loaded explicitly and true is returned, so the WebView
                    // never navigates by itself and refused URLs are simply not loaded.
                    view.loadUrl(url);
                } else
                    TVWebView.refusalMessage.replaceAll("#URL", url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                TVLog.i(TAG, "----- Web page started -----");
                // Per-page state resets at every page start.
                errorCount = 0;
                loadingFinished = false;
                playCommandSent = false;
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // After a redirect, one finish only clears the redirect flag; the next finish runs
                // the page-finished handling.
                if (!redirect)
                    loadingFinished = true;

                if (loadingFinished && !redirect) {
                    // Make WebView visible
                    setVisibility(View.VISIBLE);
                    TVUtils.setUIVisibility(view, false);

                    TVLog.i(TAG, "----- Web page finished -----");

                    // Only the first visit of a URL is recorded; later visits are not appended
                    // again.
                    if (!isInHistory(url)) {
                        addToHistory(url);
                        TVLog.i(TAG, "Adding to history (size " + getHistorySize() + "): " + url);
                    }
                    if (!playCommandSent) {
                        playCommandSent = true;
                        // mainPage keeps the first page that finished.
                        if (mainPage.isEmpty())
                            mainPage = url;
                        // Plays the first video element of the page, if there is one.
                        loadUrl("javascript:(function() { document.getElementsByTagName('video')[0].play(); })()");
                    }
                } else
                    redirect = false;

                super.onPageFinished(view, url);
            }
        });
    }

    /**
     * This method overrides WebView.loadUrl to remember the actual page.
     *
     * @param url URL to be loaded
     */
    @Override
    public void loadUrl(String url) {
        super.loadUrl(url);
        // javascript: calls leave actualpage unchanged.
        if (!url.startsWith("javascript:"))
            actualpage = url;
    }

    /**
     * This function returns the number of entries in the WebView history
     *
     * @return size of the WebView history.
     */
    public int getHistorySize() {
        int result;
        synchronized (history) {
            result = history.size();
        }
        return result;
    }

    /**
     * This function adds an URL to the WebView history
     *
     * @param url URL to be added to the WebView history.
     */
    public void addToHistory(String url) {
        synchronized (history) {
            history.add(url);
        }
    }

    /**
     * This function returns the previous URL in the list of URLs viewed in the WebView.
     *
     * @return previous URL in the WebView history or null
     */
    public String backInHistory() {
        String pastPage = null;

        synchronized (history) {
            // Needs at least two entries, otherwise it returns null and leaves the list unchanged.
            // It removes the current page and the page before it and returns the latter; that page
            // is recorded again when it finishes loading, because isInHistory no longer finds it.
            if (history.size() > 1) {
                // Remove last page from list
                history.remove(history.size() - 1);

                // Retrieve the previous page
                pastPage = history.get(history.size() - 1);

                // Remove last page from list
                history.remove(history.size() - 1);
            }
        }

        return pastPage;
    }

    /**
     * This function returns true if the page is already in the WebView history list or false if not.
     *
     * @param url URL to check
     * @return true if the page is already in the WebView history list or false if not.
     */
    public boolean isInHistory(String url) {
        int i;

        synchronized (history) {
            for (i = 0; i < history.size(); i++) {
                if (history.get(i).equals(url))
                    break;
            }
            // True only when the loop stopped early on a match.
            return (i != history.size());
        }
    }

    /**
     * @see WebView#clearHistory()
     */
    @Override
    public void clearHistory() {
        synchronized (history) {
            history.clear();
        }
    }

    /**
     * This class makes a weak reference to the activity context.
     */
    protected static class MyWebViewClient extends WebViewClient {
        protected WeakReference<Activity> activityRef;

        public MyWebViewClient(Activity activity) {
            this.activityRef = new WeakReference<Activity>(activity);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            try {
                Activity activity = activityRef.get();
                if (activity != null)
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (RuntimeException e) {
            }
            return true;
        }
    }
}
