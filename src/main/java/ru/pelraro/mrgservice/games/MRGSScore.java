/*
 * One leaderboard entry: its rank and score, each as a number and a display string, plus the
 * player.
 */
package ru.pelraro.mrgservice.games;

import ru.pelraro.mrgservice.MRGSUser;

public interface MRGSScore {
    String leaderboardId();
    long rank();
    String displayRank();
    long rawScore();
    String displayScore();
    MRGSUser player();
}
