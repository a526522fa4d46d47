/*
 * Collects crash-reporting data (an app-load record, crash logs, minimal crash records,
 * network-event logs and console files), stores it under the nmscrash folders of the app's files
 * directory and uploads it through ReportSender. initialize() must run first: it clears the load
 * folder, builds the three log records, uploads network files left by other sessions, saves this
 * run's network info for the next start, sends a console file and posts the app-load log. Until
 * that succeeds, every other public entry point logs a warning and returns a default. Network
 * events are written one file each and bundled to the latency URL, either at once or after a delay
 * the server sets. Two response callbacks change shared state from response headers: they can stop
 * network logging, set the retry delay, start a console logger, or mark the app-load upload as
 * failed so that sendPendingLoad resends the stored load file.
 */
package net.zalvovan.crash.impl;

import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;

class CrashLogUploader extends BaseComponent {

    /**
     * Created only by responseCallback when a Console-Tracking header asks for it, so it stays
     * null until then and flushConsole skips it.
     */
    private ConsoleLogger consoleLogger = null;
    private CrashReportComponent settings;

    /**
     * These three records are built in initialize and stay null before it runs; setSession checks
     * two of them for null for that reason.
     */
    private LogRecords.ApploadLog apploadLog;
    private LogRecords.CrashLog crashLogBuilder;
    private LogRecords.LatencyLog latencyLog;

    /**
     * Suffix for network log file names, formatted with at least three digits (7 gives "007", 1234
     * gives "1234"); each saved file takes the next value, starting at 0 for each instance.
     */
    private AtomicInteger fileCounter = new AtomicInteger();
    /**
     * True while a timer-delayed send is waiting; it is cleared when a send path gives up or the
     * latency response arrives, so that the next saved event can schedule a new send.
     */
    private AtomicBoolean latencyPending = new AtomicBoolean(false);

    private CrashReportNDKSupport ndkSupport;
    private BreadcrumbRecorder breadcrumbStore;
    /**
     * Set by responseCallback from the last app-load response code; sendPendingLoad resends only
     * while this is true.
     */
    private boolean apploadFailed = false;

    /**
     * Zero means each saved network event triggers a send at once; otherwise it holds the server's
     * Retry-When seconds times 1000, e.g. "30" gives 30000 ms.
     */
    private long retryDelayMs = 0;
    /**
     * Once a Retry-When "never" clears this flag, saveNetworkEvent stops writing events; nothing
     * in this class sets it back to true.
     */
    private AtomicBoolean networkLoggingEnabled = new AtomicBoolean(true);
    private AtomicBoolean apploadComplete = new AtomicBoolean(false);

    /**
     * Shared by sendApploadLog and sendPendingLoad, so both the first app-load upload and any
     * resend update the same failure flag and load folder.
     */
    private HttpClient.ResponseCallback responseCallback = new HttpClient.ResponseCallback() {
        @Override
        public void onReceive(HttpResponse response, Map<String, List<String>> headers, String body) {
            // The header value is lower-cased with the default locale, so "Never" and "NEVER" also
            // turn network logging off. Only a response without a Retry-When header marks the app
            // load as complete.
            if (( headers != null ) && (headers.get("Retry-When") != null )) {
                String value = headers.get("Retry-When").get(0);
                if ( !TextUtils.isEmpty(value) ) {
                    if (value.toLowerCase(Locale.getDefault()).equals("never")) {
                        setNetworkEnabled(false);
                    }
                }
            } else {
                apploadComplete.set(true);
            }
            // Console tracking is honoured only on ICE_CREAM_SANDWICH or later. "realtime" also
            // needs a console_udp host and port setting, and "file" needs a console_file URL,
            // otherwise no logger is started.
            if ( ( headers != null ) && (headers.get("Console-Tracking") != null ) && (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT) ) {
                String value = headers.get("Console-Tracking").get(0);
                if (!TextUtils.isEmpty(value)) {
                    if ( value.equals("realtime") ) {
                        String hostPort = settings.getParam("console_udp", null);
                        if (!TextUtils.isEmpty(hostPort)) {
                            consoleLogger = new ConsoleLogger(context, settings, ConsoleOptions.ConsoleMode.REALTIME, hostPort);
                            consoleLogger.start();
                        }
                    }
                    if ( value.equals("file") ) {
                        String url = settings.getParam("console_file", null);
                        if ( !TextUtils.isEmpty(url) ) {
                            consoleLogger = new ConsoleLogger(context, settings, ConsoleOptions.ConsoleMode.FILE, null);
                            consoleLogger.start();
                        }
                    }
                }

            }
            // A successful response empties the load folder, since its copy has now been
            // delivered. Any other code keeps the file for sendPendingLoad.
            if ( response.getResultCode() != HttpResponse.OK ) {
                apploadFailed = true;
            } else {
                apploadFailed = false;
                // clear load dir.
                clearLoadFiles();
            }
        }
    };

