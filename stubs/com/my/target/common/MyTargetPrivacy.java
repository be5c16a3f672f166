/* Stand-in for the myTarget SDK (an ad/analytics service, not rebuilt): it only keeps what the privacy code tells it, so a run can read it back. */
package com.my.target.common;

public class MyTargetPrivacy {
    public static Boolean ccpaUserConsent;

    public static void setCcpaUserConsent(boolean consent) {
        ccpaUserConsent = consent;
    }
}
