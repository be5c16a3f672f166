/*
 * Applies the CCPA choice to Mintegral by fetching its SDK object from the factory on each call
 * and setting its do-not-track status: false on allow and true on prevent. The factory method is
 * deprecated, hence the suppressed warning on each local variable.
 */
package ru.pelraro.mrgservice.ccpa.privacy;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.mintegral.msdk.MIntegralSDK;
import com.mintegral.msdk.out.MIntegralSDKFactory;

class MintegralPrivacy extends BasePrivacy {

    private static final String LIBRARY_CLASS = "com.mintegral.msdk.MIntegralSDK";

    MintegralPrivacy(@NonNull Activity activity) {
        super(activity);
    }

    @Override
    public void allowShareData() {
        try {
            @SuppressWarnings("deprecation")
            MIntegralSDK mIntegralSDK = MIntegralSDKFactory.getMIntegralSDK();
            // If the factory returned null, the resulting NullPointerException is caught and
            // logged as a failure, like any other throwable.
            mIntegralSDK.setDoNotTrackStatus(false);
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
            @SuppressWarnings("deprecation")
            MIntegralSDK mIntegralSDK = MIntegralSDKFactory.getMIntegralSDK();
            mIntegralSDK.setDoNotTrackStatus(true);
            logSuccessCall(false);
        } catch (Throwable throwable) {
            logFailedCall(false, throwable);
        }
    }
}
