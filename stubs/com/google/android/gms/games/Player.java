/* Stand-in for Play Games' Player (play-services-games is not served): one player as the run gave it. */
package com.google.android.gms.games;

import android.net.Uri;

public class Player {

    private final String playerId;
    private final String displayName;
    private final Uri iconImageUri;

    Player(String playerId, String displayName, Uri iconImageUri) {
        this.playerId = playerId;
        this.displayName = displayName;
        this.iconImageUri = iconImageUri;
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean hasIconImage() {
        return iconImageUri != null;
    }

    public Uri getIconImageUri() {
        return iconImageUri;
    }

    /**
     * Always false here; Play Games reports whether the player has a hi-res image.
     */
    public boolean hasHiResImage() {
        return false;
    }

    public Uri getHiResImageUri() {
        return null;
    }
}
