package com.samsung.android.sdk.iap.lib.vo;

/** Stand-in (Samsung IAP SDK): a payment the store made; the purchase id is the Base64 SHA-256 of "paymentId:itemId". */
public class PurchaseVo {
    final String itemId;
    final String paymentId;
    final String purchaseId;

    public PurchaseVo(String itemId, String paymentId, String purchaseId) {
        this.itemId = itemId;
        this.paymentId = paymentId;
        this.purchaseId = purchaseId;
    }

    public String getItemId() {
        return itemId;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public String getVerifyUrl() {
        return null;
    }
}
