/*
 * Asks apps.getFriendsList for friends as bare ids (extended is 0) and parses response.items into
 * a list of Integer. The type parameter is fixed by the two factory methods to either invite or
 * request.
 */
package ru.pelraro.mrgservice.vk.requests;

import com.vk.api.sdk.requests.VKRequest;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

public class RqFriendsForGameRequest extends VKRequest<List<Integer>> {

    private RqFriendsForGameRequest(@NotNull String type) {
        super("apps.getFriendsList");
        addParam("extended", 0);
        addParam("type", type);
    }

    public static RqFriendsForGameRequest forInvite() {
        return new RqFriendsForGameRequest("invite");
    }

    public static RqFriendsForGameRequest forRequest() {
        return new RqFriendsForGameRequest("request");
    }

    @Override
    public List<Integer> parse(@NotNull JSONObject jsonObject) throws Exception {
        // Unlike the parsers in RqFriends, nothing is caught here, so a missing key or a
        // non-numeric item makes parse throw JSONException.
        final JSONArray itemsArray = jsonObject.getJSONObject("response").getJSONArray("items");
        final List<Integer> userIds = new ArrayList<>(itemsArray.length());
        for(int i = 0; i < itemsArray.length(); i++) {
            userIds.add(itemsArray.getInt(i));
        }
        return userIds;
    }
}
