/* Stand-in for the Vungle SDK (an ad/analytics service, not rebuilt): it only keeps what the privacy code tells it, so a run can read it back. */
package com.vungle.warren;

public class Vungle {
    public enum Consent { OPTED_IN, OPTED_OUT }

    public static Consent ccpaStatus;

    public static void updateCCPAStatus(Consent status) {
        ccpaStatus = status;
    }
}
