/*
 * Test helper that turns every billing callback into a short text event such as "complete coins"
 * or "failed coins 3". Tests then wait for those events by exact string. The constructor must run
 * first: it starts the SDK with the chosen store, sets the user and registers the recorder as both
 * delegates. loadProducts then asks for four ids and blocks until a products response or error is
 * stored. The events list is a CopyOnWriteArrayList and products is volatile, so the polling in
 * waitFor sees values written by callbacks on any thread.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankProductsResponse;
import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankPurchaseResult;
import standin.ServerStandIn;

/** Starts the SDK with a store against the server stand-in and records what the store tells the game. */
final class BillingRecorder implements MRGSBillingDelegate, MRGSBillingDelegateEx {
    /**
     * The catalogue is written with single quotes and bare keys, and has three products: one
     * "inapp" and two "subs". The micros are the price times one million, so $0.99 is 990000.
     */
    static final String CATALOGUE = "["
            + "{productId:'coins', type:'inapp', title:'Coins', description:'100 coins', price:'$0.99', price_amount_micros:990000, price_currency_code:'USD'},"
            + "{productId:'vip', type:'subs', title:'VIP', description:'A month', price:'$4.99', price_amount_micros:4990000, price_currency_code:'USD'},"
            + "{productId:'vip_gold', type:'subs', title:'VIP gold', description:'A month', price:'$9.99', price_amount_micros:9990000, price_currency_code:'USD'}]";

    /**
     * Events are appended in arrival order and never cleared, so waitFor matches an event from
     * earlier in the same test too.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Stays null until the first products response or error, which is the condition loadProducts
     * waits on.
     */
    volatile MRGSBankProductsResponse products;
    final MRGSBilling billing;
    final Activity activity;

    /** Starts the SDK with the store named, a game activity and a user; the recorder is the store's two delegates. */
    BillingRecorder(String store, ServerStandIn server) {
        Bundle settings = TestHost.settings(server);
        // The store name decides which billing implementation MRGSBilling.instance() hands back;
        // "google" yields MRGSGoogleBillingV2.
        settings.putString("billing", store);
        TestHost.start(settings);
        activity = TestHost.gameActivity();
        // The user id is set before any purchase, so receipt checks carry userId "player1".
        MRGSUsers.instance().setUserId("player1");
        billing = MRGSBilling.instance();
        billing.setDelegate(this);
        billing.setDelegateEx(this);
    }

    /** Loads coins and vip, and an id no store knows. */
    void loadProducts() throws Exception {
        // Each pair is a product id and the SDK's type name; the catalogue's "inapp" product is
        // asked for as "cons".
        ArrayList<Pair<String, String>> ids = new ArrayList<>();
        ids.add(new Pair<>("coins", "cons"));
        ids.add(new Pair<>("vip", "subs"));
        ids.add(new Pair<>("vip_gold", "subs"));
        // "unknown" is in no catalogue, so the response lists it as invalid, next to three valid
        // items.
        ids.add(new Pair<>("unknown", "cons"));
        billing.getProductsInfoWithTypes(ids);
        // Returns once either delegate method below has stored a response, whether success or
        // error.
        TestHost.waitFor(() -> products != null);
    }

    void waitFor(String event) throws Exception {
        // The event must match exactly, including the sku and any error code.
        TestHost.waitFor(() -> events.contains(event));
    }

    @Override
    public void loadProductsDidFinished(MRGSBilling billing, ArrayList<MRGSPurchaseItem> items) {
        events.add("loaded " + items.size());
    }

    @Override
    public void purchaseComplete(MRGSBilling billing, MRGSPurchaseItem item, String answer) {
        events.add("complete " + item.getSku());
    }

    @Override
    public void purchaseFail(MRGSBilling billing, MRGSPurchaseItem item, String errorText) {
        // The item can be null here, and the event then reads "fail null".
        events.add("fail " + (item == null ? null : item.getSku()));
    }

    @Override
    public void purchaseIsPending(MRGSBilling billing, MRGSPurchaseItem item) {
        events.add("pending " + item.getSku());
    }

    @Override
    public void onReceiveProductsError(MRGSBankProductsResponse error) {
        // An error response is stored in the same field, so loadProducts stops waiting on failure
        // as well.
        products = error;
    }

    @Override
    public void onReceiveProductsResponce(MRGSBankProductsResponse products) {
        this.products = products;
    }

    @Override
    public void onReceiveSuccessfullPurchase(MRGSBankPurchaseResult transaction) {
        events.add("success " + transaction.getProductIdentifier());
    }

    @Override
    public void onReceivePendingPurchase(MRGSBankPurchaseResult result) {
        events.add("pendingEx " + result.getProductIdentifier());
    }

    @Override
    public void onReceiveCancelledPurchase(MRGSBankPurchaseResult result) {
        events.add("cancelled " + result.getProductIdentifier());
    }

    @Override
    public void onReceiveFailedPurchase(MRGSBankPurchaseResult result) {
        // The error code is appended so tests can tell a server-side validation failure from a
        // store error.
        events.add("failed " + result.getProductIdentifier() + " " + result.getError().getErrorCode());
    }

    @Override
    public void onTransactionsRestoreCompleted() {
        events.add("restored");
    }
}
