/*
 * Persists three CCPA values in the SharedPreferences file named by PREF_NAME: the under-CCPA
 * flag, the sharing preference and whether external SDKs were disabled. Every accessor fetches the
 * preferences anew through MRGService. Every setter writes with apply(), so the new value is
 * visible in memory at once while the disk write finishes later.
 */
package ru.pelraro.mrgservice.ccpa;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import ru.pelraro.mrgservice.MRGService;

class MRGSCCPAState {
    private static final String PREF_NAME = "mrgsccpa";
    private static final String UNDER_CCPA_KEY = "is_under_ccpa";
    private static final boolean UNDER_CCPA_DEFAULT = false;
    private static final String CCPA_USER_PREFERENCE_KEY = "ccpa_user_preference";
    private static final int CCPA_USER_PREFERENCE_DEFAULT = MRGSCCPA.USER_PREFERENCE_SHARE;
    private static final String HAS_DISABLE_EXTERNAL_SDK_KEY = "has_disabled_external_sdks";
    private static final boolean HAS_DISABLE_EXTERNAL_SDK_DEFAULT = false;
    @NonNull private Context context;

    MRGSCCPAState(@NonNull Context context) {
        this.context = context;
    }

    /**
     * Stores only the two known constants; any other value, such as 5, is saved as
     * USER_PREFERENCE_SHARE.
     */
    private int correctPreference(int preference) {
        switch (preference) {
            case MRGSCCPA.USER_PREFERENCE_NOT_SHARING: return MRGSCCPA.USER_PREFERENCE_NOT_SHARING;
            case MRGSCCPA.USER_PREFERENCE_SHARE: return MRGSCCPA.USER_PREFERENCE_SHARE;
            default: return CCPA_USER_PREFERENCE_DEFAULT;
        }
    }

    private SharedPreferences pref() {
        return MRGService.getSharedPreferences(context, PREF_NAME);
    }

    /**
     * Returns the stored int as is, or USER_PREFERENCE_SHARE when nothing has been saved.
     */
    int getCCPAPreference() {
        return pref().getInt(CCPA_USER_PREFERENCE_KEY, CCPA_USER_PREFERENCE_DEFAULT);
    }

    boolean hasDisabledExternalSDKs() {
        return pref().getBoolean(HAS_DISABLE_EXTERNAL_SDK_KEY, HAS_DISABLE_EXTERNAL_SDK_DEFAULT);
    }

    boolean isUnderCCPA() {
        return pref().getBoolean(UNDER_CCPA_KEY, UNDER_CCPA_DEFAULT);
    }

    void setCCPAPreference(int userPreference) {
        pref().edit()
            .putInt(CCPA_USER_PREFERENCE_KEY, correctPreference(userPreference))
            .apply();
    }

    void setDisabledExternalSDKs(boolean isDisabled) {
        pref().edit().putBoolean(HAS_DISABLE_EXTERNAL_SDK_KEY, isDisabled).apply();
    }

    void setUnderCCPA(boolean isUnderCCPA) {
        pref().edit().putBoolean(UNDER_CCPA_KEY, isUnderCCPA).apply();
    }
}
