package com.samsung.android.sdk.iap.lib.vo;

/** Stand-in (Samsung IAP SDK): a purchase the buyer owns and has not consumed. */
public class OwnedProductVo {
    private final ProductVo product;
    private final PurchaseVo purchase;

    public OwnedProductVo(ProductVo product, PurchaseVo purchase) {
        this.product = product;
        this.purchase = purchase;
    }

    public String getType() {
        return product.getType();
    }

    public String getItemId() {
        return purchase.getItemId();
    }

    public String getPurchaseId() {
        return purchase.getPurchaseId();
    }

    public String getPaymentId() {
        return purchase.getPaymentId();
    }

    /**
     * Any item is consumable here; Samsung's store sets it per product.
     */
    public Boolean getIsConsumable() {
        return "item".equals(product.getType());
    }
}
