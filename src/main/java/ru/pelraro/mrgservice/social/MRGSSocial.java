/*
 * Declares social operations: fetching friends, looking up one or several users by id, and
 * sending, listing and deleting game requests. Each operation reports back through a small
 * callback interface with separate success and error methods, defined alongside it.
 */
package ru.pelraro.mrgservice.social;

import java.util.List;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.authentication.MRGSAuthentication;

public interface MRGSSocial {
    void getFriends(FriendsCallback callback);

    void getUserWithId(String id, MRGSAuthentication.UserCallback listener);

    /**
     * Looking up several ids reports through FriendsCallback, the same callback type used by
     * getFriends.
     */
    void getUsersWithId(List<String> ids, FriendsCallback callback);

    /**
     * One overload takes a game id and an explicit recipient list; the other, below, takes a title
     * and no recipients.
     */
    void sendGameRequest(String gameId, String message, boolean enableFrictionlessRequests, List<String> recipients, GameRequestResultCallback callback);

    void sendGameRequest(String message, String title, boolean enableFrictionlessRequests, GameRequestResultCallback callback);

    void deleteGameRequest(String id, GameRequestDeleteCallback callback);

    /**
     * Pending requests arrive as an MRGSList rather than a typed list.
     */
    void getGameRequests(GameRequestCallback callback);

    interface FriendsCallback {
        void onSuccess(List<MRGSUser> friends);

        void onError(MRGSError error);
    }

    interface GameRequestResultCallback {
        void onSuccess(List<String> receivers);

        void onError(MRGSError error);
    }

    interface GameRequestDeleteCallback {
        void onSuccess();

        void onError(MRGSError error);
    }

    interface GameRequestCallback {
        void onSuccess(MRGSList requests);

        void onError(MRGSError error);
    }

    interface ShareCallback {
        void onSuccess();

        void onError(MRGSError error);
    }
}
