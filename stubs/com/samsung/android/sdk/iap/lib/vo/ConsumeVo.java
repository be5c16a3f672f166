package com.samsung.android.sdk.iap.lib.vo;

/** Stand-in (Samsung IAP SDK): a consumed purchase. */
public class ConsumeVo {
    private final String purchaseId;

    public ConsumeVo(String purchaseId) {
        this.purchaseId = purchaseId;
    }

    public String dump() {
        return "purchaseId: " + purchaseId;
    }
}