    /**
     * Only checks and stores its arguments: a null context or ndkSupport, or unavailable settings
     * or breadcrumb store, throws. The component stays disabled until initialize runs.
     */
    CrashLogUploader(Context context, CrashReportComponent settings, CrashReportNDKSupport ndkSupport, BreadcrumbRecorder breadcrumbStore) throws Exception {
        if (context == null || !CrashReportUtils.ReflectionUtils.isAvailable(settings) || ndkSupport == null || !CrashReportUtils.ReflectionUtils.isAvailable(breadcrumbStore)) {
            throw new Exception("Invalid construct arguments.");
        }

        this.context = context;
        this.settings = settings;
        this.ndkSupport = ndkSupport;
        this.breadcrumbStore = breadcrumbStore;
    }

    /**
     * @brief initialize the LogHandlerComponent
     */
    public void initialize() {
        // Calling initialize on an already enabled component does not reinitialize it; it disables
        // it. Any exception during setup also leaves it disabled.
        try {
            if (isEnabled()) {
                Logger.warn("Exception occurred during " + "BreadcrumbComponent" + " initializing. Exception Message : " + "Already enabled component.");
                disable();
            } else {
                // Old load files are removed before sendApploadLog writes this run's file, so
                // sendPendingLoad later finds only the current one.
                clearLoadFiles();
                apploadLog = new LogRecords.ApploadLog(settings, ndkSupport.isSupported());
                crashLogBuilder = new LogRecords.CrashLog(context, settings, ndkSupport.isSupported());
                latencyLog = new LogRecords.LatencyLog(context, settings, ndkSupport.isSupported());

                // Must run before the next line: the stale logs are sent with the network info
                // saved by the previous run, which the next line then overwrites with this run's
                // info.
                sendStaleNetworkLogs();
                settings.setPreviousNetworkInfo(latencyLog.getNetworkInfo());

                sendConsoleFiles();
                sendApploadLog();

                enabled.set(true);
                Logger.info(CrashLogUploader.class.getSimpleName() + " :::: Initializing Successfully Completed :::: ");
            }
        } catch (Exception e) {
            Logger.warn("Exception occurred during " + "LogHandlerComponent" + " initializing. Exception Message : " + e.getMessage());
            disable();
        }
    }

    /**
     * @brief disable the LogHandlerComponent's flag
     */
    public void disable() {
        // Only clears the flag; a running console logger or a scheduled latency timer is left as
        // it is.
        enabled.set(false);
    }

    void flushConsole() {
        if (!isEnabled()) {
            Logger.warn("LogHandlerComponent is not available.");
        } else {
            if (consoleLogger != null) {
                consoleLogger.flush();
            }
        }
    }

    /**
     * Returns true once a resend has been handed to ReportSender, not when it succeeds; the shared
     * responseCallback records the outcome. Nothing is sent unless the last app-load response was
     * not OK.
     */
    boolean sendPendingLoad() {
        if (!isEnabled()) {
            Logger.warn("LogHandlerComponent is not available.");
            return false;
        }

        if (apploadFailed) {
            String url = "";
            if (CrashReportUtils.ReflectionUtils.isAvailable(settings)) {
                url = settings.getAppLoadUrl();
            }
            if (TextUtils.isEmpty(url)) {
                Logger.warn("Invalid ApploadURL. Do nothing.");
                latencyPending.set(false);
                return false;
            }
            // The file stored here by writeLoadFile is already gzipped, so it is posted as read.
            File file = new File(context.getFilesDir(), "/nmscrash//load/");
            if (file.listFiles().length < 1) {
                return false;
            }
            // File.listFiles gives no order guarantee; since initialize clears the folder before
            // writing, normally only this run's file is present.
            File loadFile = file.listFiles()[0];
            byte[] payload = CrashReportUtils.FileUtils.readFileBytes(loadFile);
            ReportHeaders.Builder builder = new ReportHeaders.Builder();
            builder.setGameCode(settings.getGameCode());
            builder.setSessionKey(settings.getSessionId());
            builder.setAppVersion(settings.getAppVersion());
            // writeLoadFile names Flatbuffers files sessionKey + ".fbs", so the "fbs" marker in
            // the name chooses the content format header.
            if (loadFile.getName().contains("fbs")) {
                builder.setContentFormat(ReportHeaders.ContentFormat.FlatbuffersV2);
            } else {
                builder.setContentFormat(ReportHeaders.ContentFormat.Json);
            }
            ReportSender.send(url, "POST", payload, builder.build().buildHeaders(ReportHeaders.LogType.CommonLog), responseCallback);
            return true;
        }

        return false;
    }

