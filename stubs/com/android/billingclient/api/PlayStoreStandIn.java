/*
 * State is static, kept across clients until open clears it, and callbacks run through a Handler
 * on the main looper.
 */
package com.android.billingclient.api;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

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
 * Stand-in for the Play Store's billing service, shared by every BillingClient of the process: the catalogue the
 * run gives it, the purchases the buyer owns, and the purchase screen. The screen answers unpaid (the buyer
 * cancels); only a test sets another {@link Checkout}. A purchase's signature is the Base64 SHA-256 of its JSON.
 */
public final class PlayStoreStandIn {
    public enum Answer { CANCEL, ERROR, PAID, PENDING }

    /** The buyer's answer on the purchase screen. */
    public interface Checkout {
        Answer pay(SkuDetails details);
    }

    public static final Checkout UNPAID = details -> Answer.CANCEL;

    static final Map<String, SkuDetails> catalogue = new ConcurrentHashMap<>();
    private static final List<Purchase> owned = Collections.synchronizedList(new ArrayList<>());
    private static volatile Checkout checkout = UNPAID;

    private PlayStoreStandIn() {}

    /** Opens the store with a catalogue: a JSON array of products {productId, type, title, description, price, price_amount_micros, price_currency_code}; nothing owned, the screen unpaid. */
    public static void open(String catalogueJson) throws JSONException {
        catalogue.clear();
        owned.clear();
        checkout = UNPAID;
        JSONArray products = new JSONArray(catalogueJson);
        for (int i = 0; i < products.length(); i++) {
            SkuDetails details = new SkuDetails(products.getJSONObject(i).toString());
            catalogue.put(details.getSku(), details);
        }
    }

    public static void setCheckout(Checkout answer) {
        checkout = answer == null ? UNPAID : answer;
    }

    /** The purchases the buyer owns (not consumed). */
    public static List<Purchase> owned() {
        synchronized (owned) {
            return new ArrayList<>(owned);
        }
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static void checkout(BillingFlowParams params, PurchasesUpdatedListener listener) {
        Answer answer = checkout.pay(params.skuDetails);
        if (answer == Answer.CANCEL) {
            listener.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.USER_CANCELED, "canceled by the buyer"), null);
        } else if (answer == Answer.ERROR) {
            listener.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.ERROR, "payment declined"), null);
        } else {
            // A PENDING purchase stays pending here. Nothing moves it to PURCHASED, as a real
            // store does after payment, so it can be neither consumed nor acknowledged.
            Purchase purchase = purchase(params.skuDetails.getSku(), answer == Answer.PAID
                    ? Purchase.PurchaseState.PURCHASED : Purchase.PurchaseState.PENDING, false, UUID.randomUUID().toString(), System.currentTimeMillis());
            if (params.oldSku != null && answer == Answer.PAID) {
                for (Purchase old : owned()) {
                    if (old.getSku().equals(params.oldSku)) {
                        owned.remove(old);
                    }
                }
            }
            owned.add(purchase);
            List<Purchase> list = new ArrayList<>();
            list.add(purchase);
            listener.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK, ""), list);
        }
    }

    static boolean remove(String token) {
        for (Purchase purchase : owned()) {
            if (purchase.getPurchaseToken().equals(token) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                return owned.remove(purchase);
            }
        }
        return false;
    }

    static boolean acknowledge(String token) {
        for (Purchase purchase : owned()) {
            if (purchase.getPurchaseToken().equals(token) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                owned.set(owned.indexOf(purchase), purchase(purchase.getSku(), Purchase.PurchaseState.PURCHASED, true, token, purchase.getPurchaseTime()));
                return true;
            }
        }
        return false;
    }

    private static Purchase purchase(String sku, int state, boolean acknowledged, String token, long time) {
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", "GPA." + token.substring(0, 8))
                    .put("productId", sku)
                    .put("purchaseTime", time)
                    .put("purchaseState", state)
                    .put("purchaseToken", token)
                    .put("acknowledged", acknowledged);
            String data = json.toString();
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
            // The signature is a plain digest, not the RSA signature Play makes with the app's
            // key, so a real signature check rejects it.
            return new Purchase(data, Base64.getEncoder().encodeToString(digest));
        } catch (JSONException | NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
