/*
 * Public entry point for CCPA handling: a lazily created single MRGSCCPAImpl that stores the
 * user's data-sharing preference and whether the user is under CCPA. The preference is limited at
 * source level to the two constants below.
 */
package ru.pelraro.mrgservice.ccpa;

import android.app.Activity;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class MRGSCCPA {
    public static final int USER_PREFERENCE_SHARE = 0;
    public static final int USER_PREFERENCE_NOT_SHARING = 1;
    @IntDef({USER_PREFERENCE_SHARE, USER_PREFERENCE_NOT_SHARING})
    @Retention(RetentionPolicy.SOURCE)
    public @interface CCPAPreference {}

    private static MRGSCCPA instance;

    /**
     * Double-checked creation under the class lock. The Activity is used only by the call that
     * creates the instance; later calls ignore it.
     */
    public static MRGSCCPA getInstance(@NonNull Activity activity) {
        MRGSCCPA result = instance;
        if (result == null) {
            synchronized (MRGSCCPA.class) {
                result = instance;
                if (result == null) {
                    instance = result = new MRGSCCPAImpl(activity);
                }
            }
        }
        return result;
    }

    public abstract int getCCPAUserPreference();

    public abstract boolean isUnderCCPA();

    public  abstract void setCCPAUserPreference(@CCPAPreference int CCPAUserPreference);

    /**
     * Launch the fetch of a country in case of not under CCPA.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public abstract void fetchCountyIfNeeded();
}
