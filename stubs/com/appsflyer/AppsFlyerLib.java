/* Stand-in for the AppsFlyer SDK (an ad/analytics service, not rebuilt): it only keeps what the privacy code tells it, so a run can read it back. */
package com.appsflyer;

public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();
    public boolean sharingFilterForAllPartners;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void setSharingFilterForAllPartners() {
        sharingFilterForAllPartners = true;
    }
}
