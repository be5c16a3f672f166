/* Stand-in for the Google Mobile Ads SDK; its presence alone is checked, the privacy string goes to preferences (an ad/analytics service, not rebuilt): it only keeps what the privacy code tells it, so a run can read it back. */
package com.google.android.gms.ads;

public class AdRequest {
}
