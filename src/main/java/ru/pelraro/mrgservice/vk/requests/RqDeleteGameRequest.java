/*
 * Calls apps.deleteAppRequests with no parameters and returns the integer in the response field,
 * or -1 when that field is missing or cannot be read as a number.
 */
package ru.pelraro.mrgservice.vk.requests;

import com.vk.api.sdk.requests.VKRequest;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

public class RqDeleteGameRequest extends VKRequest<Integer> {

    public RqDeleteGameRequest() {
        super("apps.deleteAppRequests");
    }

    @Override
    public Integer parse(@NotNull JSONObject jsonObject) throws Exception {
        return jsonObject.optInt("response", -1);
    }
}
