/*
 * Maps the CCPA choice onto Firebase Analytics with a user property that marks whether
 * personalised ads are allowed. Allowing sharing also turns analytics collection on. Preventing
 * sharing sets the property to "false" but leaves collection as it was.
 */
package ru.pelraro.mrgservice.ccpa.privacy;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.google.firebase.analytics.FirebaseAnalytics;

class FirebaseAnalyticsPrivacy extends BasePrivacy {

    private static final String LIBRARY_CLASS =  "com.google.firebase.analytics.FirebaseAnalytics";

    FirebaseAnalyticsPrivacy(@NonNull Activity activity) {
        super(activity);
    }

    @Override
    public void allowShareData() {
        try {
            // Both calls sit in one try block, so if setting the property throws, collection is
            // not enabled and a failure is logged.
            FirebaseAnalytics.getInstance(activity).setUserProperty("allow_personalized_ads", "true");
            FirebaseAnalytics.getInstance(activity).setAnalyticsCollectionEnabled(true);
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
            FirebaseAnalytics.getInstance(activity).setUserProperty("allow_personalized_ads", "false");
            logSuccessCall(false);
        } catch (Throwable throwable) {
            logFailedCall(false, throwable);
        }
    }
}
