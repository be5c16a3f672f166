/*
 * Builds the request map sent under the "iuas_show_campaign" action: the constructor puts the
 * action into the GET parameters, createRequest adds the campaign id to the POST body, and build()
 * packs both.
 */
package ru.pelraro.mrgservice.gc.requests;

import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRequest;

public class GCCampaignCompleteRequest extends MRGSRequest {

    public final static String ACTION = "iuas_show_campaign";

    private GCCampaignCompleteRequest() {
        mGet.put("action", ACTION);
    }

    public static MRGSMap createRequest(String campaign_id) {
        GCCampaignCompleteRequest request = new GCCampaignCompleteRequest();
        request.mPost.put("campaign_id", campaign_id);
        return request.build();
    }

}
