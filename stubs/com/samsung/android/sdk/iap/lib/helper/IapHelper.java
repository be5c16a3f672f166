package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;

import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the Samsung IAP SDK's helper (6.0 API, the members this SDK calls). It talks to
 * {@link GalaxyStoreStandIn}, the stand-in of the Galaxy Store; its answers arrive on the main thread.
 */
public class IapHelper {
    private static IapHelper instance;
    private HelperDefine.OperationMode mode = HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION;

    public static synchronized IapHelper getInstance(Context context) {
        if (instance == null) {
            instance = new IapHelper();
        }
        return instance;
    }

    /**
     * The mode is kept but nothing here reads it, unlike the Samsung SDK, where the test modes
     * skip real charges.
     */
    public void setOperationMode(HelperDefine.OperationMode mode) {
        this.mode = mode;
    }

    /** Products by comma-separated ids; "" gives all. */
    public boolean getProductsDetails(String ids, final OnGetProductsDetailsListener listener) {
        List<String> wanted = Arrays.asList(ids.split(","));
        final ArrayList<ProductVo> products = new ArrayList<>();
        for (ProductVo product : GalaxyStoreStandIn.catalogue.values()) {
            if (ids.isEmpty() || wanted.contains(product.getItemId())) {
                products.add(product);
            }
        }
        GalaxyStoreStandIn.post(() -> listener.onGetProducts(new ErrorVo(HelperDefine.IAP_ERROR_NONE, ""), products));
        return true;
    }

    /**
     * This stub ignores passThroughParam and showSuccessDialog; the Samsung SDK hands the former
     * back with the purchase and shows a dialog for the latter.
     */
    public boolean startPayment(final String itemId, String passThroughParam, boolean showSuccessDialog, final OnPaymentListener listener) {
        GalaxyStoreStandIn.post(() -> GalaxyStoreStandIn.checkout(itemId, listener));
        return true;
    }

    /** Owned purchases of a type ("item", "subscription"; "all" gives all). */
    public boolean getOwnedList(String type, final OnGetOwnedListListener listener) {
        final ArrayList<OwnedProductVo> list = new ArrayList<>();
        for (OwnedProductVo owned : GalaxyStoreStandIn.owned()) {
            if (type.equals("all") || type.equals(owned.getType())) {
                list.add(owned);
            }
        }
        GalaxyStoreStandIn.post(() -> listener.onGetOwnedProducts(new ErrorVo(HelperDefine.IAP_ERROR_NONE, ""), list));
        return true;
    }

    /** Consumes owned items by comma-separated purchase ids. */
    public boolean consumePurchasedItems(String purchaseIds, final OnConsumePurchasedItemsListener listener) {
        final ArrayList<ConsumeVo> consumed = new ArrayList<>();
        for (String purchaseId : purchaseIds.split(",")) {
            if (GalaxyStoreStandIn.consume(purchaseId)) {
                consumed.add(new ConsumeVo(purchaseId));
            }
        }
        final int code = consumed.isEmpty() ? HelperDefine.IAP_ERROR_PAYMENT_FAILED : HelperDefine.IAP_ERROR_NONE;
        GalaxyStoreStandIn.post(() -> listener.onConsumePurchasedItems(new ErrorVo(code, code == 0 ? "" : "nothing to consume"), consumed));
        return true;
    }
}
