package ru.pelraro.mrgservice;

import java.util.ArrayList;

/** What a store tells the game: loaded products and the end of each purchase. */
public interface MRGSBillingDelegate {
    void loadProductsDidFinished(MRGSBilling billing, ArrayList<MRGSPurchaseItem> items);

    void purchaseComplete(MRGSBilling billing, MRGSPurchaseItem item, String answer);

    void purchaseFail(MRGSBilling billing, MRGSPurchaseItem item, String errorText);

    void purchaseIsPending(MRGSBilling billing, MRGSPurchaseItem item);
}
