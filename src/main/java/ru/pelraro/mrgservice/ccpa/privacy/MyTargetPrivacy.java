/*
 * Passes the CCPA choice to myTarget as a boolean user consent. The mediator creates this adapter
 * whether or not IronSource adapters are present.
 */
package ru.pelraro.mrgservice.ccpa.privacy;

import android.app.Activity;

import androidx.annotation.NonNull;

class MyTargetPrivacy extends BasePrivacy {

    private static final String LIBRARY_CLASS =  "com.my.target.common.MyTargetPrivacy";

    MyTargetPrivacy(@NonNull Activity activity) {
        super(activity);
    }

    @Override
    public void allowShareData() {
        try {
            // The SDK class shares its simple name with this class, so it must be called by its
            // fully qualified name.
            com.my.target.common.MyTargetPrivacy.setCcpaUserConsent(true);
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
            com.my.target.common.MyTargetPrivacy.setCcpaUserConsent(false);
            logSuccessCall(false);
        } catch (Throwable throwable) {
            logFailedCall(false, throwable);
        }
    }
}
