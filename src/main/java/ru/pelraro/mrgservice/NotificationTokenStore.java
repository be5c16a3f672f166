/*
 * Reads, writes and removes the push token in the private "pushNotifications" preferences file,
 * which NotificationTracker also uses with other keys. Each method returns empty or does nothing
 * while the app context is null.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.SharedPreferences;

import ru.pelraro.mrgservice.utils.optional.Optional;

class NotificationTokenStore {
    private static final String SHARED_PREF_NAME = "pushNotifications";

    private static final String TOKEN_KEY = "pushToken";
    private static final String TOKEN_DEFAULT_VALUE = "";

    /**
     * A present result may hold "" when no token was ever saved, so callers must check for an
     * empty value as well.
     */
    static Optional<String> getPushToken() {
        if (MRGService.getAppContext() != null) {
            String tokenValue = preferences().getString(TOKEN_KEY, TOKEN_DEFAULT_VALUE);
            return Optional.of(tokenValue);
        } else {
            return Optional.empty();
        }
    }

    static void savePushToken(String tokenValue) {
        if (MRGService.getAppContext() != null) {
            preferences().edit().putString(TOKEN_KEY, tokenValue).apply();
        }
    }

    static void clearPushToken() {
        if (MRGService.getAppContext() != null) {
            preferences().edit().remove(TOKEN_KEY).apply();
        }
    }

    /**
     * Callers must first check that the app context is non-null, or this call fails.
     */
    private static SharedPreferences preferences() {
        return MRGService.getAppContext().getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
    }
}
