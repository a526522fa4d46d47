/*
 * Catches uncaught Java exceptions, and native crashes through ndkSupport, and turns them into
 * crash logs with reportBuilder; it also builds logs for errors reported by hand (handled, Unity,
 * custom, platform and ANR). Fatal reports are written as files under dump_current, and a
 * serialized record of each is saved in config under reportId. Handled, custom and ANR reports are
 * uploaded at once instead. On initialize the class turns leftover "absent" dumps into stacktrace
 * files, retries uploads kept in dump_cached, and asks checkAgreementStatus whether pending files
 * may go. That step sends them at once or waits for an agreement server request or dialog, whose
 * listener later calls sendPendingReports. The tokens "fbs", "v2", "minimal" and "absent" in file
 * names choose the content format, the URL and the step that handles each file. Upload callbacks
 * delete sent files, cache or move failed ones, and flag files that cannot be deleted as ignored
 * so later passes remove them.
 */
package net.zalvovan.crash.impl;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.zalvovan.crash.CrashReporter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inherits the context and enabled fields it uses, and registers itself both as the JVM default
 * uncaught-exception handler and as ndkSupport's handler. It is usable only after initialize has
 * set enabled, and every report method checks that flag first.
 */
class ExceptionHandlerComponent extends BaseComponent implements Thread.UncaughtExceptionHandler {

    /**
     * Limits how many characters of a custom exception's detail reach the report. A
     * 70000-character detail keeps only its first 65535 characters, while a 100-character detail
     * is passed through whole.
     */
    private final int maxMessageLength = 65535;

    /**
     * The handler that was installed before this one, captured in the constructor. After a crash
     * is reported it is called so the platform's usual crash handling still runs. When it is null,
     * nothing is forwarded.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    private CrashReportComponent config;
    private CrashReportNDKSupport ndkSupport;
    private CrashLogUploader reportBuilder;
    private BreadcrumbRecorder breadcrumbs;
    private CrashPopupController agreementChecker;
    /**
     * Set to true by the first uncaught exception and never reset in this class. From then on,
     * further uncaught exceptions are neither reported nor forwarded, and reportAnrException
     * refuses to run.
     */
    private AtomicBoolean handlingCrash;
    /**
     * Optional hook, called after a Java crash has been reported and after a native crash's files
     * have been written. It stays null unless setOnCrashListener is called.
     */
    private CrashReporter.OnCrashListener crashListener;
    /** Names a crash's files and saved record: the session's id, which its breadcrumbs carry too. */
    private String reportId;

    /**
     * Receives the agreement dialog's result. Its flag is passed straight on as doNotAskAgain,
     * which switches sendPendingReports to the minimal-report path.
     */
    private CrashPopupController.AgreementListener agreementListener = new CrashPopupController.AgreementListener() {
        @Override
        public void onResult(boolean doNotAskAgain) {
            sendPendingReports(doNotAskAgain);
        }

    };

    /**
     * Error 발생 시간을 10개까지만 저장하도록 한다.
     * 발생시간을 저장하여 10개 시간 안에 중복될 경우 Error 객체를 Crash Log 생성하지 않는다.
     */
    private Map<Integer, Long> errorTimeCache = new LinkedHashMap<Integer, Long>() {
        // Insertion order is kept because the default LinkedHashMap constructor is used, and get
        // does not reorder entries, so the eldest entry is the first one stored. When an 11th
        // distinct hash is put, size becomes 11 and the first hash is dropped, so that message can
        // be reported again.
        @Override
        protected boolean removeEldestEntry(java.util.Map.Entry<Integer, Long> eldest) {
            if (10 < size()) {
                return true;
            }
            return false;
        }
    };
    /**
     * Every dedup read and write goes through this synchronized view. Only whether a key is
     * present is checked; the stored times are written but never read in this class.
     */
    private Map<Integer, Long> syncedErrorTimeCache = Collections.synchronizedMap(errorTimeCache);

    private ExceptionHandlerComponent() {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        handlingCrash = new AtomicBoolean(false);
    }

    /**
     * Takes the current default handler but does not install itself; initialize does that. context
     * and ndkSupport are only null-checked, while the other collaborators must pass
     * ReflectionUtils.isAvailable. Any failure throws a plain Exception before any field is
     * assigned.
     */
    ExceptionHandlerComponent(Context context,
                              CrashReportComponent config,
                              CrashReportNDKSupport ndkSupport,
                              BreadcrumbRecorder breadcrumbs,
                              CrashLogUploader reportBuilder,
                              CrashPopupController agreementChecker)
            throws Exception {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        handlingCrash = new AtomicBoolean(false);

        if(context == null
                || CrashReportUtils.ReflectionUtils.isAvailable(config) == false
                || ndkSupport == null
                || CrashReportUtils.ReflectionUtils.isAvailable(breadcrumbs) == false
                || CrashReportUtils.ReflectionUtils.isAvailable(reportBuilder) == false
                || CrashReportUtils.ReflectionUtils.isAvailable(agreementChecker) == false) {
            throw new Exception("Invalid construct arguments.");
        }

        this.context = context;

        this.config = config;
        this.ndkSupport = ndkSupport;
        this.breadcrumbs = breadcrumbs;
        this.reportBuilder = reportBuilder;
        this.agreementChecker = agreementChecker;
        // The session id is fixed here, so every fatal report from this process uses the same file
        // names. For example, session "abc" writes "abc.absent.stacktrace" to dump_current and
        // stores its record under the config key "abc".
        this.reportId = config.getSessionId();
        // The dialog's answer is routed through agreementListener to sendPendingReports; without
        // this registration a user's choice in the dialog would send nothing.
        this.agreementChecker.setListener(agreementListener);
    }

    /**
     * A second call finds the component enabled and disables it instead, so calling initialize
     * twice leaves it off. The handlers are installed before the dump work and enabled is set
     * after it. A crash on another thread in that window reaches uncaughtException while the
     * component is disabled and is only forwarded.
     */
    public void initialize() {
        try {
            if (isEnabled() == true) {
                Logger.error("Exception occurred during ExceptionHandlerComponent initializing. Exception Message : Already enabled component.");
                disable();
            } else {
                Thread.setDefaultUncaughtExceptionHandler(this);
                if (ndkSupport != null) {
                    ndkSupport.setExceptionHandler(this);
                }

                // Conversion must come first: it turns this or an earlier session's "absent" dumps
                // into ".stacktrace" files, which later passes over dump_current then send.
                convertPendingDumps();
                sendCachedDumps();

                enabled.set(true);
                Logger.info(ExceptionHandlerComponent.class.getSimpleName() + " :::: Initializing Successfully Completed :::: ");

                // A true result means no agreement round-trip is needed. A false result may still
                // lead to sending later, from the asynchronous agreement callbacks or from the
                // dialog listener.
                if (checkAgreementStatus()) {
                    sendPendingReports(false);
                }
            }
        } catch (Exception e) {
            Logger.error("Exception occurred during ExceptionHandlerComponent initializing. Exception Message : " + e.getMessage());
            // The handlers installed above stay in place. With enabled false, uncaughtException
            // only forwards to defaultHandler and the report methods return early.
            disable();
        }
    }

    public void disable() {
        enabled.set(false);
    }

    void setOnCrashListener(CrashReporter.OnCrashListener listener) {
        crashListener = listener;
    }

