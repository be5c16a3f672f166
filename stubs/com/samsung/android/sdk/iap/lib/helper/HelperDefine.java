package com.samsung.android.sdk.iap.lib.helper;

/** Stand-in (Samsung IAP SDK): answer codes and operation modes. */
public class HelperDefine {
    public static final int IAP_ERROR_NONE = 0;
    public static final int IAP_PAYMENT_IS_CANCELED = 1;
    /** The stand-in's code for a declined payment or an unknown product. */
    public static final int IAP_ERROR_PAYMENT_FAILED = 2;

    public enum OperationMode { OPERATION_MODE_TEST, OPERATION_MODE_PRODUCTION, OPERATION_MODE_TEST_FAILURE }
}
