/*
 * Holds only the product to buy and the replaced sku.
 */
package com.android.billingclient.api;

/** Stand-in (Play Billing Library): the product to buy and, for a subscription change, the one it replaces. */
public class BillingFlowParams {
    final SkuDetails skuDetails;
    final String oldSku;

    private BillingFlowParams(SkuDetails skuDetails, String oldSku) {
        this.skuDetails = skuDetails;
        this.oldSku = oldSku;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private SkuDetails skuDetails;
        private String oldSku;

        public Builder setSkuDetails(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        public Builder setOldSku(String oldSku) {
            this.oldSku = oldSku;
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(skuDetails, oldSku);
        }
    }
}
