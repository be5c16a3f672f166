/* Stand-in for the Chartboost SDK (an ad/analytics service, not rebuilt): it only keeps what the privacy code tells it, so a run can read it back. */
package com.chartboost.sdk;

import android.content.Context;

import com.chartboost.sdk.Privacy.model.DataUseConsent;

public class Chartboost {
    public static DataUseConsent dataUseConsent;

    public static void addDataUseConsent(Context context, DataUseConsent consent) {
        dataUseConsent = consent;
    }
}
