package net.zalvovan.crash.impl;

import android.content.Context;
import android.content.res.Resources;

import java.io.IOException;
import java.net.URL;

import net.zalvovan.crash.CrashReportConfig;
import net.zalvovan.crash.CrashReporter;

/**
 * The crash reporter behind CrashReporter and CrashReportConfiguration. initialize builds and
 * starts the components with the params of the settings file that ships in res/raw
 * (nm_crash_settings.json); the other calls go to the component that does the work, and are
 * dropped with a warning before initialize.
 */
public final class CrashReportCore {
    static final String VERSION = "v1.3.2";
    private static final String SETTINGS = "nm_crash_settings";
    /** The key under which CrashReportComponent.saveParam keeps the params. */
    private static final String PARAM_KEY = "CrashReport.Params";

    private static CrashReportCore instance;

    private CrashReportConfig config = new CrashReportConfig();
    private String userKey = "";
    private CrashReporter.OnCrashListener crashListener;

    private CrashReportComponent settings;
    private BreadcrumbRecorder breadcrumbs;
    private CrashLogUploader uploader;
    private CrashPopupController popup;
    private ExceptionHandlerComponent exceptionHandler;

    private CrashReportCore() {
    }

    public static synchronized CrashReportCore getInstance() {
        if (instance == null) {
            instance = new CrashReportCore();
        }
        return instance;
    }

    public String getVersion() {
        return VERSION;
    }

    public CrashReportConfig getConfig() {
        return config.clone();
    }

    public void initialize(Context context, String gameCode) {
        initialize(context, gameCode, config);
    }

    /**
     * Builds and starts, in order: the settings, the native support, the breadcrumbs, the log
     * uploader (which sends the app-load log), the agreement popup and the exception handler
     * (which sends what the last run left). Runs once per process.
     */
    public synchronized void initialize(Context context, String gameCode, CrashReportConfig config) {
        if (exceptionHandler != null) {
            Logger.warn("CrashReporter is already initialized.");
            return;
        }
        this.config = config;
        CrashReportUtils.SystemInfo.setTimeBase(System.currentTimeMillis(), System.nanoTime());
        try {
            CrashReportComponent.saveParam(context, PARAM_KEY, readSettings(context));
            settings = new CrashReportComponent(context, gameCode, CrashReportComponent.loadParamMap(context, PARAM_KEY), config, userKey);
            settings.initialize();

            CrashReportNDKSupport ndkSupport = new CrashReportNDKSupport(config.getNdkSupport());
            ndkSupport.initialize();

            breadcrumbs = new BreadcrumbRecorder(context, settings, ndkSupport);
            breadcrumbs.initialize();

            uploader = new CrashLogUploader(context, settings, ndkSupport, breadcrumbs);
            uploader.initialize();

            popup = new CrashPopupController(context, settings);
            try {
                popup.start();
            } catch (RuntimeException e) {
                // The reporter works on without the popup.
                Logger.warn("The agreement popup could not start : " + e);
            }

            exceptionHandler = new ExceptionHandlerComponent(context, settings, ndkSupport, breadcrumbs, uploader, popup);
            exceptionHandler.setOnCrashListener(crashListener);
            exceptionHandler.initialize();
        } catch (Exception e) {
            Logger.error("CrashReporter initializing failed : " + e.getMessage());
        }
    }

    private static String readSettings(Context context) throws IOException {
        Resources resources = context.getResources();
        return HttpClient.read(resources.openRawResource(resources.getIdentifier(SETTINGS, "raw", context.getPackageName())));
    }

    private boolean isReady() {
        if (exceptionHandler == null) {
            Logger.warn("CrashReporter is not initialized.");
            return false;
        }
        return true;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey == null ? "" : userKey;
        if (settings != null) {
            settings.setUserName(this.userKey);
        }
    }

    public String getUserKey() {
        return userKey;
    }

    public boolean didCrashOnLastLoad() {
        return settings != null && settings.didCrashOnLastSession();
    }

    public void setOnCrashListener(CrashReporter.OnCrashListener crashListener) {
        this.crashListener = crashListener;
        if (exceptionHandler != null) {
            exceptionHandler.setOnCrashListener(crashListener);
        }
    }

    public void logHandledException(Throwable throwable) {
        if (isReady()) {
            exceptionHandler.reportJavaException(throwable, CrashTypes.CrashCategory.JAVA_CHECKED);
        }
    }

    public void leaveBreadcrumb(String breadcrumb) {
        if (isReady()) {
            breadcrumbs.addBreadcrumb(breadcrumb, BreadcrumbRecorder.BreadcrumbEvent.BREADCRUMB_USER_DEFINED, null);
        }
    }

    /**
     * The request is logged as made responseTime ms ago, at its first try. The byte counts have
     * no place in the network event.
     */
    public void logNetworkRequest(String method, URL url, int responseTime, long bytesRead, long bytesSent, int responseCode, Exception error) {
        if (isReady()) {
            long creationTime = CrashReportUtils.SystemInfo.getSyncedTime(false) - responseTime;
            uploader.logHttpEvent(method, url, 0, creationTime, responseTime, responseCode, error);
        }
    }

    public void reportCustomLog(String logName, String logDescription) {
        if (isReady()) {
            exceptionHandler.reportCustomException(logName, logDescription, CrashTypes.CrashCategory.CUSTOM, null, null, -1);
        }
    }

    /**
     * The API's name is the report's name, the location its plugin type and the code its tag.
     */
    public void reportPlatformLog(String apiName, String errorLocation, int errorCode, String errorDescription) {
        if (isReady()) {
            exceptionHandler.reportCustomException(apiName, errorDescription, CrashTypes.CrashCategory.PLATFORM, null, errorLocation, errorCode);
        }
    }

    public void getAgreementFlag(CrashReporter.OnGetListener onGetListener) {
        if (isReady()) {
            popup.requestStatus(onGetListener);
        }
    }

    public void setAgreementFlag(boolean status) {
        if (isReady()) {
            popup.updateAgreementStatus(status);
        }
    }

    public boolean isNdkSupport() {
        return config.getNdkSupport();
    }

    public void setNdkSupport(boolean ndkSupport) {
        config.setNdkSupport(ndkSupport);
    }

    public void setUnityVersion(String unityVersion) {
        config.setUnityVersion(unityVersion);
    }

    public String getUnityScriptingBackend() {
        return config.getUnityScriptingBackend();
    }

    public void setUnityScriptingBackend(String scriptingBackend) {
        config.setUnityScriptingBackend(scriptingBackend);
    }
}
