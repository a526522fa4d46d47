/*
 * Shows the review web page in a WebView and reports how it ended through two flags the owner
 * reads after dismissal: a sent review or a clicked deep link. The close button, and back from the
 * first page, cancel with both flags false. The owner must forward its activity's onResume,
 * onPause and configuration changes, which the dialog passes on to the WebView and the window.
 */
package com.zalvovan.uiview.gamereview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.uiview.GameReviewViewConfiguration;
import com.zalvovan.util.Utils;

/**
 * Full-screen web dialog on the review server's consult page, with a close button. The page
 * signals through zalvovan:// links: zalvovan://gamereview/sent once the review was sent, which
 * closes the dialog as sent; any other such link is a deep link clicked, started and closing the
 * dialog.
 */
public class ReviewDialog extends Dialog {
    private static final String TAG = ReviewDialog.class.getName();
    static final String SENT_HOST = "gamereview";
    static final String SENT_PATH = "/sent";

    private final Activity activity;
    private final String url;
    private WebView webView;
    private int systemUiVisibility;

    /**
     * Set only in shouldOverrideUrlLoading, each just before the dialog dismisses itself.
     */
    private boolean isSendReview;
    private boolean isClickDeepLink;

    public ReviewDialog(Activity activity, int theme, String url, GameReviewViewConfiguration configuration, UIView.UIViewListener listener) {
        super(activity, theme);

        // requestFeature runs before onCreate's setContentView, as Android requires; the
        // activity's flags are copied so the dialog keeps the game's bars.
        Window window = getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            systemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
            window.getDecorView().setSystemUiVisibility(systemUiVisibility);
        }
        this.activity = activity;
        this.url = url;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = activity.getApplicationContext();
        setContentView(Utils.getLayoutId(context, "nm_gamereview_web"));

        findViewById(Utils.getViewId(context, "nm_gamereview_web_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        webView = (WebView) findViewById(Utils.getViewId(context, "nm_gamereview_webview"));
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                // Returning false lets the WebView load links of any other scheme, such as https,
                // itself.
                if (!GameReviewDeepLinkManager.SCHEME.equals(uri.getScheme())) {
                    return false;
                }
                if (SENT_HOST.equals(uri.getHost()) && SENT_PATH.equals(uri.getPath())) {
                    Log.i(TAG, "review sent");
                    isSendReview = true;
                } else {
                    isClickDeepLink = true;
                    GameReviewDeepLinkManager.startDeepLink(uri);
                }
                // Both zalvovan cases close the dialog and return true, so the WebView never tries
                // to load the custom scheme.
                dismiss();
                return true;
            }
        });
        webView.loadUrl(url);
    }

    public boolean getIsSendReview() {
        return isSendReview;
    }

    public boolean getIsClickDeepLink() {
        return isClickDeepLink;
    }

    /**
     * webView stays null until onCreate runs, so these calls do nothing for a dialog not yet
     * shown.
     */
    public void onResume() {
        if (webView != null) {
            webView.onResume();
        }
    }

    public void onPause() {
        if (webView != null) {
            webView.onPause();
        }
    }

    /**
     * Fits the window to the screen again after a rotation.
     */
    public void onConfigurationChanged() {
        if (getWindow() != null) {
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through the page history first and closes the dialog only from the first
        // page.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && getWindow() != null) {
            getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);
        }
    }
}
