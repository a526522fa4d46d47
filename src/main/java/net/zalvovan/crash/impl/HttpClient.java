package net.zalvovan.crash.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One HTTP exchange over HttpURLConnection, answered through a ResponseCallback on the calling
 * thread.
 */
class HttpClient {
    private static final int TIMEOUT_MS = 10000;

    interface ResponseCallback {
        /**
         * @param response the result code of the exchange
         * @param headers  the response headers, looked up without regard to case
         * @param body     the response body as text, "" when there is none
         */
        void onReceive(HttpResponse response, Map<String, List<String>> headers, String body);
    }

    /**
     * Sends body (null for none) with the given headers; a null callback ignores the answer.
     */
    static void execute(String url, String method, byte[] body, Map<String, String> headers, ResponseCallback callback) {
        int resultCode;
        Map<String, List<String>> responseHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        String text = "";
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(method);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (body != null) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            int status = connection.getResponseCode();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                // The status line comes under a null key.
                if (header.getKey() != null) {
                    responseHeaders.put(header.getKey(), header.getValue());
                }
            }
            text = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
            resultCode = status / 100 == 2 ? HttpResponse.OK : status >= 500 ? HttpResponse.SERVER_ERROR : status;
        } catch (IOException e) {
            Logger.warn("Request to " + url + " failed : " + e.getMessage());
            resultCode = HttpResponse.NETWORK_ERROR;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (callback != null) {
            callback.onReceive(new HttpResponse(resultCode), responseHeaders, text);
        }
    }

    static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int length;
        while ((length = in.read(buffer)) > 0) {
            out.write(buffer, 0, length);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
