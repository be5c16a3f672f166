package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * A store the game buys through: Google Play ("google"), Galaxy Store ("samsung") or none (the mock).
 * The start picks the one its settings name under "billing" ("test" under options "samsungMode" runs Samsung's
 * IAP in its test mode); {@link #instance()} gives it.
 * A purchase's receipt goes to the server as "BankCheckReceipt"; its answer comes back to
 * requestSuccess or requestFail of the picked store.
 */
public abstract class MRGSBilling {
    static final String CHECK_RECEIPT = "BankCheckReceipt";
    private static final String PAYLOADS = "MRGSBillingPayloads";
    private static volatile MRGSBilling current = MRGSBillingMock.instance();

    /** @return the store the start picked; the mock, which does nothing, if none */
    public static MRGSBilling instance() {
        return current;
    }

    /** Called by the start: picks the store named by settings "billing", starts it and routes the receipt checks to it. */
    static void init(MRGService service, Context context, Bundle settings) {
        String name = settings.getString("billing", "");
        MRGSLog.v("MRGSBilling init: " + name);
        if (MRGSGoogleBillingV2.NAME.equals(name)) {
            MRGSGoogleBillingV2.instance().init(context);
            current = MRGSGoogleBillingV2.instance();
        } else if (MRGSSamsungIAP.NAME.equals(name)) {
            Bundle options = settings.getBundle("options");
            MRGSSamsungIAP.instance().init(context, options == null ? "" : options.getString("samsungMode", ""));
            current = MRGSSamsungIAP.instance();
        } else {
            current = MRGSBillingMock.instance();
        }
        service.registerTransferManagerDelegate(CHECK_RECEIPT, receiptChecks);
    }

    private static final MRGSTransferManager.MRGSTransferManagerDelegate receiptChecks = new MRGSTransferManager.MRGSTransferManagerDelegate() {
        @Override
        public void uploadFinished(String response, MRGSMap request) {
            String sku = (String) request.getFromPath("GET", "sq");
            MRGSMap answer = MRGSJson.mapWithString(response);
            if (answer != null && "OK".equals(answer.get("status"))) {
                current.requestSuccess(response, sku, request);
            } else {
                String text = answer != null ? String.valueOf(answer.get("text", response)) : response;
                current.requestFail(MRGSBillingError.ValidationFailed_PurchaseIsInvalid, text, sku, request);
            }
        }

        @Override
        public void uploadFailed(MRGSMap error, String action, MRGSMap request) {
            current.requestFail(MRGSBillingError.ValidationIsPending_ServerUnreachable,
                    String.valueOf(error.get("text")), (String) request.getFromPath("GET", "sq"), request);
        }
    };

    public abstract void autoRestoreTransactions(boolean isAutoTransactionsEnable);

    public abstract void buyItem(MRGSPurchaseItem item);

    public abstract void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest purchaseRequest);

    public abstract void buyItem(String itemIdentifier);

    public abstract void buyItem(String itemIdentifier, String secondParameter);

    public abstract void buyItem(String itemIdentifier, String secondParameter, String developerPayload);

    public abstract void changeItem(MRGSPurchaseItem newItem, MRGSPurchaseItem oldItem);

    public abstract void changeItem(String newSku, String oldSku, String developerPayload);

    public abstract void changeItem(String newSku, String oldSku, String oldPurchaseToken, String developerPayload);

    public abstract MRGSPurchaseItem getProductInfo(String sku);

    public abstract void getProductsInfoFromPurchaseInfo(ArrayList<MRGSPurchaseItem> purchaseInfo);

    public abstract void getProductsInfoWithTypes(ArrayList<Pair<String, String>> itemIdAndType);

    public abstract boolean isBillingAvailable(Context context);

    public abstract void onPause();

    public abstract void onResume();

    public abstract void redeemPromoCode(String promoCode);

    public abstract void requestProductsInfoWithRequest(MRGSBillingEntities.MRGSBankProductsRequest productsRequest);

    public abstract void restoreTransaction();

    public abstract void setDelegate(MRGSBillingDelegate delegate);

    public abstract void setDelegateEx(MRGSBillingDelegateEx delegate);

    public abstract String getBillingName();

    /** The server accepted the receipt of the item. */
    abstract void requestSuccess(String answer, String itemId, MRGSMap params);

    /** The server rejected the receipt of the item, or could not be reached. */
    abstract void requestFail(int errorCode, String description, String itemId, MRGSMap params);

    /** Keeps, across restarts, the payload the game gave for a purchase of the sku, with the user who started it. */
    void putDeveloperPayload(String sku, String payload) {
        MRGSMap record = new MRGSMap("developerPayload", payload == null ? "" : payload);
        record.put("userId", MRGSUsers.instance().getCurrentUserIdOptional().orElse(""));
        payloads().edit().putString(sku, MRGSJson.stringWithMap(record)).apply();
    }

    Optional<String> getDeveloperPayload(String sku) {
        return getOriginalDeveloperPayload(sku);
    }

    /** @return the payload the game gave when the purchase of the sku started */
    Optional<String> getOriginalDeveloperPayload(String sku) {
        return payloadField(sku, "developerPayload");
    }

    Optional<String> getUserFromDeveloperPayload(String sku) {
        return payloadField(sku, "userId");
    }

    private Optional<String> payloadField(String sku, String key) {
        MRGSMap record = sku == null ? null : MRGSJson.mapWithString(payloads().getString(sku, null));
        String value = record == null ? null : (String) record.get(key);
        return MRGSStringUtils.isEmpty(value) ? Optional.<String>empty() : Optional.of(value);
    }

    private static SharedPreferences payloads() {
        return MRGService.getAppContext().getSharedPreferences(PAYLOADS, Context.MODE_PRIVATE);
    }
}
