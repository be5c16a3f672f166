package ru.pelraro.mrgservice;

/**
 * The purchase tracker. It works only inside a host that brings the tracker SDK; without one
 * getInstance() is null and nothing is tracked.
 */
public class MRGSMyTracker {
    private static MRGSMyTracker instance;

    public static MRGSMyTracker getInstance() {
        return instance;
    }

    public boolean isEnable() {
        return false;
    }

    public void trackPurchaseEvent(String skuDetails, String purchaseData, String dataSignature) {
        MRGSLog.v("MRGSMyTracker trackPurchaseEvent " + skuDetails);
    }
}
