package net.zalvovan.crash;

import android.content.Context;

import java.net.URL;

import net.zalvovan.crash.impl.CrashReportCore;

/**
 * Crash Reporter<br/>
 * <br/>
 * Reports crash logs, handled exceptions, breadcrumbs, network requests and custom logs.<br/>
 * <br/>
 * ReportCustomLog : You can report a custom log.<br/>
 */
public final class CrashReporter {

    /**
     * Crash Reporter SDK Version
     *
     * @param nothing
     * @return Crash Reporter SDK Version
     * @description Get Crash Reporter SDK Version
     */
    public static String getVersion() {
        // Every method in this class forwards to the CrashReportCore singleton and adds no checks,
        // so null or empty arguments reach the core unchanged.
        return CrashReportCore.getInstance().getVersion();
    }

    /**
     * Get crash configuration.<br/>
     *
     * @param context   Application context
     * @return CrashReportConfiguration
     * @description
     * Please use {@link CrashReporter#getConfig()}, {@link CrashReporter#initialize(Context, String, CrashReportConfig)}
     */
    @SuppressWarnings("deprecation")
    public static CrashReportConfiguration getConfiguration(Context context) {
        // Each call initializes the legacy preferences again with the given context, then returns
        // the same shared instance.
        CrashReportConfiguration.getInstance().createConfiguration(context);
        return CrashReportConfiguration.getInstance();
    }

    /**
     * Get crash configuration.<br/>
     *
     * @param nothing
     * @return CrashReportConfig
     * @description
     * Get crash configuration.<br/>
     */
    public static CrashReportConfig getConfig() {
        // Needs no context, unlike getConfiguration.
        return CrashReportCore.getInstance().getConfig();
    }

    /**
     * Initialize Crash Reporter
     *
     * @param context   Application context
     * @param gameCode  Game code
     * @return nothing
     * @description Initialize Crash Reporter.<br/>
     */
    public static void initialize(Context context, String gameCode) {
        // This form passes no config; the three-argument form hands its config to the core as is.
        CrashReportCore.getInstance().initialize(context, gameCode);
    }

    /**
     * Initialize Crash Reporter
     *
     * @param context   Application context
     * @param gameCode  Game code
     * @param config    Crash report configuration.
     * @return nothing
     * @description Initialize Crash Reporter.<br/>
     */
    public static void initialize(Context context, String gameCode, CrashReportConfig config) {
        // setUnrealVersion on the config blanks its scripting backend, so set the backend after
        // the Unreal version before passing the config in.
        CrashReportCore.getInstance().initialize(context, gameCode, config);
    }


    /**
     * set user key to any value, e.g. the USN of the current user.<br/>
     *
     * @param userKey   User key
     * @return nothing
     * @description Set user key to any value, e.g. the USN of the current user.<br/>
     */
    public static void setUserKey(String userKey) {
        // Makes the same core call as the deprecated CrashReportConfiguration.setUserKey, so both
        // write to one place.
        CrashReportCore.getInstance().setUserKey(userKey);
    }

    /**
     * Check if the app crashed the last time it launched<br/>
     *
     * @param nothing
     * @return if crashed, return true
     * @description Check if the app crashed the last time it launched<br/>
     */
    public static boolean didCrashOnLastLoad() {
        return CrashReportCore.getInstance().didCrashOnLastLoad();
    }

    /**
     * Set the crash listener.
     * @param crashListener
     * @return nothing
     * @description Set the crash listener.
     */
    public static void setOnCrashListener(final OnCrashListener crashListener) {
        CrashReportCore.getInstance().setOnCrashListener(crashListener);
    }

    /**
     * Report an exception that you've caught<br/>
     *
     * @param throwable   exception (java.lang.Throwable)
     * @return nothing
     * @description Report an exception that you've caught<br/>
     */
    public static void logHandledException(final Throwable throwable) {
        CrashReportCore.getInstance().logHandledException(throwable);
    }

    /**
     * Set breadcrumb<br/>
     *
     * @param breadcrumb   Message
     * @return nothing
     * @description Set breadcrumb<br/>
     */
    public static void leaveBreadcrumb(final String breadcrumb) {
        CrashReportCore.getInstance().leaveBreadcrumb(breadcrumb);
    }


    /**
     * Log network request<br/>
     *
     * @param method   HTTP method.
     * @param url      The URL to call.
     * @param responseTime  Response time.
     * @param bytesRead   bytes read.
     * @param bytesSent   bytes sent.
     * @param responseCode    The response status code during the request.
     * @param error   Exception instance.
     * @return nothing
     * @description Log network request<br/>
     */
    public static void logNetworkRequest(final String method, final URL url, final int responseTime,
                                         final long bytesRead, final long bytesSent,
                                         final int responseCode, final Exception error) {
        // responseTime is an int while the byte counts are longs. All seven values are forwarded
        // without validation.
        CrashReportCore.getInstance().logNetworkRequest(method, url, responseTime, bytesRead, bytesSent, responseCode, error);
    }

    /**
     * Report Custom Log
     * 
     * @param logName
     *            Log name
     * @param logDescription
     *            Log description
     * @description 커스텀 로그를 보고
     */
    public static void reportCustomLog(String logName, String logDescription) {
        CrashReportCore.getInstance().reportCustomLog(logName, logDescription);
    }

    /**
     * Report platform errors<br/>
     *
     * @param apiName	   API name
     * @param errorLocation  Location where the error occurred
     * @param errorCode    Error code
     * @param errorDescription   Error description
     * @return nothing
     * @description Report platform errors<br/>
     */
    public static void reportPlatformLog(final String apiName,
            final String errorLocation,
            final int errorCode,
            final String errorDescription) {
        CrashReportCore.getInstance().reportPlatformLog(apiName, errorLocation, errorCode, errorDescription);
    }

    /**
     * Listener for {@link CrashReporter#getAgreementFlag(OnGetListener)}
     */
    public interface OnGetListener {

        /**
         * When the agreement's flag is gotten.
         *
         * @param isRequired flag consent required popup
         * @param isCurrentAgreed flag current consent user agreement
         */
        void onGet(boolean isRequired, boolean isCurrentAgreed);
    }

    /**
     * Get Crash agreement flag<br />
     * <br/>
     * 조회된 데이터를 아래의 리스너를 통해 전달한다.
     *
     * @param onGetListener 크래시 데이터를 전달 할 리스너
     */
    public static void getAgreementFlag(final OnGetListener onGetListener) {
        // The result arrives only through the listener; this call returns nothing.
        CrashReportCore.getInstance().getAgreementFlag(onGetListener);
    }

    /**
     * Set Crash agreement flag<br />
     * <br/>
     * @param status Flag current agreement flag
     */
    public static void setAgreementFlag(boolean status) {
        CrashReportCore.getInstance().setAgreementFlag(status);
    }

    /**
     * When crashes, custom action will be accomplished as defined by this listener
     */
    public interface OnCrashListener {
        /**
         * When crashes, this method will be executed.
         */
        void onCrash();
    }

}
