package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;

/** Stand-in (Samsung IAP SDK): the store check; the stand-in store, GalaxyStoreStandIn, is always there (0 = no dialog needed). */
public class HelperUtil {
    public static int checkAppsPackage(Context context) {
        return 0;
    }
}
