/* Stand-in for the Chartboost SDK (an ad/analytics service, not rebuilt): it only keeps what the privacy code tells it, so a run can read it back. */
package com.chartboost.sdk.Privacy.model;

public abstract class DataUseConsent {
}
