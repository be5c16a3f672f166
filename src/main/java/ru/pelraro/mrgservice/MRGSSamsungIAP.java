/*
 * Adapts the Samsung in-app purchase helper to the shared billing interface through a lazily
 * created singleton that also receives every Samsung callback. A product load fills the
 * purchaseItems catalog keyed by SKU. A purchase looks its item up there, remembers it in
 * currentProduct and starts a Samsung payment on the UI thread. onPayment and onGetOwnedProducts
 * turn the store's payment and purchase ids into a BankCheckReceipt request queued on the transfer
 * manager, while the requestSuccess and requestFail hooks notify both optional delegates on the UI
 * thread. init must run before any store call, because iapHelper stays null until then.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.util.Pair;

import androidx.annotation.Nullable;

import com.samsung.android.sdk.iap.lib.helper.HelperDefine;
import com.samsung.android.sdk.iap.lib.helper.HelperUtil;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * Класс MRGService для IAP Samsung Store.
 */
public class MRGSSamsungIAP extends MRGSBilling implements OnGetProductsDetailsListener,
        OnPaymentListener, OnGetOwnedListListener, OnConsumePurchasedItemsListener {

    static final String PAYLOG_TAG = "MRGSSamsungBilling";
    /**
     * Returned by getBillingName. The "billing" field of the verification request hardcodes the
     * same text separately.
     */
    static final String NAME = "samsung";
    /**
     * Created on the first call to instance() and held in this static field from then on.
     */
    private static MRGSSamsungIAP instance;
    /**
     * Assigned only in init. Every store request goes through it, so calling one earlier
     * dereferences null.
     */
    IapHelper iapHelper;
    /**
     * The basic and extended delegates are independent. Either, both or neither may be set, and
     * each present one gets its own notification. Empty means the event is dropped for that
     * delegate.
     */
    Optional<MRGSBillingDelegate> delegate = Optional.empty();
    Optional<MRGSBillingDelegateEx> delegateEx = Optional.empty();
    /**
     * Catalog of the last successful product load, keyed by SKU. getProductInfo reads only this
     * map, so every buy and restore lookup returns null until products have been loaded.
     */
    Map<String, MRGSPurchaseItem> purchaseItems = new TreeMap<>();
    /**
     * Read only at the end of a successful onGetProducts, where true triggers restoreTransaction.
     */
    private boolean autoRestorTransactions;
    /**
     * The single in-flight purchase. buyItem, onPayment and onGetOwnedProducts set it, while
     * onPayment, cancellation and requestSuccess read it. It is cleared only after consumption in
     * requestSuccess, so a new purchase or a restore overwrites any item still pending.
     */
    private Optional<MRGSPurchaseItem> currentProduct = Optional.empty();

    /**
     * Private so that the only way to get an object is instance().
     */
    private MRGSSamsungIAP() {
    }

    /**
     * Posts to the UI thread. The extended delegate receives the whole result, and the basic one a
     * text. That text is the error text when the result carries an error, which is the case
     * userCanceledPurchases builds without an item, and otherwise a fixed cancel message.
     */
    private void callPurchaseCanceledDelegate(final MRGSBillingEntities.MRGSBankPurchaseResult result) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegateEx.isPresent()) {
                    delegateEx.get().onReceiveCancelledPurchase(result);
                }
                if (delegate.isPresent()) {
                    delegate.get().purchaseFail(
                            MRGSSamsungIAP.this,
                            result.getPurchaseItem(),
                            result.isError() ? result.getError().getErrorText() : "User canceled purchase"
                    );
                }
            }
        });
    }

    /**
     * Results do not come back here. They arrive asynchronously in onGetProducts, because this
     * object is passed as the listener.
     */
    private void getProductsInfoInternal() {
        MRGSLog.function();

        MRGSIntegrationCheck.getInstance().loadBankProductsCalled();
        MRGSLog.v("MRGSSamsungBilling getProductsInfoInternal");
        // The empty id string is passed as is. Every caller ignores its own id list and goes
        // through this one request.
        iapHelper.getProductsDetails("", MRGSSamsungIAP.this);
    }

    /**
     * @return Возвращает объект для работы с Samsung платежами
     */
    public static MRGSSamsungIAP instance() {
        // Lazy creation without locking. The first caller's object is kept.
        if (instance == null) {
            instance = new MRGSSamsungIAP();
        }
        return instance;
    }

    /**
     * Copies one store product into a new catalog entry. Only the type is translated; the other
     * fields are copied across.
     */
    private MRGSPurchaseItem mrgsPurchaseItemFromSamsungProduct(ProductVo product) {
        MRGSPurchaseItem purchaseItem = new MRGSPurchaseItem();

        purchaseItem.sku = product.getItemId();
        purchaseItem.title = product.getItemName();
        purchaseItem.description = product.getItemDesc();
        purchaseItem.price = product.getItemPriceString();
        purchaseItem.currency = product.getCurrencyCode();
        // Converts the decimal price to integer micros. For example, 1.99 times 1e6 becomes
        // 1990000 after Math.round, which absorbs the binary fraction error of the double product.
        purchaseItem.priceMicros = String.valueOf(Math.round(product.getItemPrice() * 1e6));
        // Only the store type "subscription" maps to "subs". Every other type maps to "cons".
        purchaseItem.type = product.getType().equals("subscription") ? "subs" : "cons";
        return purchaseItem;
    }

    /**
     * Returns the converted items in response order and also rebuilds the SKU catalog. If two
     * products share an id, both appear in the list but the later one wins in the map.
     */
    private ArrayList<MRGSPurchaseItem> mrgsPurchaseItemsFromSamsungProducts(ArrayList<ProductVo> products) {
        ArrayList<MRGSPurchaseItem> purchaseItems = new ArrayList<>(products.size());

        // Clearing first means SKUs missing from this response stop resolving in getProductInfo.
        this.purchaseItems.clear();

        for (ProductVo product : products) {
            final MRGSPurchaseItem purchaseItem = mrgsPurchaseItemFromSamsungProduct(product);

            this.purchaseItems.put(purchaseItem.sku, purchaseItem);
            purchaseItems.add(purchaseItem);
        }

        return purchaseItems;
    }

    /**
     * Checks the store response before verification. Each failure goes to requestFail with the
     * item's SKU, so the reported failure carries the known catalog item, and nothing is queued.
     */
    private void reportPurchase(PurchaseVo purchase, MRGSPurchaseItem purchaseItem) {
        if (purchase == null) {
            requestFail(MRGSBillingError.UnknownError,
                    "[Billing] Ответ сервера Samsung не содержал поля 'paymentId'",
                    purchaseItem.sku,
                    null
            );
            return;
        }

        if (MRGSStringUtils.isEmpty(purchase.getPaymentId())) {
            requestFail(MRGSBillingError.InvalidProductIdentifier,
                    "[Billing] Ответ сервера Samsung не содержал поля 'paymentId'",
                    purchaseItem.sku,
                    null
            );
            return;
        }

        if (MRGSStringUtils.isEmpty(purchase.getPurchaseId())) {
            requestFail(MRGSBillingError.InvalidProductIdentifier,
                    "[Billing] Ответ сервера Samsung не содержал поля 'purchaseId'",
                    purchaseItem.sku,
                    null
            );
            return;
        }

        // A null verify URL becomes an empty Optional, and the overload below then leaves the
        // field out.
        reportPurchase(
                purchase.getPaymentId(),
                purchase.getPurchaseId(),
                purchaseItem,
                Optional.ofNullable(purchase.getVerifyUrl())
        );
    }

    /**
     * Builds and queues the receipt check, and returns without telling any delegate. The GET part
     * names the BankCheckReceipt action with the SKU, the POST part carries the receipt and
     * product data, and SENDING_PARAMS holds the transfer flags and the price data.
     */
    private void reportPurchase(
            String transactionId,
            String transactionReceipt,
            MRGSPurchaseItem purchaseItem,
            Optional<String> verifyUrl
    ) {
        MRGSPayLog.log(MRGSSamsungIAP.PAYLOG_TAG, "verify purchase on server");

        final MRGSMap product = new MRGSMap();
        product.put("localizedDescription", purchaseItem.description);
        product.put("localizedTitle", purchaseItem.title);
        product.put("price", purchaseItem.price);
        product.put("productIdentifier", purchaseItem.sku);

        final MRGSMap samsungItem = new MRGSMap();
        samsungItem.put("productId", purchaseItem.sku);
        samsungItem.put("price_amount_micros", purchaseItem.getPriceMicros());
        samsungItem.put("price_currency_code", purchaseItem.getCurrency());
        samsungItem.put("type", purchaseItem.type);

        final MRGSMap request = new MRGSMap();

        final MRGSMap get = new MRGSMap();
        get.put("action", "BankCheckReceipt");
        get.put("sq", purchaseItem.sku);

        request.put("GET", get);

        // Stores the ids on the catalog item itself, so later cancel and success reporting through
        // the same object can read them.
        purchaseItem.transactionId = transactionId;
        purchaseItem.transactionReceipt = transactionReceipt;

        final MRGSMap post = new MRGSMap();
        post.put("transactionReceipt", transactionReceipt);
        // transactionIdentifier carries the SKU, while transactionId carries the payment id passed
        // in.
        post.put("transactionIdentifier", purchaseItem.sku);
        post.put("transactionId", purchaseItem.transactionId);
        post.put("product", product);
        post.put("platform", "Android");
        post.put("billing", "samsung");

        // Both optional fields are left out of the POST map when they are null or empty.
        if (!MRGSStringUtils.isEmpty(purchaseItem.developerPayload)) {
            post.put("developerPayload", purchaseItem.developerPayload);
        }

        if (verifyUrl.isPresent() && !MRGSStringUtils.isEmpty(verifyUrl.get())) {
            post.put("verifyUrl", verifyUrl.get());
        }

        request.put("POST", post);

        final MRGSMap sendingParams = new MRGSMap();
        sendingParams.put("SEND_NOW", true);
        sendingParams.put("SECURE", true);
        // Price in micros, currency and type travel beside the request, outside the POST body.
        sendingParams.put("SAMSUNG_ITEM", samsungItem);

        request.put("SENDING_PARAMS", sendingParams);

        MRGSTransferManager.addToSendingBuffer(request);
    }

    /**
     * Builds the cancel result. With an item, it uses that item's SKU, payload and stored ids,
     * which are still whatever the item last held if no verification ran. With no item, the result
     * is an UnknownError with an empty SKU and payload.
     */
    private void userCanceledPurchases(@Nullable MRGSPurchaseItem purchaseItem) {
        MRGSLog.function();

        if (purchaseItem != null) {

            MRGSBillingEntities.MRGSBankTransaction transaction = new MRGSBillingEntities.MRGSBankTransaction();

            transaction.setTransactionIdentifier(purchaseItem.transactionId);
            transaction.setRawPurchaseResult(purchaseItem.transactionReceipt);

            MRGSBillingEntities.MRGSBankPurchaseResult result =
                    new MRGSBillingEntities.MRGSBankPurchaseResult(
                            purchaseItem.getSku(),
                            purchaseItem,
                            transaction,
                            purchaseItem.getDeveloperPayload()
                    );
            callPurchaseCanceledDelegate(result);

        } else {
            MRGSError error = MRGSBillingError.MRGSBillingError(
                    MRGSBillingError.UnknownError,
                    "User canceled purchase but purchase item is empty"
            );
            MRGSBillingEntities.MRGSBankPurchaseResult result = new MRGSBillingEntities.MRGSBankPurchaseResult(
                    "",
                    null,
                    error,
                    ""
            );
            callPurchaseCanceledDelegate(result);
        }
    }

    @Override
    public void autoRestoreTransactions(boolean autoRestorTransactions) {
        // Only stored here. It has an effect after the next successful product load.
        this.autoRestorTransactions = autoRestorTransactions;
    }

    @Override
    public void buyItem(String sku) {
        // Purchases default to the consumable type "cons".
        buyItem(sku, "cons");
    }

    @Override
    public void buyItem(String sku, String type) {
        buyItem(sku, type, null);
    }

    /**
     * Resolves the SKU in the loaded catalog and writes the type and payload onto that shared
     * entry, so they persist for later lookups. A null payload clears one set earlier.
     */
    @Override
    public void buyItem(String sku, String type, String developerPayload) {
        MRGSPurchaseItem purchaseItem = getProductInfo(sku);

        if (purchaseItem == null) {
            requestFail(MRGSBillingError.InvalidProductIdentifier, "[MRGS] Ошибка при покупке, purchase null", "", null);
            return;
        }

        purchaseItem.sku = sku;
        purchaseItem.type = type;
        purchaseItem.developerPayload = developerPayload;

        buyItem(purchaseItem);
    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest purchaseRequest) {
        // Only the id and payload of the request are used. The item keeps the type it had in the
        // catalog.
        final MRGSPurchaseItem purchaseItem = getProductInfo(purchaseRequest.getProductIdentifier());

        if (purchaseItem == null) {
            requestFail(MRGSBillingError.InvalidProductIdentifier, "[MRGS] Ошибка при покупке, purchase null", "", null);
            return;
        }

        // An absent payload becomes an empty string.
        purchaseItem.developerPayload = purchaseRequest.getDeveloperPayload().orElse("");

        buyItem(purchaseItem);
    }

    @Override
    public void buyItem(MRGSPurchaseItem purchase) {
        // The user check runs before the null check, so an unknown user is reported even for a
        // null item.
        if (!MRGSUsers.instance().getCurrentUserIdOptional().isPresent()) {
            requestFail(MRGSBillingError.PurchasesAreUnavailableForUser, "[MRGS] BuyItem: Current user is unknown! Payment is not avalable!", "", null);
            return;
        }

        if (purchase == null) {
            requestFail(MRGSBillingError.InvalidProductIdentifier, "[MRGS] Ошибка при покупке, purchase null", "", null);
            return;
        }

        // Recorded before the payment starts, so onPayment and cancellation can find the item.
        currentProduct = Optional.of(purchase);

        if (!MRGSStringUtils.isEmpty(purchase.developerPayload)) {
            // Saved per SKU so onPayment can restore it through getOriginalDeveloperPayload when
            // the store answers.
            putDeveloperPayload(purchase.sku, purchase.developerPayload);
        }

        MRGSLog.function();
        MRGSIntegrationCheck.getInstance().bankBuyProductCalled();

        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                // A null payload is sent as an empty string. The result arrives in onPayment.
                iapHelper.startPayment(purchase.sku,
                        purchase.developerPayload != null ? purchase.developerPayload : "",
                        false,
                        MRGSSamsungIAP.this
                );
            }
        });
    }

    @Override
    public void changeItem(String newSku, String oldSku, String developerPayload) {
        // обмен не реализован
    }

    @Override
    public void changeItem(String newSku, String oldSku, String oldPurchaseToken, String developerPayload) {
        // обмен не реализован
    }

    @Override
    public void changeItem(MRGSPurchaseItem newItem, MRGSPurchaseItem oldItem) {
        // обмен не реализован
    }

    @Override
    public String getBillingName() {
        return NAME;
    }

    /**
     * Returns null for an unknown SKU, or for any SKU before a successful product load.
     */
    @Override
    public MRGSPurchaseItem getProductInfo(String sku) {
        return purchaseItems.get(sku);
    }

    @Override
    public void getProductsInfoFromPurchaseInfo(ArrayList<MRGSPurchaseItem> array) {
        // список игнорируется, запрашиваются все товары
        getProductsInfoInternal();
    }

    @Override
    public void getProductsInfoWithTypes(ArrayList<Pair<String, String>> ids) {
        // список игнорируется, запрашиваются все товары
        getProductsInfoInternal();
    }

    /**
     * Any mode other than exactly "test" selects production. A null mode throws
     * NullPointerException at equals.
     */
    void init(Context context, String mode) {
        MRGSLog.v("MRGSSamsungBilling init with mode: " + mode);

        iapHelper = IapHelper.getInstance(context);

        if (mode.equals("test")) {
            iapHelper.setOperationMode(HelperDefine.OperationMode.OPERATION_MODE_TEST);
        } else {
            iapHelper.setOperationMode(HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION);
        }
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        final int status = HelperUtil.checkAppsPackage(context);
        // Only status 0 counts as available; any other status makes billing unavailable.
        return status == 0;
    }

    /**
     * Only logs. A null error object ignores the callback entirely, and the list is walked only on
     * IAP_ERROR_NONE.
     */
    @Override
    public void onConsumePurchasedItems(ErrorVo errorVo, ArrayList<ConsumeVo> consumeVos) {
        if (errorVo == null) {
            return;
        }

        if (errorVo.getErrorCode() != HelperDefine.IAP_ERROR_NONE) {
            MRGSLog.error("Samsung billing onConsumePurchasedItems eror " + errorVo.getErrorCode());
            return;
        }

        for (ConsumeVo item : consumeVos) {
            MRGSLog.v("Samsung billing Consumed item " + item.dump());
        }
    }

    /**
     * Called after restoreTransaction. A null error object drops the result. A non-success code is
     * logged, and then the list is processed anyway.
     */
    @Override
    public void onGetOwnedProducts(ErrorVo errorVo, ArrayList<OwnedProductVo> products) {
        if (errorVo == null) {
            return;
        }

        if (errorVo.getErrorCode() != HelperDefine.IAP_ERROR_NONE) {
            MRGSLog.error(String.format(Locale.US,
                    "Error %s onGetOwnedProducts. %d",
                    errorVo.getErrorString(),
                    errorVo.getErrorCode())
            );
        }

        for (OwnedProductVo ownedProductVo : products) {
            // Skips anything that is not a consumable of type "item", so subscriptions and
            // non-consumables are never re-verified.
            if (!ownedProductVo.getType().equals("item") || !ownedProductVo.getIsConsumable()) {
                continue;
            }

            MRGSPurchaseItem purchaseItem = getProductInfo(ownedProductVo.getItemId());

            if (purchaseItem != null) {
                purchaseItem.transactionReceipt = ownedProductVo.getPurchaseId();
                purchaseItem.transactionId = ownedProductVo.getPaymentId();
                // Overwritten for each reported item, so after the loop currentProduct points at
                // the last one.
                currentProduct = Optional.of(purchaseItem);

                // No verify URL is available for owned products, so the field is omitted.
                reportPurchase(
                        ownedProductVo.getPaymentId(),
                        ownedProductVo.getPurchaseId(),
                        purchaseItem,
                        Optional.empty()
                );
            } else {
                MRGSLog.error("onGetOwnedProducts MRGSPurchaseItem is empty for productId " + ownedProductVo.getItemId());
            }
        }
    }

    @Override
    public void onGetProducts(ErrorVo errorVo, ArrayList<ProductVo> products) {
        // Delegates here are called directly, without the UI-thread hop used for purchase results.
        MRGSLog.v("MRGSSamsungBilling onGetProducts " + errorVo);

        // A null error object is treated as an unknown failure. The basic delegate gets an empty
        // list, and the extended one gets an error response.
        if (errorVo == null) {
            MRGSLog.error("Unknown error loading products info from Samsung Store");

            if (delegate.isPresent()) {
                delegate.get().loadProductsDidFinished(MRGSSamsungIAP.this, new ArrayList<MRGSPurchaseItem>());
            }

            MRGSError error = MRGSBillingError.MRGSBillingError(
                    MRGSBillingError.UnknownError,
                    "Unknown error loading products info from Samsung Store"
            );

            if (delegateEx.isPresent()) {
                delegateEx.get().onReceiveProductsError(new MRGSBillingEntities.MRGSBankProductsResponse(error));
            }

            return;
        }

        // A store error code produces the same empty list for the basic delegate, and a
        // SamsungError with the store's code and text for the extended one.
        if (errorVo.getErrorCode() != HelperDefine.IAP_ERROR_NONE) {

            MRGSLog.error(String.format(Locale.US,
                    "Error %s loading products info from Samsung Store. %d",
                    errorVo.getErrorString(),
                    errorVo.getErrorCode())
            );

            if (delegate.isPresent()) {
                delegate.get().loadProductsDidFinished(MRGSSamsungIAP.this, new ArrayList<MRGSPurchaseItem>());
            }

            MRGSError error = MRGSBillingError.SamsungError(
                    errorVo.getErrorCode(),
                    errorVo.getErrorString()
            );

            if (delegateEx.isPresent()) {
                delegateEx.get().onReceiveProductsError(new MRGSBillingEntities.MRGSBankProductsResponse(error));
            }

            return;
        }

        // The catalog is rebuilt before the delegates run, so they can already resolve SKUs
        // through getProductInfo.
        final ArrayList<MRGSPurchaseItem> purchaseItems = mrgsPurchaseItemsFromSamsungProducts(products);

        if (delegate.isPresent()) {
            delegate.get().loadProductsDidFinished(MRGSSamsungIAP.this, purchaseItems);
        }

        if (delegateEx.isPresent()) {
            final MRGSBillingEntities.MRGSBankProductsResponse response =
                    new MRGSBillingEntities.MRGSBankProductsResponse(
                            purchaseItems,
                            Collections.<String>emptyList()
                    );
            // The second list of the response is always empty here.
            delegateEx.get().onReceiveProductsResponce(response);
        }

        // Runs only after the catalog is filled, because onGetOwnedProducts resolves each owned id
        // through it.
        if (autoRestorTransactions) {
            restoreTransaction();
        }
    }

    @Override
    public void onPause() {
    }

    /**
     * Обрабатывает ответ Samsung IAP на покупку и отправляет её на проверку.
     *
     * @param errorVo    Состояние ошибки, если таковая возникла
     * @param purchaseVo Ответ от Samsung IAP сервиса на покупку
     */
    @Override
    public void onPayment(ErrorVo errorVo, PurchaseVo purchaseVo) {
        // Tested before the null check, so a cancellation is reported as a cancel and not as an
        // unknown failure, whatever purchaseVo holds.
        if (errorVo != null && errorVo.getErrorCode() == HelperDefine.IAP_PAYMENT_IS_CANCELED) {
            /*
             * Пользователь отменил покупку.
             */

            userCanceledPurchases(currentProduct.orElse(null));
            return;
        }

        // Both delegates get the failure. The item and SKU come from currentProduct, or null and
        // an empty string if none is set.
        if (errorVo == null || purchaseVo == null) {
            MRGSError error = MRGSBillingError.MRGSBillingError(
                    MRGSBillingError.UnknownError,
                    "Unknown error onPayment from Samsung Store"
            );
            MRGSLog.error(error.getErrorText());

            if (delegate.isPresent()) {
                delegate.get().purchaseFail(MRGSSamsungIAP.this, currentProduct.orElse(null), error.getErrorText());
            }

            if (delegateEx.isPresent()) {
                String sku = currentProduct.isPresent() ? currentProduct.get().getSku() : "";
                final MRGSBillingEntities.MRGSBankPurchaseResult result =
                        new MRGSBillingEntities.MRGSBankPurchaseResult(
                                sku,
                                currentProduct.orElse(null),
                                error,
                                ""
                        );
                delegateEx.get().onReceiveFailedPurchase(result);
            }
            return;
        }

        // Any other non-success code is reported the same way, with the store's text and code in
        // the message.
        if (errorVo.getErrorCode() != HelperDefine.IAP_ERROR_NONE) {
            final MRGSError error = MRGSBillingError.MRGSBillingError(MRGSBillingError.UnknownError,
                    String.format(Locale.US,
                            "Error %s loading products info from Samsung Store. %d",
                            errorVo.getErrorString(),
                            errorVo.getErrorCode())
            );
            MRGSLog.error(error.getErrorText());

            if (delegate.isPresent()) {
                delegate.get().purchaseFail(MRGSSamsungIAP.this, currentProduct.orElse(null), error.getErrorText());
            }

            if (delegateEx.isPresent()) {
                String sku = currentProduct.isPresent() ? currentProduct.get().getSku() : "";
                final MRGSBillingEntities.MRGSBankPurchaseResult result =
                        new MRGSBillingEntities.MRGSBankPurchaseResult(
                                sku,
                                currentProduct.orElse(null),
                                error,
                                ""
                        );
                delegateEx.get().onReceiveFailedPurchase(result);
            }
            return;
        }

        // Without an item in flight, the catalog is looked up using the purchase id from the
        // response. If that finds nothing, the payment fails with UnknownError.
        if (!currentProduct.isPresent()) {
            final MRGSPurchaseItem purchaseItem = getProductInfo(purchaseVo.getPurchaseId());

            if (purchaseItem == null) {
                final MRGSError error = MRGSBillingError.MRGSBillingError(
                        MRGSBillingError.UnknownError,
                        "Samsung onPayment item is null"
                );
                if (delegate.isPresent()) {
                    delegate.get().purchaseFail(MRGSSamsungIAP.this, currentProduct.orElse(null), error.getErrorText());
                }
                if (delegateEx.isPresent()) {
                    if (delegateEx.isPresent()) {
                        String sku = currentProduct.isPresent() ? currentProduct.get().getSku() : "";
                        final MRGSBillingEntities.MRGSBankPurchaseResult result =
                                new MRGSBillingEntities.MRGSBankPurchaseResult(
                                        sku,
                                        currentProduct.orElse(null),
                                        error,
                                        ""
                                );
                        delegateEx.get().onReceiveFailedPurchase(result);
                    }
                }
                return;
            }

            // Stores the store ids on the item found, the same way reportPurchase does.
            purchaseItem.transactionId = purchaseVo.getPaymentId();
            purchaseItem.transactionReceipt = purchaseVo.getPurchaseId();

            currentProduct = Optional.of(purchaseItem);
        }

        //  Восстанавливаем developerPayload, сохранённый при начале покупки.
        final Optional<String> customDeveloperPayload = getOriginalDeveloperPayload(currentProduct.get().sku);

        // A payload saved at purchase start replaces the item's current one. Without it, the item
        // keeps its own.
        if (customDeveloperPayload.isPresent()) {
            currentProduct.get().developerPayload = customDeveloperPayload.get();
        }

        // Validates the store ids and queues the receipt check for the item in flight.
        reportPurchase(purchaseVo, currentProduct.get());
    }

    @Override
    public void onResume() {
    }

    @Override
    public void redeemPromoCode(String promocode) {
    }

    @Override
    void requestFail(final int errorCode, final String answer, final String itemId, final MRGSMap params) {
        // Runs on the UI thread and always hands the delegates an item. This is the catalog entry
        // for itemId, or a new empty item when itemId is null or unknown, as with the empty id
        // used by buyItem failures.
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                MRGSPayLog.log(MRGSSamsungIAP.PAYLOG_TAG, "request fail for item: " + itemId);

                MRGSPurchaseItem product = new MRGSPurchaseItem();
                if (itemId != null) {
                    final MRGSPurchaseItem knownProduct = getProductInfo(itemId);
                    if (knownProduct != null) {
                        product = knownProduct;
                    }
                }
                // The failure text is sent to the server pay log before the delegates are told.
                MRGSPayLog.instance().sendToServer(answer);

                if (delegate.isPresent()) {
                    delegate.get().purchaseFail(MRGSSamsungIAP.this, product, answer);
                }
                if (delegateEx.isPresent()) {
                    // Built only for the extended delegate, from the given error code and text.
                    // currentProduct is left as it is.
                    MRGSError error = MRGSBillingError.MRGSBillingError(errorCode, answer);
                    MRGSBillingEntities.MRGSBankPurchaseResult result =
                            new MRGSBillingEntities.MRGSBankPurchaseResult(
                                    product.getSku(),
                                    product,
                                    error,
                                    product.getDeveloperPayload()
                            );
                    delegateEx.get().onReceiveFailedPurchase(result);
                }
            }
        });
    }


    @Override
    public void requestProductsInfoWithRequest(MRGSBillingEntities.MRGSBankProductsRequest purchaseRequest) {
        // The request contents are ignored, and all products are loaded.
        getProductsInfoInternal();
    }

    @Override
    void requestSuccess(final String answer, final String itemId, final MRGSMap params) {
        // Takes the item from the catalog by itemId, but reads the transaction ids from
        // currentProduct, using empty strings when no item is in flight.
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                MRGSPayLog.log(MRGSSamsungIAP.PAYLOG_TAG, "request success for item: " + itemId);

                final MRGSPurchaseItem purchaseItem = getProductInfo(itemId);

                if (delegate.isPresent()) {
                    delegate.get().purchaseComplete(MRGSSamsungIAP.this, purchaseItem, answer);
                }
                if (delegateEx.isPresent()) {
                    MRGSBillingEntities.MRGSBankTransaction transaction = new MRGSBillingEntities.MRGSBankTransaction();
                    transaction.setTransactionIdentifier(
                            currentProduct.isPresent() ? currentProduct.get().transactionId : ""
                    );
                    transaction.setRawPurchaseResult(
                            currentProduct.isPresent() ? currentProduct.get().transactionReceipt : ""
                    );
                    MRGSBillingEntities.MRGSBankPurchaseResult result = new MRGSBillingEntities.MRGSBankPurchaseResult(
                            itemId,
                            purchaseItem,
                            transaction,
                            purchaseItem.getDeveloperPayload()
                    );

                    delegateEx.get().onReceiveSuccessfullPurchase(result);
                }

                // The pay log is cleared only after both delegates have been notified.
                MRGSPayLog.instance().clear();

                if (currentProduct.isPresent()) {
                    // Consumes the purchase by its purchase id, which is stored in
                    // transactionReceipt; the outcome goes to onConsumePurchasedItems.
                    // currentProduct is cleared afterwards, so the next onPayment falls back to a
                    // catalog lookup unless buyItem sets it again.
                    iapHelper.consumePurchasedItems(currentProduct.get().transactionReceipt, MRGSSamsungIAP.this);
                    currentProduct = Optional.empty();
                }
            }
        });
    }

    /**
     * Запрашивает купленные товары в Samsung Store и отправляет неизрасходованные на проверку.
     */
    @Override
    public void restoreTransaction() {
        MRGSLog.function();

        MRGSIntegrationCheck.getInstance().bankRestoreProductsCalled();
        // The result goes to onGetOwnedProducts, which re-verifies unconsumed consumables.
        iapHelper.getOwnedList("all", this);
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        // Passing null removes the delegate.
        this.delegate = Optional.ofNullable(delegate);
    }

    @Override
    public void setDelegateEx(MRGSBillingDelegateEx delegateEx) {
        // Passing null removes the extended delegate.
        this.delegateEx = Optional.ofNullable(delegateEx);
    }
}
