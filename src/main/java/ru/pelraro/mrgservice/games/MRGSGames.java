/*
 * Entry point that gives access to the achievement and leaderboard services.
 */
package ru.pelraro.mrgservice.games;

public interface MRGSGames {
    MRGSAchievements getAchievements();
    MRGSLeaderBoards getLeaderBoards();
}
