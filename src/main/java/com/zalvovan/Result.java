package com.zalvovan;

/**
 * The outcome of an SDK call: code 0 is success; otherwise code tells the kind of failure and
 * detailCode carries the server's own error code where there is one.
 */
public class Result {

    private final int code;
    private final int detailCode;
    private final String message;

    public Result(int code, String message) {
        this(code, 0, message);
    }

    public Result(int code, int detailCode, String message) {
        this.code = code;
        this.detailCode = detailCode;
        this.message = message;
    }

    public boolean isSuccess() {
        return code == 0;
    }

    public int getCode() {
        return code;
    }

    public int getDetailCode() {
        return detailCode;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "Result{code=" + code + ", detailCode=" + detailCode + ", message=" + message + "}";
    }
}
