package com.torvito;

/**
 * Why an ad was not received: the server's status and message.
 */
public class AdErrorCode {
    public final int code;
    public final String message;

    public AdErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
