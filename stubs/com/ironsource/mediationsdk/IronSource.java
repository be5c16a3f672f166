/* Stand-in for the ironSource mediation SDK (an ad/analytics service, not rebuilt): it only keeps what the privacy code tells it, so a run can read it back. */
package com.ironsource.mediationsdk;

import java.util.HashMap;
import java.util.Map;

public class IronSource {
    public static final Map<String, String> metaData = new HashMap<>();

    public static void setMetaData(String key, String value) {
        metaData.put(key, value);
    }
}
