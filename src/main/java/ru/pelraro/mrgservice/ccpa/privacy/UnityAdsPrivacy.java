/*
 * Records the CCPA choice in Unity Ads metadata under "privacy.consent" as a boolean. Each call
 * builds a MetaData object on the activity, sets the value and commits it. Presence is checked
 * through the MetaData class itself.
 */
package ru.pelraro.mrgservice.ccpa.privacy;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.unity3d.ads.metadata.MetaData;

class UnityAdsPrivacy extends BasePrivacy {

    private static final String LIBRARY_CLASS =  "com.unity3d.ads.metadata.MetaData";
    private static final String UNITY_PRIVACY_CONSENT = "privacy.consent";

    UnityAdsPrivacy(@NonNull Activity activity) {
        super(activity);
    }

    @Override
    public void allowShareData() {
        try {
            MetaData gdprMetaData = new MetaData(activity);
            // set() only records the value in this object; commit() passes it on, so the two steps
            // must stay together.
            gdprMetaData.set(UNITY_PRIVACY_CONSENT, true);
            gdprMetaData.commit();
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
            MetaData gdprMetaData = new MetaData(activity);
            gdprMetaData.set(UNITY_PRIVACY_CONSENT, false);
            gdprMetaData.commit();
            logSuccessCall(false);
        } catch (Throwable throwable) {
            logFailedCall(false, throwable);
        }
    }
}
