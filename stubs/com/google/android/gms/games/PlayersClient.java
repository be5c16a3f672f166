/* Stand-in for Play Games' PlayersClient (play-services-games is not served): the signed-in player. */
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

public class PlayersClient {

    private final GoogleSignInAccount account;

    PlayersClient(GoogleSignInAccount account) {
        this.account = account;
    }

    public Task<Player> getCurrentPlayer() {
        return Games.call(() -> GamesServiceStandIn.player(account));
    }
}
