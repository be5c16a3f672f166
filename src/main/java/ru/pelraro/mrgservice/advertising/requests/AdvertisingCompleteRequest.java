/*
 * Builds the request sent when a campaign has been shown: the campaign id, and the roller id when
 * it was shown inside a roller; a single campaign's show also carries whether it was skipped and
 * the payload the game passed to show it.
 */
package ru.pelraro.mrgservice.advertising.requests;

import ru.pelraro.mrgservice.MRGSRequest;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class AdvertisingCompleteRequest extends MRGSRequest {

    public final static String ACTION = "iuas_show_campaign";
    public final static String CAMPAIGN_ID = "campaign_id";
    public final static String ROLLER_ID = "roller_id";
    public final static String SKIPPED = "skipped";
    public final static String PAYLOAD = "payload";

    private AdvertisingCompleteRequest() {
        mGet.put("action", ACTION);
    }

    public static AdvertisingCompleteRequest createRequest(String campaignId, Optional<String> rollerId) {
        AdvertisingCompleteRequest request = new AdvertisingCompleteRequest();
        request.mPost.put(CAMPAIGN_ID, campaignId);
        if (rollerId.isPresent()) {
            request.mPost.put(ROLLER_ID, rollerId.get());
        }
        return request;
    }

    public static AdvertisingCompleteRequest createRequest(String campaignId, Optional<String> rollerId, boolean skipped, String payload) {
        AdvertisingCompleteRequest request = createRequest(campaignId, rollerId);
        request.mPost.put(SKIPPED, skipped);
        request.mPost.put(PAYLOAD, payload);
        return request;
    }

}
