/*
 * Callbacks for billing events: product query results or errors, purchase outcomes split into
 * success, pending, cancelled and failed, and the end of a restore. The cancelled and failed
 * callbacks are annotated as possibly receiving null.
 */
package ru.pelraro.mrgservice;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface MRGSBillingDelegateEx {
    void onReceiveProductsError(@NonNull MRGSBillingEntities.MRGSBankProductsResponse error);

    void onReceiveProductsResponce(@NonNull MRGSBillingEntities.MRGSBankProductsResponse products);

    void onReceiveSuccessfullPurchase(@NonNull MRGSBillingEntities.MRGSBankPurchaseResult transaction);

    void onReceivePendingPurchase(@NonNull MRGSBillingEntities.MRGSBankPurchaseResult result);

    void onReceiveCancelledPurchase(@Nullable MRGSBillingEntities.MRGSBankPurchaseResult result);

    void onReceiveFailedPurchase(@Nullable MRGSBillingEntities.MRGSBankPurchaseResult result);

    void onTransactionsRestoreCompleted();
}
