/*
 * Every call answers from PlayStoreStandIn's static, process-wide store, so no billing service is
 * bound, and newBuilder ignores its context.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Play Billing Library's client (its 2.x API, the members this SDK calls). It talks to
 * {@link PlayStoreStandIn}, the stand-in of the Play Store's billing service; its callbacks arrive on the main thread.
 */
public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ERROR = 6;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Checks neither the listener nor enablePendingPurchases, unlike the real 2.x builder,
         * which throws when either is missing.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Always succeeds with OK and never calls onBillingServiceDisconnected, unlike a real
     * connection, which can fail or drop.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        PlayStoreStandIn.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
        });
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "not connected"), null);
        }
        List<Purchase> list = new ArrayList<>();
        for (Purchase purchase : PlayStoreStandIn.owned()) {
            SkuDetails details = PlayStoreStandIn.catalogue.get(purchase.getSku());
            if (details != null && details.getType().equals(skuType)) {
                list.add(purchase);
            }
        }
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK, ""), list);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener detailsListener) {
        final List<SkuDetails> list = new ArrayList<>();
        for (String sku : params.skus) {
            SkuDetails details = PlayStoreStandIn.catalogue.get(sku);
            if (details != null && details.getType().equals(params.type)) {
                list.add(details);
            }
        }
        final int code = ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
        PlayStoreStandIn.post(() -> detailsListener.onSkuDetailsResponse(new BillingResult(code, ""), list));
    }

    /** Shows the store's purchase screen; its answer comes to the PurchasesUpdatedListener. */
    public BillingResult launchBillingFlow(Activity activity, final BillingFlowParams params) {
        if (!ready) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
        }
        if (PlayStoreStandIn.catalogue.get(params.skuDetails.getSku()) == null) {
            return new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "unknown product " + params.skuDetails.getSku());
        }
        PlayStoreStandIn.post(() -> PlayStoreStandIn.checkout(params, listener));
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener consumeListener) {
        final String token = params.purchaseToken;
        final boolean owned = PlayStoreStandIn.remove(token);
        PlayStoreStandIn.post(() -> consumeListener.onConsumeResponse(
                new BillingResult(owned ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED, ""), token));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener ackListener) {
        final boolean owned = PlayStoreStandIn.acknowledge(params.purchaseToken);
        PlayStoreStandIn.post(() -> ackListener.onAcknowledgePurchaseResponse(
                new BillingResult(owned ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED, "")));
    }
}
