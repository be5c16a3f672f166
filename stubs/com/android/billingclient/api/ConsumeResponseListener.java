package com.android.billingclient.api;

/** Stand-in (Play Billing Library): a listener interface. */
public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
