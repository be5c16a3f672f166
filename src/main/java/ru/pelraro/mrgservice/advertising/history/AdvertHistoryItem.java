/*
 * Holds one record of a shown advert: its campaign id, a type from CampaignType and the view time
 * in seconds. It converts between that record and an MRGSMap. toMRGSMap writes the type as its
 * enum name and fromMRGSMap reads it back the same way, so a stored record survives a
 * save-and-load cycle unchanged.
 */
package ru.pelraro.mrgservice.advertising.history;

import static androidx.annotation.RestrictTo.Scope.LIBRARY;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import ru.pelraro.mrgservice.MRGSMap;

@RestrictTo(LIBRARY)
public class AdvertHistoryItem {

    private static final String J_CAMPAIGN_ID = "campaign_id";
    private static final String J_CAMPAIGN_TYPE = "campaign_type";
    private static final String J_VIEW_TIME = "view_time";

    @NonNull
    final String campaignId;
    @NonNull
    final CampaignType campaignType;
    final int viewTimeSeconds;

    private AdvertHistoryItem(@NonNull String campaignId, @NonNull CampaignType campaignType, int viewTime) {
        this.campaignId = campaignId;
        this.campaignType = campaignType;
        this.viewTimeSeconds = viewTime;
    }

    public static AdvertHistoryItem create(@NonNull String campaignId, @NonNull CampaignType campaignType, int timeSeconds) {
        return new AdvertHistoryItem(campaignId, campaignType, timeSeconds);
    }

    @NonNull
    public static AdvertHistoryItem fromMRGSMap(@NonNull MRGSMap map) {
        // Missing keys fall back to defaults: id "-1", view time 0, and the type lookup below
        // starts from STATIC.
        String id = (String) map.get(J_CAMPAIGN_ID, "-1");
        int viewTime = (Integer) map.get(J_VIEW_TIME, 0);
        CampaignType type = CampaignType.STATIC;
        String jType = (String) map.get(J_CAMPAIGN_TYPE, "");
        // The match is exact and case-sensitive: "VIDEO" gives VIDEO, while "video" or an unknown
        // name leaves the type as STATIC.
        for (CampaignType t : CampaignType.values()) {
            if (t.name().equals(jType)) {
                type = t;
                break;
            }
        }

        return AdvertHistoryItem.create(id, type, viewTime);
    }

    @NonNull
    public MRGSMap toMRGSMap() {
        MRGSMap mrgsMap = new MRGSMap();
        mrgsMap.put(J_CAMPAIGN_ID, campaignId);
        // The upper-case enum name is stored so that fromMRGSMap can match it with name().equals.
        mrgsMap.put(J_CAMPAIGN_TYPE, campaignType.name());
        mrgsMap.put(J_VIEW_TIME, viewTimeSeconds);
        return mrgsMap;
    }

    @Keep
    public enum CampaignType {
        STATIC,
        ROLLER,
        VIDEO
    }
}