    /**
     * Gathers device state, chooses a stack trace and error name by category, picks breadcrumbs
     * and an out-of-memory code, records all of it in the shared crashLogBuilder and serializes
     * it. Returns an empty array while disabled.
     */
    byte[] buildCrashLog(boolean isFlatbuffers, Context context, CrashTypes.CrashCategory category, long timestamp, Throwable exception, String nativeStackTrace, int crashType, String currentSession, String sdkVersion, String plgVersion, String plgType, int tag, String nativeErrorReason) {
        int logcatLines;
        String logcatSnippet = "";

        if (!isEnabled()) {
            Logger.warn("LogHandlerComponent is not available.");
            return new byte[0];
        }

        logcatLines = settings.getLogcatLineLimit();

        // Logcat lines are read only when the line limit is positive, the OS is JELLY_BEAN or
        // later and the config allows logcat reporting; otherwise the snippet stays "".
        if (logcatLines > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && settings.getConfigCopy().getLogcatLogReporting()) {
            logcatSnippet = CrashReportUtils.SystemInfo.readLogcat(logcatLines);
        }

        long totalPhysicalMemory = CrashReportUtils.SystemInfo.getTotalMemoryMb(context);
        long availablePhysicalMemory = CrashReportUtils.SystemInfo.getAvailableMemoryMb(context);
        long freeHeap = CrashReportUtils.SystemInfo.getFreeJavaHeapMb();
        long maxHeap = CrashReportUtils.SystemInfo.getMaxJavaHeapMb();
        long availableInternalStorageMem = CrashReportUtils.SystemInfo.getAvailableStorageMb(false);
        long totalInternalStorageMem = CrashReportUtils.SystemInfo.getTotalStorageMb(false);
        long availableExternalStorageMem = CrashReportUtils.SystemInfo.getAvailableStorageMb(true);
        long totalExternalStorageMem = CrashReportUtils.SystemInfo.getTotalStorageMb(true);
        long totalNativeHeap = Debug.getNativeHeapSize();
        long allocNativeHeapSize = Debug.getNativeHeapAllocatedSize();
        // Derived from the two Debug values, e.g. a 64 MB native heap with 48 MB allocated gives
        // 16 MB free (in bytes).
        long freeNativeHeap = totalNativeHeap - allocNativeHeapSize;
        String sim = settings.getCarrierCode();
        int batLevel = CrashReportUtils.SystemInfo.getBatteryPercent(context);
        int orientation = CrashReportUtils.SystemInfo.getScreenOrientation(context);

        String errorName = "N/A";
        String stackTrace = "";

        int stacktraceCategory = CrashTypes.CrashCategory.getCodeNumber(category);

        // CUSTOM and PLATFORM crashes take the exception message as the error name and the
        // caller's nativeStackTrace as is, so exception must not be null for them.
        if (CrashTypes.CrashCategory.CUSTOM.equals(category) || CrashTypes.CrashCategory.PLATFORM.equals(category)) {
            errorName = exception.getMessage();
            stackTrace = nativeStackTrace;
        } else {
            // A given exception wins. With no exception and no native text, buildStackTrace dumps
            // all threads for NDK and returns "" for other categories; otherwise the native text
            // is used.
            if (exception != null) {
                stackTrace = buildStackTrace(category, exception);
            } else if (TextUtils.isEmpty(nativeStackTrace)){
                stackTrace = buildStackTrace(category, null);
            }
            else {
                stackTrace = nativeStackTrace;
            }
            // An NDK crash keeps "N/A" unless a native error reason is given; every other category
            // here takes a summary extracted from the chosen stack trace.
            if (category == CrashTypes.CrashCategory.NDK) {
                if (!TextUtils.isEmpty(nativeErrorReason)) {
                    errorName = nativeErrorReason;
                }
            } else {
                errorName = CrashReportUtils.SystemInfo.extractErrorSummary(stackTrace);
            }
        }

        List<byte[]> breadcrumbs = new ArrayList<>();

        // Breadcrumbs of the current session are attached only for these six categories; any other
        // category, NDK included, sends none and empties the store.
        if (CrashTypes.CrashCategory.ANR.equals(category) || CrashTypes.CrashCategory.JAVA_CHECKED.equals(category)
                || CrashTypes.CrashCategory.UNITY_CHECKED.equals(category)
                || CrashTypes.CrashCategory.UNITY_UNCHECKED.equals(category)
                || CrashTypes.CrashCategory.CUSTOM.equals(category)
                || CrashTypes.CrashCategory.PLATFORM.equals(category)) {
            if (CrashReportUtils.ReflectionUtils.isAvailable(breadcrumbStore)) {
                breadcrumbs = breadcrumbStore.getBreadcrumbs(BreadcrumbRecorder.BreadcrumbType.CURRENT_SESSION_BREADCRUMB);
            } else {
                breadcrumbs = new ArrayList<byte[]>();
            }
        } else {
            breadcrumbStore.clear();
        }
        // The caller's crashType passes through unless overridden: an NDK crash with any crashType
        // other than -1 becomes the native OOM code, and a java.lang.OutOfMemoryError becomes the
        // VM OOM code.
        int oomType = crashType;
        if ((CrashTypes.CrashCategory.NDK.equals(category)) && (crashType != -1)) {
            oomType = CrashTypes.OomType.NATIVE_OUT_OF_MEMORY.code;
        } else if (exception != null && exception.getClass().getCanonicalName().equals("java.lang.OutOfMemoryError")) {
            oomType = CrashTypes.OomType.VM_OUT_OF_MEMORY.code;
        }

        crashLogBuilder.record(timestamp, oomType, stacktraceCategory, errorName, stackTrace, currentSession, breadcrumbs, availablePhysicalMemory, totalPhysicalMemory, freeHeap, maxHeap, availableInternalStorageMem, totalInternalStorageMem, availableExternalStorageMem, totalExternalStorageMem, totalNativeHeap, allocNativeHeapSize, freeNativeHeap, sim, batLevel, orientation, logcatSnippet, sdkVersion, plgVersion, plgType, tag);
        // The serialized format is chosen by the caller, not by ndkSupport.
        return isFlatbuffers ? crashLogBuilder.toFlatbuffers() : crashLogBuilder.toJson();
    }

