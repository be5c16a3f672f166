/*
 * Builds the request map for the "iuas_show_gamecenter" action, with the action in the GET
 * parameters and the given game center id in the POST body.
 */
package ru.pelraro.mrgservice.gc.requests;

import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRequest;

public class GCShowRequest extends MRGSRequest {

    public final static String ACTION = "iuas_show_gamecenter";

    private GCShowRequest() {
        mGet.put("action", ACTION);
    }

    public static MRGSMap createRequest(String gamecenter_id) {
        GCShowRequest request = new GCShowRequest();
        request.mPost.put("gamecenter_id", gamecenter_id);
        return request.build();
    }

}
