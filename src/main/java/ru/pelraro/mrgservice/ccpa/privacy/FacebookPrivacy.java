/*
 * Sets Facebook's data processing options through the static SDK API, so the activity is not used:
 * an empty option list on allow, and the single option "LDU" on prevent.
 */
package ru.pelraro.mrgservice.ccpa.privacy;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.facebook.FacebookSdk;

class FacebookPrivacy extends BasePrivacy {

    private static final String LIBRARY_CLASS =  "com.facebook.FacebookSdk";

    FacebookPrivacy(@NonNull Activity activity) {
        super(activity);
    }

    @Override
    public void allowShareData() {
        try {
            // An empty array sets no processing options, which replaces any option set by an
            // earlier preventShareData.
            FacebookSdk.setDataProcessingOptions(new String[]{});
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
            String[] options = new String[]{"LDU"};
            // The two numeric arguments are passed to the SDK as given, alongside the option
            // array.
            FacebookSdk.setDataProcessingOptions(options, 1, 1000);
            logSuccessCall(false);
        } catch (Throwable throwable) {
            logFailedCall(false, throwable);
        }
    }
}
