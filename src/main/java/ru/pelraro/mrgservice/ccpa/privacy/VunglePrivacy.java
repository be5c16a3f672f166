/*
 * Updates Vungle's CCPA status through its static API, OPTED_IN on allow and OPTED_OUT on prevent,
 * and names the Vungle class for the presence check.
 */
package ru.pelraro.mrgservice.ccpa.privacy;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.vungle.warren.Vungle;

class VunglePrivacy extends BasePrivacy {

    private static final String LIBRARY_CLASS =  "com.vungle.warren.Vungle";

    VunglePrivacy(@NonNull Activity activity) {
        super(activity);
    }

    @Override
    public void allowShareData() {
        try {
            // The activity is not needed here; the status uses the SDK's Consent enum, and any
            // throwable is logged as a failed call.
            Vungle.updateCCPAStatus(Vungle.Consent.OPTED_IN);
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
            Vungle.updateCCPAStatus(Vungle.Consent.OPTED_OUT);
            logSuccessCall(false);
        } catch (Throwable throwable) {
            logFailedCall(false, throwable);
        }
    }
}
