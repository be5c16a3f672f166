/*
 * Keeps a process-wide catalogue parsed from JSON, the buyer's owned purchases and the payment
 * answer, and open resets all three. checkout reports an unknown item as a failed payment and
 * otherwise asks the Checkout; on PAID it records an owned purchase whose signature is the Base64
 * SHA-256 of paymentId:itemId. consume removes an owned item only when it has that purchase id and
 * is consumable.
 */
package com.samsung.android.sdk.iap.lib.helper;

import android.os.Handler;
import android.os.Looper;

import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import org.json.JSONArray;
import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Galaxy Store, shared by the process: the catalogue the run gives it, the purchases the buyer
 * owns, and the payment screen. The screen answers unpaid (the buyer cancels); only a test sets another {@link Checkout}.
 */
public final class GalaxyStoreStandIn {
    public enum Answer { CANCEL, ERROR, PAID }

    /** The buyer's answer on the payment screen. */
    public interface Checkout {
        Answer pay(ProductVo product);
    }

    public static final Checkout UNPAID = product -> Answer.CANCEL;

    static final Map<String, ProductVo> catalogue = new ConcurrentHashMap<>();
    private static final List<OwnedProductVo> owned = Collections.synchronizedList(new ArrayList<>());
    private static volatile Checkout checkout = UNPAID;

    private GalaxyStoreStandIn() {}

    /** Opens the store with a catalogue, a JSON array in PlayStoreStandIn's product form; nothing owned, the screen unpaid. */
    public static void open(String catalogueJson) throws JSONException {
        catalogue.clear();
        owned.clear();
        checkout = UNPAID;
        JSONArray products = new JSONArray(catalogueJson);
        for (int i = 0; i < products.length(); i++) {
            ProductVo product = new ProductVo(products.getJSONObject(i));
            catalogue.put(product.getItemId(), product);
        }
    }

    public static void setCheckout(Checkout answer) {
        checkout = answer == null ? UNPAID : answer;
    }

    /** The purchases the buyer owns (not consumed). */
    public static List<OwnedProductVo> owned() {
        synchronized (owned) {
            return new ArrayList<>(owned);
        }
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static void checkout(String itemId, OnPaymentListener listener) {
        ProductVo product = catalogue.get(itemId);
        Answer answer = product == null ? Answer.ERROR : checkout.pay(product);
        if (answer == Answer.CANCEL) {
            listener.onPayment(new ErrorVo(HelperDefine.IAP_PAYMENT_IS_CANCELED, "canceled by the buyer"), null);
        } else if (answer == Answer.ERROR) {
            listener.onPayment(new ErrorVo(HelperDefine.IAP_ERROR_PAYMENT_FAILED, "payment failed"), null);
        } else {
            String paymentId = "TPMT" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            PurchaseVo purchase = new PurchaseVo(itemId, paymentId, sign(paymentId + ":" + itemId));
            owned.add(new OwnedProductVo(product, purchase));
            listener.onPayment(new ErrorVo(HelperDefine.IAP_ERROR_NONE, ""), purchase);
        }
    }

    static boolean consume(String purchaseId) {
        for (OwnedProductVo item : owned()) {
            if (item.getPurchaseId().equals(purchaseId) && item.getIsConsumable()) {
                return owned.remove(item);
            }
        }
        return false;
    }

    private static String sign(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
