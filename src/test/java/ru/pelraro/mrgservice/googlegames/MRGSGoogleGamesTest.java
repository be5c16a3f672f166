/*
 * Robolectric tests that drive MRGSGoogleGames through a full Google sign-in and then exercise its
 * achievements, leaderboards, avatar, current-user and logout calls, with GamesServiceStandIn
 * supplying the players, achievements and leaderboards. setUp starts ServerStandIn and the SDK
 * through TestHost, reads the singleton, builds a resumed host Activity and seeds
 * GamesServiceStandIn. Each test then signs in with signIn, which plays the relay activity and the
 * sign-in page by hand. Every callback appends to the shared results list, and awaitResult blocks
 * until an entry arrives and removes the oldest one, so each SDK call is paired with one
 * awaitResult and answers are read in the order they came.
 */
package ru.pelraro.mrgservice.googlegames;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesServiceStandIn;
import com.google.android.gms.games.leaderboard.Leaderboard;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.TestHost;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSAvatarCallback;
import ru.pelraro.mrgservice.authentication.MRGSCredentials;
import ru.pelraro.mrgservice.authentication.MRGSLoginCallback;
import ru.pelraro.mrgservice.games.MRGSAchievements;
import ru.pelraro.mrgservice.games.MRGSLeaderBoards;
import ru.pelraro.mrgservice.games.MRGSScore;
import ru.pelraro.mrgservice.utils.ResultReceiverActivity;
import standin.ServerStandIn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MRGSGoogleGamesTest {
    /**
     * Fully qualified class of the page the relay has to start; signIn and the recreate test
     * compare started component names against it.
     */
    private static final String SIGN_IN_PAGE = "com.google.android.gms.auth.api.signin.internal.SignInHubActivity";
    private ServerStandIn server;
    private ActivityController<Activity> game;
    private MRGSGoogleGames games;
    /**
     * Queue shared by every callback in this class: a success value or an MRGSError is appended,
     * and awaitResult takes them out first-in first-out.
     */
    private final List<Object> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The server gets an empty MRGSMap as its data.
        server = ServerStandIn.start(new MRGSMap());
        Bundle settings = TestHost.settings(server);
        // The SDK has to be started here, before getInstance is read on the next line.
        TestHost.start(settings);
        // MRGSAuthenticationModule.init created it from the host's Bundle.
        games = MRGSGoogleGames.getInstance();
        // setup takes the activity to resumed; login starts the relay from it, and signIn later
        // pauses and resumes it as if the user came back to the game.
        game = Robolectric.buildActivity(Activity.class).setup();

        // Writes an 8x8 PNG into the cache so Pat's player has an icon URI that can be decoded;
        // avatarIsThePlayersIcon expects a Bitmap from it.
        File icon = new File(game.get().getCacheDir(), "pat.png");
        try (FileOutputStream out = new FileOutputStream(icon)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The GamesServiceStandIn methods are static, so reset clears anything earlier tests added
        // before two players, three achievements and two leaderboards are seeded.
        GamesServiceStandIn.reset();
        GamesServiceStandIn.addPlayer("pat@example.com", "p-pat", "Pat", Uri.fromFile(icon));
        // Kim has no icon URI and is only used as a second entry on the leaderboard.
        GamesServiceStandIn.addPlayer("kim@example.com", "p-kim", "Kim", null);
        // "first" and "secret" are seeded with 0 steps and "ten" with 10; "secret" is the one with
        // true as the last argument and is reported as hidden in the first list.
        GamesServiceStandIn.addAchievement("first", "First win", "Win once", 0, false);
        GamesServiceStandIn.addAchievement("ten", "Ten wins", "Win ten times", 10, false);
        GamesServiceStandIn.addAchievement("secret", "Secret", "Find the room", 0, true);
        // One board with larger-is-better order and one with smaller-is-better order.
        GamesServiceStandIn.addLeaderboard("best", "Best score", Leaderboard.SCORE_ORDER_LARGER_IS_BETTER);
        GamesServiceStandIn.addLeaderboard("fastest", "Fastest lap", Leaderboard.SCORE_ORDER_SMALLER_IS_BETTER);
    }

    @After
    public void tearDown() throws Exception {
        TestHost.stop(server);
    }

    /** Logs in as the user who picks this account on the sign-in page; returns what the callback got. */
    private Object signIn(String email) throws Exception {
        // login starts the relay ResultReceiverActivity from the host; whichever callback method
        // runs pushes its argument onto results.
        games.login(new MRGSLoginCallback() {
            @Override
            public void onSuccess(MRGSCredentials credentials) {
                results.add(credentials);
            }

            @Override
            public void onError(MRGSError error) {
                results.add(error);
            }
        });
        // Robolectric only records started activities, so the relay intent is taken from the host
        // and built into a real activity here.
        Intent relayIntent = shadowOf(game.get()).getNextStartedActivity();
        ActivityController<ResultReceiverActivity> relay = Robolectric.buildActivity(ResultReceiverActivity.class, relayIntent).setup();
        // The relay must start the sign-in page for a result; the assertion checks that it is the
        // Google sign-in hub activity.
        ShadowActivity.IntentForResult signInPage = shadowOf(relay.get()).getNextStartedActivityForResult();
        assertEquals(SIGN_IN_PAGE, signInPage.intent.getComponent().getClassName());
        // A null email gives a null result Intent, so the page hands back no account; otherwise
        // GamesServiceStandIn builds the result for that account, including accounts it has no
        // player for.
        Intent answer = email != null ? GamesServiceStandIn.signInResult(email) : null;
        // The result always comes back as RESULT_OK, so failures are decided by the Intent's
        // content and not by the result code.
        shadowOf(relay.get()).receiveResult(signInPage.intent, Activity.RESULT_OK, answer);
        // The relay must finish itself once it has the result; its lifecycle is then ended and the
        // host paused and resumed before waiting for the callback.
        assertTrue(relay.get().isFinishing());
        relay.pause().stop().destroy();
        game.pause().resume();
        return awaitResult();
    }

    private Object awaitResult() throws Exception {
        // TestHost.waitFor polls until some callback has added an entry; remove(0) returns the
        // oldest, so two pending answers come out in call order.
        TestHost.waitFor(() -> !results.isEmpty());
        return results.remove(0);
    }

    /**
     * On success the achievement id is recorded, so a test can compare it with the id it asked
     * for; on error the MRGSError is recorded instead.
     */
    private MRGSAchievements.MRGSAchievementCallback achievementCallback() {
        return new MRGSAchievements.MRGSAchievementCallback() {
            @Override
            public void onSuccess(String achievementId) {
                results.add(achievementId);
            }

            @Override
            public void onError(String achievementId, MRGSError error) {
                results.add(error);
            }
        };
    }

    private List<MRGSAchievements.MRGSAchievement> achievements() throws Exception {
        // The list or the error arrives through results; the unchecked cast assumes the call
        // succeeded.
        games.getAchievements().getList(true, new MRGSAchievements.MRGSAchievementListCallback() {
            @Override
            public void onSuccess(List<MRGSAchievements.MRGSAchievement> achievements) {
                results.add(achievements);
            }

            @Override
            public void onError(MRGSError error) {
                results.add(error);
            }
        });
        @SuppressWarnings("unchecked")
        List<MRGSAchievements.MRGSAchievement> list = (List<MRGSAchievements.MRGSAchievement>) awaitResult();
        return list;
    }

    /**
     * Linear search by id; a missing id fails the test with an AssertionError carrying that id.
     */
    private MRGSAchievements.MRGSAchievement find(List<MRGSAchievements.MRGSAchievement> list, String id) {
        for (MRGSAchievements.MRGSAchievement a : list) {
            if (a.achievementId().equals(id)) {
                return a;
            }
        }
        throw new AssertionError(id);
    }

    /**
     * Records the whole list of MRGSScore on success, or the MRGSError.
     */
    private MRGSLeaderBoards.MRGSGetScoreListCallback scoreListCallback() {
        return new MRGSLeaderBoards.MRGSGetScoreListCallback() {
            @Override
            public void onSuccess(List<MRGSScore> scores) {
                results.add(scores);
            }

            @Override
            public void onError(String leaderboardId, MRGSError error) {
                results.add(error);
            }
        };
    }

    /**
     * The submitted long is boxed to a Long when added, which is why tests compare it with 1200L
     * and not 1200.
     */
    private MRGSLeaderBoards.MRGSSubmitScoreCallback submitCallback() {
        return new MRGSLeaderBoards.MRGSSubmitScoreCallback() {
            @Override
            public void onSuccess(String playerId, long submittedScore) {
                results.add(submittedScore);
            }

            @Override
            public void onError(String playerId, MRGSError error) {
                results.add(error);
            }
        };
    }

    /**
     * Success has no value, so the string "shown" is recorded as the marker tests look for.
     */
    private MRGSLeaderBoards.MRGSShowLeaderboardCallback showCallback() {
        return new MRGSLeaderBoards.MRGSShowLeaderboardCallback() {
            @Override
            public void onSuccess() {
                results.add("shown");
            }

            @Override
            public void onError(String leaderboardId, MRGSError error) {
                results.add(error);
            }
        };
    }

    /**
     * Reads the code of a result that is expected to be an MRGSError; a success value makes the
     * cast throw and the test fail.
     */
    private static int code(Object error) {
        return ((MRGSError) error).getErrorCode();
    }

    @Test
    public void signInGivesThePlayerAsTheUser() throws Exception {
        MRGSCredentials credentials = (MRGSCredentials) signIn("pat@example.com");

        assertEquals(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkGoogleGames, credentials.getSocialId());
        assertEquals("p-pat", credentials.getUserId());
        assertEquals("Pat", credentials.getUser().displayName());
        assertTrue(games.isLoggedIn());
        games.getCurrentUser(new ru.pelraro.mrgservice.authentication.MRGSAuthentication.UserCallback() {
            @Override
            public void onSuccess(MRGSUser user) {
                results.add(user);
            }

            @Override
            public void onError(MRGSError error) {
                results.add(error);
            }
        });
        assertEquals("p-pat", ((MRGSUser) awaitResult()).userId());
    }

    @Test
    public void avatarIsThePlayersIcon() throws Exception {
        // Pat's player carries the icon written in setUp, so the avatar callback must hand back a
        // Bitmap.
        MRGSCredentials credentials = (MRGSCredentials) signIn("pat@example.com");

        games.getUserAvatar(credentials.getUser(), new MRGSAvatarCallback() {
            @Override
            public void onSuccess(Bitmap avatar) {
                results.add(avatar);
            }

            @Override
            public void onError(MRGSError error) {
                results.add(error);
            }
        });
        assertTrue(awaitResult() instanceof Bitmap);
    }

    @Test
    public void unlockAndRevealShowInTheNextList() throws Exception {
        signIn("pat@example.com");
        List<MRGSAchievements.MRGSAchievement> before = achievements();
        assertEquals(3, before.size());
        assertEquals(GoogleGamesAchievement.STATE_HIDDEN, find(before, "secret").state());

        games.getAchievements().unlock("first", achievementCallback());
        assertEquals("first", awaitResult());
        games.getAchievements().reveal("secret", achievementCallback());
        assertEquals("secret", awaitResult());

        List<MRGSAchievements.MRGSAchievement> after = achievements();
        assertEquals(GoogleGamesAchievement.STATE_UNLOCKED, find(after, "first").state());
        assertEquals(1d, find(after, "first").completionPercent(), 0);
        assertEquals(GoogleGamesAchievement.STATE_REVEALED, find(after, "secret").state());
    }

    @Test
    public void incrementAndSetStepsShowInTheNextList() throws Exception {
        signIn("pat@example.com");

        // increment adds to the current steps (0 + 3 = 3), while setSteps sets them outright (7,
        // not 3 + 7 = 10), so completion is 7 / 10 = 0.7.
        games.getAchievements().increment("ten", 3, achievementCallback());
        assertEquals("ten", awaitResult());
        assertEquals(3, find(achievements(), "ten").currentSteps());

        games.getAchievements().setSteps("ten", 7, achievementCallback());
        assertEquals("ten", awaitResult());
        MRGSAchievements.MRGSAchievement ten = find(achievements(), "ten");
        assertEquals(7, ten.currentSteps());
        assertEquals(0.7, ten.completionPercent(), 1e-9);
        assertTrue(ten.isIncremental());

        // Steps of an achievement that has none, and an unknown achievement, are refused.
        games.getAchievements().setSteps("first", 2, achievementCallback());
        assertEquals(55, code(awaitResult()));
        games.getAchievements().reveal("missing", achievementCallback());
        assertEquals(55, code(awaitResult()));
    }

    @Test
    public void showAllAchievementsOpensTheirScreen() throws Exception {
        signIn("pat@example.com");

        // showAll accepts a null callback; the screen is started asynchronously, so the test waits
        // until the host has a started activity before reading its action.
        games.getAchievements().showAll(null);
        TestHost.waitFor(() -> shadowOf(game.get()).peekNextStartedActivity() != null);
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", shadowOf(game.get()).getNextStartedActivity().getAction());
    }

    @Test
    public void scoresAreRankedWithTheirDisplayValues() throws Exception {
        signIn("pat@example.com");
        // Kim's 5000 is submitted straight through the Games client for Kim's account, outside
        // MRGSGoogleGames, so the "best" board holds a player above Pat.
        Games.getLeaderboardsClient(game.get(), GoogleSignInAccount.fromAccount(new Account("kim@example.com", "com.google")))
                .submitScore("best", 5000);
        // Both seeded boards come back, with "Best score" at index 0.
        games.getLeaderBoards().getList(false, new MRGSLeaderBoards.MRGSLeaderboardListCallback() {
            @Override
            public void onSuccess(List<MRGSLeaderBoards.MRGSLeaderboard> leaderboards) {
                results.add(leaderboards);
            }

            @Override
            public void onError(MRGSError error) {
                results.add(error);
            }
        });
        List<?> boards = (List<?>) awaitResult();
        assertEquals(2, boards.size());
        assertTrue(((MRGSLeaderBoards.MRGSLeaderboard) boards.get(0)).isAscending());
        assertEquals("Best score", ((MRGSLeaderBoards.MRGSLeaderboard) boards.get(0)).name());

        // Pat's 1200 goes to the same board; the callback hands back the submitted value.
        games.getLeaderBoards().submitScore("best", 1200, submitCallback());
        assertEquals(1200L, awaitResult());

        // With 10 as the fourth argument both entries come back: Kim's 5000 ranks first and Pat's
        // 1200 second.
        games.getLeaderBoards().getTopScores("best", 2, 0, 10, true, scoreListCallback());
        List<?> top = (List<?>) awaitResult();
        assertEquals(2, top.size());
        assertEquals("p-kim", ((MRGSScore) top.get(0)).player().userId());
        assertEquals(1200L, ((MRGSScore) top.get(1)).rawScore());

        // The page centred on the signed-in player, with 1 as the fourth argument, holds only Pat.
        games.getLeaderBoards().getPlayerCenteredScores("best", 2, 0, 1, true, scoreListCallback());
        List<?> centred = (List<?>) awaitResult();
        assertEquals(1, centred.size());
        assertEquals("p-pat", ((MRGSScore) centred.get(0)).player().userId());

        games.getLeaderBoards().getCurrentPlayerScore("best", 2, 0, new MRGSLeaderBoards.MRGSGetScoreCallback() {
            @Override
            public void onSuccess(MRGSScore score) {
                results.add(score);
            }

            @Override
            public void onError(String leaderboardId, MRGSError error) {
                results.add(error);
            }
        });
        // Pat is second behind Kim, so rank 2 is shown as "2" and 1200 is shown as "1,200" with a
        // grouping separator.
        MRGSScore mine = (MRGSScore) awaitResult();
        assertEquals("best", mine.leaderboardId());
        assertEquals(2, mine.rank());
        assertEquals("2", mine.displayRank());
        assertEquals("1,200", mine.displayScore());
    }

    @Test
    public void moreScoresGoOnFromTheLastPage() throws Exception {
        signIn("pat@example.com");
        Games.getLeaderboardsClient(game.get(), GoogleSignInAccount.fromAccount(new Account("kim@example.com", "com.google")))
                .submitScore("best", 5000);
        games.getLeaderBoards().submitScore("best", 1200, submitCallback());
        assertEquals(1200L, awaitResult());

        games.getLeaderBoards().getTopScores("best", 2, 0, 1, true, scoreListCallback());
        assertEquals("p-kim", ((MRGSScore) ((List<?>) awaitResult()).get(0)).player().userId());
        // Each getMoreScores carries on after the last page returned for this board: first Pat,
        // then an empty page once both entries are used up.
        games.getLeaderBoards().getMoreScores("best", 1, 2, scoreListCallback());
        assertEquals("p-pat", ((MRGSScore) ((List<?>) awaitResult()).get(0)).player().userId());
        games.getLeaderBoards().getMoreScores("best", 1, 2, scoreListCallback());
        assertTrue(((List<?>) awaitResult()).isEmpty());
        // Past the end there is no page left to go on from.
        games.getLeaderBoards().getMoreScores("best", 1, 2, scoreListCallback());
        assertEquals(55, code(awaitResult()));
    }

    @Test
    public void showingLeaderboardsOpensTheirScreens() throws Exception {
        signIn("pat@example.com");

        // show starts the leaderboard screen for a result with the board id as an extra and
        // reports "shown"; an unknown board id ends in error 55.
        games.getLeaderBoards().show("best", showCallback());
        assertEquals("shown", awaitResult());
        Intent one = shadowOf(game.get()).getNextStartedActivityForResult().intent;
        assertEquals("best", one.getStringExtra("com.google.android.gms.games.LEADERBOARD_ID"));
        games.getLeaderBoards().show("missing", showCallback());
        assertEquals(55, code(awaitResult()));

        // showAll starts the screen for all boards, identified by its action.
        games.getLeaderBoards().showAll(showCallback());
        assertEquals("shown", awaitResult());
        assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS", shadowOf(game.get()).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void callsBeforeSignInEndIn53() throws Exception {
        games.getAchievements().getList(true, new MRGSAchievements.MRGSAchievementListCallback() {
            @Override
            public void onSuccess(List<MRGSAchievements.MRGSAchievement> achievements) {
                results.add(achievements);
            }

            @Override
            public void onError(MRGSError error) {
                results.add(error);
            }
        });
        assertEquals(53, code(awaitResult()));
        games.getAchievements().unlock("first", achievementCallback());
        assertEquals(53, code(awaitResult()));
        games.getLeaderBoards().getTopScores("best", 2, 0, 10, true, scoreListCallback());
        assertEquals(53, code(awaitResult()));
        games.getLeaderBoards().showAll(showCallback());
        assertEquals(53, code(awaitResult()));
        games.getCurrentUser(new ru.pelraro.mrgservice.authentication.MRGSAuthentication.UserCallback() {
            @Override
            public void onSuccess(MRGSUser user) {
                results.add(user);
            }

            @Override
            public void onError(MRGSError error) {
                results.add(error);
            }
        });
        assertEquals(53, code(awaitResult()));
        assertFalse(games.isLoggedIn());
        assertNull(games.getAuthInfo());
    }

    @Test
    public void logoutEndsTheSession() throws Exception {
        signIn("pat@example.com");

        // logout takes effect at once: isLoggedIn is false right after it, and a later unlock ends
        // in 53 like a call before sign-in.
        games.logout();

        assertFalse(games.isLoggedIn());
        games.getAchievements().unlock("first", achievementCallback());
        assertEquals(53, code(awaitResult()));
    }

    @Test
    public void failedSignInsEndInErrors() throws Exception {
        // The page hands back no account.
        assertEquals(54, code(signIn(null)));
        // An account with no Play Games player.
        assertEquals(54, code(signIn("nobody@example.com")));
        assertFalse(games.isLoggedIn());
    }

    @Test
    public void aRecreatedRelayDoesNotStartTheSignInPageAgain() throws Exception {
        // login is called with a null callback; only the start of the sign-in page is checked
        // here.
        games.login(null);
        ActivityController<ResultReceiverActivity> relay = Robolectric.buildActivity(ResultReceiverActivity.class,
                shadowOf(game.get()).getNextStartedActivity()).setup();
        assertEquals(SIGN_IN_PAGE, shadowOf(relay.get()).getNextStartedActivity().getComponent().getClassName());

        // The relay is stopped, restarted and then recreated; the loop drains every activity
        // started afterwards and requires that none of them is the sign-in page again.
        relay.pause().stop().restart().start().resume();
        relay.recreate();

        for (Intent started; (started = shadowOf(relay.get()).getNextStartedActivity()) != null; ) {
            assertNotEquals(SIGN_IN_PAGE, started.getComponent().getClassName());
        }
    }
}
