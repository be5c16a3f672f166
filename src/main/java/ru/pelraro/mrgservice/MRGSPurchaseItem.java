/*
 * Plain holder of store-product and purchase data: public mutable fields, a few accessors and a
 * short toString. Every price stays a string, and nothing here parses or checks it.
 */
package ru.pelraro.mrgservice;

/**
 * A product of the store and, once bought, its purchase. Type "cons" is a consumable, "subs" a subscription,
 * any other value a non-consumable.
 */
public class MRGSPurchaseItem {
    public String sku;
    public String title;
    public String description;
    public String price;
    public String type;
    public String currency;
    public String priceMicros;

    public String originalPrice;
    public String originalPriceMicros;
    public String introductoryPrice;
    public String introductoryPeriod;
    public String introductoryPriceMicros;
    /**
     * A count, unlike the string price fields beside it, and 0 when unset.
     */
    public int introductoryPriceCycles;

    public String rawPurchaseInfo;
    public MRGSMap dictionary;
    public String purchaseToken;
    public String developerPayload;
    public String userId;
    public String transactionId;
    public String transactionReceipt;
    public int resultCode;

    /**
     * Leaves every field at null or 0, sku included, so getSku returns null until setSku or the
     * fields are filled.
     */
    public MRGSPurchaseItem() {
    }

    public MRGSPurchaseItem(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getType() {
        return type;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public void setDeveloperPayload(String developerPayload) {
        this.developerPayload = developerPayload;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getPriceMicros() {
        return priceMicros;
    }

    public String getCurrency() {
        return currency;
    }

    /**
     * Prints only sku, type, title and price, leaving out the token, receipt, payload and user
     * fields.
     */
    @Override
    public String toString() {
        return "MRGSPurchaseItem{sku=" + sku + ", type=" + type + ", title=" + title + ", price=" + price + "}";
    }
}
