/*
 * Builds the HTTP header map sent with a report. Builder collects the values with defaults of an
 * "android" OS and JSON content, and build() copies them into a ReportHeaders. buildHeaders adds
 * each common header only when it is non-empty, adds Crash-Type and Report-Datetime only for
 * CrashLog, and always adds gzip Content-Encoding and a Content-Type taken from the content
 * format.
 */
package net.zalvovan.crash.impl;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

class ReportHeaders {

    enum ContentFormat {
        FlatbuffersV1,
        FlatbuffersV2,
        Json;

        /**
         * Json is also the fallback for any format not listed.
         */
        String getMimeType() {
            String mimeType;
            switch (this) {
                case FlatbuffersV1:
                    mimeType = "application/flatbuffers-v1; charset=utf-8";
                    break;

                case FlatbuffersV2:
                    mimeType = "application/flatbuffers-v2; charset=utf-8";
                    break;

                case Json:
                default:
                    mimeType = "application/json; charset=utf-8";
                    break;
            }

            return mimeType;
        }
    }

    enum LogType {
        CrashLog,
        CommonLog,
    }

    /**
     * The builder's values are copied at build time, so later setter calls on the same builder do
     * not change this object.
     */
    ReportHeaders(ReportHeaders.Builder builder) {
        this.gameCode = builder.gameCode;
        this.appVersion = builder.appVersion;
        this.reportDatetime = builder.reportDatetime;
        this.crashType = builder.crashType;
        this.sessionKey = builder.sessionKey;
        this.deviceOs = builder.deviceOs;
        this.contentFormat = builder.contentFormat;
    }

    /**
     * For example, CommonLog with only gameCode "G" set gives Game-Code, Device-OS "android",
     * Content-Encoding "gzip" and the JSON Content-Type. Crash-Type and Report-Datetime would be
     * dropped here even if they were set.
     */
    Map<String, String> buildHeaders(LogType logType) {
        Map<String, String> headers = new HashMap<>();

        if (!TextUtils.isEmpty(gameCode)) {
            headers.put("Game-Code", gameCode);
        }

        if (!TextUtils.isEmpty(appVersion)) {
            headers.put("App-Version", appVersion);
        }

        if (!TextUtils.isEmpty(sessionKey)) {
            headers.put("Session-Key", sessionKey);
        }

        if (!TextUtils.isEmpty(deviceOs)) {
            headers.put("Device-OS", deviceOs);
        }

        if (logType == LogType.CrashLog) {
            if (!TextUtils.isEmpty(crashType)) {
                headers.put("Crash-Type", crashType);
            }

            if (!TextUtils.isEmpty(reportDatetime)) {
                headers.put("Report-Datetime", reportDatetime);
            }
        }

        headers.put("Content-Encoding", "gzip");
        headers.put("Content-Type", contentFormat.getMimeType());

        return headers;
    }

    /**
     * There is no setter for deviceOs, so every built header reports "android".
     */
    static class Builder {
        private String gameCode;
        private String appVersion;
        private String reportDatetime;
        private String crashType;
        private String sessionKey;
        private String deviceOs = "android";
        private ContentFormat contentFormat = ContentFormat.Json;

        Builder() {
        }

        Builder setGameCode(final String gameCode) {
            this.gameCode = gameCode;
            return this;
        }

        Builder setAppVersion(final String appVersion) {
            this.appVersion = appVersion;
            return this;
        }

        /**
         * setReportDatetime and setReportTime write the same field, and the last call wins.
         * setReportTime stores the millis as a decimal string.
         */
        Builder setReportDatetime(final String reportDatetime) {
            this.reportDatetime = reportDatetime;
            return this;
        }

        Builder setReportTime(final long millis) {
            this.reportDatetime = String.valueOf(millis);
            return this;
        }

        /**
         * Three setters share crashType, and the last call wins. For example,
         * setCrashCategory(NDK) stores "3", and setCrashTypeCode(3) stores the same value.
         */
        Builder setCrashType(final String crashType) {
            this.crashType = crashType;
            return this;
        }

        Builder setCrashTypeCode(final int typeCode) {
            this.crashType = String.valueOf(typeCode);
            return this;
        }

        Builder setCrashCategory(final CrashTypes.CrashCategory category) {
            this.crashType = CrashTypes.CrashCategory.getCodeString(category);
            return this;
        }

        Builder setSessionKey(final String sessionKey) {
            this.sessionKey = sessionKey;
            return this;
        }

        Builder setContentFormat(final ContentFormat format) {
            this.contentFormat = format;
            return this;
        }

        ReportHeaders build() {
            return new ReportHeaders(this);
        }
    }

    private String gameCode;
    private String appVersion;
    private String reportDatetime;
    private String crashType;
    private String sessionKey;
    private String deviceOs;

    private ContentFormat contentFormat;

}
