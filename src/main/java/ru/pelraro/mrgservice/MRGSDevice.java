/*
 * Singleton that answers device questions from the application context: network reachability as
 * one of the three constants, and screen size in pixels.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;

public class MRGSDevice {
    public static final int NOT_REACHABLE = 0;
    public static final int REACHABLE_VIA_WWAN = 1;
    public static final int REACHABLE_VIA_WIFI = 2;

    private static final MRGSDevice instance = new MRGSDevice();

    public static MRGSDevice instance() {
        return instance;
    }

    /** 0 without a network, above 0 when one is connected. */
    @SuppressWarnings("deprecation")
    public int getReachability() {
        Context context = MRGService.getAppContext();
        // Before the SDK has a context, the device counts as offline instead of failing.
        if (context == null) {
            return NOT_REACHABLE;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NOT_REACHABLE;
        }
        // Wi-Fi gives 2; every other connected type, such as mobile or ethernet, counts as WWAN
        // (1).
        return info.getType() == ConnectivityManager.TYPE_WIFI ? REACHABLE_VIA_WIFI : REACHABLE_VIA_WWAN;
    }

    public int getScreenWidth() {
        return getDisplayMetrics().widthPixels;
    }

    public int getScreenHeight() {
        return getDisplayMetrics().heightPixels;
    }

    private DisplayMetrics getDisplayMetrics() {
        // Unlike getReachability, this needs the application context to be set.
        return MRGService.getAppContext().getResources().getDisplayMetrics();
    }
}
