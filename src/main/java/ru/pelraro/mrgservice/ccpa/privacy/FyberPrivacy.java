/*
 * Sends the CCPA choice to the Inneractive ad manager as a US privacy string: OPT_IN on allow and
 * OPT_OUT on prevent.
 */
package ru.pelraro.mrgservice.ccpa.privacy;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.fyber.inneractive.sdk.external.InneractiveAdManager;

class FyberPrivacy extends BasePrivacy {

    /**
     * Presence is checked against this class name, while the calls go to InneractiveAdManager. If
     * that class is absent at run time, the throwable is caught and logged.
     */
    private static final String LIBRARY_CLASS = "com.fyber.fairbid.user.UserInfo";

    FyberPrivacy(@NonNull Activity activity) {
        super(activity);
    }

    @Override
    public void allowShareData() {
        try {
            InneractiveAdManager.setUSPrivacyString(OPT_IN);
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
            InneractiveAdManager.setUSPrivacyString(OPT_OUT);
            logSuccessCall(false);
        } catch (Throwable throwable) {
            logFailedCall(false, throwable);
        }
    }
}
