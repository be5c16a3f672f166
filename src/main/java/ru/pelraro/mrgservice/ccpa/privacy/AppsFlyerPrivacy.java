/*
 * Applies a CCPA opt-out to AppsFlyer by turning on its sharing filter for all partners.
 * allowShareData makes no call and writes no log.
 */
package ru.pelraro.mrgservice.ccpa.privacy;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.appsflyer.AppsFlyerLib;

class AppsFlyerPrivacy extends BasePrivacy {

    private static final String LIBRARY_CLASS =  "com.appsflyer.AppsFlyerLib";

    AppsFlyerPrivacy(@NonNull Activity activity) {
        super(activity);
    }

    @Override
    public void allowShareData() {
        //Skip
    }

    @NonNull
    @Override
    String getLibraryName() {
        return LIBRARY_CLASS;
    }

    @Override
    public void preventShareData() {
        try {
            // The activity field is not used here; the filter is set on the library's instance
            // returned by getInstance().
            AppsFlyerLib.getInstance().setSharingFilterForAllPartners();
            logSuccessCall(false);
        } catch (Throwable throwable) {
            logFailedCall(false, throwable);
        }
    }
}
