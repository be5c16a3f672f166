/*
 * Builds a groups.isMember, groups.join or groups.leave call for one group, and reads the outcome
 * as true only when the response equals 1.
 */
package ru.pelraro.mrgservice.vk.requests;

import com.vk.api.sdk.requests.VKRequest;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

public class RqGroup extends VKRequest<Boolean> {

    private RqGroup(@NotNull String method, String groupId) {
        super(method);
        // Integer.parseInt throws NumberFormatException at construction if groupId is null or not
        // a decimal integer, for example "club5".
        addParam("group_id", Integer.parseInt(groupId));
    }

    public static RqGroup isGroupMember(String groupId) {
        return new RqGroup("groups.isMember", groupId);
    }

    public static RqGroup joinGroup(String groupId) {
        return new RqGroup("groups.join", groupId);
    }

    public static RqGroup leaveGroup(String groupId) {
        return new RqGroup("groups.leave", groupId);
    }

    @Override
    public Boolean parse(@NotNull JSONObject jsonObject) throws Exception {
        return jsonObject.optInt("response", 0) == 1;
    }
}
