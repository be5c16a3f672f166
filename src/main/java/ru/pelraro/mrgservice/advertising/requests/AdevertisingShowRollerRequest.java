/*
 * Builds the request sent when a roller (a slider of several campaigns) is shown: the action goes
 * in the GET parameters and the roller id in the POST body.
 */
package ru.pelraro.mrgservice.advertising.requests;

import ru.pelraro.mrgservice.MRGSRequest;

public class AdevertisingShowRollerRequest extends MRGSRequest {

    public final static String ACTION = "iuas_show_roller";
    public final static String ROLLER_ID = "roller_id";

    private AdevertisingShowRollerRequest() {
        mGet.put("action", ACTION);
    }

    public static AdevertisingShowRollerRequest createRequest(String rollerId) {
        AdevertisingShowRollerRequest request = new AdevertisingShowRollerRequest();
        request.mPost.put(ROLLER_ID, rollerId);
        return request;
    }

}
