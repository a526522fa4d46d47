/*
 * Shows a crash-report consent dialog and an optional web page with more information, and reports
 * the user's answer. start computes the theme, the localized page URL and the screen orientation
 * once. It then listens for configuration-change broadcasts and, when the context allows it, for
 * activity lifecycle events. Both dialogs are built and shown on the UI thread. agreementShown and
 * webShown are false while a dialog waits for the user, and that flag is what makes a rotation or
 * a recreated activity show it again. An answer calls the listener and dismissAll, which tears
 * everything down; the HTTP methods send or query the stored agreement through ReportSender.
 */
package net.zalvovan.crash.impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.zalvovan.crash.CrashReporter;
import net.zalvovan.crash.impl.CrashReportUtils.ReflectionUtils;
import net.zalvovan.crash.impl.CrashReportUtils.ResourceUtils;
import net.zalvovan.crash.impl.CrashReportUtils.UiUtils;

import org.json.JSONException;
import org.json.JSONObject;

class CrashPopupController extends BaseComponent implements Application.ActivityLifecycleCallbacks {

    private enum Orientation {
        PORTRAIT,
        LANDSCAPE
    }

    /**
     * cancel is true when the user declined or backed out of the dialog, and false when they chose
     * to send.
     */
    interface AgreementListener {
        void onResult(boolean cancel);
    }

    private Context context;
    private CrashReportComponent config;
    private AlertDialog agreementDialog;
    private AgreementListener listener;