    /**
     * Builds a small record from the game code and the given fields only, without touching
     * crashLogBuilder or reading device state; it still requires the component to be enabled.
     */
    byte[] buildMinimalLog(boolean isFlatbuffers, String appVersion, String crashType, long timestamp, String sessionKey) {
        if (!isEnabled()) {
            Logger.warn("LogHandlerComponent is not available.");
            return new byte[0];
        }

        int crashTypeCode = -1;
        // A non-numeric or null crashType leaves the crashTypeCode at -1.
        try {
            crashTypeCode = Integer.parseInt(crashType);
        } catch (NumberFormatException e) {
            // do nothing, crashTypeCode stays -1
        }
        LogRecords.CrashReportRecord logInfo = new LogRecords.CrashReportRecord(settings.getGameCode(), appVersion, crashTypeCode, timestamp, sessionKey, isFlatbuffers);
        return logInfo.toBytes();
    }

    /**
     * Splits the URL into protocol, host, path and query, and passes empty header fields and user
     * agent with the current network type; url must not be null.
     */
    void logHttpEvent(String method, URL url, int retryCount, long creationTimeInMillis,
                      long responseTimeInMillis, int responseCode, Exception exception) {
        if (!isEnabled()) {
            Logger.warn("LogHandlerComponent is not available.");
            return;
        }
        saveNetworkEvent(url.getProtocol(), url.getHost(), url.getPath(), url.getQuery(), method, responseCode, retryCount, responseTimeInMillis,
                creationTimeInMillis, exception, "", "", CrashReportComponent.getNetworkType());
    }

