package net.zalvovan.crash.impl;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The records that the crash reporter sends, each as JSON or, when the format in force is
 * flatbuffers, as the Record of FlatbuffersUtils. The JSON keys are those of the crash dump
 * (ExceptionHandlerComponent.buildReportJson); nested records are listed under "breadcrumbs" and
 * "networkLogs".
 */
class LogRecords {
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Puts the key/value pairs into json and returns it; a null value leaves its key out.
     */
    private static JSONObject put(JSONObject json, Object... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            try {
                json.put((String) pairs[i], pairs[i + 1]);
            } catch (JSONException ignored) {
                // thrown only for a non-finite number
            }
        }
        return json;
    }

    /**
     * What every record tells of the app, the device and the session.
     */
    private static JSONObject appInfo(CrashReportComponent settings) {
        JSONObject userInfo = put(new JSONObject(), "device", Build.MODEL, "os", Build.VERSION.RELEASE,
                "geo", settings.getCountryCode(), "city", settings.getIsoCity());
        return put(new JSONObject(), "gameCd", settings.getGameCode(), "packageName", settings.getPackageName(),
                "deviceOs", "android", "userKey", settings.getUserId(), "version", settings.getAppVersion(),
                "SDKVer", CrashReportCore.VERSION, "sessionKey", settings.getSessionId(),
                "cpuType", CrashReportUtils.SystemInfo.getCpuAbi(), "product", Build.PRODUCT,
                "locale", Locale.getDefault().toString(), "network", CrashReportComponent.getNetworkType(),
                "carrier", settings.getCarrierCode(), "unityVersion", settings.getUnityVersion(),
                "unrealVersion", settings.getUnrealVersion(), "userInfo", userInfo);
    }

    /**
     * JSON text of fields with the nested records, each parsed, as an array under key; a nested
     * record that is not JSON is left out.
     */
    private static byte[] toJson(JSONObject fields, String key, List<byte[]> items) {
        JSONArray array = new JSONArray();
        for (byte[] item : items) {
            try {
                array.put(new JSONObject(new String(item, UTF_8)));
            } catch (JSONException e) {
                Logger.debug("Nested record left out : " + e.getMessage());
            }
        }
        try {
            return new JSONObject(fields.toString()).put(key, array).toString().getBytes(UTF_8);
        } catch (JSONException e) {
            return new byte[0];
        }
    }

    /**
     * The log of an app start, sent to the app-load URL.
     */
    static class ApploadLog {
        private final CrashReportComponent settings;
        private final boolean isFlatbuffers;

        ApploadLog(CrashReportComponent settings, boolean isFlatbuffers) {
            this.settings = settings;
            this.isFlatbuffers = isFlatbuffers;
        }

        byte[] toBytes() {
            JSONObject json = put(appInfo(settings), "loadDatetime", CrashReportUtils.SystemInfo.getSyncedTime(true),
                    "didCrashOnLastSession", settings.didCrashOnLastSession());
            return isFlatbuffers ? FlatbuffersUtils.build(FlatbuffersUtils.Type.APPLOAD_LOG, json, null)
                    : json.toString().getBytes(UTF_8);
        }
    }

    /**
     * A crash or an exception with the device's state at that moment and the breadcrumbs.
     */
    static class CrashLog {
        private CrashReportComponent settings;
        private String session;
        private JSONObject json = new JSONObject();
        private List<byte[]> breadcrumbs = new ArrayList<>();
        private final boolean isFlatbuffers;

        CrashLog(Context context, CrashReportComponent settings, boolean isFlatbuffers) {
            this.settings = settings;
            this.session = settings.getSessionId();
            this.isFlatbuffers = isFlatbuffers;
        }

        /**
         * A crash log written at crash time, completed with the breadcrumbs that its session left.
         *
         * @throws JSONException when dump is not a crash log in that format
         */
        CrashLog(byte[] dump, List<byte[]> breadcrumbs, boolean isFlatbuffers) throws JSONException {
            this.isFlatbuffers = isFlatbuffers;
            this.json = isFlatbuffers ? FlatbuffersUtils.read(FlatbuffersUtils.Type.CRASH_LOG, dump, new ArrayList<byte[]>())
                    : new JSONObject(new String(dump, UTF_8));
            if (breadcrumbs != null) {
                this.breadcrumbs = breadcrumbs;
            }
        }

        /**
         * Replaces the record with a new one. currentSession, when given, is the session that
         * crashed; else the session in force.
         */
        void record(long timestamp, int oomType, int category, String errorName, String stackTrace, String currentSession,
                    List<byte[]> breadcrumbs, long availableMemory, long totalMemory, long freeHeap, long maxHeap,
                    long availableInternal, long totalInternal, long availableExternal, long totalExternal,
                    long nativeHeap, long nativeHeapAllocated, long nativeHeapFree, String carrier, int battery,
                    int orientation, String logcat, String sdkVersion, String plgVersion, String plgType, int tag) {
            json = put(appInfo(settings), "sessionKey", TextUtils.isEmpty(currentSession) ? session : currentSession,
                    "type", String.valueOf(category), "oomType", oomType, "crashDatetime", timestamp,
                    "exceptionName", errorName, "exceptionDetail", stackTrace, "memfree", availableMemory,
                    "memtotal", totalMemory, "memFreeVm", freeHeap, "memMaxVm", maxHeap,
                    "diskfree", availableInternal, "disktotal", totalInternal, "sdfree", availableExternal,
                    "sdtotal", totalExternal, "nativeHeap", nativeHeap, "nativeHeapAlloc", nativeHeapAllocated,
                    "nativeHeapFree", nativeHeapFree, "carrier", carrier, "battery", battery,
                    "orientation", orientation, "logcat", logcat, "timeZone", CrashReportUtils.SystemInfo.getTimeZoneOffset(),
                    "sdkVersion", sdkVersion, "plgVersion", plgVersion, "plgType", plgType, "tag", String.valueOf(tag));
            this.breadcrumbs = breadcrumbs;
        }

        void setSession(String id) {
            session = id;
        }

        byte[] toJson() {
            return LogRecords.toJson(json, "breadcrumbs", breadcrumbs);
        }

        byte[] toFlatbuffers() {
            return FlatbuffersUtils.build(FlatbuffersUtils.Type.CRASH_LOG, json, breadcrumbs);
        }

        byte[] toBytes() {
            return isFlatbuffers ? toFlatbuffers() : toJson();
        }
    }

    /**
     * A batch of network events with the app and network they happened in, sent to the latency
     * URL.
     */
    static class LatencyLog {
        private final JSONObject info;
        private List<byte[]> networkLogs = new ArrayList<>();

        LatencyLog(Context context, CrashReportComponent settings, boolean isFlatbuffers) {
            info = appInfo(settings);
        }

        /**
         * The log of an earlier session, from its getNetworkInfo().
         */
        LatencyLog(String networkInfo) throws JSONException {
            info = new JSONObject(networkInfo);
        }

        String getNetworkInfo() {
            return info.toString();
        }

        String getGameCode() {
            return info.optString("gameCd");
        }

        String getSessionKey() {
            return info.optString("sessionKey");
        }

        String getAppVersion() {
            return info.optString("version");
        }

        void setSession(String id) {
            put(info, "sessionKey", id);
        }

        void setNetworkLogs(List<byte[]> networkLogs) {
            this.networkLogs = networkLogs;
        }

        byte[] toJson() {
            return LogRecords.toJson(info, "networkLogs", networkLogs);
        }

        byte[] toFlatbuffers() {
            return FlatbuffersUtils.build(FlatbuffersUtils.Type.LATENCY_LOG, info, networkLogs);
        }
    }

    /**
     * One network request that the game logged.
     */
    static class NetworkEventLog {
        private final JSONObject json;
        private final boolean isFlatbuffers;

        NetworkEventLog(String protocol, String host, String path, String method, int responseCode, String ip,
                        int retryCount, long responseTime, long requestTime, String networkType, long logTime,
                        String headerFields, String userAgent, boolean isFlatbuffers) {
            this.json = put(new JSONObject(), "protocol", protocol, "host", host, "path", path, "method", method,
                    "responseCode", responseCode, "ip", ip, "retryCount", retryCount, "responseTime", responseTime,
                    "requestTime", requestTime, "network", networkType, "logDatetime", logTime,
                    "headers", headerFields, "userAgent", userAgent);
            this.isFlatbuffers = isFlatbuffers;
        }

        byte[] toBytes() {
            return isFlatbuffers ? FlatbuffersUtils.build(FlatbuffersUtils.Type.NETWORK_LOG_DATA, json, null)
                    : json.toString().getBytes(UTF_8);
        }

        /**
         * The event as a breadcrumb shows it, e.g. "GET https://host/path 200 (120 ms)".
         */
        @Override
        public String toString() {
            return json.optString("method") + " " + json.optString("protocol") + "://" + json.optString("host")
                    + json.optString("path") + " " + json.optInt("responseCode") + " (" + json.optLong("responseTime") + " ms)";
        }
    }

    /**
     * What a crash report's headers need after a restart (saved by serialize), and the minimal
     * report that goes out when the user declines the full one.
     */
    static class CrashReportRecord {
        private String gameCode = "";
        private String appVersion = "";
        private int crashTypeCode = -1;
        private long crashTime = -1;
        private String sessionKey = "";
        private boolean isFlatbuffers;

        CrashReportRecord(String gameCode, String appVersion, int crashTypeCode, long crashTime, String sessionKey, boolean isFlatbuffers) {
            this.gameCode = gameCode;
            this.appVersion = appVersion;
            this.crashTypeCode = crashTypeCode;
            this.crashTime = crashTime;
            this.sessionKey = sessionKey;
            this.isFlatbuffers = isFlatbuffers;
        }

        /**
         * A record from serialize(); one that can't be read stays invalid.
         */
        CrashReportRecord(String saved) {
            try {
                JSONObject json = new JSONObject(saved);
                gameCode = json.getString("gameCd");
                appVersion = json.getString("version");
                crashTypeCode = json.getInt("type");
                crashTime = json.getLong("crashDatetime");
                sessionKey = json.getString("sessionKey");
                isFlatbuffers = json.getBoolean("flatbuffers");
            } catch (JSONException e) {
                Logger.debug("No saved crash record : " + e.getMessage());
            }
        }

        boolean isValid() {
            return !TextUtils.isEmpty(gameCode) && !TextUtils.isEmpty(sessionKey) && crashTime > 0;
        }

        private JSONObject toJsonObject() {
            return put(new JSONObject(), "gameCd", gameCode, "version", appVersion, "type", String.valueOf(crashTypeCode),
                    "crashDatetime", crashTime, "sessionKey", sessionKey);
        }

        byte[] serialize() {
            return put(toJsonObject(), "flatbuffers", isFlatbuffers).toString().getBytes(UTF_8);
        }

        byte[] toBytes() {
            return isFlatbuffers ? FlatbuffersUtils.build(FlatbuffersUtils.Type.MINIMAL_LOG, toJsonObject(), null)
                    : toJsonObject().toString().getBytes(UTF_8);
        }

        byte[] getMinimalLog() {
            return toBytes();
        }

        String getGameCode() {
            return gameCode;
        }

        String getAppVersion() {
            return appVersion;
        }

        int getCrashTypeCode() {
            return crashTypeCode;
        }

        long getCrashTime() {
            return crashTime;
        }

        String getSessionKey() {
            return sessionKey;
        }
    }
}
