package ru.pelraro.mrgservice.advertising;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMetrics;

/**
 * Counts the campaigns whose content could not be loaded or shown, in the SDK's metrics.
 */
public class AdvertisingMetrics {

    /** Advertising's own metric id (billing counts under -2, notifications under -6). */
    private static final int CONTENT_LOADING_ERROR = -3;

    public static void contentLoadingError(String campaignId) {
        MRGSLog.error("MRGSAdvertising content loading error, campaign " + campaignId);
        int id;
        try {
            id = Integer.parseInt(campaignId);
        } catch (NumberFormatException e) {
            id = 0;
        }
        MRGSMetrics.addMetric(CONTENT_LOADING_ERROR, 1, 0, id);
    }
}
