/*
 * Builds the request map for a campaign click: the action goes in the GET parameters, and the
 * campaign id, user id and device id go in the POST body under the key constants declared below.
 */
package ru.pelraro.mrgservice.gc.requests;

import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRequest;

public class GCClickAction extends MRGSRequest {

    public final static String ACTION = "iuas_click_campaign";
    public final static String CAMPAIGN_ID = "campaign_id";
    public final static String USER_ID = "oldUserId";
    public final static String DEVICE_ID = "oldOpenUdid";

    private GCClickAction() {
        mGet.put("action", ACTION);
    }

    public static MRGSMap createRequest(String campaignID, String userID, String deviceID) {
        GCClickAction request = new GCClickAction();
        request.mPost.put(CAMPAIGN_ID, campaignID);
        request.mPost.put(USER_ID, userID);
        request.mPost.put(DEVICE_ID, deviceID);
        // Unlike the other campaign requests, this one also sets a SEND_NOW flag in its sending
        // parameters before build() is called.
        request.mSendingParams.put("SEND_NOW", true);
        return request.build();
    }

}
