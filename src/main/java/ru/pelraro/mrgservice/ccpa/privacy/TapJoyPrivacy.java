/*
 * Writes the CCPA choice to Tapjoy's privacy policy object as a US privacy string: OPT_IN on allow
 * and OPT_OUT on prevent.
 */
package ru.pelraro.mrgservice.ccpa.privacy;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.tapjoy.Tapjoy;

class TapJoyPrivacy extends BasePrivacy {

    private static final String LIBRARY_CLASS =  "com.tapjoy.Tapjoy";

    TapJoyPrivacy(@NonNull Activity activity) {
        super(activity);
    }

    @Override
    public void allowShareData() {
        try {
            // The policy object is fetched from Tapjoy on each call; this adapter never uses its
            // activity field, and any throwable is logged as a failed enable.
            Tapjoy.getPrivacyPolicy().setUSPrivacy(OPT_IN);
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
            Tapjoy.getPrivacyPolicy().setUSPrivacy(OPT_OUT);
            logSuccessCall(false);
        } catch (Throwable throwable) {
            logFailedCall(false, throwable);
        }
    }
}
