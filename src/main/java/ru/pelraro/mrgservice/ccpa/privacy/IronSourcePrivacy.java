/*
 * Passes the CCPA choice to IronSource as the "do_not_sell" metadata entry. The mediator builds
 * this adapter first, and its presence decides whether other SDKs are handled here or skipped.
 */
package ru.pelraro.mrgservice.ccpa.privacy;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.ironsource.mediationsdk.IronSource;

class IronSourcePrivacy extends BasePrivacy {

    private static final String LIBRARY_CLASS =  "com.ironsource.mediationsdk.IronSource";
    /**
     * The value is sent as the strings "false" on allow and "true" on prevent, not as booleans.
     */
    private static final String DO_NOT_SELL = "do_not_sell";

    IronSourcePrivacy(@NonNull Activity activity) {
        super(activity);
    }

    @Override
    public void allowShareData() {
        try {
            IronSource.setMetaData(DO_NOT_SELL, "false");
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
            IronSource.setMetaData(DO_NOT_SELL, "true");
            logSuccessCall(false);
        } catch (Throwable throwable) {
            logFailedCall(false, throwable);
        }
    }
}
