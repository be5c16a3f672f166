/*
 * Represents a Play Games player as an MRGSUser of the Google Games network. fromPlayer copies the
 * player id, display name and two avatar URLs from a Player, and parceling appends those URLs
 * after the base class fields. loadAvatar chooses the hi-res URL when one is present and registers
 * the caller's callback under that URL in one shared static listener. ImageManager then loads the
 * image, and the listener routes the result back to the callback keyed by the URI it receives.
 */
package ru.pelraro.mrgservice.googlegames;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.Player;

import java.util.Hashtable;
import java.util.Map;

import ru.pelraro.mrgservice.MRGSAuthenticationModule;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;

public class GoogleGamesUser extends MRGSUser {

    public static final Parcelable.Creator<GoogleGamesUser> CREATOR = new Parcelable.Creator<GoogleGamesUser>() {
        @Override
        public GoogleGamesUser createFromParcel(Parcel source) {
            return new GoogleGamesUser(source);
        }

        @Override
        public GoogleGamesUser[] newArray(int size) {
            return new GoogleGamesUser[size];
        }
    };

    /** ImageManager holds its listeners weakly, so one listener for every load is kept here. */
    private static final LoadListener LOAD_LISTENER = new LoadListener();

    private String imageUrl;
    private String hiresImageUrl;

    public GoogleGamesUser() {
        super(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkGoogleGames);
    }

    /**
     * An icon that is absent or has a null URI becomes an empty string rather than null, which
     * getAvatarUrl and loadAvatar then treat as having no image.
     */
    static GoogleGamesUser fromPlayer(Player player) {
        GoogleGamesUser user = new GoogleGamesUser();
        user.setId(player.getPlayerId());
        user.setName("", player.getDisplayName(), "", "", "");
        user.imageUrl = player.hasIconImage() && player.getIconImageUri() != null ? player.getIconImageUri().toString() : "";
        user.hiresImageUrl = player.hasHiResImage() && player.getHiResImageUri() != null ? player.getHiResImageUri().toString() : "";
        return user;
    }

    /**
     * Reads the two URLs in the same order that writeToParcel writes them, after the base class
     * state; changing one side without the other would shift the fields.
     */
    protected GoogleGamesUser(Parcel in) {
        super(in);

        imageUrl = in.readString();
        hiresImageUrl = in.readString();
    }

    /**
     * Get user avatar
     *
     * @return returns url (if exist) on user avatar image. Else return empty string.
     */
    @Override
    public String getAvatarUrl(){
        // Falls back to the icon URL when the hi-res URL is null or empty, so a player with only
        // an icon yields the icon URL. A user built with the public constructor has both fields
        // null, so this returns null.
        return hiresImageUrl == null || hiresImageUrl.isEmpty() ? imageUrl : hiresImageUrl;
    }

    public interface LoadAvatarCallback {
        /**
         * callback for successfully avatar loading
         *
         * @param drawable image of user
         */
        void onLoaded(Drawable drawable);

        /**
         * callback for error while processing loading avatar
         */
        void onError(MRGSError error);
    }

    private static class LoadListener implements ImageManager.OnImageLoadedListener {
        /**
         * Holds pending callbacks keyed by the avatar URL string, in a synchronized Hashtable. A
         * second load of the same URL before the first finishes replaces the earlier callback, so
         * only the latest caller is notified.
         */
        Map<String, LoadAvatarCallback> callbacks;

        LoadListener() {
            callbacks = new Hashtable<>();
        }

        @Override
        public void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable) {
            // Each callback is removed as it is used, so it fires at most once per registration; a
            // null drawable becomes an ERROR_API error.
            LoadAvatarCallback callback = callbacks.get(uri.toString());
            callbacks.remove(uri.toString());

            if (callback != null && drawable != null) {
                callback.onLoaded(drawable);
            } else if (callback != null) {
                callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_API, "Can not load avatar"));
            }
        }

        void registerCallback(String uri, LoadAvatarCallback callback) {
            callbacks.put(uri, callback);
        }
    }

    /**
     * Asynchronous load user avatar
     *
     * @param width    width of avatar image
     * @param height   height of avatar image
     * @param callback the callback that will be called when loading avatar was complete
     */
    public void loadAvatar(int width, int height, LoadAvatarCallback callback) {
        // Without a callback no one could receive the result, so nothing is loaded.
        if (callback == null) return;

        Context context = MRGService.getAppContext();
        if (context == null) {
            callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_DEVELOPER, "Appcontext not set"));
            return;
        }

        String url = getAvatarUrl();
        if (url == null || url.length() == 0) {
            callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_API, "avatar uri is empty"));
            return;
        }

        // Registering before loadImage puts the callback in place even if the listener is invoked
        // while loadImage is still running.
        LOAD_LISTENER.registerCallback(url, callback);

        ImageManager
                .create(context)
                .loadImage(LOAD_LISTENER, Uri.parse(url));
    }

    /**
     * The base class state is written first and the two URLs after it, matching the read order in
     * the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(imageUrl);
        dest.writeString(hiresImageUrl);
    }

}
