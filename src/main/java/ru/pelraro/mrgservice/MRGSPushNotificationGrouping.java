package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * The local notifications shown per group (id, payload, message), kept in preferences, since each
 * alarm may start a fresh process. Group 0 means "no group" and is never kept.
 */
class MRGSPushNotificationGrouping {
    private static final String SHARED_PREF_NAME = "MRGSPushNotificationGrouping";
    private static final String GROUP_KEY = "group.";

    private final SharedPreferences preferences;

    private MRGSPushNotificationGrouping(@NonNull Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
    }

    static MRGSPushNotificationGrouping instance(@NonNull Context context) {
        return new MRGSPushNotificationGrouping(context);
    }

    synchronized void add(int groupId, int notificationId, @Nullable MRGSMap developerPayload, @Nullable String message) {
        if (groupId == 0) {
            return;
        }
        final MRGSList group = getGroup(groupId);
        final MRGSMap item = new MRGSMap("id", notificationId);
        item.put("payload", developerPayload != null ? developerPayload : new MRGSMap());
        item.put("message", message);
        group.add(item);
        preferences.edit().putString(GROUP_KEY + groupId, MRGSJson.stringWithList(group)).commit();
    }

    /** True once a group holds more than one notification: then they show as one summary. */
    boolean isGroupVisible(int groupId) {
        return groupId != 0 && getGroup(groupId).size() > 1;
    }

    /** The id the group's summary is posted under: its first notification's, which it replaces. */
    int getNotificationId(int groupId) {
        final List<Integer> ids = getNotificationIds(groupId);
        return ids.isEmpty() ? 0 : ids.get(0);
    }

    @NonNull
    List<Integer> getNotificationIds(int groupId) {
        final List<Integer> result = new ArrayList<>();
        for (Object item : getGroup(groupId)) {
            result.add((Integer) ((MRGSMap) item).get("id"));
        }
        return result;
    }

    @NonNull
    List<MRGSMap> getPayloads(int groupId) {
        final List<MRGSMap> result = new ArrayList<>();
        for (Object item : getGroup(groupId)) {
            final Object payload = ((MRGSMap) item).get("payload");
            result.add(payload instanceof MRGSMap ? (MRGSMap) payload : new MRGSMap());
        }
        return result;
    }

    @NonNull
    List<String> getGroupMessages(int groupId) {
        final List<String> result = new ArrayList<>();
        for (Object item : getGroup(groupId)) {
            result.add((String) ((MRGSMap) item).get("message"));
        }
        return result;
    }

    /** Forgets a group once it is clicked or dismissed. */
    synchronized void remove(int groupId) {
        preferences.edit().remove(GROUP_KEY + groupId).commit();
    }

    @NonNull
    private MRGSList getGroup(int groupId) {
        final MRGSList group = MRGSJson.listWithString(preferences.getString(GROUP_KEY + groupId, null));
        return group != null ? group : new MRGSList();
    }
}
