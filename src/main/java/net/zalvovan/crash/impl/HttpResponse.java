package net.zalvovan.crash.impl;

/**
 * The result of one request: 0 when the server took it (HTTP 2xx), NETWORK_ERROR or SERVER_ERROR
 * when it is worth sending again later, otherwise the HTTP status that refused it.
 */
class HttpResponse {
    static final int OK = 0;
    /** The server could not be reached, or the exchange broke off. */
    static final int NETWORK_ERROR = 65537;
    /** The server failed (HTTP 5xx). */
    static final int SERVER_ERROR = 65540;

    private final int resultCode;

    HttpResponse(int resultCode) {
        this.resultCode = resultCode;
    }

    int getResultCode() {
        return resultCode;
    }

    boolean isSuccess() {
        return resultCode == OK;
    }
}
