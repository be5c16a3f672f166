/*
 * Stand-in for the Google Play Games service (play-services-games is not served, and the service
 * can't run here). It keeps what the run tells it: the game's achievements and leaderboards, as
 * the console would define them, and the players that can sign in. It also keeps what each player
 * unlocked, revealed, stepped and scored. The clients in this package read and change that state.
 * It answers, as the Play services app would, the image loads that the served ImageManager
 * broadcasts, and gives the result that the sign-in page hands back when a user picks an account.
 * Time spans and collections are not kept apart: every score counts for all of them.
 */
package com.google.android.gms.games;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.ResultReceiver;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardScore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GamesServiceStandIn {

    private static final Map<String, Player> playersByEmail = new HashMap<>();
    private static final Map<String, Player> playersById = new HashMap<>();
    private static final Map<String, Achievement> achievements = new LinkedHashMap<>();
    /** playerId + "/" + achievementId -> {state, steps} */
    private static final Map<String, int[]> progress = new HashMap<>();
    private static final Map<String, Leaderboard> leaderboards = new LinkedHashMap<>();
    /** leaderboardId -> playerId -> best score */
    private static final Map<String, Map<String, Long>> scores = new HashMap<>();
    private static Context imageServiceContext;

    private GamesServiceStandIn() {
    }

    public static synchronized void reset() {
        playersByEmail.clear();
        playersById.clear();
        achievements.clear();
        progress.clear();
        leaderboards.clear();
        scores.clear();
    }

    /** A Google account that has a Play Games player; iconUri may be null. */
    public static synchronized Player addPlayer(String email, String playerId, String displayName, Uri iconUri) {
        Player player = new Player(playerId, displayName, iconUri);
        playersByEmail.put(email, player);
        playersById.put(playerId, player);
        return player;
    }

    /** totalSteps > 0 makes an incremental achievement. */
    public static synchronized void addAchievement(String id, String name, String description, int totalSteps, boolean hidden) {
        achievements.put(id, new Achievement(id, name, description,
                totalSteps > 0 ? Achievement.TYPE_INCREMENTAL : Achievement.TYPE_STANDARD,
                hidden ? Achievement.STATE_HIDDEN : Achievement.STATE_REVEALED, 0, totalSteps));
    }

    public static synchronized void addLeaderboard(String id, String name, int scoreOrder) {
        leaderboards.put(id, new Leaderboard(id, name, scoreOrder));
    }

    /** What the sign-in page hands back when the user picks the account with this e-mail. */
    public static Intent signInResult(String email) {
        GoogleSignInAccount account = GoogleSignInAccount.fromAccount(new Account(email, "com.google"));
        return new Intent().putExtra("googleSignInAccount", account);
    }

    static synchronized Player player(GoogleSignInAccount account) {
        Player player = account == null ? null : playersByEmail.get(account.getEmail());
        if (player == null) {
            throw new IllegalStateException("Sign-in required");
        }
        return player;
    }

    private static int[] progressOf(Player player, String achievementId) {
        Achievement definition = achievements.get(achievementId);
        if (definition == null) {
            throw new IllegalArgumentException("Unknown achievement " + achievementId);
        }
        String key = player.getPlayerId() + "/" + achievementId;
        int[] p = progress.get(key);
        if (p == null) {
            p = new int[]{definition.getState(), 0};
            progress.put(key, p);
        }
        return p;
    }

    static synchronized List<Achievement> achievements(Player player) {
        List<Achievement> list = new ArrayList<>();
        for (Achievement a : achievements.values()) {
            int[] p = progressOf(player, a.getAchievementId());
            list.add(new Achievement(a.getAchievementId(), a.getName(), a.getDescription(), a.getType(), p[0], p[1], a.getTotalSteps()));
        }
        return list;
    }

    static synchronized void reveal(Player player, String achievementId) {
        int[] p = progressOf(player, achievementId);
        if (p[0] == Achievement.STATE_HIDDEN) {
            p[0] = Achievement.STATE_REVEALED;
        }
    }

    static synchronized void unlock(Player player, String achievementId) {
        int[] p = progressOf(player, achievementId);
        p[0] = Achievement.STATE_UNLOCKED;
        p[1] = achievements.get(achievementId).getTotalSteps();
    }

    /** Returns false for an achievement that is not incremental. */
    static synchronized boolean setSteps(Player player, String achievementId, int steps) {
        Achievement definition = achievements.get(achievementId);
        int[] p = progressOf(player, achievementId);
        if (definition.getType() != Achievement.TYPE_INCREMENTAL) {
            return false;
        }
        p[1] = Math.max(p[1], Math.min(steps, definition.getTotalSteps()));
        p[0] = p[1] == definition.getTotalSteps() ? Achievement.STATE_UNLOCKED : Achievement.STATE_REVEALED;
        return true;
    }

    static synchronized void increment(Player player, String achievementId, int steps) {
        setSteps(player, achievementId, progressOf(player, achievementId)[1] + steps);
    }

    static synchronized List<Leaderboard> leaderboards() {
        return new ArrayList<>(leaderboards.values());
    }

    static synchronized void submit(Player player, String leaderboardId, long score) {
        Leaderboard board = leaderboard(leaderboardId);
        Map<String, Long> boardScores = scores.get(leaderboardId);
        if (boardScores == null) {
            boardScores = new HashMap<>();
            scores.put(leaderboardId, boardScores);
        }
        Long best = boardScores.get(player.getPlayerId());
        boolean larger = board.getScoreOrder() == Leaderboard.SCORE_ORDER_LARGER_IS_BETTER;
        if (best == null || (larger ? score > best : score < best)) {
            boardScores.put(player.getPlayerId(), score);
        }
    }

    private static Leaderboard leaderboard(String leaderboardId) {
        Leaderboard board = leaderboards.get(leaderboardId);
        if (board == null) {
            throw new IllegalArgumentException("Unknown leaderboard " + leaderboardId);
        }
        return board;
    }

    /** The leaderboard's scores, best first, each with its rank. */
    static synchronized List<LeaderboardScore> ranked(String leaderboardId) {
        final boolean larger = leaderboard(leaderboardId).getScoreOrder() == Leaderboard.SCORE_ORDER_LARGER_IS_BETTER;
        List<Map.Entry<String, Long>> entries = new ArrayList<>();
        if (scores.containsKey(leaderboardId)) {
            entries.addAll(scores.get(leaderboardId).entrySet());
        }
        entries.sort((a, b) -> larger ? Long.compare(b.getValue(), a.getValue()) : Long.compare(a.getValue(), b.getValue()));
        List<LeaderboardScore> list = new ArrayList<>();
        for (Map.Entry<String, Long> e : entries) {
            list.add(new LeaderboardScore(list.size() + 1, e.getValue(), playersById.get(e.getKey())));
        }
        return list;
    }

    /** Registers, once per application, the receiver that answers ImageManager's loads. */
    static synchronized void startImageService(Context context) {
        Context app = context.getApplicationContext();
        if (imageServiceContext == app) {
            return;
        }
        imageServiceContext = app;
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, Intent intent) {
                final Uri uri = intent.getParcelableExtra("com.google.android.gms.extras.uri");
                final ResultReceiver receiver = intent.getParcelableExtra("com.google.android.gms.extras.resultReceiver");
                new Thread(() -> {
                    Bundle result = new Bundle();
                    try {
                        File file = File.createTempFile("image", null, context.getCacheDir());
                        String scheme = uri.getScheme();
                        try (InputStream in = "http".equals(scheme) || "https".equals(scheme)
                                ? new URL(uri.toString()).openStream()
                                : context.getContentResolver().openInputStream(uri);
                             OutputStream out = new FileOutputStream(file)) {
                            byte[] buffer = new byte[8192];
                            for (int n; (n = in.read(buffer)) > 0; ) {
                                out.write(buffer, 0, n);
                            }
                        }
                        result.putParcelable("com.google.android.gms.extra.fileDescriptor",
                                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
                    } catch (Exception e) {
                        // No descriptor: ImageManager reports the load as failed.
                    }
                    receiver.send(0, result);
                }).start();
            }
        }, new IntentFilter("com.google.android.gms.common.images.LOAD_IMAGE"), Context.RECEIVER_EXPORTED);
    }
}
