/*
 * Sends apps.sendRequest to one user with the given text, using type invite when invite is true
 * and request otherwise, and returns the response integer, or -1 if it is missing.
 */
package ru.pelraro.mrgservice.vk.requests;

import com.vk.api.sdk.requests.VKRequest;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

public class RqGameRequest extends VKRequest<Integer> {

    public RqGameRequest(int userId, String message, boolean invite) {
        super("apps.sendRequest");
        addParam("user_id", userId);
        addParam("type", invite ? "invite" : "request");
        addParam("text", message);
        addParam("separate", 1);
    }

    @Override
    public Integer parse(@NotNull JSONObject jsonObject) throws Exception {
        return jsonObject.optInt("response", -1);
    }
}
