/*
 * Value types passed between the billing code and its callers: purchase requests, store
 * transactions, purchase results, and product query requests and responses. A transaction is built
 * from a Play Billing Purchase, taking its JSON and signature and deriving an identifier. Results
 * and responses are built package-privately in either a success form or an error form, and isError
 * tells the two apart by checking for a non-null error.
 */
package ru.pelraro.mrgservice;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.mrgservice.utils.MRGSPair;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

final public class MRGSBillingEntities {

    /**
     * The payload is fixed at construction, and the old subscription starts empty and changes only
     * through its setter.
     */
    public static class MRGSBankPurchaseRequest {
        final String productIdentifier;
        final Optional<String> developerPayload;
        Optional<String> oldSubscriptionIdentifier = Optional.empty();

        public MRGSBankPurchaseRequest(String productIdentifier) {
            this.productIdentifier = productIdentifier;
            developerPayload = Optional.empty();
        }

        public MRGSBankPurchaseRequest(String productIdentifier, String developerPayload) {
            this.productIdentifier = productIdentifier;
            // ofNullable makes a null payload the same as no payload, so hasDeveloperPayload then
            // returns false.
            this.developerPayload = Optional.ofNullable(developerPayload);
        }
        /**
         * @return Returns value passed by developer to request
         * or empty in case of absence one
         */
        public Optional<String> getDeveloperPayload() {
            return developerPayload;
        }

        public String getProductIdentifier() {
            return productIdentifier;
        }

        public boolean hasDeveloperPayload() {
            return developerPayload.isPresent();
        }

        public void setOldSubscriptionIdentifier(String oldSubscriptionIdentifier) {
            this.oldSubscriptionIdentifier = Optional.of(oldSubscriptionIdentifier);
        }
    }

    /**
     * The three first-for flags stay false until package code sets them, because
     * fromGooglePurchase does not touch them.
     */
    static public class MRGSBankTransaction {
        private String transactionIdentifier;
        private String rawStoreResult;
        private String signature;
        private boolean isFirstForUser;
        private boolean isFirstForApplication;
        private boolean isFirstForDevice;
        public static MRGSBankTransaction fromGooglePurchase(Purchase purchase) {
            MRGSBankTransaction transaction = new MRGSBankTransaction();
            transaction.setTransactionIdentifier(getTransactionId(purchase));
            transaction.setRawPurchaseResult(purchase.getOriginalJson());
            transaction.setSignature(purchase.getSignature());
            return transaction;
        }

        /**
         * The two test SKUs get an id built from a fresh unique id plus the current Unix time, so
         * repeated calls give different ids. Real purchases get the order id.
         */
        static String getTransactionId(Purchase purchase) {
            if ("android.test.purchased".equals(purchase.getSku()) || "android.test.reward".equals(purchase.getSku())) {
                return MRGS.generateUniqueId() + MRGS.timeUnix();
            }

            // With no order id, the id is the MD5 of sku, purchase time and token concatenated, so
            // it is stable for one purchase. For example, sku "coins", time 1000 and token "t"
            // hash the string "coins1000t".
            return MRGSStringUtils.isEmpty(purchase.getOrderId()) ?
                    MRGS.md5(purchase.getSku() + purchase.getPurchaseTime() + purchase.getPurchaseToken())
                    : purchase.getOrderId();
        }

        public String getRawPurchaseResult() {
            return rawStoreResult;
        }

        public String getSignature() {
            return signature;
        }

        public String getTransactionIdentifier() {
            return transactionIdentifier;
        }

        public boolean isFirstForApplication() {
            return isFirstForApplication;
        }

        public boolean isFirstForDevice() {
            return isFirstForDevice;
        }

        public boolean isFirstForUser() {
            return isFirstForUser;
        }

        void setFirstForApplication(boolean firstForApplication) {
            isFirstForApplication = firstForApplication;
        }

        void setFirstForDevice(boolean firstForDevice) {
            isFirstForDevice = firstForDevice;
        }

        void setFirstForUser(boolean firstForUser) {
            isFirstForUser = firstForUser;
        }

        void setRawPurchaseResult(String rawPurchaseResult) {
            this.rawStoreResult = rawPurchaseResult;
        }

        void setSignature(String signature) {
            this.signature = signature;
        }

        void setTransactionIdentifier(String transactionIdentifier) {
            this.transactionIdentifier = transactionIdentifier;
        }
    }

    /**
     * A success result carries a transaction and no error, and an error result carries an error
     * and no transaction, depending on which constructor built it.
     */
    public static class MRGSBankPurchaseResult {
        @NonNull
        String productIdentifier;
        /**
         * can be NULL in case of fail purchase
         */
        @Nullable
        MRGSPurchaseItem purchaseItem;
        /**
         * can be NULL in case of fail purchase
         */
        @Nullable
        MRGSBankTransaction transaction;
        @Nullable
        MRGSError error;
        /**
         * can be NULL in case of fail purchase
         */
        @Nullable
        String developerPayload;

