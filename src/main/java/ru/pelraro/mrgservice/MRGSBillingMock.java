/*
 * Billing implementation that does nothing: one eagerly created instance whose purchase, restore,
 * query and lifecycle methods are empty. It reports billing as unavailable, returns a blank
 * product and gives a null billing name. Because the delegate setters discard what they are given
 * and nothing here raises events, a caller using this object never receives a billing callback.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;

import ru.pelraro.mrgservice.utils.optional.Optional;

final class MRGSBillingMock extends MRGSBilling {

    /**
     * Created when the class loads, and instance always returns this same object.
     */
    private static final MRGSBillingMock self = new MRGSBillingMock();
    private Optional<MRGSBillingDelegate> delegateOptional = Optional.empty();

    public static MRGSBillingMock instance() {
        return self;
    }

    @Override
    public void autoRestoreTransactions(boolean value) {

    }

    @Override
    public void buyItem(MRGSPurchaseItem item) {

    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest purchaseRequest) {
    }

    @Override
    public void buyItem(String productId) {

    }

    @Override
    public void buyItem(String productId, String oldProductId) {

    }

    @Override
    public void buyItem(String productId, String oldProductId, String developerPayload) {

    }

    @Override
    public void changeItem(MRGSPurchaseItem newItem, MRGSPurchaseItem oldItem) {

    }

    @Override
    public void changeItem(String newProductId, String oldProductId, String oldPurchaseToken, String developerPayload) {

    }

    @Override
    public void changeItem(String newProductId, String oldProductId, String developerPayload) {

    }

    @Override
    public MRGSPurchaseItem getProductInfo(String productId) {
        // Returns a new blank item on each call rather than null, so callers can read its fields
        // without a null check.
        return new MRGSPurchaseItem();
    }

    @Override
    public void getProductsInfoFromPurchaseInfo(ArrayList<MRGSPurchaseItem> allPurchases) {

    }

    @Override
    public void getProductsInfoWithTypes(ArrayList<Pair<String, String>> productsIds) {

    }

    @Override
    public boolean isBillingAvailable(Context targetContext) {
        // Always false, which lets callers that check availability first skip purchases entirely.
        return false;
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void redeemPromoCode(String promoCode) {

    }

    @Override
    void requestFail(int errorCode, String description, String productId, MRGSMap params) {

    }

    @Override
    public void requestProductsInfoWithRequest(MRGSBillingEntities.MRGSBankProductsRequest request) {

    }

    @Override
    void requestSuccess(String answer, String productId, MRGSMap params) {
    }

    @Override
    public void restoreTransaction() {

    }

    /**
     * The delegate is discarded, so delegateOptional stays empty.
     */
    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {

    }

    @Override
    public void setDelegateEx(MRGSBillingDelegateEx delegate) {
    }

    @Override
    public String getBillingName() {
        // Returns null rather than a name, so callers that print or compare it must handle null.
        return null;
    }

}
