/*
 * Fetches the current user's friends from the Graph API and delivers them as a list of MRGSUser.
 * The GET runs through GraphRequest on a background thread. On success the "data" array is parsed
 * into users on that thread. Both outcomes are then posted to the UI thread before reaching
 * FriendsRequestCallback.
 */
package ru.pelraro.mrgservice.facebook.request;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRestClient;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.facebook.data.Token;
import ru.pelraro.mrgservice.facebook.data.Utility;

public class FriendsRequest extends GraphRequest {

    public FriendsRequest(final Token token) {
        super(token, "me/friends");
    }

    private List<MRGSUser> parseFriends(final MRGSMap response) {
        // A response without "data" gives an immutable empty list rather than null.
        final MRGSList friends = (MRGSList) response.get("data");
        if (friends != null) {
            final List<MRGSUser> friendsList = new ArrayList<>(friends.size());
            // Each element is treated as a map of user fields and turned into one MRGSUser by
            // Utility, keeping the server's order.
            for (final MRGSMap friendMap : (Iterable<MRGSMap>) (Iterable) friends) {
                friendsList.add(Utility.parseUserInfo(friendMap));
            }

            return friendsList;
        } else {
            return Collections.emptyList();
        }
    }

    public void execute(final FriendsRequestCallback callback) {
        this.execute(new RequestMapCallback() {
            @Override
            public void onError(final MRGSError error) {
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(error);
                    }
                });
            }

            @Override
            public void onSuccess(final MRGSMap response) {
                // Parsing happens before the hop to the UI thread, so the UI thread only receives
                // the finished list.
                final List<MRGSUser> friends = parseFriends(response);
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(friends);
                    }
                });
            }
        }, MRGSRestClient.RequestMethod.GET);
    }

    /**
     * Exactly one of these is called per execute, always on the UI thread.
     */
    public interface FriendsRequestCallback {
        void onSuccess(final List<MRGSUser> friends);

        void onError(final MRGSError error);
    }
}
