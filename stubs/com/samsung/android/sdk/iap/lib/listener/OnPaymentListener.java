package com.samsung.android.sdk.iap.lib.listener;

import java.util.ArrayList;

import com.samsung.android.sdk.iap.lib.vo.*;

/** Stand-in (Samsung IAP SDK): a listener interface. */
public interface OnPaymentListener {
    void onPayment(ErrorVo errorVo, PurchaseVo purchaseVo);
}
