/* Stand-in for the Fyber Marketplace SDK (an ad/analytics service, not rebuilt): it only keeps what the privacy code tells it, so a run can read it back. */
package com.fyber.inneractive.sdk.external;

public class InneractiveAdManager {
    public static String usPrivacyString;

    public static void setUSPrivacyString(String privacyString) {
        usPrivacyString = privacyString;
    }
}
