package net.zalvovan.crash.impl;

import java.util.HashMap;
import java.util.Map;

/**
 * The code that a network event carries in place of the HTTP status when its request failed with
 * an exception, by the exception's class name; other classes give 1.
 */
class ExceptionCodes {
    static final Map<String, Integer> codes = new HashMap<>();

    static {
        codes.put("java.net.UnknownHostException", 2);
        codes.put("java.net.ConnectException", 3);
        codes.put("java.net.SocketTimeoutException", 4);
        codes.put("java.net.MalformedURLException", 5);
        codes.put("java.net.ProtocolException", 6);
        codes.put("javax.net.ssl.SSLException", 7);
        codes.put("javax.net.ssl.SSLHandshakeException", 8);
        codes.put("java.io.IOException", 9);
    }
}
