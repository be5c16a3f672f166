/* Stand-in for the Flurry SDK (an ad/analytics service, not rebuilt): it only keeps what the privacy code tells it, so a run can read it back. */
package com.flurry.android;

public class FlurryAgent {
    public static Boolean dataSaleOptOut;

    public static void setDataSaleOptOut(boolean isOptOut) {
        dataSaleOptOut = isOptOut;
    }
}