    /**
     * Synchronized on the same object as sendNetworkLogs, which runs on this thread when there is
     * no delay or on a timer thread otherwise, so file writes and bundling do not interleave.
     */
    synchronized boolean saveNetworkEvent(String protocol, String host, String path, String queryString, String method, int responseCode,
                                          int retryCount, long responseTime, long requestTime, Exception exception,
                                          String headerFields, String userAgent, String networkType) {
        if (!isEnabled()) {
            Logger.warn("LogHandlerComponent is not available.");
            return false;
        } else {
            // Events with 30000 or more retries, or arriving after the server said "never", are
            // not stored.
            if (isNetworkEnabled() && retryCount < 30000L) {
                String sessionKey = settings.getSessionId();

                if (TextUtils.isEmpty(sessionKey)) {
                    return false;
                } else {
                    // With an exception, the response code is replaced by the code ExceptionCodes
                    // maps to its class name, or 1 when the class is not mapped.
                    if (exception != null) {
                        Integer value = ExceptionCodes.codes.get(exception.getClass().getCanonicalName());
                        if (value != null) {
                            responseCode = value;
                        } else {
                            responseCode = 1;
                        }
                    }

                    // E.g. path "/a" with query "x=1" gives "/a?x=1"; a null query leaves "/a".
                    String queryParam = queryString == null?path:path + "?" + queryString;
                    LogRecords.NetworkEventLog networkLogData = new LogRecords.NetworkEventLog(protocol, host, queryParam, method, responseCode, "", retryCount, responseTime, requestTime, networkType, CrashReportUtils.SystemInfo.getSyncedTime(true), headerFields, userAgent, ndkSupport.isSupported());

                    if (CrashReportUtils.ReflectionUtils.isAvailable(breadcrumbStore)) {
                        breadcrumbStore.addBreadcrumb(null, BreadcrumbRecorder.BreadcrumbEvent.BREADCRUMB_NETWORK_EVENT, networkLogData);
                    }

                    byte[] networkLogBytes = networkLogData.toBytes();
                    if (networkLogBytes != null && networkLogBytes.length > 0) {
                        // Names look like sessionKey + ".fbs.003" or sessionKey + ".003". The
                        // "fbs" marker tells the send paths which format to expect, and the
                        // session key lets sendStaleNetworkLogs find files from other sessions.
                        File networkLogFile = ndkSupport.isSupported()?new File(context.getFilesDir(), "/nmscrash//network/" + sessionKey + ".fbs." + String.format("%03d", fileCounter.getAndIncrement())):new File(context.getFilesDir(), "/nmscrash//network/" + sessionKey + "." + String.format("%03d", fileCounter.getAndIncrement()));
                        try {
                            CrashReportUtils.FileUtils.writeFile(networkLogBytes, networkLogFile);
                            // Every stored event tries a send; sendNetworkLogs itself waits until
                            // enough files exist.
                            scheduleLatencySend();
                            return true;
                        } catch (IOException ex) {
                            Logger.warn("Error to save networkLogData!");
                            return false;
                        }
                    } else {
                        return false;
                    }
                }
            } else {
                return false;
            }
        }
    }

    /**
     * Because a length is never negative, only null data is skipped; an empty array still writes
     * an empty file. The name matches the "fbs" check in sendPendingLoad.
     */
    private void writeLoadFile(boolean isFlatbuffers, byte[] data) throws IOException {
        if (data != null && data.length >= 0 ) {
            String sessionKey = settings.getSessionId();
            CrashReportUtils.FileUtils.writeFile(data, isFlatbuffers ? new File(context.getFilesDir(), "/nmscrash//load/" + sessionKey + ".fbs") : new File(context.getFilesDir(), "/nmscrash//load/" + sessionKey));
        }
    }

    /**
     * The gzipped payload is written to the load folder before posting, so a failed upload leaves
     * a copy for sendPendingLoad. Returns true once the send is started.
     */
    private boolean sendApploadLog() {
        String url = "";
        if (CrashReportUtils.ReflectionUtils.isAvailable(settings)) {
            url = settings.getAppLoadUrl();
        }
        if (TextUtils.isEmpty(url)) {
            Logger.warn("Invalid ApploadURL. Do nothing.");
            return false;
        }
        byte[] rawData = apploadLog.toBytes();
        if (rawData == null || rawData.length <= 0) {
            return false;
        } else {
            byte[] payload = CrashReportUtils.SystemInfo.gzipBytes(rawData);
            try {
                writeLoadFile(ndkSupport.isSupported(), payload);
            } catch (IOException ex) {
                Logger.warn("Error to save ApploadLog");
                return false;
            }
            ReportHeaders.Builder builder = new ReportHeaders.Builder();
            builder.setGameCode(settings.getGameCode());
            builder.setSessionKey(settings.getSessionId());
            builder.setAppVersion(settings.getAppVersion());
            if (ndkSupport.isSupported()) {
                builder.setContentFormat(ReportHeaders.ContentFormat.FlatbuffersV2);
            } else {
                builder.setContentFormat(ReportHeaders.ContentFormat.Json);
            }
            ReportSender.send(url, "POST", payload, builder.build().buildHeaders(ReportHeaders.LogType.CommonLog), responseCallback);
            return true;
        }
    }

    // Delete all files in the apploadLog directory
    private void clearLoadFiles() {
        // Every entry is deleted and the results of delete are ignored.
        File[] fileList = new File(context.getFilesDir(), "/nmscrash//load/").listFiles();
        for (File f : fileList) {
            f.delete();
        }
    }

