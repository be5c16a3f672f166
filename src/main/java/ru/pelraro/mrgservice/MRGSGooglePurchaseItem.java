/*
 * Wraps a Play Billing SkuDetails as an MRGSPurchaseItem by copying its product fields into the
 * inherited fields when it is built. The constructor also parses the original JSON into a map,
 * from which it takes an optional purchase token and a nested developer payload. Instances come
 * from two factories: one takes a SkuDetails directly, and the other rebuilds it from a JSON
 * string.
 */
package ru.pelraro.mrgservice;

import android.annotation.SuppressLint;

import com.android.billingclient.api.SkuDetails;

import org.json.JSONException;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;

class MRGSGooglePurchaseItem extends MRGSPurchaseItem {

    private final SkuDetails skuDetails;

    /**
     * Copies every field once, so later reads never go back to skuDetails.
     */
    @SuppressLint("WrongConstant")
    private MRGSGooglePurchaseItem(SkuDetails details) {
        skuDetails = details;
        rawPurchaseInfo = skuDetails.getOriginalJson();
        // The parsed map is read below only when it is non-null.
        dictionary = MRGSJson.mapWithString(rawPurchaseInfo);
        sku = details.getSku();
        originalPrice = details.getOriginalPrice();
        originalPriceMicros = Long.toString(details.getOriginalPriceAmountMicros());
        introductoryPrice = details.getIntroductoryPrice();
        introductoryPeriod = details.getIntroductoryPricePeriod();
        introductoryPriceCycles = details.getIntroductoryPriceCycles();
        introductoryPriceMicros = Long.toString(details.getIntroductoryPriceAmountMicros());
        price = details.getPrice();
        type = details.getType();
        title = details.getTitle();
        description = details.getDescription();

        if (dictionary != null && dictionary.containsKey("purchaseToken")) {
            purchaseToken = (String) dictionary.valueForKey("purchaseToken");
        }

        if (dictionary != null && dictionary.containsKey("developerPayload")) {
            // The developerPayload entry is itself a JSON string, and its developerPayload and
            // userId keys fill the matching fields.
            final MRGSMap payload = MRGSJson.mapWithString((String) dictionary.valueForKey("developerPayload"));
            if (payload != null) {
                developerPayload = (String) payload.objectForKey("developerPayload");
                userId = (String) payload.objectForKey("userId");
            }
        }
    }

    static MRGSGooglePurchaseItem fromGoogleDetails(SkuDetails details) {
        return new MRGSGooglePurchaseItem(details);
    }

    /**
     * Logs the error and returns null instead of throwing when SkuDetails rejects the JSON.
     */
    static MRGSGooglePurchaseItem fromJson(String json) {
        try {
            return new MRGSGooglePurchaseItem(new SkuDetails(json));
        } catch (JSONException e) {
            MRGSLog.error("Can not create MRGSGooglePurchaseItem from json", e);
            return null;
        }
    }

    SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public boolean hasIntroductoryPrice() {
        return !MRGSStringUtils.isEmpty(introductoryPrice)
                && !MRGSStringUtils.isEmpty(introductoryPeriod)
                && !MRGSStringUtils.isEmpty(introductoryPriceMicros);
    }

}
