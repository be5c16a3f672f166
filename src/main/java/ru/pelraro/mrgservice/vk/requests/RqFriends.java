/*
 * Builds the list of friends returned by friends.get as MRGSUser objects by chaining two VK API
 * calls inside one command. FriendsParser turns the friends.get response into id strings. Those
 * ids are joined into the users.get query, and UsersParser maps each returned object through
 * Utility. Both calls use the API version from the manager's config. Either parser yields an empty
 * list instead of throwing when the JSON has an unexpected shape.
 */
package ru.pelraro.mrgservice.vk.requests;

import com.vk.api.sdk.VKApiManager;
import com.vk.api.sdk.VKApiResponseParser;
import com.vk.api.sdk.VKMethodCall;
import com.vk.api.sdk.exceptions.VKApiException;
import com.vk.api.sdk.internal.ApiCommand;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.vk.data.Utility;

/**
 * Run two requests in one call: friend ids first, then their user info.
 */
public class RqFriends extends ApiCommand<List<MRGSUser>> {

    private static final String FRIENDS = "friends.get";
    private static final String USERS = "users.get";

    @Override
    protected List<MRGSUser> onExecute(@NotNull VKApiManager manager) throws InterruptedException, IOException, VKApiException {
        List<String> ids = manager.execute(new VKMethodCall.Builder()
                .method(FRIENDS)
                .version(manager.getConfig().getVersion())
                .build(), new FriendsParser());
        // Skipping the second call when there are no ids avoids sending an empty user_ids value;
        // this branch also covers a friends.get response that failed to parse.
        if(ids.isEmpty()) {
            return Collections.emptyList();
        }
        // fields lists the optional keys Utility reads, and ids ["12", "34"] are sent as user_ids
        // "12,34".
        return manager.execute(new VKMethodCall.Builder()
                .method(USERS)
                .args("fields", "photo_400,sex,bdate,screen_name")
                .args("user_ids", MRGSStringUtils.join(ids, ","))
                .version(manager.getConfig().getVersion())
                .build(), new UsersParser());
    }

    private static class FriendsParser implements VKApiResponseParser<List<String>> {
        @Override
        public List<String> parse(@NotNull String json) {
            try {
                JSONArray items = new JSONObject(json).getJSONObject("response").getJSONArray("items");
                List<String> ids = new ArrayList<>(items.length());
                for(int i = 0; i < items.length(); i++) {
                    // getInt throws JSONException on a non-numeric item, and the catch below then
                    // discards the whole list, not only that item.
                    ids.add(String.valueOf(items.getInt(i)));
                }
                return ids;
            } catch (JSONException e) {
                return Collections.emptyList();
            }
        }
    }

    private static class UsersParser implements VKApiResponseParser<List<MRGSUser>> {
        @Override
        public List<MRGSUser> parse(String json) throws VKApiException {
            try {
                // A missing response array or any entry that is not an object yields an empty
                // list, so one bad entry loses every user.
                JSONArray users = new JSONObject(json).getJSONArray("response");
                List<MRGSUser> result = new ArrayList<>(users.length());
                for(int i = 0; i < users.length(); i++) {
                    MRGSUser user = Utility.vkJsonUserToMRGSUser(users.getJSONObject(i));
                    result.add(user);
                }
                return result;
            } catch (JSONException e) {
                return Collections.emptyList();
            }
        }
    }
}
