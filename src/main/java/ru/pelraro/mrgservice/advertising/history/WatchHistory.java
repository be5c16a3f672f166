/*
 * Builds the outgoing watch-history payload from advert history items. Each item is split into a
 * "rollers" or a "campaigns" list depending on whether its type is ROLLER, and both lists go into
 * one MRGSMap.
 */
package ru.pelraro.mrgservice.advertising.history;

import static androidx.annotation.RestrictTo.Scope.LIBRARY;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.MRGSMap;

@RestrictTo(LIBRARY)
public class WatchHistory {

    private static final String J_CAMPAIGNS = "campaigns";
    private static final String J_CAMPAIGN_ID = "campaign_id";
    private static final String J_CAMPAIGN_TYPE = "campaign_type";
    private static final String J_VIEW_TIME = "view_time";

    private static final String J_ROLLERS = "rollers";
    private static final String J_ROLLER_ID = "roller_id";

    private List<AdvertHistoryItem> items;

    private WatchHistory(@NonNull List<AdvertHistoryItem> items) {
        this.items = items;
    }

    @Nullable
    public static WatchHistory from(@NonNull List<AdvertHistoryItem> items) {
        // An empty list yields null and not an object, so callers can leave the history out of the
        // payload entirely.
        return items.isEmpty() ? null : new WatchHistory(items);
    }

    @NonNull
    public MRGSMap toMRGSMap() {
        List<MRGSMap> campaigns = new ArrayList<>();
        List<MRGSMap> rollers = new ArrayList<>();

        for (AdvertHistoryItem item : items) {
            MRGSMap map = new MRGSMap();
            // Roller entries carry roller_id and view_time only, with no type field.
            if (item.campaignType == AdvertHistoryItem.CampaignType.ROLLER) {
                map.put(J_ROLLER_ID, item.campaignId);
                map.put(J_VIEW_TIME, item.viewTimeSeconds);
                rollers.add(map);
            } else {
                map.put(J_CAMPAIGN_ID, item.campaignId);
                // Here the type is lower-cased, so VIDEO is sent as "video". This differs from the
                // upper-case form that AdvertHistoryItem stores.
                map.put(J_CAMPAIGN_TYPE, item.campaignType.name().toLowerCase());
                map.put(J_VIEW_TIME, item.viewTimeSeconds);
                campaigns.add(map);

            }
        }

        MRGSMap mrgsMap = new MRGSMap();
        // Both keys are always written, even when a list is empty.
        mrgsMap.put(J_CAMPAIGNS, campaigns);
        mrgsMap.put(J_ROLLERS, rollers);
        return mrgsMap;
    }

}
