package com.android.billingclient.api;

/** Stand-in (Play Billing Library): a listener interface. */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
