package ru.pelraro.mrgservice.vk.requests;

import com.vk.api.sdk.requests.VKRequest;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

public class RqGameRequest extends VKRequest<Integer> {

    public RqGameRequest(int user_id, String message, boolean type) {
        super("apps.sendRequest");
        addParam("user_id", user_id);
        addParam("type", type ? "invite" : "request");
        addParam("text", message);
        addParam("separate", 1);
    }

    @Override
    public Integer parse(@NotNull JSONObject jsonObject) throws Exception {
        return jsonObject.optInt("response", -1);
    }
}
