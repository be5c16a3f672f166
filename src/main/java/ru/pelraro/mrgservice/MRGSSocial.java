/*
 * Turns each social event into a request map, with the action under "GET" and the event's fields
 * under "POST". It queues that map through MRGSTransferManager.addToSendingBuffer, and no caller
 * waits for the answer.
 */
package ru.pelraro.mrgservice;

import android.os.Bundle;

/** Reports the player's social events (login, profile, invites, friends) to the SDK's server. */
public final class MRGSSocial {
    private MRGSSocial() {}

    public static void onLogin(String social) {
        send("socialLogin", new MRGSMap("social", social));
    }

    public static void setUserInfo(Bundle userInfo) {
        send("socialUserInfo", mapOf(userInfo));
    }

    public static void onInvite(String social, int count) {
        MRGSMap post = new MRGSMap("social", social);
        post.put("count", count);
        send("socialInvite", post);
    }

    public static void setFriends(String social, int count, Bundle friends) {
        // The friends bundle is flattened first, so "social" and "count" overwrite any keys of the
        // same name inside it.
        MRGSMap post = mapOf(friends);
        post.put("social", social);
        post.put("count", count);
        send("socialFriends", post);
    }

    /**
     * Nested bundles are converted recursively into nested MRGSMaps; every other value is stored
     * as it is.
     */
    private static MRGSMap mapOf(Bundle bundle) {
        MRGSMap map = new MRGSMap();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            map.put(key, value instanceof Bundle ? mapOf((Bundle) value) : value);
        }
        return map;
    }

    private static void send(String action, MRGSMap post) {
        MRGSLog.v("MRGSSocial " + action + " " + post);
        MRGSMap request = new MRGSMap("GET", new MRGSMap("action", action));
        request.put("POST", post);
        MRGSTransferManager.addToSendingBuffer(request);
    }
}