    private BroadcastReceiver rotationReceiver;
    private IntentFilter configFilter = new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED);
    private Orientation orientation;

    /**
     * True means no answer is pending: it starts true, becomes false right after the agreement
     * dialog is shown, and returns to true when the user answers or cancels. The rotation and
     * recreation paths re-show the dialog only while this is false.
     */
    private AtomicBoolean agreementShown = new AtomicBoolean(true);
    /**
     * Same meaning for the web dialog, but only its cancel listener sets it back to true.
     */
    private AtomicBoolean webShown = new AtomicBoolean(true);

    /**
     * Set by start from the hosting window; 0 and the empty url remain only when start returns
     * early.
     */
    private int themeId = 0;
    private String url = "";
    private CrashWebDialog webDialog;

    /**
     * Fails fast with an exception when there is no context or ReflectionUtils.isAvailable rejects
     * the config, so later methods can dereference both fields.
     */
    CrashPopupController(Context context, CrashReportComponent config) throws Exception {
        if (context == null || !ReflectionUtils.isAvailable(config)) {
            throw new Exception("Invalid construct arguments.");
        }

        this.context = context;
        this.config = config;
        this.enabled.set(true);
    }

    @Override
    public void start() {
        // With the agreement popup disabled nothing is registered or computed, and themeId and url
        // keep their defaults.
        if (!config.isAgreementPopupEnabled()) {
            return;
        }

        // Activity lifecycle callbacks exist only from API 14; below that no recreation tracking
        // is done, though the rotation receiver is still registered. The callbacks always go to
        // the Application, whether the context is an Activity or the Application itself.
        if (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT) {
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                Application application = activity.getApplication();
                application.registerActivityLifecycleCallbacks(this);
            } else if (context instanceof Application) {
                Application application = (Application) context;
                application.registerActivityLifecycleCallbacks(this);
            } else {
                Logger.warn("context is not instance of Activity(Application). System Monitoring is not supported.");
            }
        }

        // getThemeId reads the window of an Activity; any other context gets the plain theme.
        // themeId, url and orientation are computed once here and not refreshed later.
        themeId = getThemeId();
        url = buildUrl();
        orientation = currentOrientation();

        // Registration is posted to the UI thread, so it may complete after start returns.
        registerRotationReceiver();
    }

    /**
     * A null argument is ignored, so once set the listener cannot be cleared through this method.
     */
    void setListener(AgreementListener l) {
        if (l != null) {
            listener = l;
        }
    }

    /**
     * The receiver object is created once and reused, so each registration, from start and from
     * every onActivityCreated, uses the same instance on whatever context is current when the
     * runnable runs. On each configuration broadcast it re-reads the display rotation and calls
     * onOrientationChanged only when the portrait or landscape class changes; for example
     * ROTATION_0 to ROTATION_180 stays PORTRAIT and re-shows nothing.
     */
    private void registerRotationReceiver() {

        UiUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (rotationReceiver == null) {
                    rotationReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            final WindowManager mWindowManager =
                                    (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                            final int rotation = mWindowManager.getDefaultDisplay().getRotation();
                            final Orientation o = orientationFor(rotation);
                            if (orientation != o) {
                                orientation = o;
                                onOrientationChanged();
                            }
                        }
                    };
                }
                context.registerReceiver(rotationReceiver, configFilter);
            }
        });
    }

    /**
     * unregisterReceiver throws IllegalArgumentException when the receiver is not registered on
     * that context, for example when it was already unregistered; that exception is swallowed
     * here.
     */
    private void unregisterRotationReceiver() {
        UiUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    context.unregisterReceiver(rotationReceiver);
                } catch (IllegalArgumentException e) {
                    // ignore exception
                }
            }
        });
    }

    /**
     * Reads FLAG_FULLSCREEN from the activity's window attributes: with the bit set the web dialog
     * gets the full-screen no-title theme, otherwise the plain no-title theme.
     */
    private int getThemeId() {
        if (!(context instanceof Activity)) {
            return android.R.style.Theme_NoTitleBar;
        }
        final Activity activity = ((Activity) context);
        final boolean isFullScreen = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN;

        int id;
        if (isFullScreen) {
            id = android.R.style.Theme_NoTitleBar_Fullscreen;
        } else {
            id = android.R.style.Theme_NoTitleBar;
        }
        return id;
    }

    /**
     * Builds sendInfoUrl plus an lcLocale query parameter from the default locale. A language
     * containing zh maps to zh plus the lowercased country when that country equals the one of
     * Locale.SIMPLIFIED_CHINESE, and to zh-tw for any other country. Indonesian, which Java
     * reports with the legacy code in, becomes id, and other languages are sent without a country.
     * Examples: zh_CN gives ?lcLocale=zh-cn, zh_HK gives zh-tw, in_ID gives id, en_US gives en.
     */
    private String buildUrl() {
        Locale locale = Locale.getDefault();
        String sendInfoUrl = config.getSendInfoUrl();
        String lan = locale.getLanguage();
        String country = "";

        if (lan.contains("zh")) {
            if (locale.getCountry().equals(Locale.SIMPLIFIED_CHINESE.getCountry())) {
                country = locale.getCountry().toLowerCase();
            } else {
                country = "tw";
            }
        } else if (lan.contains("in")) {
            lan = "id";
        }

        StringBuilder urlLang = new StringBuilder();
        if (!TextUtils.isEmpty(country)) {
            urlLang.append(lan);
            urlLang.append("-");
            urlLang.append(country);
        } else {
            urlLang.append(lan);
        }

        return sendInfoUrl + "?lcLocale=" + Uri.encode(urlLang.toString());
    }

    private Orientation currentOrientation() {
        final WindowManager mWindowManager =
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final int rotation = mWindowManager.getDefaultDisplay().getRotation();
        return orientationFor(rotation);
    }

    /**
     * ROTATION_0 and ROTATION_180 count as portrait, ROTATION_90 and ROTATION_270 as landscape;
     * rotation is measured from the display's natural orientation.
     */
    private Orientation orientationFor(final int rotation) {
        return rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180 ?
                Orientation.PORTRAIT : Orientation.LANDSCAPE;
    }

    /**
     * Rebuilds whichever dialog still awaits an answer, so it is laid out again for the new
     * orientation; a dialog whose flag is true stays closed.
     */
    private void onOrientationChanged() {
        if (!agreementShown.get()) {
            showAgreementDialog();
        }

        if (!webShown.get()) {
            showWebDialog();
        }
    }

    /**
     * Clearing both references keeps onActivityCreated from re-showing them. This also stops
     * listening for rotation and for the activities' lifecycle.
     */
    private void dismissAll() {
        if (agreementDialog != null) {
            if (agreementDialog.isShowing()) {
                agreementDialog.dismiss();
            }
            agreementDialog = null;
        }

        if (webDialog != null) {
            if (webDialog.isShowing()) {
                webDialog.dismiss();
            }
            webDialog = null;
        }

        unregisterRotationReceiver();
        ((Application) context.getApplicationContext()).unregisterActivityLifecycleCallbacks(this);
    }

    /**
     * Runs for every activity the application creates, not only the one that hosted the dialogs.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // The new activity, e.g. the one recreated after a rotation, hosts the dialogs from now on.
        context = activity;
        registerRotationReceiver();

        // After recreation, a dialog is re-shown on it only if it still exists and its answer is
        // still pending.
        if (agreementDialog != null && !agreementShown.get()) {
            showAgreementDialog();
        }

        if (webDialog != null && !webShown.get()) {
            showWebDialog();
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    /**
     * Dismisses both dialogs so they do not outlive their activity's window, but keeps the
     * references and pending flags that onActivityCreated needs to re-show them. This runs for
     * every destroyed activity of the application.
     */
    @Override
    public void onActivityDestroyed(Activity activity) {
        unregisterRotationReceiver();

        if (webDialog != null) {
            webDialog.dismiss();
        }
        if (agreementDialog != null) {
            agreementDialog.dismiss();
        }
    }

    /**
     * Replaces any showing agreement dialog with a freshly built one on the current context, which
     * is what lets a rotation or recreation re-show it. Each of the three exits (cancel, send,
     * do-not-send) reports to the listener, marks the answer as given and calls dismissAll.
     */
    void showAgreementDialog() {
        UiUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Read once per build, so a config change takes effect the next time the dialog is
                // built.
                final boolean isEnabledMoreInfo = config.isMoreInfoAgreementEnabled();

                if (agreementDialog != null && agreementDialog.isShowing()) {
                    agreementDialog.dismiss();
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View dialogView = inflater.inflate(ResourceUtils.getLayoutId(context, "nm_crash_agreement_dialog"), null);

                builder.setView(dialogView);
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (listener != null) {
                            listener.onResult(true);
                        }
                        agreementShown.set(true);
                        dismissAll();
                    }
                });
                // Send: a checked box stores the always-agree choice locally at once and also
                // reports it to the server. The server reply stores it again only on errorCode 0.
                builder.setPositiveButton(ResourceUtils.getStringId(context, "crash_popup_send"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        CheckBox checkBox = ((CheckBox) dialogView.findViewById(ResourceUtils.getViewId(context, "nm_crash_alert_checkbox")));
                        if (checkBox != null && checkBox.isChecked()) {
                            updateAgreementStatus(true);
                            config.setAlwaysAgreement(true);
                        }

                        if (listener != null) {
                            listener.onResult(false);
                        }
                        agreementShown.set(true);
                        dismissAll();
                    }
                });
                // Declining reports cancel=true, the same result as backing out of the dialog.
                builder.setNegativeButton(ResourceUtils.getStringId(context, "crash_popup_do_not_send"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (listener != null) {
                            listener.onResult(true);
                        }
                        agreementShown.set(true);
                        dismissAll();
                    }
                });
                agreementDialog = builder.create();
                // The title, message, privacy link and checkbox label are filled in when the
                // dialog is shown, and each view is skipped if the layout lacks it. Without
                // more-info enabled the privacy text is hidden instead of opening the web dialog.
                agreementDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {

                        TextView titleTextView = ((TextView) agreementDialog.findViewById(ResourceUtils.getViewId(context, "nm_crash_alert_title")));
                        if (titleTextView != null) {
                            titleTextView.setText(ResourceUtils.getStringId(context, "crash_popup_title"));
                        }

                        TextView messageTextView = ((TextView) agreementDialog.findViewById(ResourceUtils.getViewId(context, "nm_crash_alert_content")));
                        if (messageTextView != null) {
                            messageTextView.setText(ResourceUtils.getStringId(context, "crash_popup_message"));
                        }

                        TextView moreInfoTextView = ((TextView) agreementDialog.findViewById(ResourceUtils.getViewId(context, "nm_crash_alert_privacy")));
                        if (moreInfoTextView != null) {
                            moreInfoTextView.setText(ResourceUtils.getStringId(context, "crash_popup_privacy"));
                            if (isEnabledMoreInfo) {
                                moreInfoTextView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Logger.debug("show more clicked");
                                        showWebDialog();
                                    }
                                });
                            } else {
                                moreInfoTextView.setVisibility(View.GONE);
                            }
                        }

                        CheckBox checkBox = ((CheckBox) agreementDialog.findViewById(ResourceUtils.getViewId(context, "nm_crash_alert_checkbox")));
                        if (checkBox != null) {
                            checkBox.setText(ResourceUtils.getStringId(context, "crash_popup_checkbox"));
                        }
                    }
                });
                agreementDialog.setCancelable(true);
                agreementDialog.show();
                // Flagged pending only after show, so a re-show from rotation keeps the flag false
                // until the user answers.
                agreementShown.set(false);
            }
        });
    }

    /**
     * Always builds a new CrashWebDialog with the theme and URL fixed in start, replacing any
     * showing one. While it is still pending, a rotation or a recreated activity opens it again
     * and the page loads from the start.
     */
    private void showWebDialog() {

        UiUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webDialog != null && webDialog.isShowing()) {
                    webDialog.dismiss();
                }
                webDialog = new CrashWebDialog(context, themeId, url);

                webDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        webShown.set(true);
                    }
                });

                webDialog.show();
                webShown.set(false);
            }
        });
    }

    /**
     * Reports the user's choice to the agreement endpoint with the configured user id and game
     * code. The local always-agreement value is updated only when the HTTP call succeeds and the
     * JSON body has errorCode 0. A missing errorCode reads as -1 and is logged as a server error,
     * an unparseable body is dropped, and a failed HTTP response changes nothing.
     */
    void updateAgreementStatus(final boolean agreement) {
        if (!ReflectionUtils.isAvailable(config)) {
            return;
        }
        String agreementUrl = "";
        String accountId = "";
        String appId = "";

        if (ReflectionUtils.isAvailable(config)) {
            agreementUrl = config.getAgreementUrl();
            accountId = config.getUserId();
            appId = config.getGameCode();
        }

        ReportSender.sendAgreement(agreementUrl, accountId, appId, agreement, new HttpClient.ResponseCallback() {
            @Override
            public void onReceive(HttpResponse resp, Map<String, List<String>> headers, String responseString) {
                Logger.info("updateAgreementStatus onReceive, header : " + headers + ", response : " + responseString);

                boolean success = resp.isSuccess();

                try {
                    if (success) {
                        JSONObject json = new JSONObject(responseString);

                        int errorCode = json.optInt("errorCode", -1);
                        if (errorCode != 0) {
                            Logger.error("Server error(" + errorCode + ") : " + json.optString("errorMessage"));
                        } else {
                            config.setAlwaysAgreement(agreement);
                        }
                    }
                } catch (JSONException e) {
                    // ignore exception
                }
            }
        });
    }

    /**
     * Asks the server for the stored agreement and answers with onGet(success, status), where
     * status is true only when the HTTP call succeeded and the body parses with errorCode 0. For
     * example a successful response with body {"errorCode":5} gives onGet(true, false), and a
     * failed one gives onGet(false, false). No other field of the body is read.
     */
    void requestStatus(final CrashReporter.OnGetListener onGetListener) {
        HttpClient.ResponseCallback callback = new HttpClient.ResponseCallback() {
            @Override
            public void onReceive(HttpResponse resp, Map<String, List<String>> headers, String responseString) {
                boolean success = resp.isSuccess();
                boolean status = false;
                if (success) {
                    try {
                        JSONObject json = new JSONObject(responseString);
                        int errorCode = json.optInt("errorCode", -1);
                        if (errorCode == 0) {
                            status = true;
                        }
                    } catch (JSONException e) {
                        // ignore exception
                    }
                }
                onGetListener.onGet(success, status);
            }
        };
        ReportSender.requestAgreement(config.getAgreementUrl(), config.getUserId(), config.getGameCode(), callback);
    }

    /**
     * Same request as requestStatus, but the raw response goes to the caller's callback for its
     * own parsing.
     */
    void requestAgreement(HttpClient.ResponseCallback callback) {
        ReportSender.requestAgreement(config.getAgreementUrl(), config.getUserId(), config.getGameCode(), callback);
    }
}
