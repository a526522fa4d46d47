/*
 * Performs one HTTP exchange with HttpURLConnection inside an AsyncTask. doInBackground opens the
 * connection, applies the timeouts, the headers and an optional JSON body, and reads a 200 body
 * into the response field. onPostExecute then hands the Result and that body to the listener. The
 * response field is written on the worker thread and read on the main thread, and it stays null
 * unless the status is 200.
 */
package com.zalvovan.network;

import android.os.AsyncTask;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * One HTTP request made off the main thread; the answer reaches the listener on the main thread.
 * A 200 answer gives code 0 and the body, another status code 65538, a network failure 65539.
 */
public class HttpAsyncTask extends AsyncTask<Void, Void, Result> {

    public interface HttpAsyncTaskListener {
        void onReceive(Result result, String json);
    }

    private static final String TAG = HttpAsyncTask.class.getSimpleName();

    private final String url;
    private final String method;
    private final Map<String, String> headers;
    private final String body;
    private final HttpAsyncTaskListener listener;
    /**
     * Set only after a full 200 body has been read; otherwise null, and that null is what the
     * listener receives alongside any error Result.
     */
    private String response;

    /**
     * @param method  "GET" or "POST"
     * @param headers request headers, or null
     * @param body    the UTF-8 body of a POST (JSON), or null
     */
    public HttpAsyncTask(String url, String method, Map<String, String> headers, String body, HttpAsyncTaskListener listener) {
        this.url = url;
        this.method = method;
        this.headers = headers;
        this.body = body;
        this.listener = listener;
    }

    @Override
    protected Result doInBackground(Void... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            // The configured timeout is in seconds, so 10 becomes 10000 ms, applied both to
            // connecting and to each read.
            connection.setConnectTimeout(Configuration.getHttpTimeOutSec() * 1000);
            connection.setReadTimeout(Configuration.getHttpTimeOutSec() * 1000);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (body != null) {
                connection.setDoOutput(true);
                // Set after the caller's headers, so it replaces any Content-Type they gave.
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream outputStream = connection.getOutputStream();
                outputStream.write(body.getBytes("UTF-8"));
                outputStream.close();
            }
            // The request is sent by this call at the latest; any status other than 200, 204
            // included, becomes code 65538 with the status kept in the Result.
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                return new Result(65538, responseCode, "responseCode: " + responseCode);
            }
            InputStream inputStream = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int length;
            // read returns -1 at the end of the stream, which ends the loop; the whole body is
            // gathered before it is decoded as UTF-8.
            while ((length = inputStream.read(buffer)) > 0) {
                bytes.write(buffer, 0, length);
            }
            inputStream.close();
            response = bytes.toString("UTF-8");
            return new Result(0, "Success");
        } catch (IOException e) {
            Log.w(TAG, url + " : " + e);
            return new Result(65539, e.toString());
        } finally {
            // Runs on every path, so the connection is released after success, after an error
            // status and after a failure.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        // With a null listener the result is dropped without notice.
        if (listener != null) {
            listener.onReceive(result, response);
        }
    }
}
