package com.android.billingclient.api;

/** Stand-in (Play Billing Library): a listener interface. */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, java.util.List<Purchase> purchases);
}