    /**
     * Sends nothing until at least networklog_count files (default 1) exist. With count 3 and a
     * listing a, b, c, d, it reads c, b, a, deletes a, b and c, and leaves d for the next bundle.
     */
    private synchronized void sendNetworkLogs() {
        int bundleCount = Integer.parseInt(settings.getParam("networklog_count", "1"));
        File[] files = listNetworkLogFiles();
        if (files.length < bundleCount) {
            latencyPending.set(false);
            return;
        }

        String url = "";
        if (CrashReportUtils.ReflectionUtils.isAvailable(settings)) {
            url = settings.getLatencyUrl();
        }
        if (TextUtils.isEmpty(url)) {
            latencyPending.set(false);
            Logger.warn("Invalid LatencyURL. Do nothing.");
            return;
        }
        List<byte[]> networkLogs = new ArrayList<>();
        for (int index = 0; index < bundleCount; index++) {
            // The format of every file in the bundle is judged by the first listed file's name.
            byte[] networkLog = CrashReportUtils.FileUtils.readFileBytes(files[bundleCount - 1 - index]);
            if (files[0].getName().contains("fbs")) {
                // Flatbuffers logs that fail validation are dropped from the payload but still
                // deleted below.
                if (FlatbuffersUtils.isValid(FlatbuffersUtils.Type.NETWORK_LOG_DATA, networkLog)) {
                    networkLogs.add(networkLog);
                }
            } else {
                networkLogs.add(CrashReportUtils.FileUtils.readFileBytes(files[bundleCount - 1 - index]));
            }
        }
        // The files read are deleted before the upload, so a failed send does not resend them.
        // Files past bundleCount stay for the next bundle.
        deleteFiles(Arrays.copyOf(files, bundleCount));

        // If every file was dropped, nothing is posted and the pending flag is released here,
        // because no response callback will clear it.
        if (networkLogs.size() == 0) {
            latencyPending.set(false);
            return;
        }
        // The shared latencyLog is reused, with its network logs replaced for each bundle.
        latencyLog.setNetworkLogs(networkLogs);

        postLatencyPayload(files[0].getName().contains("fbs"), latencyLog, true);
    }

    /**
     * isSessionValid chooses the header identity: current settings for this session's logs, or the
     * payload's own game code, session key and app version for stale logs from a previous run.
     * Flatbuffers is used only when NDK is supported and the caller asks for it; both formats are
     * gzipped.
     */
    private void postLatencyPayload(boolean isFlatbuffers, LogRecords.LatencyLog payload, boolean isSessionValid) {
        String url = "";
        if (CrashReportUtils.ReflectionUtils.isAvailable(settings)) {
            url = settings.getLatencyUrl();
        }
        if (TextUtils.isEmpty(url)) {
            latencyPending.set(false);
            Logger.warn("Invalid LatencyURL. Do nothing.");
            return;
        }
        // Handles the response to a latency log upload
        // Can set networkLoggingEnabled to false if the server responds with Never
        // Can set the retry delay if the server responds with a time specified
        HttpClient.ResponseCallback latencyResponseCallback = new HttpClient.ResponseCallback() {
            @Override
            public void onReceive(HttpResponse response, Map<String, List<String>> headers, String body) {
                if (( headers != null ) && (headers.get("Retry-When") != null )) {
                    String value = headers.get("Retry-When").get(0);
                    if ( !TextUtils.isEmpty(value) ) {
                        if (value.toLowerCase(Locale.getDefault()).equals("never")) {
                            setNetworkEnabled(false);
                        } else {
                            try {
                                // A non-numeric value resets the delay to 0, so later events go
                                // back to immediate sends.
                                retryDelayMs = Long.parseLong(value) * 1000;
                            } catch (NumberFormatException e) {
                                retryDelayMs = 0;
                            }
                        }

                    }
                }

                // Cleared on every response so the next saved event can schedule another delayed
                // send.
                latencyPending.set(false);
            }
        };

        ReportHeaders.Builder builder = new ReportHeaders.Builder();
        if (isSessionValid) {
            builder.setGameCode(settings.getGameCode());
            builder.setSessionKey(settings.getSessionId());
            builder.setAppVersion(settings.getAppVersion());
        } else {
            builder.setGameCode(payload.getGameCode());
            builder.setSessionKey(payload.getSessionKey());
            builder.setAppVersion(payload.getAppVersion());
        }
        byte[] payloadBytes;
        if (ndkSupport.isSupported() && isFlatbuffers) {
            builder.setContentFormat(ReportHeaders.ContentFormat.FlatbuffersV2);
            payloadBytes = CrashReportUtils.SystemInfo.gzipBytes(payload.toFlatbuffers());
        } else {
            builder.setContentFormat(ReportHeaders.ContentFormat.Json);
            payloadBytes = CrashReportUtils.SystemInfo.gzipBytes(payload.toJson());
        }
        ReportSender.send(url, "POST", payloadBytes, builder.build().buildHeaders(ReportHeaders.LogType.CommonLog), latencyResponseCallback);
    }

