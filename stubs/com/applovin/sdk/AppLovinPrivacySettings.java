/* Stand-in for the AppLovin SDK (an ad/analytics service, not rebuilt): it only keeps what the privacy code tells it, so a run can read it back. */
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
    public static Boolean doNotSell;

    public static void setDoNotSell(boolean isDoNotSell, Context context) {
        doNotSell = isDoNotSell;
    }
}
