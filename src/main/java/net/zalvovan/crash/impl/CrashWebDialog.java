/*
 * Shows a web page inside a dialog whose window has no title and a transparent background, over a
 * dimmed layout with a colored stroke. onCreate builds a WebView in code, re-applies the default
 * locale to the resources, wires the views together through WebViewBinder and loads the URL.
 * PageLoadClient then watches the load. A load error, or no finished page within 10 seconds, hides
 * the page and shows an error view, and tapping that view reloads. The close button, a tap on the
 * frame and the back key with no history left all close the dialog through cancel.
 */
package net.zalvovan.crash.impl;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import net.zalvovan.crash.impl.CrashReportUtils.ResourceUtils;
import net.zalvovan.crash.impl.CrashReportUtils.UiUtils;

class CrashWebDialog extends Dialog {
    private FrameLayout contentLayout;
    private WebView webView;
    private Context context;
    private String url;
    private WebViewBinder binder;
    private PageLoadClient pageLoadClient;

    /**
     * Window features must be requested before any content is set, which is why this happens here,
     * ahead of the setContentView in onCreate; requestFeature after that throws. The transparent
     * background lets the layout draw its own dimming, and ADJUST_PAN pans the window instead of
     * resizing it when the soft keyboard opens.
     */
    CrashWebDialog(Context context, int theme, String url) {
        super(context, theme);

        Window window = this.getWindow();

        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }

        this.context = context;
        this.url = url;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupContent();
        if (null != webView) {
            webView.loadUrl(this.url);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    /**
     * Order matters: the layout must be set before WebViewBinder looks up its views, and
     * PageLoadClient copies the binder's views in its constructor, so it must be created after the
     * binder.
     */
    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    private void setupContent() {
        setContentView(ResourceUtils.getLayoutId(context, "nm_crash_webview_dimmed"));

        webView = new WebView(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(layoutParams);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setSupportMultipleWindows(true);
        } else {
            webSettings.setSupportMultipleWindows(false);
        }

        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);

        // Text zoom is pinned to 100 percent from API 15 up, so the system font scale does not
        // enlarge the page.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            webSettings.setTextZoom(100);
        }

        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        // Runs after the WebView is constructed and writes the default locale back into the
        // resources if they differ.
        applyLocale();

        contentLayout = new FrameLayout(context);
        FrameLayout.LayoutParams containerLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        contentLayout.setLayoutParams(containerLayoutParams);
        // contentLayout starts as a hidden black full-size layer; the binder moves it into the
        // nm_crash_webview_frame view.
        contentLayout.setBackgroundColor(Color.BLACK);
        contentLayout.setVisibility(View.GONE);

        binder = new WebViewBinder(context, this, webView, contentLayout);

        pageLoadClient = new PageLoadClient(binder);