    /**
     * Rebuilds each dump_current file whose name contains "absent" into a CrashLog that carries
     * the breadcrumbs recorded for the same id. The result is written under a new name and the raw
     * dump is deleted. Files without "absent" are skipped. On IOException the raw dump stays for
     * the next launch; on JSONException the dump and its breadcrumbs are discarded.
     */
    void convertPendingDumps() {
        String[] reportFileNames = CrashReportUtils.FileUtils.listCrashReports(context, "/dump_current");
        if (reportFileNames == null || reportFileNames.length == 0) {
            return;
        }
        for (String fileName : reportFileNames) {
            // The id is the part before the first dot, and it is the key shared by breadcrumbs,
            // the saved record and the file names.
            String id = baseName(fileName);
            if (fileName.contains("absent")) {
                ArrayList breadcrumbList = breadcrumbs.getBreadcrumbs(id);

                byte[] dump = CrashReportUtils.FileUtils.readCrashReport(context, "/dump_current", fileName);
                try {
                    // The second argument is raw ArrayList data from breadcrumbs.getBreadcrumbs.
                    // Flatbuffers encoding follows the current ndkSupport setting, not the format
                    // the raw dump was written in.
                    LogRecords.CrashLog crashLog = new LogRecords.CrashLog(dump, breadcrumbList, ndkSupport.useFlatbuffers());
                    byte[] data = crashLog.toBytes();
                    try {
                        // With flatbuffers on, "abc.absent.stacktrace" becomes
                        // "abc.fbs.v2.stacktrace"; with it off it becomes "abc.stacktrace".
                        // toReportFormat later reads these tokens back to pick the content format.
                        String crashLogFileName = id + ".stacktrace";
                        if (ndkSupport.useFlatbuffers()) {
                            crashLogFileName = id + ".fbs.v2.stacktrace";
                        }
                        CrashReportUtils.FileUtils.writeCrashReport(context, data, "/dump_current", crashLogFileName);
                        // The raw dump is deleted only after the converted file is written, so a
                        // failed write leaves the raw dump to be converted again on the next
                        // start.
                        CrashReportUtils.FileUtils.deleteCrashReport(context, "/dump_current", fileName);
                    } catch (IOException ioe) {
                    }
                } catch (JSONException e) {
                    CrashReportUtils.FileUtils.deleteCrashReport(context, "/dump_current", fileName);
                    breadcrumbs.removeBreadcrumbs(id);
                }
            }
        }
    }

    /**
     * Retries uploads that earlier passes parked in dump_cached. Files are sorted by name and only
     * the last three are kept. Each pruned file has its saved record removed; if its deletion
     * fails it is flagged as ignored so a later pass tries again. With five files, the first two
     * in sorted order are removed and the other three are sent.
     */
    void sendCachedDumps() {
        String[] reportFileNames = CrashReportUtils.FileUtils.listCrashReports(context, "/dump_cached");
        if (reportFileNames == null || reportFileNames.length == 0) {
            return;
        }
        Arrays.sort(reportFileNames);
        if (reportFileNames.length > 3) {
            int numToDelete = reportFileNames.length - 3;
            for (int i = 0; i < numToDelete; i++) {
                String id = baseName(reportFileNames[i]);
                config.removePref(id);
                // If the file is already flagged and now deletes, the flag is cleared. If it is
                // not flagged and will not delete, it is flagged. A flagged file that still will
                // not delete keeps its flag.
                if (config.isIgnoredCrash(reportFileNames[i])) {
                    if (CrashReportUtils.FileUtils.deleteCrashReport(context, "/dump_cached", reportFileNames[i])) {
                        config.removeIgnoredCrash(reportFileNames[i]);
                    }
                } else {
                    if (!CrashReportUtils.FileUtils.deleteCrashReport(context, "/dump_cached", reportFileNames[i])) {
                        config.addIgnoredCrash(reportFileNames[i]);
                    }
                }
            }
            // Leaves the last three names. For example, five names with numToDelete 2 keep indexes
            // 2 through 4.
            reportFileNames = Arrays.copyOfRange(
                    reportFileNames,
                    numToDelete,
                    reportFileNames.length);
        }

        for (final String fileName : reportFileNames) {
            // Flagged files are never sent; they are only deleted, and their flag is cleared once
            // deletion succeeds.
            if (config.isIgnoredCrash(fileName)) {
                if (CrashReportUtils.FileUtils.deleteCrashReport(context, "/dump_cached", fileName)) {
                    config.removeIgnoredCrash(fileName);
                }
                continue;
            }

            final String id = baseName(fileName);

            String reportUrl = "";
            // Files cached by the minimal path carry "minimal" in their names and go to the
            // minimal URL; every other file goes to the full report URL. An empty URL skips the
            // file and leaves it in place.
            if (fileName.contains("minimal")) {
                reportUrl = config.getMinimalReportUrl();
            } else {
                reportUrl = config.getReportUrl();
            }
            if (TextUtils.isEmpty(reportUrl)) {
                Logger.error("Invalid CrashReportURL. Do nothing.");
                continue;
            }

            // The saved record supplies every header field. Without a valid record the cached file
            // cannot be described, so it and its config entry are discarded.
            LogRecords.CrashReportRecord report = readSavedReport(id);
            if (null == report) {
                CrashReportUtils.FileUtils.deleteCrashReport(context, "/dump_cached", fileName);
                config.removePref(id);
                continue;
            }
            ReportHeaders.Builder builder = new ReportHeaders.Builder()
                    .setGameCode(report.getGameCode())
                    .setAppVersion(report.getAppVersion())
                    .setCrashTypeCode(report.getCrashTypeCode())
                    .setReportTime(report.getCrashTime())
                    .setSessionKey(report.getSessionKey());

            builder.setContentFormat(toReportFormat(fileName));

            Map<String, String> headers = builder.build().buildHeaders(ReportHeaders.LogType.CrashLog);

            byte[] cachedDump = CrashReportUtils.FileUtils.readCrashReport(context, "/dump_cached", fileName);

            // Only the "fbs" token is checked here; the "v2" token affects only the content-format
            // header set above.
            boolean isFlatbuffers = fileName.contains("fbs");
            ReportSender.send(reportUrl, isFlatbuffers, cachedDump, headers, new HttpClient.ResponseCallback() {
                @Override
                public void onReceive(HttpResponse response, Map<String, List<String>> header, String contents) {
                    // A network or server error leaves the file in dump_cached for the next
                    // launch. Any other result counts as done: the file is deleted, or flagged if
                    // deletion fails, and its saved record is removed.
                    if (response.getResultCode() == HttpResponse.NETWORK_ERROR || response.getResultCode() == HttpResponse.SERVER_ERROR) {
                        Logger.info(fileName + " Error Occurred!\n");
                    } else {
                        if (!CrashReportUtils.FileUtils.deleteCrashReport(context, "/dump_cached", fileName)) {
                            config.addIgnoredCrash(fileName);
                        }
                        config.removePref(id);
                    }
                }
            });
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Logger.debug("CrashReporterInternal.uncaughtException() Called: ");

        // While disabled, this reports nothing and only forwards to the previous handler.
        if (isEnabled() == false) {
            Logger.error("ExceptionHandlerComponent is not available.");
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(t, e);
            }
            return;
        }

        if (CrashReportUtils.ReflectionUtils.isAvailable(config)) {
            // The last-session crash flag is set before the compareAndSet check, so it is recorded
            // even for a thread that loses the race below.
            config.setDidCrashOnLastSession(true);
        }

        // Only the first thread to flip the flag reports, notifies the listener, flushes the
        // console and forwards. A later uncaught exception in any thread falls through and returns
        // without calling defaultHandler.
        if (handlingCrash.compareAndSet(false, true)) {
            reportJavaException(e, CrashTypes.CrashCategory.JAVA_UNCHECKED);

            if (crashListener != null) {
                crashListener.onCrash();
            }

            if (CrashReportUtils.ReflectionUtils.isAvailable(reportBuilder)) {
                // Flushed before defaultHandler runs, because the previous handler may end the
                // process.
                reportBuilder.flushConsole();
            }

            if (defaultHandler != null) {
                defaultHandler.uncaughtException(t, e);
            }
        }
    }

