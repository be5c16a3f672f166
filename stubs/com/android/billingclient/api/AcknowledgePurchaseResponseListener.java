package com.android.billingclient.api;

/** Stand-in (Play Billing Library): a listener interface. */
public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
