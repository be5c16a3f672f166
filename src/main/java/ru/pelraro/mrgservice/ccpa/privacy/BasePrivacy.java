/*
 * Base for each per-SDK privacy adapter. It holds the activity and the two privacy strings, and
 * implements the presence check by asking MRGSReflection whether the class named by
 * getLibraryName() exists. Subclasses supply that name and the two consent calls, and report
 * through the log helpers.
 */
package ru.pelraro.mrgservice.ccpa.privacy;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;

import ru.pelraro.mrgservice.MRGSReflection;

abstract class BasePrivacy implements PrivacyLibrary {

    protected static final String OPT_OUT = "1YY-";
    protected static final String OPT_IN = "1YN-";

    @NonNull
    protected Activity activity;

    BasePrivacy(@NonNull Activity activity) {
        this.activity = activity;
    }

    @NonNull
    abstract String getLibraryName();

    @Override
    final public boolean isLibraryExists(){
        return MRGSReflection.isClassExists(getLibraryName());
    }

    /**
     * For example, a successful opt-out in the Tapjoy adapter logs "<OK> Disabled CCPA sharing for
     * SDK - com.tapjoy.Tapjoy".
     */
    protected void logSuccessCall(boolean allow) {
        String log = allow ? "Enabled" : "Disabled";
        Log.v("MRGSGDPR", String.format("<OK> " + log + " CCPA sharing for SDK - %s", getLibraryName()));
    }

    protected void logFailedCall(boolean allow, @NonNull Throwable throwable) {
        String log = allow ? "Enabled" : "Disabled";
        // getMessage() may return null, and String.format then prints "null" as the cause.
        Log.v("MRGSGDPR", String.format("<ERROR> Failed to " + log + " CCPA sharing for SDK - %s cause: \n %s", getLibraryName(), throwable.getMessage()));
    }
}
