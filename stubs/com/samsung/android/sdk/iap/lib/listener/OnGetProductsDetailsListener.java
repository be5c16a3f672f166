package com.samsung.android.sdk.iap.lib.listener;

import java.util.ArrayList;

import com.samsung.android.sdk.iap.lib.vo.*;

/** Stand-in (Samsung IAP SDK): a listener interface. */
public interface OnGetProductsDetailsListener {
    void onGetProducts(ErrorVo errorVo, ArrayList<ProductVo> products);
}