    /**
     * Keeps only the newest console file, moving it from the current to the last directory when needed,
     * and sends it to the console file URL
     */
    private void sendConsoleFiles(){
        String url = settings.getParam("console_file", null);
        if (TextUtils.isEmpty(url)) {
            return;
        }

        // When the current folder has files, all but the last listed are deleted, the last folder
        // is emptied and that file moves there before posting. With an empty current folder, the
        // last listed file in the last folder is resent after the others are deleted.
        File currDir = new File(context.getFilesDir(), "/nmscrash//console_current/");
        File lastDir = new File(context.getFilesDir(), "/nmscrash//console_last/");
        File[] currDirFile = currDir.listFiles();
        File[] lastDirFile = lastDir.listFiles();

        if (currDirFile != null && currDirFile.length > 0) {
            if (currDirFile.length > 1) {
                int index = 0;
                while (index < currDirFile.length - 1) {
                    CrashReportUtils.FileUtils.deleteFileIfReadable(currDirFile[index]);
                    index += 1;
                }
            }
            if (lastDirFile != null && lastDirFile.length > 0) {
                int index = 0;
                while (index < lastDirFile.length) {
                    CrashReportUtils.FileUtils.deleteFileIfReadable(lastDirFile[index]);
                    index += 1;
                }
            }

            File finalCurr = currDirFile[currDirFile.length - 1];
            File newLast = new File(context.getFilesDir(), "/nmscrash//console_last/" + finalCurr.getName() );
            // The rename result is not checked; newLast is posted either way.
            finalCurr.renameTo(newLast);

            StringBuilder consolePostUrl = new StringBuilder();
            String pathsep = "/";
            // The post URL is base + "/" + game code + "/android/" + user id.
            consolePostUrl.append(url).append(pathsep).append(settings.getGameCode()).append(pathsep).append("android").append(pathsep).append(settings.getUserId());

            ReportSender.send(consolePostUrl.toString(), newLast);
        } else if (lastDirFile != null && lastDirFile.length > 0) {
            if (lastDirFile.length > 1) {
                int index = 0;
                while (index < lastDirFile.length - 1) {
                    CrashReportUtils.FileUtils.deleteFileIfReadable(lastDirFile[index]);
                    index += 1;
                }
            }

            File oldLast = lastDirFile[lastDirFile.length - 1];

            StringBuilder consolePostUrl = new StringBuilder();
            String pathsep = "/";
            consolePostUrl.append(url).append(pathsep).append(settings.getGameCode()).append(pathsep).append("android").append(pathsep).append(settings.getUserId());

            ReportSender.send(consolePostUrl.toString(), oldLast);
        }

    }

    /**
     * With no delay, the bundle is sent on the calling thread. With a delay, getAndSet lets only
     * one timer wait at a time, and each timer starts its own Timer thread.
     */
    private void scheduleLatencySend() {
        TimerTask sendLogsTask = new TimerTask() {
            @Override
            public void run() {
                sendNetworkLogs();
            }
        };
        // Schedule task if there's no log sending in progress and retry delay is nonzero. While
        // a delayed send is pending, it takes this event with the others.
        if (retryDelayMs == 0) {
            sendNetworkLogs();
        } else if (!latencyPending.getAndSet(true)) {
            Timer timer = new Timer();
            timer.schedule(sendLogsTask, retryDelayMs);
        }
    }
    // Sends the network log files that don't match the current session together with the
    // previous session's network info, then deletes those files.
    private void sendStaleNetworkLogs() {
        // Without a session key, current files cannot be told from stale ones, so nothing is sent
        // or deleted.
        String sessionKey = settings.getSessionId();
        if ( TextUtils.isEmpty(sessionKey) ) {
            return;
        }
        File[] fileList = new File(context.getFilesDir(), "/nmscrash//network/").listFiles();
        List<File> fileArray = new ArrayList<File>();
        for (File f : fileList) {
            // Any file whose name contains the current key as a substring counts as this session's
            // and is kept.
            if (!f.getName().contains(sessionKey)) {
                fileArray.add(f);
            }
        }
        if ( fileArray.size() <= 0) {
            return;
        }

        File[] files = fileArray.toArray(new File[fileArray.size()]);

        List<byte[]> networkLogs = new ArrayList<>();

        for (File f : files) {
            byte[] networkLog = CrashReportUtils.FileUtils.readFileBytes(f);
            // Flatbuffers files ("fbs" in the name) that fail validation are left out of the
            // payload. JSON files are added as they are.
            if (!f.getName().contains("fbs") || FlatbuffersUtils.isValid(FlatbuffersUtils.Type.NETWORK_LOG_DATA, networkLog)) {
                networkLogs.add(networkLog);
            }
        }
        // Without saved network info from the previous run, or when that info fails to parse, the
        // stale files are not sent but are still deleted below.
        String latencyLogNetworkInfo = settings.getPreviousNetworkInfo();
        if (!TextUtils.isEmpty(latencyLogNetworkInfo)) {
            // The format of the whole stale payload is judged by the first stale file's name.
            boolean isFlatbuffers = fileArray.get(0).getName().contains("fbs");
            try {
                LogRecords.LatencyLog payload = new LogRecords.LatencyLog(latencyLogNetworkInfo);
                payload.setNetworkLogs(networkLogs);
                postLatencyPayload(isFlatbuffers, payload, false);
            } catch (JSONException ex) {
                // do nothing
            }
        }
        // Deletes every stale file, including invalid Flatbuffers ones left out of the payload.
        deleteFiles(fileArray.toArray(files));
    }

