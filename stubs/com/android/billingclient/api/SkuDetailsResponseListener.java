package com.android.billingclient.api;

/** Stand-in (Play Billing Library): a listener interface. */
public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, java.util.List<SkuDetails> skuDetailsList);
}
