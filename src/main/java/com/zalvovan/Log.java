/*
 * Thin wrappers over android.util.Log. The level methods log under the caller's tag, and the API
 * trace methods prefix a bracketed marker and put the optional details on the following line.
 */
package com.zalvovan;

/**
 * The SDK's log: each call writes to android.util.Log. The API trace calls (APICalled, APIReturn,
 * APICallback) log under the tag "ZalvovanAPI".
 */
public class Log {

    private static final String API_TAG = "ZalvovanAPI";

    public static void v(String tag, String message) {
        // String.valueOf turns a null message into the text "null" before it reaches
        // android.util.Log.
        android.util.Log.v(tag, String.valueOf(message));
    }

    public static void d(String tag, String message) {
        android.util.Log.d(tag, String.valueOf(message));
    }

    public static void i(String tag, String message) {
        android.util.Log.i(tag, String.valueOf(message));
    }

    public static void w(String tag, String message) {
        android.util.Log.w(tag, String.valueOf(message));
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, String.valueOf(message));
    }

    public static void APICalled(String method, String params) {
        // A null params logs only the header line. For example APICalled("f", "x") logs "[Called]
        // f", a newline, then "x".
        android.util.Log.i(API_TAG, "[Called] " + method + (params == null ? "" : "\n" + params));
    }

    public static void APIReturn(String method, String value) {
        android.util.Log.i(API_TAG, "[Return] " + method + (value == null ? "" : "\n" + value));
    }

    public static void APICallback(String method, String params) {
        android.util.Log.i(API_TAG, "[Callback] " + method + (params == null ? "" : "\n" + params));
    }
}
