/*
 * Connects the app's billing API to Google Play Billing. A single instance owns a BillingClient
 * and caches product details by sku. It launches purchase and subscription-change flows and turns
 * Play purchase updates into delegate callbacks. Requests made while the client is not ready wait
 * in a queue, which runs when a connection attempt ends. A completed purchase is either reported
 * at once, if its transaction id is already recorded for the current user, or sent for a receipt
 * check; requestSuccess then consumes or acknowledges it and reports success. init must run before
 * anything else, because it creates the client that every other path uses.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankProductsRequest;
import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankProductsResponse;
import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankPurchaseRequest;
import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankPurchaseResult;
import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankTransaction;
import ru.pelraro.mrgservice.utils.MRGSCollections;
import ru.pelraro.mrgservice.utils.MRGSPair;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * Listens both for purchase updates and for the connection state of the client it builds in init.
 * Every delegate callback in this class is posted to the UI thread through
 * MRGSThreadUtil.invokeInUiThread, while Play queries run on background threads.
 */
@SuppressWarnings("ConstantConditions")
public class MRGSGoogleBillingV2 extends MRGSBilling implements PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * Returned by getBillingName and written into each receipt-check request as the billing name.
     */
    static final String NAME = "google";

    /**
     * When set, both delegate and delegateEx receive each event; delegate gets the coarser
     * purchaseComplete, purchaseFail and purchaseIsPending calls.
     */
    private Optional<MRGSBillingDelegate> delegate = Optional.empty();

    /**
     * Null until init runs, so every path that touches the client needs init to have been called
     * first.
     */
    private BillingClient billingClient;
    /**
     * Records which transaction ids were already handled for a user; in this class ids are saved
     * only for non-consumables in requestSuccess and checked in purchaseComplete to skip a second
     * receipt check.
     */
    private MRGSBillingTransactions transactions;
    private Optional<MRGSBillingDelegateEx> delegateEx = Optional.empty();
    /**
     * When true, each completed products load, successful or not, starts restoreTransaction.
     */
    private boolean autoRestoreTransactions;

    /**
     * connecting is true from startConnection until onBillingSetupFinished or
     * onBillingServiceDisconnected, so connectToService cannot start a second attempt in between.
     */
    private boolean connecting;
    /**
     * connected is set true only when setup returns OK, and cleared on disconnect or on a
     * SERVICE_DISCONNECTED launch result.
     */
    private boolean connected;
    /**
     * Volatile because the restore run sets it on a background thread, while delegate posts on the
     * UI thread read and clear it.
     */
    private volatile boolean restoringState;
    /**
     * Lazily created singleton, guarded by the synchronized instance method.
     */
    private static MRGSGoogleBillingV2 self;
    /**
     * Sku to item cache filled by products loads; a later load for the same sku replaces the
     * entry. A concurrent map because background and UI threads both read it, and purchases whose
     * sku is missing here fail in purchaseComplete.
     */
    private final Map<String, MRGSGooglePurchaseItem> products = new ConcurrentHashMap<>();

    /**
     * Runnables waiting for a connection; proceedRequestQueue drains them after every setup
     * result, whether OK or not.
     */
    private ConcurrentLinkedQueue<Runnable> googleRequestQueue = new ConcurrentLinkedQueue<>();
    /**
     * Holds one entry per purchase found by a restore run; each success, failure or pending
     * callback polls one entry, and emptying the list ends the restore.
     */
    private LinkedList<Purchase> purchasesToBeRestored = new LinkedList<>();

    /**
     * Set on each products load request.
     */
    private Optional<MRGSBankProductsRequest> currentProductsRequest = Optional.empty();
    /**
     * The latest buy or change request; cancel and error paths read its sku and payload when Play
     * returns no purchase list.
     */
    private Optional<MRGSBankPurchaseRequest> currentPurchaseRequest = Optional.empty();
    /**
     * The latest completed-purchase result; callPurchaseSuccessfullDelegate reports whichever
     * result is held here and does nothing while it is empty.
     */
    private Optional<MRGSBankPurchaseResult> currentPurchaseResult = Optional.empty();

    /**
     * One thread runs every startConnection call, so connection starts never run on the caller's
     * thread and never overlap one another.
     */
    private Executor executor = Executors.newSingleThreadExecutor();

    /**
     * Synchronized so two threads calling first at the same time still share a single instance.
     */
    public static synchronized MRGSGoogleBillingV2 instance() {
        if (self == null) {
            self = new MRGSGoogleBillingV2();
        }
        return self;
    }

    /* package */ void init(Context context) {
        MRGSLog.v("MRGSGoogleBillingV2 init");
        // Building the client registers this object as the purchase listener;
        // enablePendingPurchases lets PENDING purchases reach proceedPurchase. Calling init again
        // replaces both the client and the transactions store.
        billingClient = BillingClient.newBuilder(context)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        transactions = new MRGSBillingTransactions();
        connected = connecting = false; // a new client (a restart) connects afresh
        // Starts the first connection; requests made before it finishes are queued by
        // executeServiceRequest.
        connectToService();
    }

    /**
     * The context is ignored; the answer comes from the private check below.
     */
    @Override
    public boolean isBillingAvailable(Context context) {
        MRGSLog.function();
        return isBillingAvailable();
    }

    /**
     * Requires both the connected flag and the client's own readiness; executeServiceRequest uses
     * this to choose between running a request now and queuing it.
     */
    private boolean isBillingAvailable() {
        boolean available = connected && billingClient.isReady();
        MRGSLog.v("isBillingAvailable: " + available);
        return available;
    }

    @Override
    public void onPause() {
        MRGSLog.function();
    }

    /**
     * Reconnects on each resume; connectToService returns early when already connected or
     * connecting, so repeated resumes start at most one attempt.
     */
    @Override
    public void onResume() {
        connectToService();
    }

    private void proceedPurchasesAsync(List<Purchase> purchases) {
        MRGSLog.function();
        // The list is copied before it is handed to a background thread, and its purchases are
        // then processed one by one in their original order.
        final LinkedList<Purchase> purchaseCopy = new LinkedList<>(purchases);

        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                for (Purchase p : purchaseCopy) {
                    proceedPurchase(p);
                }
            }
        });
    }

    private void proceedPurchase(@NonNull Purchase purchase) {
        MRGSLog.function();
        // Any state other than the three handled here produces no callback at all.
        switch (purchase.getPurchaseState()) {
            case Purchase.PurchaseState.PENDING:
                purchasePending(purchase);
                break;
            case Purchase.PurchaseState.PURCHASED:
                purchaseComplete(purchase);
                break;
            case Purchase.PurchaseState.UNSPECIFIED_STATE:
                // getProductInfo never returns null, so the failure carries either the cached item
                // or a placeholder built from the sku.
                requestFail(MRGSBillingError.MRGSBillingError(MRGSBillingError.UnknownError,
                                "proceedPurchase UNSPECIFIED_STATE"),
                        getProductInfo(purchase.getSku()), false);
                break;
        }
    }

    private void purchasePending(@NonNull Purchase purchase) {
        // Pending purchases are only reported; they are not sent for a receipt check, consumed or
        // acknowledged on this path.
        MRGSBankTransaction transaction = MRGSBankTransaction.fromGooglePurchase(purchase);
        Optional<MRGSGooglePurchaseItem> itemOptional = getProductInfoInternal(purchase.getSku());
        // Falls back to a bare item with only the sku when the product was never loaded, so the
        // delegate still learns which sku is pending.
        MRGSPurchaseItem item = itemOptional.isPresent() ? itemOptional
                .get() : new MRGSPurchaseItem(purchase.getSku());
        String developerPayload = getDeveloperPayload(purchase.getSku()).orElse("");
        MRGSBankPurchaseResult result =
                new MRGSBankPurchaseResult(purchase.getSku(), item, transaction, developerPayload);

        callPurchasePendingledDelegate(result);
    }

    private void purchaseComplete(@NonNull Purchase purchase) {
        MRGSLog.function();
        Optional<MRGSGooglePurchaseItem> itemOptional = getProductInfoInternal(purchase.getSku());

        // The cached item is required, because the receipt check needs its rawPurchaseInfo and
        // SkuDetails; an unknown sku ends in an InvalidProductIdentifier failure instead.
        if (itemOptional.isPresent()) {
            MRGSGooglePurchaseItem item = itemOptional.get();
            String purchaseInfo = item.rawPurchaseInfo;
            String purchaseData = purchase.getOriginalJson();
            String dataSignature = purchase.getSignature();

            // Uses the payload stored for this sku, or an empty string when none was stored.
            String developerPayload = getOriginalDeveloperPayload(purchase.getSku()).orElse("");
            logPurchase(purchaseInfo, purchaseData, dataSignature, developerPayload);

            sendPurchaseToTracker(purchaseInfo, purchaseData, dataSignature);

            MRGSBankTransaction transaction = MRGSBankTransaction.fromGooglePurchase(purchase);

            // These fields are written on the shared cached item, so sendRequestToServer and the
            // later requestSuccess read the transaction id and token from it.
            item.transactionId = transaction.getTransactionIdentifier();
            item.resultCode = purchase.getPurchaseState();
            item.purchaseToken = purchase.getPurchaseToken();

            // Only one result is held; each completed purchase overwrites it, including during a
            // restore run that processes several purchases.
            currentPurchaseResult = Optional.of(new MRGSBankPurchaseResult(item.getSku(), item, transaction, developerPayload));

            // Keyed by transaction id and current user id, with an empty id when no user is known.
            // A recorded id means the check already passed, so success is reported without asking
            // the server again.
            if (transactions.isTransactionSent(transaction.getTransactionIdentifier(),
                    MRGSUsers.instance().getCurrentUserIdOptional().orElse(""))) {
                callPurchaseSuccessfullDelegate();
            } else {
                sendRequestToServer(purchase, item, developerPayload);
            }
        } else {
            requestFail(MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier,
                    "[MRGS] purchaseComplete. Ошибка при покупке item is null"),
                    getProductInfo(purchase.getSku()), false);
        }
    }

    private void userCanceledPurchases(Optional<List<Purchase>> purchaseOptional) {
        MRGSLog.function();
        // Play supplied the cancelled purchases, so one cancel callback is sent per purchase, each
        // with its cached item or a placeholder.
        if (purchaseOptional.isPresent()) {
            for (Purchase purchase : purchaseOptional.get()) {
                MRGSBankTransaction transaction = MRGSBankTransaction.fromGooglePurchase(purchase);
                Optional<MRGSGooglePurchaseItem> itemOptional = getProductInfoInternal(purchase.getSku());
                MRGSPurchaseItem item = itemOptional.isPresent() ? itemOptional.get() : new MRGSPurchaseItem(purchase.getSku());
                String developerPayload = getDeveloperPayload(purchase.getSku()).orElse("");

                MRGSBankPurchaseResult result =
                        new MRGSBankPurchaseResult(item.getSku(), item, transaction, developerPayload);

                callPurchaseCanceledDelegate(result);
            }
        } else {
            // Without a list the result is built from currentPurchaseRequest; with no request, the
            // item is null and the result sku is an empty string.
            MRGSPurchaseItem item = currentPurchaseRequest.isPresent() ? new MRGSPurchaseItem(currentPurchaseRequest.get().getProductIdentifier()) : null;
            MRGSError error = MRGSBillingError.MRGSBillingError(MRGSBillingError.UnknownError, "User canceled purchase");
            Optional<String> developerPayload = currentPurchaseRequest.isPresent() ? currentPurchaseRequest.get().getDeveloperPayload() : Optional.of("");
            // Normalises both a null and an empty payload to an empty string before building the
            // result.
            if (developerPayload == null || !developerPayload.isPresent()) {
                developerPayload = Optional.of("");
            }
            MRGSBankPurchaseResult result =
                    new MRGSBankPurchaseResult(item != null ? item.getSku() : "", item, error, developerPayload.get());
            callPurchaseCanceledDelegate(result);
        }
    }

    /**
     * Reached with the server answer for a purchase; a null item, meaning the sku is not cached,
     * ends here with no callback.
     */
    private void requestSuccess(final String rawPurchaseInfo, final MRGSGooglePurchaseItem item) {
        MRGSLog.function(true);
        if (item == null) {
            return;
        }
        // Only items typed "cons" are consumed; any other type records its transaction for the
        // current user and is acknowledged instead.
        if (item.getType().equals("cons")) {
            consumeBuyedItemAsync(rawPurchaseInfo, item);
        } else {
            transactions.saveTransaction(item.getTransactionId(), MRGSUsers.instance().getCurrentUserIdOptional().orElse(""));
            acknowladgeBoughtItemAsync(rawPurchaseInfo, item);
        }
    }

    private void consumeBuyedItemAsync(final String rawPurchaseInfo, final MRGSGooglePurchaseItem item) {
        MRGSLog.function();

        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                // queryPurchases is a blocking call, which is why this work runs on a background
                // thread.
                Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);

                if (purchasesResult.getBillingResult().getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Takes the first owned INAPP purchase whose sku matches; when none is found
                    // the method returns without any callback.
                    Optional<Purchase> optionalPurchase = MRGSCollections.find(purchasesResult.getPurchasesList(), item.getSku(), new MRGSCollections.Predicate<Purchase, String>() {
                        @Override
                        public boolean match(Purchase purchase, String arg) {
                            return purchase.getSku().equals(arg);
                        }
                    });

                    if (!optionalPurchase.isPresent()) {
                        return;
                    }
                    Purchase purchase = optionalPurchase.get();

                    ConsumeParams consumeParams = ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
                    billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                        @Override
                        public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                            // Success is reported only when a purchase result is held; a failed
                            // consume becomes a purchase failure for the same item.
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                if (currentPurchaseResult.isPresent()) {
                                    callPurchaseSuccessfullDelegate();
                                }
                            } else {
                                MRGSError error = MRGSBillingError.GoogleBillingError(billingResult.getResponseCode(), billingResult.getDebugMessage());
                                requestFail(error, item, false);
                            }
                        }
                    });
                } else {
                    MRGSError error = MRGSBillingError.GoogleBillingError(purchasesResult.getBillingResult().getResponseCode(), purchasesResult.getBillingResult().getDebugMessage());
                    requestFail(error, item, false);
                }
            }
        });
    }

    @SuppressWarnings("ConstantConditions")
    private void acknowladgeBoughtItemAsync(String purchaseInfo, final MRGSGooglePurchaseItem item) {
        MRGSLog.function();
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {

                // Queries subscriptions when the item type equals SkuType.SUBS and in-app
                // purchases for any other type, for example a "cons" typed item is looked up as
                // INAPP.
                Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(item.type.equals(BillingClient.SkuType.SUBS) ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP);

                if (purchasesResult.getBillingResult().getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    MRGSError error = MRGSBillingError.GoogleBillingError(purchasesResult.getBillingResult().getResponseCode(), "queryPurchases " + purchasesResult.getBillingResult().getDebugMessage());
                    requestFail(error, item, false);
                    return;
                }

                Optional<Purchase> optionalPurchase = MRGSCollections.find(purchasesResult.getPurchasesList(), item.getSku(), new MRGSCollections.Predicate<Purchase, String>() {
                    @Override
                    public boolean match(Purchase purchase, String arg) {
                        return purchase.getSku().equals(arg);
                    }
                });

                // No owned purchase with this sku means nothing to acknowledge, and no callback is
                // sent.
                if (!optionalPurchase.isPresent()) {
                    return;
                }
                Purchase purchase = optionalPurchase.get();

                // An already acknowledged purchase is reported as a success straight away, without
                // calling acknowledgePurchase again.
                if (purchase.isAcknowledged()) {
                    if (currentPurchaseResult.isPresent()) {
                        callPurchaseSuccessfullDelegate();
                    }
                } else {
                    final String purchaseToken = purchase.getPurchaseToken();
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchaseToken)
                                    .build();
                    // The acknowledge result arrives asynchronously; an OK result reports success,
                    // and any other code is turned into a failure carrying the debug message.
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                if (currentPurchaseResult.isPresent()) {
                                    callPurchaseSuccessfullDelegate();
                                }
                            } else {
                                MRGSError error = MRGSBillingError.GoogleBillingError(billingResult.getResponseCode(), "onAcknowledgePurchaseResponse " + billingResult.getDebugMessage());
                                requestFail(error, item, false);
                            }
                        }
                    });
                }
            }
        });
    }


    private void requestFail(final MRGSError error, @Nullable final MRGSPurchaseItem item, final boolean isServerError) {
        MRGSLog.function(true);
        // Logs locally and, unless the error came from the server, also sends the error text to
        // the pay log server.
        MRGSPayLog.log("requestFail", "Answer from server " + error.getErrorText(), item);
        if (!isServerError) {
            MRGSPayLog.instance().sendToServer(error.getErrorText());
        }
        // The value stored here is the item's sku, or an empty string when there is no item, and
        // it becomes the result's first field.
        String transactionId = item != null ? item.getSku() : "";
        // With a null item the payload lookup gets a null sku, and an absent payload becomes an
        // empty string.
        Optional<String> developerPayload = getDeveloperPayload(item == null ? null : item.getSku());
        final MRGSBankPurchaseResult result = new MRGSBankPurchaseResult(transactionId, item, error, developerPayload.orElse(""));
        callPurchaseFailedDelegate(result);
    }

    private void callPurchaseCanceledDelegate(final MRGSBankPurchaseResult purchaseResult) {

        // delegateEx receives a dedicated cancel callback, while the simpler delegate sees a
        // cancel as purchaseFail with the error text.
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegateEx.isPresent())
                    delegateEx.get().onReceiveCancelledPurchase(purchaseResult);
                if (delegate.isPresent())
                    delegate.get().purchaseFail(MRGSGoogleBillingV2.this, purchaseResult.getPurchaseItem(), purchaseResult.getError().getErrorText());
            }
        });
    }

    private void callPurchaseFailedDelegate(final MRGSBankPurchaseResult purchaseResult) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegateEx.isPresent())
                    delegateEx.get().onReceiveFailedPurchase(purchaseResult);
                if (delegate.isPresent())
                    delegate.get().purchaseFail(MRGSGoogleBillingV2.this, purchaseResult.getPurchaseItem(), purchaseResult.getError().getErrorText());
                // Each failure counts as one handled purchase in a restore run. For example, with
                // two purchases being restored, one success leaves one entry; a failure then polls
                // the last one, clears restoringState and reports restore completion.
                if (restoringState) {
                    purchasesToBeRestored.poll();

                    if (purchasesToBeRestored.isEmpty()) {
                        restoringState = false;
                        callTransactionRestoreComplete();
                    }
                }
            }
        });
    }

    private void callPurchasePendingledDelegate(final MRGSBankPurchaseResult purchaseResult) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegateEx.isPresent())
                    delegateEx.get().onReceivePendingPurchase(purchaseResult);
                if (delegate.isPresent())
                    delegate.get().purchaseIsPending(MRGSGoogleBillingV2.this, purchaseResult.getPurchaseItem());
                // A pending purchase also counts as handled for a restore run, even though it is
                // neither completed nor failed.
                if (restoringState) {
                    purchasesToBeRestored.poll();

                    if (purchasesToBeRestored.isEmpty()) {
                        restoringState = false;
                        callTransactionRestoreComplete();
                    }
                }
            }
        });
    }

    private void callPurchaseSuccessfullDelegate() {

        // Returns quietly when nothing is held; the result is read before posting, so a later
        // overwrite of currentPurchaseResult does not change this callback.
        if (!currentPurchaseResult.isPresent()) {
            return;
        }
        final MRGSBankPurchaseResult purchaseResult = currentPurchaseResult.get();

        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegateEx.isPresent())
                    delegateEx.get().onReceiveSuccessfullPurchase(purchaseResult);
                if (delegate.isPresent())
                    delegate.get().purchaseComplete(MRGSGoogleBillingV2.this,
                            purchaseResult.getPurchaseItem(), "OK");
                // Success polls one restore entry exactly as failure and pending do, so all three
                // outcomes together bring the count down to zero.
                if (restoringState) {
                    purchasesToBeRestored.poll();

                    if (purchasesToBeRestored.isEmpty()) {
                        restoringState = false;
                        callTransactionRestoreComplete();
                    }
                }
            }
        });

    }

    /**
     * Restore completion is reported only to delegateEx; the simpler delegate has no matching
     * callback.
     */
    private void callTransactionRestoreComplete() {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegateEx.isPresent()) delegateEx.get().onTransactionsRestoreCompleted();
            }
        });
    }

    private void sendPurchaseToTracker(String purchaseInfo, String purchaseData,
                                       String dataSignature) {
        // Tracks only when a tracker instance exists and reports that it is enabled.
        if (MRGSMyTracker.getInstance() != null && MRGSMyTracker.getInstance().isEnable())
            MRGSMyTracker.getInstance()
                    .trackPurchaseEvent(purchaseInfo, purchaseData, dataSignature);
    }

    private void sendRequestToServer(Purchase purchase, MRGSGooglePurchaseItem item, String developerPayload) {
        // The receipt carries Play's signature and original purchase JSON together as one JSON
        // map.
        String signedAndData = MRGSJson.stringWithMap(
                new MRGSMap()
                        .addObject("signature", purchase.getSignature())
                        .addObject("data", purchase.getOriginalJson()));
        MRGSRequest.BankCheckReceipt billing2Send = new MRGSRequest.BankCheckReceipt(false);

        billing2Send.setGooglePurchaseInfo(item.rawPurchaseInfo, purchase.getOriginalJson(), purchase.getSignature());
        // Play prices are in micros, so for example 990000 micros times 0.000001 gives 0.99 in the
        // given currency; without a positive amount and a currency code, the item's own price
        // field is sent instead.
        if ((item.getSkuDetails().getPriceAmountMicros() > 0) && !MRGSStringUtils.isEmpty(item.getSkuDetails().getPriceCurrencyCode())) {
            billing2Send.setPrice(item.getSkuDetails().getPriceAmountMicros() * 0.000001, item.getSkuDetails().getPriceCurrencyCode());
        } else {
            billing2Send.setPrice(item.price);
        }

        billing2Send.setProductDescription(item.description)
                .setProductTitle(item.title)
                .setProductSku(item.sku)
                .setTransactionReceipt(signedAndData)
                .setTransactionId(item.getTransactionId())
                .setDeveloperPayload(developerPayload)
                .setBilling(MRGSGoogleBillingV2.NAME);
        // For consumables the user id comes from the payload stored for this sku, falling back to
        // the current user and then to an empty string; other types always use the current user.
        if (item.type.equals("cons")) {
            billing2Send.setUserId(getUserFromDeveloperPayload(purchase.getSku()).orElse(MRGSUsers.instance().getCurrentUserIdOptional().orElse("")));
        } else {
            billing2Send.setUserId(MRGSUsers.instance().getCurrentUserIdOptional().orElse(""));
        }

        // A purchase with an empty order id is marked with the promo flag.
        if (MRGSStringUtils.isEmpty(purchase.getOrderId())) {
            billing2Send.setPromoFlag(true);
        }
        // The introductory price uses the same micros conversion, with the library's formatted
        // intro price as the fallback.
        if (item.hasIntroductoryPrice()) {
            if ((item.getSkuDetails().getIntroductoryPriceAmountMicros() > 0) && !MRGSStringUtils.isEmpty(item.getSkuDetails().getPriceCurrencyCode())) {
                billing2Send.addOfferPrice(item.getSkuDetails().getIntroductoryPriceAmountMicros() * 0.000001, item.getSkuDetails().getPriceCurrencyCode());
            } else {
                billing2Send.addOfferPrice(item.getSkuDetails().getIntroductoryPrice());
            }
        }
        billing2Send.setProductType(item.type);
        MRGSLog.vp("billing params2Send = " + billing2Send.build());

        // The request is only queued here; consuming or acknowledging waits until requestSuccess
        // is called for this sku.
        MRGSTransferManager.addToSendingBuffer(billing2Send);
        MRGSLog.v("информация о товаре отправлена");
    }

    private void buyItemInternal(@NonNull final MRGSBankPurchaseRequest purchaseRequest) {
        MRGSLog.function();
        MRGSIntegrationCheck.getInstance().bankBuyProductCalled();
        // Stored first so the cancel and error paths of onPurchasesUpdated can still name the
        // requested sku.
        currentPurchaseRequest = Optional.of(purchaseRequest);

        final Activity currentActivity = MRGService.instance().getCurrentActivity();
        Optional<MRGSGooglePurchaseItem> itemOptional = getProductInfoInternal(purchaseRequest.productIdentifier);
        // Checks run in a fixed order: cached product, then current activity, then a known user.
        // The payload is stored only when all three pass.
        if (!itemOptional.isPresent()) {
            MRGSError error = MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, "Invalid SKU: " + purchaseRequest.productIdentifier);
            MRGSPurchaseItem purchaseItem = new MRGSPurchaseItem(purchaseRequest.productIdentifier);
            requestFail(error, purchaseItem, false);
            return;
        }

        final MRGSGooglePurchaseItem item = itemOptional.get();

        if (currentActivity == null) {
            MRGSError error = MRGSBillingError.MRGSBillingError(
                    MRGSBillingError.InnerError, "[MRGS] BuyItem: activity is null");
            requestFail(error, item, false);
            return;
        } else if (!MRGSUsers.instance().getCurrentUserIdOptional().isPresent()) {
            String errorMessage =
                    "[MRGS] BuyItem: current user is unknown! Payment is not available!";
            MRGSError error = MRGSBillingError.MRGSBillingError(MRGSBillingError.PurchasesAreUnavailableForUser, errorMessage);
            requestFail(error, item, false);
            return;
        } else if (purchaseRequest.hasDeveloperPayload()) {
            String developerPayload = purchaseRequest.getDeveloperPayload().get();
            putDeveloperPayload(purchaseRequest.getProductIdentifier(), developerPayload);
        }

        // The launch runs on the UI thread, now or after the next connection attempt. An OK result
        // means the outcome arrives later in onPurchasesUpdated.
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                MRGSMetrics.addMetric(-2, 1, 2, 2);
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(item.getSkuDetails())
                        .build();

                BillingResult result = billingClient.launchBillingFlow(currentActivity, flowParams);
                if (!(result.getResponseCode() == BillingClient.BillingResponseCode.OK)) {
                    MRGSError error = MRGSBillingError.GoogleBillingError(result.getResponseCode(), result.getDebugMessage());
                    requestFail(error, item, false);
                }
            }
        });
    }

    private void changeItemInternal(final MRGSGooglePurchaseItem item, final MRGSGooglePurchaseItem oldItem) {
        final Activity currentActivity = MRGService.instance().getCurrentActivity();
        // The activity check comes before currentPurchaseRequest is replaced, so a missing
        // activity leaves the earlier request in place.
        if (currentActivity == null) {
            MRGSError error = MRGSBillingError.MRGSBillingError(
                    MRGSBillingError.InnerError, "[MRGS] BuyItem: activity is null");
            requestFail(error, item, false);
            return;
        }
        // The new request reuses the payload already set on the cached item, and the same payload
        // is stored for the sku once the user check passes.
        currentPurchaseRequest = Optional.of(new MRGSBankPurchaseRequest(item.getSku(), item.getDeveloperPayload()));
        if (!MRGSUsers.instance().getCurrentUserIdOptional().isPresent()) {
            String errorMessage =
                    "[MRGS] BuyItem: current user is unknown! Payment is not available!";
            MRGSError error = MRGSBillingError.MRGSBillingError(MRGSBillingError.PurchasesAreUnavailableForUser, errorMessage);
            requestFail(error, item, false);
            return;
        } else {
            putDeveloperPayload(item.getSku(), item.getDeveloperPayload());
        }

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // setOldSku makes Play treat this flow as replacing the old subscription with the
                // new one.
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(item.getSkuDetails())
                        .setOldSku(oldItem.getSku())
                        .build();

                BillingResult result = billingClient.launchBillingFlow(currentActivity, flowParams);
                if (!(result.getResponseCode() == BillingClient.BillingResponseCode.OK)) {
                    // Clearing connected makes the next executeServiceRequest queue its work and
                    // reconnect instead of running against a dropped service.
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                        connected = false;
                    }
                    MRGSError error = MRGSBillingError.GoogleBillingError(result.getResponseCode(), result.getDebugMessage());
                    requestFail(error, item, false);
                }
            }
        });
    }

    private void executeServiceRequest(Runnable runnable) {
        // When the client is not ready, the request waits in the queue; queued requests run once
        // the connection attempt finishes, whether that attempt succeeded or not.
        if (isBillingAvailable()) {
            MRGSThreadUtil.invokeInUiThread(runnable);
        } else {
            googleRequestQueue.add(runnable);
            connectToService();
        }
    }

    private void logPurchase(String purchaseInfo, String purchaseData, String dataSignature,
                             String payload) {
        MRGSLog.vp("purchaseData = " + purchaseData);
        MRGSLog.vp("dataSignature = " + dataSignature);
        MRGSLog.vp("purchaseInfo = " + purchaseInfo);
        MRGSLog.vp("payload = " + payload);
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        MRGSLog.function();
        // Passing null clears the delegate.
        this.delegate = Optional.ofNullable(delegate);
    }

    @Override
    public void setDelegateEx(MRGSBillingDelegateEx delegate) {
        this.delegateEx = Optional.ofNullable(delegate);
    }

    @Override
    public void requestProductsInfoWithRequest(MRGSBankProductsRequest productsRequest) {
        MRGSLog.function();
        MRGSIntegrationCheck.getInstance().loadBankProductsCalled();
        currentProductsRequest = Optional.of(productsRequest);
        // An empty request is answered at once with an error response through the usual delegate
        // path, without touching Play.
        if (productsRequest.isEmpty()) {
            MRGSBankProductsResponse response = new MRGSBankProductsResponse(
                    MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, "productsRequest with empty products"));
            callLoadProductsFinishedDelegate(response);
            return;
        }

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // The collector queries Play batch by batch and calls back once; every valid item
                // is cached before the response is built.
                new MRGSGoogleBillingV2.SkuDetailsCollector(productsRequest, billingClient, new MRGSGoogleBillingV2.SkuDetailsCollector.MRGSSkuDetailsListener() {
                    @Override
                    public void onSkuDetailsError(MRGSError error) {
                        MRGSBankProductsResponse response = new MRGSBankProductsResponse(error);
                        callLoadProductsFinishedDelegate(response);
                    }

                    @Override
                    public void onSkuDetailsResponse(List<MRGSGooglePurchaseItem> validItems) {
                        for (MRGSGooglePurchaseItem item : validItems) {
                            addProductInfo(item);
                        }

                        // Invalid skus are the requested ones Play did not return. For example,
                        // requesting a, b and c and getting back a and c yields [b].
                        LinkedList<String> invalidItems = new LinkedList<>();
                        HashSet<String> validSkusSet = new HashSet<>();
                        for (MRGSGooglePurchaseItem item : validItems) {
                            validSkusSet.add(item.getSku());
                        }
                        for (MRGSPair<String, String> p : productsRequest.getItems()) {
                            if (!validSkusSet.contains(p.first)){
                                invalidItems.add(p.first);
                            }
                        }

                        MRGSBankProductsResponse response = new MRGSBankProductsResponse(validItems, invalidItems);
                        callLoadProductsFinishedDelegate(response);
                    }
                }).collect();
            }
        });
    }

    /**
     * Delivers a products response to both delegates on the UI thread, then starts a restore when
     * autoRestoreTransactions is on.
     */
    private void callLoadProductsFinishedDelegate(final MRGSBankProductsResponse response) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegateEx.isPresent()) delegateEx.get().onReceiveProductsResponce(response);
                if (delegate.isPresent())
                    delegate.get().loadProductsDidFinished(MRGSGoogleBillingV2.this, response.validItems);
                // Runs after every load, including failed ones; restoreTransaction does nothing
                // while the product cache is empty.
                if (autoRestoreTransactions) {
                    restoreTransaction();
                }
            }
        });
    }

    private void addProductInfo(MRGSGooglePurchaseItem item) {
        MRGSLog.function();
        MRGSLog.d("add item sku: " + item.getSku() + "; item: " + item);
        // A later load for the same sku replaces the earlier item.
        products.put(item.getSku(), item);
        MRGSLog.d("size: " + products.size());
    }

    /**
     * Null-safe lookup: a null sku or one missing from the cache gives an empty Optional.
     */
    private Optional<MRGSGooglePurchaseItem> getProductInfoInternal(String sku) {
        MRGSLog.function();
        MRGSGooglePurchaseItem item = null;
        if (sku != null && products.containsKey(sku)) {
            item = products.get(sku);
        }
        MRGSLog.d("getProductInfoInternal item is: " + item);
        //noinspection ConstantConditions
        return Optional.ofNullable(item);
    }

    /**
     * Besides looking the item up, this copies the caller's developer payload onto the shared
     * cached item, so later reads of that item see it.
     */
    private Optional<MRGSGooglePurchaseItem> getProductInfoInternal(MRGSPurchaseItem purchaseItem) {
        MRGSLog.function();
        MRGSGooglePurchaseItem item = null;
        if (purchaseItem != null && products.containsKey(purchaseItem.getSku())) {
            Optional<MRGSGooglePurchaseItem> itemOptional = getProductInfoInternal(purchaseItem.getSku());
            if (itemOptional.isPresent()) {
                itemOptional.get().setDeveloperPayload(purchaseItem.getDeveloperPayload());
                return itemOptional;
            }
        }
        MRGSLog.d("getProductInfoInternal purchaseItem is: " + item);
        return Optional.empty();
    }

    @Override
    public String getBillingName() {
        return MRGSGoogleBillingV2.NAME;
    }

    @Override
    public void restoreTransaction() {
        MRGSLog.function();
        MRGSIntegrationCheck.getInstance().bankRestoreProductsCalled();
        // A restore needs loaded products, because purchaseComplete fails for any sku that is not
        // cached.
        if (products.size() > 0) {
            executeServiceRequest(new Runnable() {
                @Override
                public void run() {
                    // Skips the run when a restore is already in progress; the Play queries
                    // themselves run on a background thread.
                    if (!restoringState) {
                        MRGSThreadUtil.invokeInBackground(new Runnable() {
                            @Override
                            public void run() {
                                restoringState = true;
                                purchasesToBeRestored.clear();

                                // In-app purchases are queried first, then subscriptions; a failed
                                // query for one type is only logged, and the other type is still
                                // used.
                                for (String type : new String[]{BillingClient.SkuType.INAPP, BillingClient.SkuType.SUBS}) {
                                    Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(type);
                                    if (purchasesResult.getBillingResult().getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        purchasesToBeRestored.addAll(purchasesResult.getPurchasesList());
                                    } else {
                                        MRGSLog.v("restoreTransaction: " + purchasesResult.getBillingResult().getDebugMessage());
                                    }
                                }

                                // With nothing owned the restore completes at once; otherwise it
                                // completes only when the success, failure and pending callbacks
                                // have polled every entry.
                                if (purchasesToBeRestored.isEmpty()) {
                                    MRGSLog.v("restoreTransaction list is empty");
                                    restoringState = false;
                                    callTransactionRestoreComplete();
                                } else {
                                    for (Purchase purchase : purchasesToBeRestored){
                                        proceedPurchase(purchase);
                                    }
                                }
                            }
                        });
                    }
                }
            });
        } else {
            MRGSLog.v("restoreTransaction called but products list is empty");
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // The queue is drained after every setup result, so queued requests also run after a
        // failed connection.
        connecting = false;
        //noinspection ConstantConditions
        connected = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
        if (!connected) {
            MRGSLog.d("MRGSGoogleBilling can not connect to billing service " + billingResult.getDebugMessage());
        } else {
            MRGSLog.d("MRGSGoogleBilling onBillingSetupFinished");
        }
        proceedRequestQueue();
    }

    @Override
    public void onBillingServiceDisconnected() {
        MRGSLog.d("MRGSGoogleBilling onBillingServiceDisconnected");
        connecting = false;
        connected = false;
        // Reconnects right away only while the app is active; otherwise the next onResume or
        // queued request reconnects.
        if (MRGService.instance()._isAppActive) {
            connectToService();
        }
    }

    private void connectToService() {
        MRGSLog.d("MRGSGoogleBilling connectToService: connected=" + connected + " connecting=" + connecting);
        // The guard lets only one attempt start; connecting stays true until one of the two client
        // callbacks clears it.
        if (!connected && !connecting) {
            connecting = true;
            Log.d("MRGSGoogleBilling", "startConnection");
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    billingClient.startConnection(MRGSGoogleBillingV2.this);
                }
            });
        }
    }

    private void proceedRequestQueue() {
        // Works on a snapshot, so runnables added while the queue is being drained stay for the
        // next drain; each is posted to the UI thread in queue order.
        LinkedList<Runnable> toBeExecuted = new LinkedList<>(googleRequestQueue);
        // taken requests leave the queue so they are not run again on the next connection
        googleRequestQueue.removeAll(toBeExecuted);
        while (!toBeExecuted.isEmpty()) {
            MRGSThreadUtil.invokeInUiThread(toBeExecuted.poll());
        }
    }

    @Override
    public MRGSPurchaseItem getProductInfo(String sku) {
        // Never returns null: an unknown sku gives a bare item holding only that sku.
        Optional<MRGSGooglePurchaseItem> itemOptional = getProductInfoInternal(sku);
        return itemOptional.isPresent() ? itemOptional.get() : new MRGSPurchaseItem(sku);
    }

    @Override
    public void buyItem(final MRGSPurchaseItem item) {
        MRGSLog.function();
        // A null item goes down the null-sku path, which reports an InvalidProductIdentifier
        // failure.
        if (item == null) {
            buyItem(null, null, "");
        } else {
            buyItem(item.getSku(), null, item.getDeveloperPayload());
        }
    }

    @Override
    public void buyItem(String itemIdentifier) {
        MRGSLog.function();
        buyItem(itemIdentifier, null);
    }

    @Override
    public void buyItem(String itemIdentifier, String oldItemIdentifier) {
        MRGSLog.function();
        buyItem(itemIdentifier, oldItemIdentifier, "");
    }

    @Override
    public void buyItem(String itemIdentifier, String oldItemIdentifier, String developerPayload) {
        MRGSLog.function();
        // A null sku fails at once with no item; otherwise the sku and payload are wrapped into a
        // purchase request.
        if (itemIdentifier == null) {
            MRGSError error = MRGSBillingError.MRGSBillingError(
                    MRGSBillingError.InvalidProductIdentifier, "Sku can not be null");
            requestFail(error, null, false);
            return;
        }
        buyItemInternal(new MRGSBankPurchaseRequest(itemIdentifier, developerPayload));
    }

    @Override
    public void buyItem(MRGSBankPurchaseRequest purchaseRequest) {
        if (purchaseRequest == null) {
            MRGSError error = MRGSBillingError.MRGSBillingError(
                    MRGSBillingError.InvalidProductIdentifier, "MRGSBankPurchaseRequest can not be null");
            requestFail(error, null, false);
            return;
        }
        // A request with an old subscription id becomes a subscription change, which needs both
        // skus to be in the product cache.
        if (purchaseRequest.oldSubscriptionIdentifier.isPresent()) {
            changeItem(purchaseRequest.productIdentifier, purchaseRequest.oldSubscriptionIdentifier.get(), purchaseRequest.developerPayload.orElse(""));
        }
        else {
            buyItemInternal(purchaseRequest);
        }
    }

    @Override
    public void changeItem(MRGSPurchaseItem newItem, MRGSPurchaseItem oldItem) {
        MRGSLog.function();
        // Both lookups copy the callers' payloads onto the cached items; either item missing from
        // the cache ends in a failure with no item.
        Optional<MRGSGooglePurchaseItem> newOptItem = getProductInfoInternal(newItem);
        Optional<MRGSGooglePurchaseItem> oldOptItem = getProductInfoInternal(oldItem);
        if (newOptItem.isPresent() && oldOptItem.isPresent()) {
            changeItemInternal(newOptItem.get(), oldOptItem.get());
        } else {
            MRGSError error = MRGSBillingError.MRGSBillingError(
                    MRGSBillingError.InvalidProductIdentifier, "Sku can not be null");
            requestFail(error, null, false);
        }
    }

    @Override
    public void changeItem(String newSku, String oldSku, String developerPayload) {
        MRGSLog.function();
        Optional<MRGSGooglePurchaseItem> newOptItem = getProductInfoInternal(newSku);
        Optional<MRGSGooglePurchaseItem> oldOptItem = getProductInfoInternal(oldSku);
        // Both skus must be cached; the stored items are then passed on to changeItemInternal.
        if (newOptItem.isPresent() && oldOptItem.isPresent()) {
            MRGSGooglePurchaseItem newItem = newOptItem.get();
            MRGSGooglePurchaseItem oldItem = oldOptItem.get();
            newItem.setSku(newSku);
            oldItem.setSku(oldSku);

            changeItemInternal(newItem, oldItem);
        } else {
            MRGSError error = MRGSBillingError.MRGSBillingError(
                    MRGSBillingError.InvalidProductIdentifier, "Sku can not be null");
            requestFail(error, null, false);
        }
    }

    @Override
    public void changeItem(String newSku, String oldSku, String oldPurchaseToken, String developerPayload) {
        MRGSLog.function();
        Optional<MRGSGooglePurchaseItem> newOptItem = getProductInfoInternal(newSku);
        Optional<MRGSGooglePurchaseItem> oldOptItem = getProductInfoInternal(oldSku);
        if (newOptItem.isPresent() && oldOptItem.isPresent()) {
            MRGSGooglePurchaseItem newItem = newOptItem.get();
            // The payload is set on the shared cached item, and changeItemInternal reads it from
            // there.
            newItem.setDeveloperPayload(developerPayload);
            changeItemInternal(newItem, oldOptItem.get());
        } else {
            MRGSError error = MRGSBillingError.MRGSBillingError(
                    MRGSBillingError.InvalidProductIdentifier, "Sku can not be null");
            requestFail(error, null, false);
        }
    }

    @Override
    public void redeemPromoCode(String promocode) {
        Activity currentActivity = MRGService.instance().getCurrentActivity();
        // Opens Play's redeem page for the code through a view intent; without a current activity
        // nothing happens.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/redeem?code=" + promocode));
        if (currentActivity != null) {
            currentActivity.startActivity(intent);
        }
    }

    @Override
    public void getProductsInfoWithTypes(ArrayList<Pair<String, String>> itemIdAndType) {
        MRGSLog.function();
        MRGSBankProductsRequest productsRequest = new MRGSBankProductsRequest();
        // Each pair becomes one sku and type entry; the result arrives through the same products
        // delegate path.
        for(Pair<String, String> pair : itemIdAndType) {
            productsRequest.add(pair.first, pair.second);
        }
        requestProductsInfoWithRequest(productsRequest);
    }

    @Override
    public void getProductsInfoFromPurchaseInfo(ArrayList<MRGSPurchaseItem> purchaseInfo) {
        MRGSLog.function();
        // A null or empty list is answered at once with an error response, without contacting
        // Play.
        if (purchaseInfo == null || purchaseInfo.isEmpty()) {
            MRGSBankProductsResponse response = new MRGSBankProductsResponse(
                    MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, "getProductsInfoFromPurchaseInfo with empty products"));
            callLoadProductsFinishedDelegate(response);
            return;
        }

        ArrayList<Pair<String, String>> items = new ArrayList<>(purchaseInfo.size());
        for (MRGSPurchaseItem item : purchaseInfo) {
            // Uses each item's sku and type, so the type decides which Play batch the sku is
            // queried in.
            items.add(new Pair<>(item.getSku(), item.getType()));
        }
        getProductsInfoWithTypes(items);
    }

    @Override
    public void autoRestoreTransactions(boolean isAutoTransactionsEnable) {
        MRGSLog.v("autoRestoreTransactions is " + (isAutoTransactionsEnable ? "enabled" : "disabled"));
        autoRestoreTransactions = isAutoTransactionsEnable;
    }

    private void proceedPurchasesError(Optional<List<Purchase>> purchaseOptional, int responseCode, String debug) {
        MRGSLog.function();
        MRGSLog.error("proceedPurchasesError: " + debug);
        // With a purchase list, one failure is sent per purchase; without it, a single failure is
        // sent for the current request's item, or with no item when that sku is not cached.
        if (purchaseOptional.isPresent()){
            for (Purchase purchase : purchaseOptional.get()) {
                MRGSError error = MRGSBillingError.GoogleBillingError(responseCode, debug);
                Optional<MRGSGooglePurchaseItem> itemOptional = getProductInfoInternal(purchase.getSku());
                MRGSPurchaseItem item = itemOptional.isPresent() ? itemOptional.get() : new MRGSPurchaseItem(purchase.getSku());
                requestFail(error, item, false);
            }
        }
        else {
            String productId = currentPurchaseRequest.isPresent() ? currentPurchaseRequest.get().getProductIdentifier() : "";
            Optional<MRGSGooglePurchaseItem> optionalItem = getProductInfoInternal(productId);
            requestFail(MRGSBillingError.GoogleBillingError(responseCode, debug), optionalItem.isPresent() ? optionalItem.get() : null, false);
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> list) {
        MRGSLog.function();
        // An OK result with a null list falls through to the error branch, where the current
        // request's item gets the failure.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && list != null) {
            MRGSMetrics.addMetric(-2, 1, 1, 3);
            proceedPurchasesAsync(list);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            MRGSMetrics.addMetric(-2, 1, 2, 12);
            userCanceledPurchases(Optional.ofNullable(list));
        } else {
            MRGSMetrics.addMetric(-2, 1, 2, 4);
            // String concatenation turns a null debug message into the text "null".
            proceedPurchasesError(Optional.ofNullable(list), billingResult.getResponseCode(), billingResult.getDebugMessage() + "");
        }
    }

    private static String getTransactionId(String purchaseInfo, Purchase p) {
        // for sample items orders
        if ("android.test.purchased".equals(purchaseInfo)
                || "android.test.reward".equals(purchaseInfo)) {
            return MRGS.generateUniqueId() + MRGS.timeUnix();
        }
        if (MRGSStringUtils.isEmpty(p.getOrderId())) {
            return MRGS.md5(p.getSku() + p.getPurchaseTime() + p.getPurchaseToken());
        } else {
            return p.getOrderId();
        }
    }

    /**
     * Maps the sku to its cached item; an unknown sku passes null, and requestSuccess then does
     * nothing.
     */
    @Override
    void requestSuccess(String answer, String itemSKU, MRGSMap sendingParams) {
        requestSuccess(answer, getProductInfoInternal(itemSKU).orElse(null));
    }

    @Override
    void requestFail(int errorID, String description, String itemSKU, MRGSMap sendingParams) {
        // A missing sku is taken from the current purchase request; isServerError is passed as
        // false, so the error text is also sent to the pay log server.
        if (itemSKU == null) {
            itemSKU = currentPurchaseRequest.isPresent() ? currentPurchaseRequest.get().getProductIdentifier() : null;
        }
        Optional<MRGSGooglePurchaseItem> optionalItem = getProductInfoInternal(itemSKU);
        MRGSError error = MRGSBillingError.MRGSBillingError(errorID, description);
        requestFail(error, optionalItem.isPresent() ? optionalItem.get() : null, false);
    }


    /**
     * Splits a products request into an in-app batch and a subscription batch, queries them one
     * after another and hands the combined items to the listener once. For example, a of type
     * "cons" and b of type "subs" give INAPP [a] and then SUBS [b].
     */
    private static class SkuDetailsCollector implements SkuDetailsResponseListener {

        /**
         * Maps each requested sku to its requested type, so returned details get that type back; a
         * duplicate sku keeps the last type given.
         */
        private final TreeMap<String, String> skusWithTypes = new TreeMap<>();
        /**
         * Batches still to be queried; the in-app batch is added before the subscription batch.
         */
        private final Queue<MRGSPair<String, List<String>>> items = new LinkedList<>();
        private final ArrayList<MRGSGooglePurchaseItem> validItems;

        private MRGSSkuDetailsListener listener;
        private BillingClient client;

        /**
         * Any type other than SkuType.SUBS goes into the in-app batch, and an empty batch is not
         * queued at all.
         */
        SkuDetailsCollector(MRGSBankProductsRequest request, BillingClient client, MRGSSkuDetailsListener listener) {
            this.client = client;
            this.listener = listener;
            validItems = new ArrayList<>(request.getItems().size());
            List<String> inApps = new ArrayList<>();
            List<String> subs = new ArrayList<>();
            for (MRGSPair<String, String> p : request.getItems()) {
                skusWithTypes.put(p.first, p.second);
                if (BillingClient.SkuType.SUBS.equals(p.second)) {
                    subs.add(p.first);
                } else {
                    inApps.add(p.first);
                }
            }
            if (inApps.size() > 0) {
                items.add(new MRGSPair<>(BillingClient.SkuType.INAPP, inApps));
            }
            if (subs.size() > 0) {
                items.add(new MRGSPair<>(BillingClient.SkuType.SUBS, subs));
            }
        }

        /**
         * Each returned detail becomes an item carrying the type the caller requested for that
         * sku.
         */
        private void fillResult(List<SkuDetails> googleItems) {
            for (SkuDetails details : googleItems) {
                MRGSGooglePurchaseItem item = MRGSGooglePurchaseItem.fromGoogleDetails(details);
                item.type = skusWithTypes.get(details.getSku());
                validItems.add(item);
            }
        }

        /**
         * Must be called once to start; each OK response calls it again, and when no batch is left
         * the listener receives all collected items.
         */
        void collect() {
            MRGSPair<String, List<String>> p = items.poll();
            if (p != null) {
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(p.second).setType(p.first);
                client.querySkuDetailsAsync(params.build(), this);
            } else {
                listener.onSkuDetailsResponse(validItems);
            }
        }

        /**
         * Callback contract between the collector and its caller; requestProductsInfoWithRequest
         * implements both methods.
         */
        public interface MRGSSkuDetailsListener {
            void onSkuDetailsError(MRGSError error);

            void onSkuDetailsResponse(List<MRGSGooglePurchaseItem> validItems);
        }

        @Override
        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
            // An OK response adds the batch and moves on to the next one.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                fillResult(list);
                collect();
            } else {
                MRGSLog.error("Error loading skuDetails. Response code: " + billingResult.getResponseCode());
                // On a failed query the listener gets an empty list instead of an error; items
                // from earlier batches are not passed on and later batches are not queried, so the
                // caller reports every requested sku as invalid.
                listener.onSkuDetailsResponse(Collections.<MRGSGooglePurchaseItem>emptyList());
            }
        }
    }
}
