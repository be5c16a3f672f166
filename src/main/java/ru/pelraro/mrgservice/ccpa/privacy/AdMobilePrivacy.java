/*
 * Stores the user's CCPA choice for the Google ads library by writing one of the base class's
 * privacy strings into shared preferences. Both methods do the same write and differ only in the
 * value stored and the flag passed to logging. The library's presence is checked through the ads
 * request class name.
 */
package ru.pelraro.mrgservice.ccpa.privacy;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

class AdMobilePrivacy extends BasePrivacy {

    private static final String LIBRARY_CLASS =  "com.google.android.gms.ads.AdRequest";

    AdMobilePrivacy(@NonNull Activity activity) {
        super(activity);
    }

    @Override
    public void allowShareData() {
        try {
            // getPreferences returns the preferences file private to this activity, and apply()
            // queues the write asynchronously, so the success log only means the edit was
            // accepted.
            SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
            preferences.edit().putString("IABUSPrivacy_String", OPT_IN).apply();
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
            SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
            // This uses the same key as allowShareData, so whichever call runs later overwrites
            // the earlier value.
            preferences.edit().putString("IABUSPrivacy_String", OPT_OUT).apply();
            logSuccessCall(false);
        } catch (Throwable throwable) {
            logFailedCall(false, throwable);
        }
    }
}
