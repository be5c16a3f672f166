/*
 * Builds the request sent when a campaign is clicked: the campaign id and the device's user agent
 * go in the POST body; like the game-center click it is sent at once.
 */
package ru.pelraro.mrgservice.advertising.requests;

import ru.pelraro.mrgservice.MRGSRequest;

public class AdvertisingClickAction extends MRGSRequest {

    public final static String ACTION = "iuas_click_campaign";
    public final static String CAMPAIGN_ID = "campaign_id";
    public final static String USER_AGENT = "user_agent";

    private AdvertisingClickAction() {
        mGet.put("action", ACTION);
    }

    public static AdvertisingClickAction createRequest(String campaignId, String userAgent) {
        AdvertisingClickAction request = new AdvertisingClickAction();
        request.mPost.put(CAMPAIGN_ID, campaignId);
        request.mPost.put(USER_AGENT, userAgent);
        request.mSendingParams.put("SEND_NOW", true);
        return request;
    }

}
