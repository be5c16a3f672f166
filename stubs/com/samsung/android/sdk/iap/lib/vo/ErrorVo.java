package com.samsung.android.sdk.iap.lib.vo;

/** Stand-in (Samsung IAP SDK): the error code and text of an answer. */
public class ErrorVo {
    private final int errorCode;
    private final String errorString;

    public ErrorVo(int errorCode, String errorString) {
        this.errorCode = errorCode;
        this.errorString = errorString;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorString() {
        return errorString;
    }
}
