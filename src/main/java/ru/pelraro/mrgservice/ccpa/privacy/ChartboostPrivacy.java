/*
 * Sends the user's CCPA choice to Chartboost as a data-use consent object tied to the activity.
 * Allow and prevent differ only in the consent enum value, and presence is checked through the
 * Chartboost main class name.
 */
package ru.pelraro.mrgservice.ccpa.privacy;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.Privacy.model.CCPA;

class ChartboostPrivacy extends BasePrivacy {

    private static final String LIBRARY_CLASS =  "com.chartboost.sdk.Chartboost";

    ChartboostPrivacy(@NonNull Activity activity) {
        super(activity);
    }

    @Override
    public void allowShareData() {
        try {
            // A fresh CCPA object is built on each call and handed to addDataUseConsent along with
            // the activity as context.
            CCPA ccpa = new CCPA(CCPA.CCPA_CONSENT.OPT_IN_SALE);
            Chartboost.addDataUseConsent(activity, ccpa);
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
            // Any throwable raised while building or passing the opt-out consent is logged as a
            // failed disable rather than propagated.
            CCPA ccpa = new CCPA(CCPA.CCPA_CONSENT.OPT_OUT_SALE);
            Chartboost.addDataUseConsent(activity, ccpa);
            logSuccessCall(false);
        } catch (Throwable throwable) {
            logFailedCall(false, throwable);
        }
    }
}
