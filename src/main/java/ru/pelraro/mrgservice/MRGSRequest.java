/*
 * Builds requests for the SDK's server as three maps: GET parameters, POST body and local sending
 * parameters. build wraps them under "GET", "POST" and "SENDING_PARAMS", the same shape
 * MRGSMetrics and MRGSPayLog assemble by hand before queueing on MRGSTransferManager.
 * BankCheckReceipt fills these maps through chained setters that each return this, and keeps the
 * product fields in a map nested inside POST.
 */
package ru.pelraro.mrgservice;

import java.math.BigDecimal;
import java.math.RoundingMode;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;

/** A request to the SDK's server: its GET and POST parameters and the local sending parameters. */
public class MRGSRequest {
    protected final MRGSMap mGet = new MRGSMap();
    protected final MRGSMap mPost = new MRGSMap();
    protected final MRGSMap mSendingParams = new MRGSMap();

    public MRGSMap build() {
        // Puts the live maps, not copies, so setters called after build still change a request
        // that was already built.
        MRGSMap request = new MRGSMap();
        request.put("GET", mGet);
        request.put("POST", mPost);
        request.put("SENDING_PARAMS", mSendingParams);
        return request;
    }

    /**
     * A purchase's receipt for the server to check (action "BankCheckReceipt", GET "sq" = the product id); the
     * server's answer goes to the store that MRGSBilling picked.
     */
    public static class BankCheckReceipt extends MRGSRequest {
        /**
         * The constructor places this map in POST at once, so the product setters change the POST
         * body directly with no later merge step.
         */
        private final MRGSMap product = new MRGSMap();
        /**
         * Put into POST only on the first addOfferPrice, so a request with no offers has no
         * "offerPrices" key; later adds reuse the same list.
         */
        private final MRGSList offerPrices = new MRGSList();

        /** @param flag its one caller passes false; what true would mean is not known, so it changes nothing */
        public BankCheckReceipt(boolean flag) {
            mGet.put("action", MRGSBilling.CHECK_RECEIPT);
            mPost.put("product", product);
            mPost.put("platform", "Android");
            mSendingParams.put("SEND_NOW", true);
            mSendingParams.put("SECURE", true);
        }

        public BankCheckReceipt setGooglePurchaseInfo(String skuDetails, String purchaseData, String dataSignature) {
            mPost.put("purchaseInfo", skuDetails);
            mPost.put("purchaseData", purchaseData);
            mPost.put("dataSignature", dataSignature);
            return this;
        }

        public BankCheckReceipt setPrice(double amount, String currency) {
            product.put("price", amountString(amount));
            product.put("currency", currency);
            return this;
        }

        /**
         * Stores the formatted text as it is and leaves currency unset, unlike the numeric
         * overload.
         */
        public BankCheckReceipt setPrice(String formattedPrice) {
            product.put("price", formattedPrice);
            return this;
        }

        public BankCheckReceipt setProductDescription(String description) {
            product.put("localizedDescription", description);
            return this;
        }

        public BankCheckReceipt setProductTitle(String title) {
            product.put("localizedTitle", title);
            return this;
        }

        public BankCheckReceipt setProductSku(String sku) {
            // One sku fills three fields, so calling this again overwrites all three;
            // setTransactionId fills a separate transactionId key.
            product.put("productIdentifier", sku);
            mPost.put("transactionIdentifier", sku);
            mGet.put("sq", sku);
            return this;
        }

        public BankCheckReceipt setProductType(String type) {
            product.put("type", type);
            return this;
        }

        public BankCheckReceipt setTransactionReceipt(String receipt) {
            mPost.put("transactionReceipt", receipt);
            return this;
        }

        public BankCheckReceipt setTransactionId(String transactionId) {
            mPost.put("transactionId", transactionId);
            return this;
        }

        public BankCheckReceipt setDeveloperPayload(String developerPayload) {
            // An empty payload is left out, so POST has no developerPayload key rather than an
            // empty one.
            if (!MRGSStringUtils.isEmpty(developerPayload)) {
                mPost.put("developerPayload", developerPayload);
            }
            return this;
        }

        public BankCheckReceipt setBilling(String billing) {
            mPost.put("billing", billing);
            return this;
        }

        public BankCheckReceipt setUserId(String userId) {
            mPost.put("userId", userId);
            return this;
        }

        /** A purchase with no order id: a redeemed promo code. */
        public BankCheckReceipt setPromoFlag(boolean promo) {
            mPost.put("promo", promo);
            return this;
        }

        public BankCheckReceipt addOfferPrice(double amount, String currency) {
            offerPrices.add(new MRGSMap("price", amountString(amount)).addObject("currency", currency));
            mPost.put("offerPrices", offerPrices);
            return this;
        }

        public BankCheckReceipt addOfferPrice(String formattedPrice) {
            offerPrices.add(new MRGSMap("price", formattedPrice));
            mPost.put("offerPrices", offerPrices);
            return this;
        }

        /**
         * Rounds half up to at most six decimals and drops trailing zeros, in plain notation: 0.99
         * gives "0.99", 1.0 gives "1", 100.0 gives "100" rather than the "1E+2" that
         * stripTrailingZeros alone would print, and 1.2345675 gives "1.234568".
         */
        private static String amountString(double amount) {
            return BigDecimal.valueOf(amount).setScale(6, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
        }
    }
}
