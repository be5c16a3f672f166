/* Stand-in for the Chartboost SDK (an ad/analytics service, not rebuilt): it only keeps what the privacy code tells it, so a run can read it back. */
package com.chartboost.sdk.Privacy.model;

public class CCPA extends DataUseConsent {
    public enum CCPA_CONSENT { OPT_OUT_SALE, OPT_IN_SALE }

    public final CCPA_CONSENT consent;

    public CCPA(CCPA_CONSENT consent) {
        this.consent = consent;
    }
}
