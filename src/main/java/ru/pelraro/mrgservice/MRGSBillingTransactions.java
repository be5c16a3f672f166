/*
 * Persists one marker per user and transaction in the "MRGSBillingTransactions" preferences. A
 * transaction counts as sent when its key exists, whatever value it holds.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.SharedPreferences;

/** The transactions the server has accepted, per user, kept across restarts. */
class MRGSBillingTransactions {
    private static final String SHARED_PREF_NAME = "MRGSBillingTransactions";

    boolean isTransactionSent(String transactionId, String userId) {
        return preferences().contains(key(transactionId, userId));
    }

    void saveTransaction(String transactionId, String userId) {
        preferences().edit().putBoolean(key(transactionId, userId), true).apply();
    }

    private static String key(String transactionId, String userId) {
        // User "42" and transaction "abc" give "42:abc"; a null user becomes the text "null".
        return userId + ":" + transactionId;
    }

    private static SharedPreferences preferences() {
        return MRGService.getAppContext().getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
    }
}
