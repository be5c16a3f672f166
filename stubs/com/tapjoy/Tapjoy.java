/* Stand-in for the Tapjoy SDK (an ad/analytics service, not rebuilt): it only keeps what the privacy code tells it, so a run can read it back. */
package com.tapjoy;

public class Tapjoy {
    private static final TJPrivacyPolicy privacyPolicy = new TJPrivacyPolicy();

    public static TJPrivacyPolicy getPrivacyPolicy() {
        return privacyPolicy;
    }
}
