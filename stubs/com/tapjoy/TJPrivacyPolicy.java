/* Stand-in for the Tapjoy SDK (an ad/analytics service, not rebuilt): it only keeps what the privacy code tells it, so a run can read it back. */
package com.tapjoy;

public class TJPrivacyPolicy {
    public String usPrivacy;

    public void setUSPrivacy(String privacy) {
        usPrivacy = privacy;
    }
}