    /**
     * Returns true once a report was built and then written to disk (fatal) or handled on the
     * immediate path (non-fatal). It returns false when disabled, on an empty report URL, on a
     * duplicate or empty handled message, on an empty report, or on an IOException. Being
     * synchronized keeps concurrent callers from interleaving their dedup checks and file writes.
     */
    synchronized boolean reportJavaException(Throwable t, CrashTypes.CrashCategory category) {
        if (isEnabled() == false) {
            Logger.error("ExceptionHandlerComponent is not available.");
            return false;
        }

        String reportUrl = "";
        if (CrashReportUtils.ReflectionUtils.isAvailable(config)) {
            reportUrl = config.getReportUrl();
        }
        if (TextUtils.isEmpty(reportUrl)) {
            Logger.error("Invalid CrashReportURL. Do nothing.");
            return false;
        }

        // The synced time taken here stamps the report, its headers and its saved record alike.
        long crashTime = CrashReportUtils.SystemInfo.getSyncedTime(true);
        Logger.debug("[" + crashTime + "] Uncaught Exception handling start");

        // Only an unchecked exception marks the session as crashed for the next launch; a handled
        // one does not.
        if (CrashReportUtils.ReflectionUtils.isAvailable(config) && (CrashTypes.CrashCategory.JAVA_UNCHECKED.equals(category) || CrashTypes.CrashCategory.UNITY_UNCHECKED.equals(category))) {
            config.setDidCrashOnLastSession(true);
        }

        if (t != null) {
            Logger.error("caught a " + t.getClass().getSimpleName() + " for " + context.getPackageName());
        }

        Logger.debug("Building report");

        CrashTypes.CrashCategory type = category;

        // After this remap, a Unity unchecked error follows the handled path: it is deduplicated
        // and sent at once instead of being written to dump_current. So only JAVA_UNCHECKED
        // reaches the file-writing branch below.
        if (CrashTypes.CrashCategory.UNITY_UNCHECKED.equals(category)) {
            type = CrashTypes.CrashCategory.UNITY_CHECKED;
        }

        if (CrashTypes.CrashCategory.JAVA_UNCHECKED.equals(type)) {
            if(CrashReportUtils.ReflectionUtils.isAvailable(breadcrumbs)){
                breadcrumbs.addBreadcrumb("CRASH", BreadcrumbRecorder.BreadcrumbEvent.BREADCRUMB_CRASH, null);
            }
        } else if (CrashTypes.CrashCategory.JAVA_CHECKED.equals(type) || CrashTypes.CrashCategory.UNITY_CHECKED.equals(type)) {
            if (t != null) {
                if(CrashReportUtils.ReflectionUtils.isAvailable(breadcrumbs)){
                    breadcrumbs.addBreadcrumb(t.getMessage(), BreadcrumbRecorder.BreadcrumbEvent.BREADCRUMB_HANDLED_EXCEPTION, null);
                }
            }

            // Handled errors are deduplicated by the hashCode of their message. A second "timeout"
            // returns false until ten other distinct entries have pushed the first out. A null or
            // empty message is never reported. Different messages with equal hash codes count as
            // duplicates, and custom exception names share this same cache.
            if(null!=t && !TextUtils.isEmpty(t.getMessage())) {
                if(syncedErrorTimeCache.get(t.getMessage().hashCode())!=null){
                    return false;
                }
                syncedErrorTimeCache.put(t.getMessage().hashCode(), CrashReportUtils.SystemInfo.getSyncedTime(false));
            }else{
                return false;
            }
        }

        boolean encode = ndkSupport.useFlatbuffers();

        byte[] report = null;
        // Both branches make the same call. Without a usable builder an empty array results, and
        // the length check below turns it into a false return.
        if (type == CrashTypes.CrashCategory.JAVA_UNCHECKED || type == CrashTypes.CrashCategory.UNITY_UNCHECKED) {
            if(CrashReportUtils.ReflectionUtils.isAvailable(reportBuilder)){
                report = reportBuilder.buildCrashLog(encode, context, type, crashTime, t, null
                        , CrashTypes.OomType.DEFAULT_VALUE.getCode(), null, null, null, null, -1, null);
            }else {
                report = new byte[0];
            }

        } else {

            if(CrashReportUtils.ReflectionUtils.isAvailable(reportBuilder)){
                report = reportBuilder.buildCrashLog(encode, context, type, crashTime, t, null
                        , CrashTypes.OomType.DEFAULT_VALUE.getCode(), null, null, null, null, -1, null);
            }else{
                report = new byte[0];
            }
        }

        if (report != null && report.length < 1) {
            return false;
        }

        // The "absent" token marks a raw dump that convertPendingDumps rebuilds on the next start.
        // "fbs" and "v2" record the encoding for toReportFormat.
        String reportStateFileName = reportId + ".absent.stacktrace";
        if (encode) {
            reportStateFileName = reportId + ".fbs.v2.absent.stacktrace";
        }

        Logger.info("write file start");

        try {
            if(type == CrashTypes.CrashCategory.JAVA_UNCHECKED || type == CrashTypes.CrashCategory.UNITY_UNCHECKED) {
                // The dump_current copy is the one later converted and uploaded. The dump_last
                // copy has a fixed name, so each fatal report overwrites the previous one.
                CrashReportUtils.FileUtils.writeCrashReport(context, report, "/dump_current", reportStateFileName);
                CrashReportUtils.FileUtils.writeCrashReport(context, report, "/dump_last", "lastCrash.stacktrace");

                // The record holds the header values for this crash. readSavedReport looks it up
                // by id when the converted file is sent or cached on a later start.
                LogRecords.CrashReportRecord record = new LogRecords.CrashReportRecord(
                        config.getGameCode(),
                        config.getAppVersion(),
                        CrashTypes.CrashCategory.getCodeNumber(type),
                        crashTime,
                        config.getSessionId(),
                        encode);
                String recordString = new String(record.serialize());
                config.saveString(reportId, recordString);

            }
            else {
                // Non-fatal reports are never written to disk. They are sent once, only when the
                // agreement API is enabled; when it is off the report is dropped, yet the method
                // still returns true.
                boolean isAgreementOn = false;
                if (CrashReportUtils.ReflectionUtils.isAvailable(config)) {
                    isAgreementOn = config.isAgreementApiEnabled();
                }

                if (isAgreementOn == true) {
                    ReportHeaders.Builder builder = new ReportHeaders.Builder()
                            .setGameCode(config.getGameCode())
                            .setAppVersion(config.getAppVersion())
                            .setCrashCategory(type)
                            .setReportTime(crashTime)
                            .setSessionKey(config.getSessionId());

                    if (encode) {
                        builder.setContentFormat(ReportHeaders.ContentFormat.FlatbuffersV2);
                    } else {
                        builder.setContentFormat(ReportHeaders.ContentFormat.Json);
                    }
                    ReportHeaders reportHeaders = builder.build();
                    Map<String, String> headers = reportHeaders.buildHeaders(ReportHeaders.LogType.CrashLog);

                    // No callback is given, so the response is ignored and a failed send is not
                    // retried.
                    ReportSender.send(reportUrl, encode, report, headers, null);
                }
            }
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * Only PLATFORM and CUSTOM produce reports; any other category returns false. exceptionDetail
     * must not be null, since its length is read. A CUSTOM breadcrumb is added before the app-load
     * check, so it is recorded even when no report is built. Reports are sent at once and only
     * when the agreement API is enabled.
     */
    synchronized boolean reportCustomException(String exceptionName, String exceptionDetail, CrashTypes.CrashCategory category, String plgVersion, String plgType, int tag) {
        if (isEnabled() == false) {
            Logger.error("ExceptionHandlerComponent is not available.");
            return false;
        }

        if (category.equals(CrashTypes.CrashCategory.CUSTOM)) {
            if(CrashReportUtils.ReflectionUtils.isAvailable(breadcrumbs)) {
                breadcrumbs.addBreadcrumb(exceptionName, BreadcrumbRecorder.BreadcrumbEvent.BREADCRUMB_USER_DEFINED, null);
            }
        }

        // Applaod 되기전엔 생성하지 않는다.
        if(!reportBuilder.isApploadComplete()){
            return false;
        }

        byte[] report = null;
        long crashTime = CrashReportUtils.SystemInfo.getSyncedTime(true);

        String reportUrl = "";
        if (CrashReportUtils.ReflectionUtils.isAvailable(config)) {
            reportUrl = config.getReportUrl();
        }
        if (TextUtils.isEmpty(reportUrl)) {
            Logger.error("Invalid CrashReportURL. Do nothing.");
            return false;
        }

        String truncatedDetail = "";
        // Truncation uses substring on UTF-16 units, so the cut is measured in chars, not bytes.
        if (exceptionDetail.length() > maxMessageLength) {
            truncatedDetail = exceptionDetail.substring(0, maxMessageLength);
        } else {
            truncatedDetail = exceptionDetail;
        }

        Logger.debug("[" + crashTime + "] handleCustomException handling start");
        boolean encode = ndkSupport.useFlatbuffers();
        // PLATFORM reports also pass the SDK version, plgVersion, plgType and tag to the builder.
        // CUSTOM passes nulls and -1 in those places.
        if (CrashTypes.CrashCategory.PLATFORM.equals(category)) {
            String sdkVersion = CrashReportUtils.SystemInfo.getSdkVersion();
            if (TextUtils.isEmpty(exceptionName)) {
                return false;
            }
            // The same dedup cache as handled Java errors is used, keyed by the name's hash. A
            // custom name equal to a recent handled exception message is therefore suppressed as
            // well.
            if(syncedErrorTimeCache.get(exceptionName.hashCode())!=null){
                return false;
            }
            syncedErrorTimeCache.put(exceptionName.hashCode(), CrashReportUtils.SystemInfo.getSyncedTime(false));

            if(CrashReportUtils.ReflectionUtils.isAvailable(reportBuilder)){
                report = reportBuilder.buildCrashLog(encode, context, category, crashTime, new Throwable(exceptionName), truncatedDetail
                        , CrashTypes.OomType.DEFAULT_VALUE.getCode(), null, sdkVersion, plgVersion, plgType, tag, null);
            }else{
                report = new byte[0];
            }
        } else if (CrashTypes.CrashCategory.CUSTOM.equals(category)) {
            if(TextUtils.isEmpty(exceptionName)) {
                return false;
            }
            if(syncedErrorTimeCache.get(exceptionName.hashCode())!=null){
                return false;
            }
            syncedErrorTimeCache.put(exceptionName.hashCode(), CrashReportUtils.SystemInfo.getSyncedTime(false));

            if(CrashReportUtils.ReflectionUtils.isAvailable(reportBuilder)) {
                report = reportBuilder.buildCrashLog(encode, context, category, crashTime, new Throwable(exceptionName), truncatedDetail
                        , CrashTypes.OomType.DEFAULT_VALUE.getCode(), null, null, null, null, -1, null);
            }else{
                report = new byte[0];
            }
        } else {
            return false;
        }

        // An empty array comes from the missing-builder branches; returning here sends nothing.
        if (report != null && report.length < 1) {
            return false;
        }

        Logger.error("write file start");

        boolean isAgreementOn = false;
        if (CrashReportUtils.ReflectionUtils.isAvailable(config)) {
            isAgreementOn = config.isAgreementApiEnabled();
        }

        // With the agreement API off, the built report is discarded but true is still returned.
        if (isAgreementOn == true) {
            ReportHeaders.Builder builder = new ReportHeaders.Builder()
                    .setGameCode(config.getGameCode())
                    .setAppVersion(config.getAppVersion())
                    .setCrashCategory(category)
                    .setReportTime(crashTime)
                    .setSessionKey(config.getSessionId());

            if (encode) {
                builder.setContentFormat(ReportHeaders.ContentFormat.FlatbuffersV2);
            } else {
                builder.setContentFormat(ReportHeaders.ContentFormat.Json);
            }
            ReportHeaders reportHeaders = builder.build();
            Map<String, String> headers = reportHeaders.buildHeaders(ReportHeaders.LogType.CrashLog);

            ReportSender.send(reportUrl, encode, report, headers, null);
        }
        return true;
    }

    /**
     * Handles a native crash passed in by ndkSupport. It records the crash flag and a CRASH
     * breadcrumb, builds an NDK crash log, and writes it under the same names as the Java fatal
     * path. It then flushes the console and notifies the listener. It is not synchronized and does
     * not check or set handlingCrash. A native crash after a Java one in the same session
     * overwrites the same dump_current file.
     */
    void reportNdkCrash(String nativeStack, int signal, String gsonData) {
        if (isEnabled() == false) {
            Logger.error("ExceptionHandlerComponent is not available.");
            return;
        }

        long crashTime = CrashReportUtils.SystemInfo.getSyncedTime(true);

        Logger.debug("[" + crashTime + "] NDK Exception handling start");

        if (CrashReportUtils.ReflectionUtils.isAvailable(config)) {
            config.setDidCrashOnLastSession(true);
        }

        if (CrashReportUtils.ReflectionUtils.isAvailable(breadcrumbs)) {
            breadcrumbs.addBreadcrumb("CRASH", BreadcrumbRecorder.BreadcrumbEvent.BREADCRUMB_CRASH, null);
        }

        try {
            byte[] report = null;
            boolean encode = ndkSupport.useFlatbuffers();
            if(CrashReportUtils.ReflectionUtils.isAvailable(reportBuilder)){
                // Java fields are null here. The signal, native stack and gsonData are what
                // describe the crash to the builder.
                report = reportBuilder.buildCrashLog(encode, context, CrashTypes.CrashCategory.NDK, crashTime, null, null, signal, nativeStack, null, null, null, -1, gsonData);
            }else{
                report = new byte[0];
            }

            if (report != null && report.length < 1) {
                return;
            }

            Logger.debug("write file start");

            String reportStateFileName = reportId + ".absent.stacktrace";
            if (encode) {
                reportStateFileName = reportId + ".fbs.v2.absent.stacktrace";
            }
            CrashReportUtils.FileUtils.writeCrashReport(context, report, "/dump_current", reportStateFileName);
            CrashReportUtils.FileUtils.writeCrashReport(context, report, "/dump_last", "lastCrash.stacktrace");

            LogRecords.CrashReportRecord record = new LogRecords.CrashReportRecord(
                    config.getGameCode(),
                    config.getAppVersion(),
                    CrashTypes.CrashCategory.getCodeNumber(CrashTypes.CrashCategory.NDK),
                    crashTime,
                    config.getSessionId(),
                    encode);
            String recordString = new String(record.serialize());
            // When either write above throws, execution skips to the catch, so no record is saved
            // and the listener is not called.
            config.saveString(reportId, recordString);


            if (CrashReportUtils.ReflectionUtils.isAvailable(reportBuilder)) {
                reportBuilder.flushConsole();
            }

            if (crashListener != null) {
                crashListener.onCrash();
            }
        } catch (IOException e) {
            Logger.error("Failed to save CrashReport files");
        }
    }

    /**
     * Builds an ANR report and sends it at once, without writing to disk and without checking the
     * agreement setting, unlike the handled and custom paths. It refuses while a fatal Java crash
     * is being handled. The URL check runs before that check, so an empty URL returns false
     * whether or not a crash is in progress.
     */
    synchronized boolean reportAnrException(String reportBody, CrashTypes.CrashCategory category) {
        if (isEnabled() == false) {
            Logger.error("ExceptionHandlerComponent is not available.");
            return false;
        }

        long anrTime = CrashReportUtils.SystemInfo.getSyncedTime(true);

        String reportUrl = "";
        if (CrashReportUtils.ReflectionUtils.isAvailable(config)) {
            reportUrl = config.getReportUrl();
        }

        if (TextUtils.isEmpty(reportUrl)) {
            Logger.error("Invalid CrashReportURL. Do nothing.");
            return false;
        }

        Logger.debug("[" + anrTime + "] ANR Exception handling start");

        if (handlingCrash.get() == true) {
            return false;
        }

        if (CrashReportUtils.ReflectionUtils.isAvailable(breadcrumbs)) {
            breadcrumbs.addBreadcrumb("ANR_OCCURRED", BreadcrumbRecorder.BreadcrumbEvent.BREADCRUMB_SYSTEM_EVENT, null);
        }
        byte[] report = null;
        boolean encode = ndkSupport.useFlatbuffers();
        if (CrashReportUtils.ReflectionUtils.isAvailable(reportBuilder)) {
            report = reportBuilder.buildCrashLog(encode, context, category, anrTime, null, reportBody
                    , CrashTypes.OomType.DEFAULT_VALUE.getCode(), null, null, null, null, -1, null);
        } else {
            report = new byte[0];
        }

        if (report.length < 1) {
            return false;
        }

        ReportHeaders.Builder builder = new ReportHeaders.Builder()
                .setGameCode(config.getGameCode())
                .setAppVersion(config.getAppVersion())
                .setCrashCategory(category)
                .setReportTime(anrTime)
                .setSessionKey(config.getSessionId());

        if (encode) {
            builder.setContentFormat(ReportHeaders.ContentFormat.FlatbuffersV2);
        } else {
            builder.setContentFormat(ReportHeaders.ContentFormat.Json);
        }
        ReportHeaders reportHeaders = builder.build();
        Map<String, String> headers = reportHeaders.buildHeaders(ReportHeaders.LogType.CrashLog);

        // No callback is given, so a failed ANR upload is not retried.
        ReportSender.send(reportUrl, encode, report, headers, null);

        return true;
    }

    /**
     * Removes every file in the native crash directory under the app files dir. Callers use it
     * when dump_current is empty, which leaves no converted report that could still need those
     * files.
     */
    private void deleteNdkDumpFiles(Context context) {
        File ndkDumpDir = new File(context.getFilesDir(), "/nmscrash/ndk_crashes");
        if (ndkDumpDir.exists()) {
            File[] dumps = ndkDumpDir.listFiles();
            for (File dump : dumps) {
                dump.delete();
            }
        }
    }

    /**
     * Uploads what is in dump_current once agreement is settled; both URLs must be set. It keeps
     * the last three files in sorted order, and unlike sendCachedDumps it deletes the pruned ones
     * without flagging failures. doNotAskAgain picks the minimal path, otherwise the full report
     * goes. Sends are asynchronous, and each callback decides whether a file is deleted, cached or
     * moved.
     */
    private void sendPendingReports(boolean doNotAskAgain) {
        String reportUrl = config.getReportUrl();
        String minimalReportUrl = config.getMinimalReportUrl();
        if (TextUtils.isEmpty(reportUrl) || TextUtils.isEmpty(minimalReportUrl)) {
            Logger.error("Invalid CrashReportURL. Do nothing.");
            return;
        }
        String[] reportFiles = CrashReportUtils.FileUtils.listCrashReports(context, "/dump_current");
        if (reportFiles == null || reportFiles.length == 0) {
            deleteNdkDumpFiles(context);
            return;
        }

        Arrays.sort(reportFiles);

        if (reportFiles.length > 3) {
            int numToDelete = reportFiles.length - 3;
            for (int i = 0; i < numToDelete; i++) {
                String id = baseName(reportFiles[i]);
                // Pruned files are deleted without checking the result, and their saved records
                // are removed either way.
                CrashReportUtils.FileUtils.deleteCrashReport(context, "/dump_current", reportFiles[i]);
                config.removePref(id);
            }
            reportFiles = Arrays.copyOfRange(reportFiles, numToDelete, reportFiles.length);
        }

        for (final String fileName : reportFiles) {
            final String id = baseName(fileName);
            Logger.info("Sending Crash Report file : " + fileName);
            // A flagged file is only deleted. Its flag and saved record are cleared only when
            // deletion succeeds, so a failure keeps both for the next pass.
            if (config.isIgnoredCrash(fileName)) {
                if (CrashReportUtils.FileUtils.deleteCrashReport(context, "/dump_current", fileName)) {
                    config.removeIgnoredCrash(fileName);
                    config.removePref(id);
                }
                continue;
            }
            byte[] reportData = CrashReportUtils.FileUtils.readCrashReport(context, "/dump_current", fileName);
            if (reportData != null && reportData.length >= 1) {
                boolean isFlatbuffers = false;

                Map<String, String> headers;
                ReportHeaders.Builder builder = new ReportHeaders.Builder();

                if (fileName.contains("fbs")) {
                    isFlatbuffers = true;
                } else {
                    // A dump that does not start with '{' is a property dump and is converted to JSON first
                    if ("{".getBytes()[0] != reportData[0]) {
                        // On success the builder already carries game code, version, type and time
                        // from the property dump, and reportData now holds JSON bytes. A null
                        // result means the dump could not be read or converted, and the file is
                        // deleted.
                        reportData = fillRequestFromDump(fileName, builder);
                        if (reportData == null) {
                            CrashReportUtils.FileUtils.deleteCrashReport(context, "/dump_current", fileName);
                            continue;
                        }
                    }
                }

                // With doNotAskAgain set, only a minimal log is ever sent, and only if minimal
                // sending is enabled. Otherwise the file is deleted, or flagged when it will not
                // delete, and its record is removed.
                if (doNotAskAgain) {
                    if (!config.isMinimalInfoSendEnabled()) {
                        Logger.info("Dont Send Minimal Crash Report file : " + fileName);
                        if (!CrashReportUtils.FileUtils.deleteCrashReport(context, "/dump_current", fileName)) {
                            config.addIgnoredCrash(fileName);
                        }
                        config.removePref(id);
                        continue;
                    }

                    Logger.info("Sending Minimal Crash Report file : " + fileName);
                    if (isFlatbuffers) {
                        // A flatbuffers file needs flatbuffers still enabled and a valid saved
                        // record, because the minimal log comes from that record rather than from
                        // the file's bytes.
                        if (ndkSupport.useFlatbuffers()) {
                            final LogRecords.CrashReportRecord report = readSavedReport(id);
                            if (report == null || report.isValid() == false) {
                                if (!CrashReportUtils.FileUtils.deleteCrashReport(context, "/dump_current", fileName)) {
                                    config.addIgnoredCrash(fileName);
                                }
                                config.removePref(id);
                                continue;
                            }

                            builder.setGameCode(report.getGameCode())
                                    .setAppVersion(report.getAppVersion())
                                    .setCrashTypeCode(report.getCrashTypeCode())
                                    .setReportTime(report.getCrashTime())
                                    .setSessionKey(report.getSessionKey());

                            builder.setContentFormat(toReportFormat(fileName));
                            ReportHeaders reportHeaders = builder.build();

                            Map<String, String> reportHeader = reportHeaders.buildHeaders(ReportHeaders.LogType.CrashLog);
                            byte[] data = report.getMinimalLog();


                            ReportSender.send(minimalReportUrl, fileName.contains("fbs"), data, reportHeader, new HttpClient.ResponseCallback() {
                                @Override
                                public void onReceive(HttpResponse response, Map<String, List<String>> header, String contents) {
                                    if (response.getResultCode() == HttpResponse.NETWORK_ERROR || response.getResultCode() == HttpResponse.SERVER_ERROR) {
                                        Logger.info(fileName + " Error Occurred!\n");
                                        // Cached as "<id>.minimal.fbs.v2.stacktrace", so
                                        // sendCachedDumps later picks the minimal URL and the
                                        // FlatbuffersV2 format. The saved record is kept here, and
                                        // that pass needs it to build headers.
                                        String cachedReportFileName = id + ".minimal.fbs.v2.stacktrace";
                                        try {
                                            CrashReportUtils.FileUtils.writeCrashReport(context, report.getMinimalLog(), "/dump_cached", cachedReportFileName);
                                        } catch (IOException ioe) {
                                            return;
                                        }
                                    } else {
                                        config.removePref(id);
                                    }

                                    // The dump_current file is removed once sent or cached,
                                    // because a retry now goes through dump_cached only. A copy
                                    // that could not be cached keeps it for the next start.
                                    if (!CrashReportUtils.FileUtils.deleteCrashReport(context, "/dump_current", fileName)) {
                                        config.addIgnoredCrash(fileName);
                                    }
                                }
                            });
                        } else {
                            // A flatbuffers dump found while flatbuffers is off is dropped without
                            // being sent.
                            if (!CrashReportUtils.FileUtils.deleteCrashReport(context, "/dump_current", fileName)) {
                                config.addIgnoredCrash(fileName);
                            }
                            config.removePref(id);
                        }
                    } else {
                        try {
                            String dumpJson = new String(reportData);
                            // Reaches here only for JSON content: either the file started with '{'
                            // or fillRequestFromDump converted it. The minimal log is rebuilt from
                            // a few of its fields.
                            JSONObject jsonObject = new JSONObject(dumpJson);

                            long crashDatetime = jsonObject.optLong("crashDatetime", -1);
                            String crashType = jsonObject.optString("type", "0");
                            String version = jsonObject.optString("version", "0");
                            String sessionId = jsonObject.optString("sessionKey", "");

                            // The defaults mark missing fields. JSON with no "version" gives "0",
                            // and one with no "crashDatetime" gives -1. Either way the file is
                            // deleted unsent, and its saved record is not removed here.
                            if (crashDatetime == -1 || crashType.equals("0") || version.equals("0")) {
                                CrashReportUtils.FileUtils.deleteCrashReport(context, "/dump_current", fileName);
                                continue;
                            }

                            final byte[] value;
                            if(CrashReportUtils.ReflectionUtils.isAvailable(reportBuilder)) {
                                // isFlatbuffers is false on this branch, so the minimal log is
                                // built in the non-flatbuffers form.
                                value = reportBuilder.buildMinimalLog(isFlatbuffers, version, crashType, crashDatetime, sessionId);
                            }else{
                                value = new byte[0];
                            }

                            // The game code comes from config, while version, type, time and
                            // session come from the dump itself, so a report from an older app
                            // version keeps its own version.
                            builder.setGameCode(config.getGameCode())
                                    .setAppVersion(version)
                                    .setCrashType(crashType)
                                    .setReportTime(crashDatetime)
                                    .setSessionKey(sessionId);

                            builder.setContentFormat(toReportFormat(fileName));
                            ReportHeaders reportHeaders = builder.build();

                            headers = reportHeaders.buildHeaders(ReportHeaders.LogType.CrashLog);

                            ReportSender.send(minimalReportUrl, fileName.contains("fbs"), value, headers, new HttpClient.ResponseCallback() {
                                @Override
                                public void onReceive(HttpResponse response, Map<String, List<String>> header, String contents) {
                                    if (response.getResultCode() == HttpResponse.NETWORK_ERROR || response.getResultCode() == HttpResponse.SERVER_ERROR) {
                                        Logger.info(fileName + " Error Occurred!\n");
                                        // Cached as "<id>.minimal.stacktrace", so a retry uses the
                                        // minimal URL with Json format. sendCachedDumps still
                                        // discards it if no valid record is saved for the id.
                                        String cachedReportFileName = id + ".minimal.stacktrace";
                                        try {
                                            CrashReportUtils.FileUtils.writeCrashReport(context, value, "/dump_cached", cachedReportFileName);
                                        } catch (IOException ioe) {
                                            return;
                                        }
                                    } else {
                                        config.removePref(id);
                                    }

                                    if (!CrashReportUtils.FileUtils.deleteCrashReport(context, "/dump_current", fileName)) {
                                        config.addIgnoredCrash(fileName);
                                    }
                                }
                            });
                        } catch (JSONException e) {
                            // A dump that is not valid JSON cannot yield a minimal log, so it is
                            // dropped along with its record.
                            if (!CrashReportUtils.FileUtils.deleteCrashReport(context, "/dump_current", fileName)) {
                                config.addIgnoredCrash(fileName);
                            }
                            config.removePref(id);
                        }
                    }
                } else {
                    LogRecords.CrashReportRecord report = readSavedReport(id);
                    // With a valid record the headers come from it. Otherwise only the content
                    // format is added, on top of whatever fillRequestFromDump already placed on
                    // the builder.
                    if (report != null && report.isValid()) {

                        builder.setGameCode(report.getGameCode())
                                .setAppVersion(report.getAppVersion())
                                .setCrashTypeCode(report.getCrashTypeCode())
                                .setReportTime(report.getCrashTime())
                                .setSessionKey(report.getSessionKey());

                        builder.setContentFormat(toReportFormat(fileName));
                        headers = builder.build().buildHeaders(ReportHeaders.LogType.CrashLog);
                    } else {
                        headers = builder.setContentFormat(toReportFormat(fileName)).build().buildHeaders(ReportHeaders.LogType.CrashLog);
                    }
                    ReportSender.send(reportUrl, fileName.contains("fbs"), reportData, headers, new HttpClient.ResponseCallback() {
                        @Override
                        public void onReceive(HttpResponse response, Map<String, List<String>> header, String contents) {
                            // On a network or server error the whole file is moved, under the same
                            // name, into dump_cached for sendCachedDumps to retry; its record is
                            // kept for that retry. Any other result deletes the file, or flags it,
                            // and removes the record.
                            if (response.getResultCode() == HttpResponse.NETWORK_ERROR || response.getResultCode() == HttpResponse.SERVER_ERROR) {
                                Logger.info(fileName + " Error Occurred!\n");
                                new File(context.getFilesDir(), "/nmscrash//dump_current/" + fileName)
                                        .renameTo(new File(context.getFilesDir(), "/nmscrash//dump_cached/" + fileName));
                            } else {
                                Logger.info(fileName + " file Send Completed!\n");
                                if (!CrashReportUtils.FileUtils.deleteCrashReport(context, "/dump_current", fileName)) {
                                    config.addIgnoredCrash(fileName);
                                }
                                config.removePref(id);
                            }

                            // The send-button flag is cleared on any response, success or failure.
                            if (config.isSendButtonFlag()) {
                                config.setSendButtonFlag(false);
                            }
                        }
                    });
                    // The toast appears as soon as the upload is handed off, before any response
                    // is known.
                    if (config.isAgreementPopupEnabled() && !doNotAskAgain) {
                        CrashReportUtils.UiUtils.showToast(context, CrashReportUtils.ResourceUtils.getStringId(context, "crash_popup_complete_message"));
                    }
                }
            } else {
                // An empty or unreadable file is treated as spent and removed.
                if (!CrashReportUtils.FileUtils.deleteCrashReport(context, "/dump_current", fileName)) {
                    config.addIgnoredCrash(fileName);
                }
                config.removePref(id);
            }
        }

        // All breadcrumbs are cleared once the loop has handed off its uploads, without waiting
        // for their callbacks.
        breadcrumbs.clearBreadcrumbs();
    }

    /**
     * Maps name tokens to the upload format. "a.fbs.v2.stacktrace" gives FlatbuffersV2,
     * "a.fbs.stacktrace" gives FlatbuffersV1, and "a.minimal.stacktrace" or an empty name gives
     * Json.
     */
    private ReportHeaders.ContentFormat toReportFormat(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return ReportHeaders.ContentFormat.Json;
        }

        if (fileName.contains("fbs")) {
            if (fileName.contains("v2")) {
                return ReportHeaders.ContentFormat.FlatbuffersV2;
            } else {
                return ReportHeaders.ContentFormat.FlatbuffersV1;
            }
        }

        return ReportHeaders.ContentFormat.Json;
    }

    /**
     * Returns the text before the first dot. "abc.fbs.v2.stacktrace" gives "abc", a name without
     * dots is returned whole, and ".x" gives "". A name made only of dots splits to an empty array
     * and also gives "".
     */
    private String baseName(String filePath) {
        String[] splittedFileName = filePath.split("\\.");
        if (splittedFileName.length > 0) {
            return splittedFileName[0];
        }
        return "";
    }

    /**
     * Loads the record stored under the id and returns null when it does not parse as valid.
     * Callers treat null as a report that can no longer be described and discard the file.
     */
    private LogRecords.CrashReportRecord readSavedReport(String id) {
        String recordString = config.loadString(id);
        LogRecords.CrashReportRecord report = new LogRecords.CrashReportRecord(recordString);
        if (!report.isValid()) {
            return null;
        }
        return report;
    }

    /**
     * Turns a property-format dump into report JSON and copies its version, type and timestamp
     * onto the caller's builder for the headers. Property values are read as Strings. A null
     * return, from unreadable properties or a failed conversion, tells the caller to delete the
     * file.
     */
    private byte[] fillRequestFromDump(String fileName, ReportHeaders.Builder builder){
        Map<String, Object> properties = CrashReportUtils.FileUtils.loadProperties(context, "/dump_current", fileName);
        if(properties == null){
            return null;
        }

        builder.setGameCode(config.getGameCode());
        builder.setAppVersion((String)properties.get(DumpKey.APP_VERSION_NAME.name()));
        builder.setCrashType((String)properties.get("type"));
        builder.setReportDatetime((String)properties.get(DumpKey.CRASH_TIMESTAMP.name()));

        return buildReportJson(properties);
    }

    /**
     * Builds the full report JSON from dump properties and config. In org.json, putting a null
     * value removes the key, so properties missing from the dump become missing keys, except where
     * empty defaults are set. Malformed breadcrumb or .so JSON raises a JSONException, and the
     * method then returns null.
     */
    private byte[] buildReportJson(Map<String, Object> properties){
        JSONObject json = new JSONObject();
        byte[] value = null;
        try{
            String stack = (String)properties.get(DumpKey.STACK_TRACE.name());
            String userKey = config.getUserId();
            String version = (String)properties.get(DumpKey.APP_VERSION_NAME.name());
            String crashType = (String)properties.get("type");
            String cpuType = CrashReportUtils.SystemInfo.getCpuAbi();

            // A dump without a type is reported as a Java unchecked crash, using that category's
            // code number.
            if(crashType==null){
                crashType = String.valueOf(CrashTypes.CrashCategory.getCodeNumber(CrashTypes.CrashCategory.JAVA_UNCHECKED));
            }

            JSONObject userInfo = new JSONObject();

            String gameCode = config.getGameCode();
            if (!TextUtils.isEmpty(gameCode)) {
                json.put("gameCd", gameCode);
            }

            json.put("packageName", config.getPackageName());
            json.put("deviceOs", "android");
            json.put("userKey", userKey);
            json.put("version", version);
            json.put("SDKVer", CrashReportCore.VERSION);
            json.put("type", crashType);
            json.put("cpuType", cpuType);

            String exceptionName = "N/A";
            // Native crashes and dumps without a stack get "N/A". Otherwise a summary is extracted
            // from the stack text.
            if (!TextUtils.isEmpty(stack) && !crashType.equals(String.valueOf(CrashTypes.CrashCategory.getCodeNumber(CrashTypes.CrashCategory.NDK)))) {
                exceptionName = CrashReportUtils.SystemInfo.extractErrorSummary(stack);
            }

            json.put("exceptionName", exceptionName);
            json.put("exceptionDetail", stack);

            userInfo.put("device", (String)properties.get(DumpKey.PHONE_MODEL.name()));
            userInfo.put("os", (String)properties.get(DumpKey.ANDROID_VERSION.name()));
            userInfo.put("geo", config.getCountryCode());
            userInfo.put("city", config.getIsoCity());

            json.put("userInfo", userInfo);

            json.put("product", (String)properties.get(DumpKey.PRODUCT.name()));

            String carrier = (String)properties.get(DumpKey.CARRIER.name());
            if (!TextUtils.isEmpty(carrier)) {
                json.put("carrier", carrier);
            }

            json.put("locale", (String)properties.get(DumpKey.LOCALE.name()));
            json.put("memfree", (String)properties.get(DumpKey.FREE_MEM_SIZE.name()));
            json.put("memtotal", (String)properties.get(DumpKey.TOTAL_MEM_SIZE.name()));
            json.put("memFreeVm", (String)properties.get(DumpKey.VM_FREE_MEM.name()));
            json.put("memMaxVm", (String)properties.get(DumpKey.VM_MAX_MEM.name()));
            json.put("disktotal", (String)properties.get(DumpKey.DISK_TOTAL.name()));
            json.put("diskfree", (String)properties.get(DumpKey.DISK_FREE.name()));
            json.put("sdtotal", (String)properties.get(DumpKey.SD_TOTAL.name()));
            json.put("sdfree", (String)properties.get(DumpKey.SD_FREE.name()));
            json.put("battery", (String)properties.get(DumpKey.BATTERY.name()));
            json.put("orientation", (String)properties.get(DumpKey.ORIENTATION.name()));
            String breadcrumbs = (String)properties.get(DumpKey.BREADCRUMB.name());
            if (!TextUtils.isEmpty(breadcrumbs)) {
                json.put("breadcrumbs", new JSONArray(breadcrumbs));
            } else {
                json.put("breadcrumbs", new JSONArray());
            }
            json.put("pirated", (String)properties.get(DumpKey.PIRATED.name()));
            json.put("timeZone", (String)properties.get(DumpKey.TIME_ZONE.name()));
            json.put("crashDatetime", (String)properties.get(DumpKey.CRASH_TIMESTAMP.name()));

            String soDatasString = (String)properties.get(DumpKey.SO_DATA.name());
            if (!TextUtils.isEmpty(soDatasString)) {
                json.put("soFileInfo", new JSONArray(soDatasString));
            } else {
                json.put("soFileInfo", new JSONArray());
            }

            String unityVersionString = (String)properties.get(DumpKey.UNITY_VERSION.name());
            if (!TextUtils.isEmpty(unityVersionString)) {
                json.put("unityVersion", unityVersionString);
            } else {
                json.put("unityVersion", "");
            }

            // for tombstone
            if(!TextUtils.isEmpty(crashType)&&crashType.equals(String.valueOf(CrashTypes.CrashCategory.getCodeNumber(CrashTypes.CrashCategory.NDK)))){
                byte[] dump = CrashReportUtils.SystemInfo.readAndDeleteDumpFile((String) properties.get(DumpKey.NDK_DUMPDATA.name()));

                String tombstone = CrashReportUtils.SystemInfo.encodeBase64(dump);
                if(TextUtils.isEmpty(tombstone)){
                    return null;
                }

                json.put("ndkDump", tombstone);
            }

            // An empty or missing tag is sent as "-1", the same value the report methods pass when
            // no tag applies.
            String tag = (String) properties.get(DumpKey.TAG.name());
            if(TextUtils.isEmpty(tag)) {
                json.put("tag", "-1");
            }else {
                json.put("tag", tag);
            }

        } catch (JSONException jsonException) {
            return value;
        }
        value = json.toString().getBytes();
        return value;
    }

    /**
     * Returns true only when pending files may be sent right now: when the agreement popup is
     * disabled, or when there was no crash last session and the send-button flag is set. Otherwise
     * it returns false. With the popup enabled it starts an asynchronous agreement request whose
     * callback sends or shows the dialog. With no files it deletes native dumps and returns false.
     */
    boolean checkAgreementStatus() {
        boolean result = false;
        String[] reportFiles = CrashReportUtils.FileUtils.listCrashReports(context, "/dump_current");
        if (reportFiles == null || reportFiles.length == 0) {
            deleteNdkDumpFiles(context);
            return result;
        }

        if (config.didCrashOnLastSession()) {
            // After a crash the send-button flag is cleared first, so it cannot bypass the
            // agreement check below.
            if (config.isSendButtonFlag()) {
                config.setSendButtonFlag(false);
                Logger.info("setAlwaysAgreementStatus, true -> false");
                Logger.info("getAlwaysAgreementStatus : " + config.isAlwaysAgreement());
            }

            if (config.isAgreementPopupEnabled()) {
                HttpClient.ResponseCallback callback = new HttpClient.ResponseCallback() {

                    @Override
                    public void onReceive(HttpResponse response, Map<String, List<String>> header, String contents) {
                        Logger.info("getAgreementStatus onReceive, header : " + header + ", response : " + contents);
                        // errorCode 0 sends at once. errorCode 30001 sends when always-agreement
                        // is set and shows the dialog otherwise. Any other code, unparseable
                        // content or an unsuccessful response falls back to resolveAgreement.
                        if (response.isSuccess()) {
                            try {
                                JSONObject jsonObject = new JSONObject(contents);
                                int errorCode = jsonObject.optInt("errorCode", -1);

                                if (errorCode == 0) {
                                    Logger.debug("The user has already agreed");
                                    // The API has already agreed to upload.
                                    sendPendingReports(false);
                                } else if (errorCode == 30001) {
                                    Logger.debug("The user did not agree.");
                                    if (config.isAlwaysAgreement()) {
                                        sendPendingReports(false);
                                    } else {
                                        agreementChecker.showAgreementDialog();
                                    }
                                } else {
                                    String errorMessage = jsonObject.optString("errorMessage");
                                    Logger.warn("Server error(" + errorCode + ") : " + errorMessage);
                                    resolveAgreement();
                                }
                            } catch (JSONException e) {
                                resolveAgreement();
                            }
                        } else {
                            resolveAgreement();
                        }
                    }
                };

                agreementChecker.requestAgreement(callback);
            } else {
                result = true;
            }

        } else {
            if (config.isSendButtonFlag()) {
                // Without a crash last session, a set send-button flag lets pending files go at
                // once, with no agreement request.
                result = true;
            } else {
                if (config.isAgreementPopupEnabled()) {
                    HttpClient.ResponseCallback callback = new HttpClient.ResponseCallback() {

                        @Override
                        public void onReceive(HttpResponse response, Map<String, List<String>> header, String contents) {
                            Logger.info("getAgreementStatus onReceive, header : " + header + ", response : " + contents);
                            // Same decision as the callback above: code 0 sends, 30001 sends or
                            // shows the dialog, and anything else uses resolveAgreement.
                            if (response.isSuccess()) {
                                try {
                                    JSONObject jsonObject = new JSONObject(contents);
                                    int errorCode = jsonObject.optInt("errorCode", -1);

                                    if (errorCode == 0) {
                                        Logger.debug("The user has already agreed");
                                        // The API has already agreed to upload.
                                        sendPendingReports(false);
                                    } else if (errorCode == 30001) {
                                        Logger.debug("The user did not agree.");
                                        if (config.isAlwaysAgreement()) {
                                            sendPendingReports(false);
                                        } else {
                                            agreementChecker.showAgreementDialog();
                                        }
                                    } else {
                                        String errorMessage = jsonObject.optString("errorMessage");
                                        Logger.warn("Server error(" + errorCode + ") : " + errorMessage);
                                        resolveAgreement();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    resolveAgreement();
                                }
                            } else {
                                resolveAgreement();
                            }
                        }
                    };

                    agreementChecker.requestAgreement(callback);
                } else {
                    result = true;
                }

            }
        }

        return result;
    }

    /**
     * Fallback when the agreement server gives no usable answer. Files are sent if
     * always-agreement is set; otherwise the dialog is shown and its listener decides. Nothing
     * happens when config is unavailable.
     */
    void resolveAgreement() {
        if(CrashReportUtils.ReflectionUtils.isAvailable(config)) {
            if (config.isAlwaysAgreement()) {
                sendPendingReports(false);
            } else {
                agreementChecker.showAgreementDialog();
            }
        }
    }
}
