/* Stand-in for the Mintegral SDK (an ad/analytics service, not rebuilt): it only keeps what the privacy code tells it, so a run can read it back. */
package com.mintegral.msdk;

public class MIntegralSDK {
    public Boolean doNotTrackStatus;

    public void setDoNotTrackStatus(boolean status) {
        doNotTrackStatus = status;
    }
}