        /**
         * The two constructors differ only in the third parameter's type, so passing a bare null
         * literal there does not compile and the argument has to be cast.
         */
        MRGSBankPurchaseResult(@NonNull String productIdentifier,
                               @Nullable MRGSPurchaseItem purchaseItem,
                               @Nullable MRGSBankTransaction transaction,
                               @Nullable String developerPayload) {
            this.productIdentifier = productIdentifier;
            this.purchaseItem = purchaseItem;
            this.transaction = transaction;
            this.developerPayload = developerPayload;
        }

        MRGSBankPurchaseResult(@NonNull String productIdentifier,
                               @Nullable MRGSPurchaseItem purchaseItem,
                               @Nullable MRGSError error,
                               @Nullable String developerPayload) {
            this.productIdentifier = productIdentifier;
            this.purchaseItem = purchaseItem;
            this.error = error;
            this.developerPayload = developerPayload;
        }

        /**
         * @return Returns value passed by developer to request
         * or empty string in case of absence one
         */
        @NonNull
        public String getDeveloperPayload() {
            // Absent and empty payloads both come back as "", so callers cannot tell the two
            // apart.
            return developerPayload == null ? "" : developerPayload;
        }

        @Nullable
        public MRGSError getError() {
            return error;
        }

        /**
         * @return product identifier that was passed by developer in buyItem request
         */
        @NonNull
        public String getProductIdentifier() {
            return productIdentifier;
        }

        /**
         * @return Item that requested to purchase.<br>
         * <strong>Can be NULL in case of fail purchase.</strong>
         */
        @Nullable
        public MRGSPurchaseItem getPurchaseItem() {
            return purchaseItem;
        }

        /**
         * @return Transaction entity.<br>
         * <strong>Can be NULL in case of fail purchase.</strong>
         */
        @Nullable
        public MRGSBankTransaction getTransaction() {
            return transaction;
        }

        public boolean isError() {
            return error != null;
        }

        @NonNull
        @Override
        public String toString() {
            // Unlike getDeveloperPayload, this prints an absent payload as null.
            return "MRGSBankPurchaseResult{" +
                    "productIdentifier='" + productIdentifier + '\'' +
                    ", purchaseItem=" + purchaseItem +
                    ", transaction=" + transaction +
                    ", error=" + error +
                    ", developerPayload='" + developerPayload + '\'' +
                    '}';
        }
    }

    /**
     * Holds product id and payload pairs in a HashSet, so duplicates are dropped as far as
     * MRGSPair's equals and hashCode treat the pairs as equal.
     */
    public static class MRGSBankProductsRequest {
        private Set<MRGSPair<String, String>> items = new HashSet<>();

        public MRGSBankProductsRequest() {
        }

        public MRGSBankProductsRequest(String productIdentifier, String payload) {
            add(productIdentifier, payload);
        }

        public void add(String productIdentifier, String payload) {
            // Wraps the single id in a one-element list so it goes through the same loop as the
            // collection overload.
            add(Collections.singletonList(productIdentifier), payload);
        }

        /**
         * Every id gets the same payload, e.g. ids "a" and "b" with payload "p" add the pairs (a,
         * p) and (b, p).
         */
        public void add(Collection<String> productIdentifierList, String payload) {
            for (String productIdentifier : productIdentifierList) {
                items.add(new MRGSPair<>(productIdentifier, payload));
            }
        }

        Set<MRGSPair<String, String>> getItems() {
            return items;
        }

        public boolean isEmpty() {
            return items.isEmpty();
        }
    }

    public static class MRGSBankProductsResponse {
        private MRGSError error;
        ArrayList<MRGSPurchaseItem> validItems;
        ArrayList<String> invalidItems;

        MRGSBankProductsResponse(Collection<? extends MRGSPurchaseItem> skuDetails,
                                 Collection<String> invalidIdentifiers) {
            // Copies both collections, so later changes to the caller's collections do not reach
            // this response.
            validItems = new ArrayList<>(skuDetails);
            invalidItems = new ArrayList<>(invalidIdentifiers);
        }

        MRGSBankProductsResponse(MRGSError productsInfoError) {
            // The error form leaves both lists null, which is why their getters are marked
            // nullable.
            error = productsInfoError;
        }

        @Nullable
        public MRGSError getError() {
            return error;
        }

        /**
         * @return Returns list of un valid products identifiers (that were queried,
         * but could not be resolved in store).<br>
         * may be NULL in case of fail request
         */
        @Nullable
        public List<String> getInvalidItems() {
            return invalidItems;
        }

        /**
         * @return Returns list of valid products identifiers (that resolved in store).<br>
         * may be NULL in case of fail request
         */
        @Nullable
        public List<MRGSPurchaseItem> getValidItems() {
            return validItems;
        }

        public boolean isError() {
            return error != null;
        }
    }
}
