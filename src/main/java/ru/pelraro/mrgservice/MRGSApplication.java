/*
 * Process-wide holder of the app id and secret set at start, plus lookups of the application's
 * label and package name through an Android Context.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class MRGSApplication {
    private static final MRGSApplication instance = new MRGSApplication();

    private String appId = "";
    private String appSecret = "";

    public static MRGSApplication instance() {
        return instance;
    }

    void setApp(String appId, String appSecret) {
        // Null arguments are stored as empty strings, so the getters never return null.
        this.appId = appId != null ? appId : "";
        this.appSecret = appSecret != null ? appSecret : "";
    }

    public String getAppId() {
        return appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    /** The application's label as the launcher shows it. */
    public String getApplicationBundleDisplayName(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        return String.valueOf(context.getPackageManager().getApplicationLabel(info));
    }

    /** The package name. */
    public String getApplicationBundleName() {
        Context context = MRGService.getAppContext();
        // Before an application context is set, the package name is reported as an empty string.
        return context != null ? context.getPackageName() : "";
    }
}
