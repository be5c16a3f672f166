package com.samsung.android.sdk.iap.lib.vo;

import org.json.JSONObject;

/** Stand-in (Samsung IAP SDK): a product of the store, read from a catalogue entry {productId, type ("subs" or an item), title, description, price, price_amount_micros, price_currency_code}. */
public class ProductVo {
    final JSONObject json;

    public ProductVo(JSONObject json) {
        this.json = json;
    }

    public String getItemId() {
        return json.optString("productId");
    }

    public String getItemName() {
        return json.optString("title");
    }

    public String getItemDesc() {
        return json.optString("description");
    }

    public String getItemPriceString() {
        return json.optString("price");
    }

    public Double getItemPrice() {
        return json.optLong("price_amount_micros") / 1e6;
    }

    public String getCurrencyCode() {
        return json.optString("price_currency_code");
    }

    public String getType() {
        return "subs".equals(json.optString("type")) ? "subscription" : "item";
    }
}
