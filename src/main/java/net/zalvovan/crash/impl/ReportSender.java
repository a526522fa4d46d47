package net.zalvovan.crash.impl;

import android.net.Uri;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the crash reporter's requests one after another on a background thread, in the order
 * given; each callback runs on that thread.
 */
class ReportSender {
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "CrashReportSender");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * Sends body as it is: the callers of this form gzip it themselves.
     */
    static void send(final String url, final String method, final byte[] body, final Map<String, String> headers, final HttpClient.ResponseCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                HttpClient.execute(url, method, body, headers, callback);
            }
        });
    }

    /**
     * Posts a report, gzipped here since its headers say Content-Encoding gzip; the headers also
     * carry its format.
     */
    static void send(String url, boolean isFlatbuffers, byte[] body, Map<String, String> headers, HttpClient.ResponseCallback callback) {
        send(url, "POST", CrashReportUtils.SystemInfo.gzipBytes(body), headers, callback);
    }

    /**
     * Uploads a console log file, gzipped, and deletes it once the server has taken it.
     */
    static void send(String url, final File file) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Encoding", "gzip");
        headers.put("Content-Type", "text/plain; charset=utf-8");
        send(url, "POST", CrashReportUtils.SystemInfo.gzipBytes(CrashReportUtils.FileUtils.readFileBytes(file)), headers, new HttpClient.ResponseCallback() {
            @Override
            public void onReceive(HttpResponse response, Map<String, List<String>> headers, String body) {
                if (response.isSuccess()) {
                    file.delete();
                }
            }
        });
    }

    /**
     * Asks whether the account agreed to send crash reports: the answer's errorCode is 0 when it
     * did, 30001 when it did not.
     */
    static void requestAgreement(String url, String accountId, String appId, HttpClient.ResponseCallback callback) {
        String query = "?appId=" + Uri.encode(appId) + "&accountId=" + Uri.encode(accountId);
        send(url + query, "GET", null, null, callback);
    }

    /**
     * Stores the account's agreement; the answer's errorCode is 0 when it was stored.
     */
    static void sendAgreement(String url, String accountId, String appId, boolean agreement, HttpClient.ResponseCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("appId", appId).put("accountId", accountId).put("agreement", agreement);
        } catch (JSONException ignored) {
            // put fails only on a non-finite number
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json; charset=utf-8");
        send(url, "POST", body.toString().getBytes(), headers, callback);
    }
}
