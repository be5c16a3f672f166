/*
 * Requests users.get for one or more user ids and maps each returned object to an MRGSUser through
 * Utility. The single-id constructor wraps the id in a one-element list. Both constructors ask for
 * the same extra fields as RqFriends.
 */
package ru.pelraro.mrgservice.vk.requests;

import com.vk.api.sdk.requests.VKRequest;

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

public class RqUsersInfo extends VKRequest<List<MRGSUser>> {

    private static final String METHOD = "users.get";

    public RqUsersInfo(String userId) {
        this(Collections.singletonList(userId));
    }

    public RqUsersInfo(List<String> userIds) {
        super(METHOD);
        // Ids are joined with commas, so ["1", "2"] is sent as "1,2".
        addParam("user_ids", MRGSStringUtils.join(userIds, ","));
        addParam("fields", "photo_400,sex,bdate,screen_name");
    }

    @Override
    public List<MRGSUser> parse(@NotNull JSONObject jsonObject) throws Exception {
        // A missing response array or any entry that is not an object returns an empty list
        // instead of throwing, so callers cannot tell it apart from a reply with no users.
        try {
            final JSONArray itemsArray = jsonObject.getJSONArray("response");
            final List<MRGSUser> users = new ArrayList<>(itemsArray.length());
            for (int i = 0; i < itemsArray.length(); i++) {
                users.add(Utility.vkJsonUserToMRGSUser(itemsArray.getJSONObject(i)));
            }
            return users;
        } catch (JSONException ignored) {
            return Collections.emptyList();
        }
    }
}