        webView.setWebViewClient(pageLoadClient);
    }

    /**
     * Compares Locale.getDefault with the first locale of the resources' configuration by their
     * toString forms. On a mismatch it writes the default locale back and calls
     * updateConfiguration, so resources looked up afterwards follow the default locale. Example:
     * default ko_KR against configuration en_US differ, so the configuration becomes ko_KR. A
     * configuration with no locale compares as the empty string and is always overwritten.
     */
    @SuppressLint("ObsoleteSdkInt")
    private void applyLocale() {
        Locale appLocale = Locale.getDefault();
        if (null == appLocale) {
            return;
        }

        Configuration config = context.getResources().getConfiguration();
        if (null == config) {
            return;
        }

        Locale locale = null;
        // API 24 and later keep a locale list; earlier versions keep a single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList localeList = config.getLocales();
            if (0 < localeList.size()) {
                locale = localeList.get(0);
            }
        } else {
            locale = config.locale;
        }

        String localeString;
        if (null == locale) {
            localeString = "";
        } else {
            localeString = locale.toString();
        }

        if (!appLocale.toString().equals(localeString)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                config.setLocales(new LocaleList(appLocale));
            } else {
                config.locale = appLocale;
            }
            context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
        }
    }

    /**
     * Back walks the WebView history first and closes only when there is no earlier page.
     */
    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            closeDialog();
        }
    }

    /**
     * Drops the view references and stops the load timeout's timer. CrashPopupController creates
     * a new dialog for every show.
     */
    @Override
    public void dismiss() {
        if (pageLoadClient != null) {
            // Marked started, so a page start after this schedules nothing on the cancelled timer.
            pageLoadClient.pageStarted.set(true);
            pageLoadClient.timeoutTimer.cancel();
        }
        this.webView = null;
        this.contentLayout = null;
        super.dismiss();
    }

    /**
     * cancel rather than dismiss, so the dialog's OnCancelListener runs before it is dismissed.
     */
    private void closeDialog() {
        cancel();
    }

    /**
     * Finds the dialog's views by resource name and wires up their clicks, texts and stroke color;
     * views are bound only when a dialog is given.
     */
    private class WebViewBinder {
        private FrameLayout webContainer;
        private FrameLayout webFrame;
        private Context context;
        private CrashWebDialog dialog;
        private WebView webView;
        private LinearLayout titleBar;
        private TextView titleText;
        private Button closeButton;
        private View errorLayout;

        private WebViewBinder(Context context, CrashWebDialog dialog, WebView webView, FrameLayout contentLayout) {
            this.context = context;
            this.dialog = dialog;
            this.webView = webView;
            this.webFrame = contentLayout;

            if (dialog != null) {
                bindViews();
            }
        }

        private void bindViews() {
            // bindWebView runs last and moves the WebView and contentLayout into the layout.
            bindCloseButton();
            bindTitleBar();
            bindStrokeView();
            bindErrorLayout();
            bindWebView();
        }

        /**
         * Bind close button for closing dialog
         */
        private void bindCloseButton() {
            closeButton = (Button) dialog.findViewById(ResourceUtils.getViewId(context.getApplicationContext(), "nm_crash_webview_close"));
            if (closeButton != null) {
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.closeDialog();
                    }
                });
            }
        }

        /**
         * Bind title bar and its title text
         */
        private void bindTitleBar() {
            // An empty listener still makes the bar clickable, so taps on it are consumed there
            // instead of reaching views behind it. The bar is made visible only when it also
            // contains the title text view that PageLoadClient writes.
            titleBar = (LinearLayout) dialog.findViewById(ResourceUtils.getViewId(context.getApplicationContext(), "nm_crash_webview_titlebar"));
            if (titleBar != null) {
                titleBar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
                titleText = (TextView) dialog.findViewById(ResourceUtils.getViewId(context.getApplicationContext(), "nm_crash_webview_title"));
                if (titleText != null) {
                    titleBar.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Paints the title stroke and the dimmed area's border in the same color, and changes
         * nothing unless both views exist. Parsing the constant and the Color.rgb fallback give
         * the same color, so the catch blocks matter only if the string is edited. The dimmed
         * view's background must be a GradientDrawable, such as a shape drawable, or the cast
         * throws ClassCastException.
         */
        private void bindStrokeView() {
            View strokeView = dialog.findViewById(ResourceUtils.getViewId(context.getApplicationContext(), "nm_crash_webview_title_stroke_view"));
            if (strokeView == null) {
                return;
            }
            View dimmedStrokeView = dialog.findViewById(ResourceUtils.getViewId(context.getApplicationContext(), "nm_crash_webview_dimmed_stroke_view"));
            if (dimmedStrokeView == null) {
                return;
            }

            int strokeColor, strokeWidth;
            String color = "#FFCC00";  // default value
            strokeColor = Color.rgb(255, 204, 0);
            try {
                strokeColor = Color.parseColor(color);
            } catch (NumberFormatException e) {
                // nop
            } catch (IllegalArgumentException e) {
                // nop
            }
            strokeView.setBackgroundColor(strokeColor);

            strokeWidth = UiUtils.dpToPx(context, 6.0f);
            ((GradientDrawable) dimmedStrokeView.getBackground()).setStroke(strokeWidth, strokeColor);
        }

        /**
         * Bind error layout for notice network issue
         */
        private void bindErrorLayout() {
            // If the error layout's second child is a TextView, its text is replaced by the
            // localized network error string; a missing or empty string leaves the layout's own
            // text. A tap anywhere on the error layout reloads the page.
            errorLayout = dialog.findViewById(ResourceUtils.getViewId(context.getApplicationContext(), "nm_crash_webview_error_layout"));

            if (errorLayout != null) {
                if (((ViewGroup) errorLayout).getChildCount() >= 2) {
                    View v = ((ViewGroup) errorLayout).getChildAt(1);
                    if (v != null && v instanceof TextView) {
                        if (context != null) {
                            try {
                                String msg = context.getString(ResourceUtils.getStringId(context, "crash_popup_network_error"));
                                if (!TextUtils.isEmpty(msg)) {
                                    ((TextView) v).setText(msg);
                                }
                            } catch (Resources.NotFoundException e) {
                            }
                        }
                    }
                }
                errorLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (webView != null) {
                            webView.reload();
                        }
                    }
                });
            }
        }

        /**
         * Bind web view for drawing HTML contents.
         */
        private void bindWebView() {
            // A view can have only one parent, so the WebView and contentLayout are detached from
            // any earlier parent before being added, since addView would otherwise throw
            // IllegalStateException. The WebView goes in at index 0, so it is drawn beneath the
            // container's other children.
            webContainer = (FrameLayout) dialog.findViewById(ResourceUtils.getViewId(context.getApplicationContext(), "nm_crash_webview_webview"));
            if (webContainer != null) {
                if (this.webView != null) {
                    if (webView.getParent() != null) {
                        ((FrameLayout) webView.getParent()).removeView(webView);
                    }
                    webContainer.addView(webView, 0);
                }
                // A tap on the frame view itself closes the dialog through cancel.
                FrameLayout frameLayout = (FrameLayout) dialog.findViewById(ResourceUtils.getViewId(context.getApplicationContext(), "nm_crash_webview_frame"));
                frameLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.closeDialog();
                    }
                });

                if (frameLayout != null && this.webFrame != null) {
                    if (webFrame.getParent() != null) {
                        ((FrameLayout) webFrame.getParent()).removeView(webFrame);
                    }
                    frameLayout.addView(webFrame);
                }
            }
        }

        private FrameLayout getWebContainer() {
            return this.webContainer;
        }

        private TextView getTitleText() {
            return this.titleText;
        }

        private View getErrorLayout() {
            return this.errorLayout;
        }

        private WebView getWebView() {
            return this.webView;
        }
    }

    /**
     * Tracks page loading. An error flag set by onReceivedError or by the 10-second timeout
     * switches the dialog to the error layout. hasError is cleared when a page load starts, so a
     * reload after an error shows the page again.
     */
    private class PageLoadClient extends WebViewClient {
        private FrameLayout container;
        private View errorView;
        private WebView webView;
        private TextView titleView;
        private boolean hasError = false;
        /**
         * pageFinished is set once and never cleared, and it is read only by the timeout task.
         */
        private AtomicBoolean pageFinished = new AtomicBoolean(false);
        private AtomicBoolean pageStarted = new AtomicBoolean(false);

        /**
         * A TimerTask can be scheduled only once, hence the compareAndSet guard in onPageStarted.
         * The task runs on the timer thread, so visibility changes are posted to the UI thread.
         * dismiss cancels the timer.
         */
        private Timer timeoutTimer = new Timer();
        // Shows the error view when the page has not finished loading in time
        private TimerTask timeoutTask = new TimerTask() {
            @Override
            public void run() {
                // Runs once, 10000 ms after the first page start. Example: if the first page has
                // not finished by then, hasError becomes true, and while the error view is still
                // hidden updateVisibility is posted to the UI thread to swap the page for the
                // error view.
                if (!pageFinished.get()) {
                    hasError = true;
                    if (errorView != null && errorView.getVisibility() == View.GONE) {
                        UiUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateVisibility();
                            }
                        });
                    }
                }
            }
        };

        /**
         * Copies the binder's view references once, so a view missing from the layout stays null
         * here and updateVisibility then does nothing.
         */
        private PageLoadClient(WebViewBinder binder) {
            super();
            if (binder != null) {
                titleView = binder.getTitleText();
                webView = binder.getWebView();
                container = binder.getWebContainer();
                errorView = binder.getErrorLayout();
            }
        }

        /**
         * Every start, including a reload from the error view, refreshes the title from the
         * WebView; only the first start schedules the timeout.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            titleView.setText(view.getTitle());
            hasError = false;

            if (pageStarted.compareAndSet(false, true)) {
                timeoutTimer.schedule(timeoutTask, 10000L);
            }
        }

        /**
         * Returning the default, false, lets the WebView load the URL itself; the view is
         * remembered for updateVisibility.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            webView = view;
            return super.shouldOverrideUrlLoading(view, url);
        }

        /**
         * updateVisibility here shows the page, or the error view if this load was flagged by
         * onReceivedError.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            titleView.setText(view.getTitle());

            pageFinished.compareAndSet(false, true);

            updateVisibility();
            super.onPageFinished(view, url);
        }

        /**
         * Only sets the flag; the views switch on the next updateVisibility, from onPageFinished
         * or the timeout task.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            hasError = true;
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        /**
         * Needs all four views and changes nothing if any is missing. container is the
         * nm_crash_webview_webview holder found by the binder, not contentLayout. On error the
         * current load is also stopped.
         */
        private void updateVisibility() {
            if (container == null || webView == null || errorView == null || titleView == null) {
                return;
            }

            if (hasError) {
                container.setVisibility(View.GONE);
                webView.setVisibility(View.GONE);
                titleView.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
                webView.stopLoading();
            } else {
                container.setVisibility(View.VISIBLE);
                webView.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
            }
        }
    }
}