    /**
     * File.listFiles returns null when the folder cannot be listed; deleteFiles accepts null.
     */
    private File[] listNetworkLogFiles() {
        return new File(context.getFilesDir(), "/nmscrash//network/").listFiles();
    }

    private void deleteFiles(File[] files) {
        if (files == null) {
            return;
        }
        for (File file : files) {
            file.delete();
        }
    }

    private boolean isNetworkEnabled() {
        return networkLoggingEnabled.get();
    }
    /**
     * True after an app-load response that carried no Retry-When header.
     */
    public boolean isApploadComplete() {
        return apploadComplete.get();
    }

    private void setNetworkEnabled(boolean enable) {
        networkLoggingEnabled.set(enable);
    }

    /**
     * NDK gives a dump of all live threads, numbered from 1, with name, state and frames. Other
     * categories give the exception and each cause in the chain printed in turn, followed by the
     * same thread dump, but only when the exception has stack frames; otherwise the result is "".
     */
    private String buildStackTrace(CrashTypes.CrashCategory category, Throwable exception) {
        String stackTrace = "";
        if (CrashTypes.CrashCategory.NDK.equals(category)) {
            StringBuilder tempStackTrace = new StringBuilder();
            Map<Thread, StackTraceElement[]> threads = Thread.getAllStackTraces();
            if ( threads != null ) {
                int index = 1;
                for ( Map.Entry<Thread, StackTraceElement[]> thread : threads.entrySet() ) {
                    Thread t = thread.getKey();
                    tempStackTrace.append("Thread " + index + ":\n");
                    tempStackTrace.append("Thread Name : " + t.getName() + " / Thread state : " + t.getState().name() + "\n");
                    for (StackTraceElement element : t.getStackTrace()) {
                        tempStackTrace.append(element.toString() + "\n");
                    }
                    tempStackTrace.append("\n");
                    index++;
                }
            }
            stackTrace = tempStackTrace.toString();
        } else if (exception != null && exception.getStackTrace().length != 0) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            while ( exception != null ) {
                exception.printStackTrace(pw);
                exception = exception.getCause();
            }
            String cause = sw.toString();
            pw.close();
            StringBuilder tempStackTrace = new StringBuilder();
            tempStackTrace.append(cause);
            Map<Thread, StackTraceElement[]> threads = Thread.getAllStackTraces();
            if ( threads != null ) {
                tempStackTrace.append("\n");
                int index = 1;
                for ( Map.Entry<Thread, StackTraceElement[]> thread : threads.entrySet() ) {
                    Thread t = thread.getKey();
                    tempStackTrace.append("Thread " + index + ":\n");
                    tempStackTrace.append("Thread Name : " + t.getName() + " / Thread state : " + t.getState().name() + "\n");
                    for (StackTraceElement element : t.getStackTrace()) {
                        tempStackTrace.append(element.toString() + "\n");
                    }
                    tempStackTrace.append("\n");
                    index++;
                }
            }
            stackTrace = tempStackTrace.toString();
        }

        return stackTrace;
    }
    /**
     * Forwards the new session id to the latency and crash records once initialize has built them;
     * before that, it does nothing.
     */
    public void setSession(String id) {
        if (latencyLog != null) {
            latencyLog.setSession(id);
        }
        if (crashLogBuilder != null) {
            crashLogBuilder.setSession(id);
        }
    }
}
