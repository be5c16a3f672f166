/*
 * Forwards the user's CCPA choice to AppLovin's privacy settings, with the activity as context.
 * The flag passed to setDoNotSell is the inverse of consent: allowing sharing passes false and
 * preventing it passes true.
 */
package ru.pelraro.mrgservice.ccpa.privacy;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.applovin.sdk.AppLovinPrivacySettings;

class AppLovinPrivacy extends BasePrivacy {

    private static final String LIBRARY_CLASS =  "com.applovin.sdk.AppLovinPrivacySettings";

    AppLovinPrivacy(@NonNull Activity activity) {
        super(activity);
    }

    @Override
    public void allowShareData() {
        try {
            // Any throwable, including a class missing at run time, is caught and logged, so the
            // mediator's loop over libraries keeps going.
            AppLovinPrivacySettings.setDoNotSell(false, activity);
            logSuccessCall(true);
        } catch (Throwable throwable) {
            logFailedCall(true, throwable);
        }
    }

    @NonNull
    @Override
    String getLibraryName() {
        return LIBRARY_CLASS;
    }

    @Override
    public void preventShareData() {
        try {
            AppLovinPrivacySettings.setDoNotSell(true, activity);
            logSuccessCall(false);
        } catch (Throwable throwable) {
            logFailedCall(false, throwable);
        }
    }
}
