/*
 * Passes the CCPA choice to Flurry's static data-sale opt-out flag. The flag is the inverse of
 * consent, so allow sends false and prevent sends true.
 */
package ru.pelraro.mrgservice.ccpa.privacy;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.flurry.android.FlurryAgent;

class FlurryPrivacy extends BasePrivacy {

    private static final String LIBRARY_CLASS =  "com.flurry.android.FlurryAgent";

    FlurryPrivacy(@NonNull Activity activity) {
        super(activity);
    }

    @Override
    public void allowShareData() {
        try {
            // The activity is not used; any throwable from FlurryAgent is logged as a failed
            // enable instead of propagating.
            FlurryAgent.setDataSaleOptOut(false);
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
            FlurryAgent.setDataSaleOptOut(true);
            logSuccessCall(false);
        } catch (Throwable throwable) {
            logFailedCall(false, throwable);
        }
    }
}
