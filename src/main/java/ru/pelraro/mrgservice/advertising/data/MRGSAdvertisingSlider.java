/*
 * Turns a roller map into an unmodifiable list of campaigns and reads the id and timings from that
 * same map, which toMRGSMap returns as given. Parsing is all or nothing: any bad part gives null
 * rather than a partial roller.
 */
package ru.pelraro.mrgservice.advertising.data;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.advertising.MRGSAdvertisingCampaign;

/**
 * A roller: several campaigns shown side by side in one slider, as a check answer of type
 * "roller" describes it. fromMRGSMap(toMRGSMap()) gives an equal roller.
 */
public class MRGSAdvertisingSlider {

    private static final String J_ID = "id";
    private static final String J_CLICK_IN_SECONDS = "click_in_seconds";
    private static final String J_SKIP_SECONDS = "skip_seconds";
    private static final String J_CAMPAIGNS = "campaigns";

    private final MRGSMap map;
    private final List<MRGSAdvertisingCampaign> campaigns;

    private MRGSAdvertisingSlider(MRGSMap map, List<MRGSAdvertisingCampaign> campaigns) {
        this.map = map;
        // Wrapped so that callers of getCampaigns cannot change the list.
        this.campaigns = Collections.unmodifiableList(campaigns);
    }

    /**
     * @return the roller, or null when the map is null, has no id or holds no valid campaign
     */
    @Nullable
    public static MRGSAdvertisingSlider fromMRGSMap(@Nullable MRGSMap map) {
        // A missing id or a "campaigns" value that is not a list rejects the whole roller.
        if (map == null || !(map.get(J_ID) instanceof String) || !(map.get(J_CAMPAIGNS) instanceof List)) {
            return null;
        }
        List<MRGSAdvertisingCampaign> campaigns = new ArrayList<>();
        for (Object item : (List<?>) map.get(J_CAMPAIGNS)) {
            // An item that is not a map, or that the campaign parser rejects, ends parsing. For
            // example, three items where the second lacks "id" give null, not a roller of two.
            MRGSAdvertisingCampaign campaign = item instanceof MRGSMap ? MRGSAdvertisingCampaign.fromMRGSMap((MRGSMap) item) : null;
            if (campaign == null) {
                return null;
            }
            campaigns.add(campaign);
        }
        // An empty "campaigns" list also gives null, so every roller holds at least one campaign.
        return campaigns.isEmpty() ? null : new MRGSAdvertisingSlider(map, campaigns);
    }

    public MRGSMap toMRGSMap() {
        return map;
    }

    public String getId() {
        // The cast holds because fromMRGSMap only builds a roller whose id is a String.
        return (String) map.get(J_ID);
    }

    /**
     * A missing or non-numeric value reads as 0, and a fractional one is truncated, e.g. 2.9 gives
     * 2.
     */
    public int getClickInSeconds() {
        Object value = map.get(J_CLICK_IN_SECONDS);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public int getSkipSeconds() {
        Object value = map.get(J_SKIP_SECONDS);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public List<MRGSAdvertisingCampaign> getCampaigns() {
        return campaigns;
    }
}
