package ru.pelraro.mrgservice.advertising;

import androidx.annotation.Nullable;

import ru.pelraro.mrgservice.MRGSMap;

/**
 * One advertising campaign as the server describes it in a check answer: its id, the kind of
 * content, the link a click opens, the timings and the addresses of its media. The same map goes
 * through the fragment arguments, so fromMRGSMap(toMRGSMap()) gives an equal campaign.
 */
public class MRGSAdvertisingCampaign {

    public enum ContentType {
        STATIC,
        VIDEO,
        PLAYABLE
    }

    private static final String J_ID = "id";
    private static final String J_CONTENT_TYPE = "content_type";
    private static final String J_LINK = "link";
    private static final String J_CLICK_IN_SECONDS = "click_in_seconds";
    private static final String J_SKIP_SECONDS = "skip_seconds";
    private static final String J_SEND_TIME = "send_time";
    private static final String J_IMAGE = "image";
    private static final String J_VIDEO = "video";
    private static final String J_PLAYABLE = "playable";

    private final MRGSMap map;
    private final String id;
    private final ContentType type;

    private MRGSAdvertisingCampaign(MRGSMap map, String id, ContentType type) {
        this.map = map;
        this.id = id;
        this.type = type;
    }

    /**
     * @return the campaign, or null when the map is null, has no id or names no known content type
     */
    @Nullable
    public static MRGSAdvertisingCampaign fromMRGSMap(@Nullable MRGSMap map) {
        if (map == null || !(map.get(J_ID) instanceof String) || !(map.get(J_CONTENT_TYPE) instanceof String)) {
            return null;
        }
        for (ContentType type : ContentType.values()) {
            if (type.name().equalsIgnoreCase((String) map.get(J_CONTENT_TYPE))) {
                return new MRGSAdvertisingCampaign(map, (String) map.get(J_ID), type);
            }
        }
        return null;
    }

    public MRGSMap toMRGSMap() {
        return map;
    }

    public String getId() {
        return id;
    }

    public ContentType getType() {
        return type;
    }

    public String getLink() {
        return (String) map.get(J_LINK, "");
    }

    public int getClickInSeconds() {
        return number(J_CLICK_IN_SECONDS).intValue();
    }

    public int getSkipSeconds() {
        return number(J_SKIP_SECONDS).intValue();
    }

    /** The share of the skip time after which the show event is sent, from 0 to 1. */
    public double getSendTime() {
        return number(J_SEND_TIME).doubleValue();
    }

    /** Address of the image (the banner, the end image of a video, the background of a playable), or null. */
    @Nullable
    public String getImageUrl() {
        return (String) map.get(J_IMAGE);
    }

    @Nullable
    public String getVideoUrl() {
        return (String) map.get(J_VIDEO);
    }

    /** Address of the playable's zip, holding index.html at its top, or null. */
    @Nullable
    public String getPlayableUrl() {
        return (String) map.get(J_PLAYABLE);
    }

    private Number number(String key) {
        Object value = map.get(key);
        return value instanceof Number ? (Number) value : 0;
    }
}
