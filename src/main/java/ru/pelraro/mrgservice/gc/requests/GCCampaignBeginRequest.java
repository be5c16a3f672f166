/*
 * Builds the request map for the "iuas_begin_campaign" action: the private constructor puts the
 * action into the GET parameters, createRequest adds the campaign id to the POST body, and build()
 * packs both.
 */
package ru.pelraro.mrgservice.gc.requests;

import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRequest;

public class GCCampaignBeginRequest extends MRGSRequest {

    public final static String ACTION = "iuas_begin_campaign";

    private GCCampaignBeginRequest() {
        mGet.put("action", ACTION);
    }

    public static MRGSMap createRequest(String campaign_id) {
        GCCampaignBeginRequest request = new GCCampaignBeginRequest();
        request.mPost.put("campaign_id", campaign_id);
        return request.build();
    }

}
