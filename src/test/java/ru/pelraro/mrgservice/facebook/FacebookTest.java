/*
 * Drives Facebook login, share, user lookups, friends, avatars and game requests end to end under
 * Robolectric, against a local test server seeded with one token, its user, two friends and two
 * app requests. Each test starts the host with settings built from that server and starts a call
 * with a Got recorder as its callback. It then either hands the login dialog's WebView client a
 * redirect URL or, once a Custom Tabs browser is registered, replays the browser's return into
 * CustomTabMainActivity. The redirect must carry the state read from the page the dialog loaded.
 * Assertions wait on the recorder and on the calls the server logged.
 */
package ru.pelraro.mrgservice.facebook;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSJson;
import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.TestHost;
import ru.pelraro.mrgservice.authentication.MRGSAuthentication;
import ru.pelraro.mrgservice.authentication.MRGSAvatarCallback;
import ru.pelraro.mrgservice.authentication.MRGSCredentials;
import ru.pelraro.mrgservice.authentication.MRGSLoginCallback;
import ru.pelraro.mrgservice.authentication.R;
import ru.pelraro.mrgservice.facebook.data.Utility;
import ru.pelraro.mrgservice.facebook.ui.CustomTabMainActivity;
import ru.pelraro.mrgservice.mygames.MRGSMyGames;
import ru.pelraro.mrgservice.social.MRGSSocial;
import standin.ServerStandIn;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
    /**
     * Server data: token T1 belongs to user 1001, who has two permissions, friends 1002 and 1003,
     * and app requests r1 and r2. Users 1002 and 1003 carry only a name.
     */
    private static final String DATA = "{\"facebook\":{\"tokens\":{\"T1\":\"1001\"},\"users\":{"
            + "\"1001\":{\"name\":\"Ann Lee\",\"permissions\":[\"public_profile\",\"user_friends\"],"
            + "\"friends\":[\"1002\",\"1003\"],\"apprequests\":[{\"id\":\"r1\"},{\"id\":\"r2\"}]},"
            + "\"1002\":{\"name\":\"Bob\"},\"1003\":{\"name\":\"Cid\"}}}}";
    /**
     * Redirect URI that the dialog's WebView client intercepts; tests append the fragment or query
     * of a dialog result to it.
     */
    private static final String REDIRECT = "fb1234567890://authorize/";
    /**
     * Fragment of a successful sign-in with token T1, with the scope list comma-encoded as %2C. It
     * ends in an empty state= so that callers can append the real state.
     */
    private static final String SIGNED_IN = "#access_token=T1&expires_in=5183999&granted_scopes=public_profile%2Cuser_friends&state=";

    private ServerStandIn server;
    private Activity activity;

    @Before
    public void setUp() {
        // The server is started first because the host settings are built from it.
        server = ServerStandIn.start(MRGSJson.mapWithString(DATA));
        TestHost.start(TestHost.settings(server));
        // Activity that hosts the login dialog; useBrowser fetches it again after restarting the
        // host.
        activity = TestHost.gameActivity();
    }

    @After
    public void tearDown() throws Exception {
        TestHost.stop(server);
    }

    @Test
    public void loginInWebViewEndsWithTheUser() throws Exception {
        MRGSCredentials credentials = loginInWebView();
        assertEquals("Ann Lee", credentials.getUser().fullName());
        assertEquals("T1", credentials.getAuthInfo().accessToken());
        assertTrue(MRGSFacebook.getInstance().isLoggedIn());
        // The user-info report reaches the server asynchronously, so the test waits for it before
        // reading its body.
        TestHost.waitFor(() -> !server.calls("socialUserInfo").isEmpty());
        assertEquals("1001", server.calls("socialUserInfo").get(0).json().get("userId"));
    }

    @Test
    public void loginInCustomTabEndsWithTheUserAndNoCancel() throws Exception {
        // Registers a Custom Tabs browser and restarts the host, so login goes through the tab
        // screen rather than the WebView dialog.
        useBrowser();
        Got got = new Got();
        MRGSFacebook.getInstance().login(got);
        // Because this fragment ends in state=, returnFromTab appends the state taken from the
        // browser intent.
        returnFromTab(SIGNED_IN);
        assertEquals("Ann Lee", ((MRGSCredentials) got.await()).getUser().fullName());
        // Exactly one result: coming back from the tab must not also report a cancel.
        assertEquals(1, got.results.size());
    }

    @Test
    public void shareInCustomTabComesBack() throws Exception {
        useBrowser();
        Got got = new Got();
        MRGSFacebook.getInstance().share(got);
        // Share result from the tab, with receiver to[0]=1002 and the tab's state appended.
        returnFromTab("?to%5B0%5D=1002&state=");
        assertEquals("ok", got.await());
        assertEquals(1, got.results.size());
    }

    @Test
    public void backInTheDialogCancelsWith51() throws Exception {
        Got got = new Got();
        MRGSFacebook.getInstance().login(got);
        // Runs the posted work so the dialog fragment is shown before its dialog is looked up.
        shadowOf(getMainLooper()).idle();
        dialog().getDialog().onBackPressed();
        assertEquals(51, ((MRGSError) got.await()).getErrorCode());
    }

    @Test
    public void redirectWithErrorWrongStateOrNoTokenFails() throws Exception {
        // Each case pairs a redirect tail with the expected error code. A user denial gives 51; a
        // server error, a state with a leading extra 1, or a fragment without access_token gives
        // 54.
        String[][] cases = {
                {"?error=access_denied&error_reason=user_denied&state=", "51"},
                {"?error=server_error&error_description=Try+later&state=", "54"},
                {SIGNED_IN + "1", "54"},
                {"#expires_in=60&state=", "54"},
        };
        for (String[] each : cases) {
            Got got = new Got();
            MRGSFacebook.getInstance().login(got);
            shadowOf(getMainLooper()).idle();
            WebView webView = webView();
            // The trailing state= of each case is completed with the real state. Only in the third
            // case does the final state differ, because a 1 already precedes it.
            redirect(webView, REDIRECT + each[0] + stateOf(webView));
            // The redirect tail is used as the assertion message, so a failing case names itself.
            assertEquals(each[0], Integer.parseInt(each[1]), ((MRGSError) got.await()).getErrorCode());
        }
        // None of the four failures leaves a session behind.
        assertFalse(MRGSFacebook.getInstance().isLoggedIn());
    }

    @Test
    public void savedTokenRestoresTheSessionAtTheNextStart() throws Exception {
        loginInWebView();
        // Restarting the host rebuilds the Facebook instance, which has to restore the session
        // from the token saved at login.
        TestHost.start(TestHost.settings(server));
        MRGSFacebook facebook = MRGSFacebook.getInstance();
        assertTrue(facebook.isLoggedIn());
        Got got = new Got();
        facebook.getCurrentUser(got);
        assertEquals("1001", ((MRGSUser) got.await()).userId());
        // The restored token is sent to the server's graph v6.0 oauth/access_token path.
        TestHost.waitFor(() -> server.calls.toString().contains("/graph/v6.0/oauth/access_token"));
    }

    @Test
    public void usersFriendsAndAvatar() throws Exception {
        loginInWebView();
        MRGSFacebook facebook = MRGSFacebook.getInstance();
        Got current = new Got();
        facebook.getCurrentUser(current);
        assertEquals("Ann Lee", ((MRGSUser) current.await()).fullName());
        Got byId = new Got();
        facebook.getUserWithId("1002", byId);
        assertEquals("Bob", ((MRGSUser) byId.await()).fullName());
        // Second lookup of the same id; the last assertion checks that it is answered exactly
        // once.
        Got again = new Got();
        facebook.getUserWithId("1002", again);
        Got friends = new Got();
        facebook.getFriends(friends);
        assertEquals(2, ((List<?>) friends.await()).size());
        TestHost.waitFor(() -> !server.calls("socialFriends").isEmpty());
        // The friends report carries the friend count, which is 2 for user 1001.
        assertEquals(2, server.calls("socialFriends").get(0).json().get("count"));
        Got users = new Got();
        facebook.getUsersWithId(Collections.singletonList("1003"), users);
        assertEquals("Cid", ((MRGSUser) ((List<?>) users.await()).get(0)).fullName());
        Got avatar = new Got();
        // Asks for a 64 by 48 avatar of the user found by id; only the height, 48, is checked.
        facebook.getUserAvatar((MRGSUser) byId.results.get(0), avatar, 64, 48);
        assertEquals(48, ((Bitmap) avatar.await()).getHeight());
        assertEquals(1, again.results.size());
    }

    @Test
    public void gameRequestsAreSentListedAndDeleted() throws Exception {
        loginInWebView();
        MRGSFacebook facebook = MRGSFacebook.getInstance();
        final List<Object> sent = new CopyOnWriteArrayList<>();
        // Title, message, a false flag and two receivers. The callback stores either the receiver
        // list or the error.
        facebook.sendGameRequest("Duel", "Join me", false, Arrays.asList("1002", "1003"), new MRGSSocial.GameRequestResultCallback() {
            @Override
            public void onSuccess(List<String> receivers) {
                sent.add(receivers);
            }

            @Override
            public void onError(MRGSError error) {
                sent.add(error);
            }
        });
        shadowOf(getMainLooper()).idle();
        // The receivers go into the dialog URL as to=1002,1003, with the comma encoded.
        assertTrue(shadowOf(webView()).getLastLoadedUrl().contains("&to=1002%2C1003"));
        // Dialog result with request id 77, receivers to[0] and to[1], and a #_=_ fragment; no
        // state is appended on this path.
        redirect(webView(), REDIRECT + "?request=77&to%5B0%5D=1002&to%5B1%5D=1003#_=_");
        TestHost.waitFor(() -> !sent.isEmpty());
        assertEquals(Arrays.asList("1002", "1003"), sent.get(0));
        TestHost.waitFor(() -> !server.calls("socialInvite").isEmpty());
        // The invite report counts both receivers.
        assertEquals(2, server.calls("socialInvite").get(0).json().get("count"));

        Got delete = new Got();
        facebook.deleteGameRequest("r1", delete);
        assertEquals("ok", delete.await());
        Got list = new Got();
        facebook.getGameRequests(list);
        // After r1 is deleted, the server lists only r2, so the list holds one entry.
        assertEquals("r2", ((ru.pelraro.mrgservice.MRGSMap) ((MRGSList) list.await()).get(0)).get("id"));
        assertEquals(1, ((MRGSList) list.results.get(0)).size());
    }

    @Test
    public void shortGameRequestTakesMessageThenTitle() throws Exception {
        loginInWebView();
        MRGSSocial social = MRGSFacebook.getInstance();
        // This shorter overload takes the message before the title, the reverse of the
        // five-argument call in the previous test.
        social.sendGameRequest("Join me", "Duel", false, new MRGSSocial.GameRequestResultCallback() {
            @Override
            public void onSuccess(List<String> receivers) {
            }

            @Override
            public void onError(MRGSError error) {
            }
        });
        shadowOf(getMainLooper()).idle();
        assertTrue(shadowOf(webView()).getLastLoadedUrl().contains("&message=Join+me&title=Duel"));
    }

    @Test
    public void shareEndsInSuccess() throws Exception {
        Got got = new Got();
        MRGSFacebook.getInstance().share(got);
        shadowOf(getMainLooper()).idle();
        // Share loads the send dialog into the same WebView dialog that login uses.
        assertTrue(shadowOf(webView()).getLastLoadedUrl().startsWith("https://m.facebook.com/dialog/send?app_id=1234567890"));
        redirect(webView(), REDIRECT + "?to%5B0%5D=1002#_=_");
        assertEquals("ok", got.await());
    }

    @Test
    public void logoutClearsTheSession() throws Exception {
        loginInWebView();
        MRGSFacebook.getInstance().logout();
        assertFalse(MRGSFacebook.getInstance().isLoggedIn());
        // After logout, a restart finds no saved session, so getCurrentUser fails with 52.
        TestHost.start(TestHost.settings(server));
        Got got = new Got();
        MRGSFacebook.getInstance().getCurrentUser(got);
        assertEquals(52, ((MRGSError) got.await()).getErrorCode());
    }

    @Test
    public void graphErrorEndsIn55() throws Exception {
        loginInWebView();
        Got got = new Got();
        // User 999 is not in the server data, so the graph call fails with 55.
        MRGSFacebook.getInstance().getUserWithId("999", got);
        assertEquals(55, ((MRGSError) got.await()).getErrorCode());
    }

    @Test
    public void facebookWithoutAppIdLeavesTheLaterNetworksStarted() {
        Bundle settings = TestHost.settings(server);
        // Removes only the Facebook app id from the start settings.
        settings.getBundle("sdk").getBundle("Facebook").remove("appId");
        MRGSMyGames before = MRGSMyGames.getInstance();
        TestHost.start(settings);
        // A new MyGames instance shows that networks set up after Facebook were still started.
        assertNotSame(before, MRGSMyGames.getInstance());
    }

    /** A browser with a Custom Tabs service is installed before the start. */
    private void useBrowser() {
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.TabsService");
        // The package manager has to know the service and resolve the Custom Tabs service action
        // to it, so that a query for that action finds this browser.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addServiceIfNotPresent(browser);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addIntentFilterForService(browser, new IntentFilter("android.support.customtabs.action.CustomTabsService"));
        // The host restarts after registration so the browser is seen at start, and the game
        // activity is fetched again.
        TestHost.start(TestHost.settings(server));
        activity = TestHost.gameActivity();
    }

    /** The tab screen opens the browser, which comes back to it with the given redirect parameters. */
    private void returnFromTab(String parameters) {
        // Builds the tab screen from the intent the game activity started; setup runs it, and it
        // launches the browser intent checked next.
        ActivityController<CustomTabMainActivity> screen = Robolectric.buildActivity(CustomTabMainActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        Intent tab = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals("org.example.browser", tab.getPackage());
        // Pause and stop mimic the browser covering the screen. The redirect then arrives as a new
        // intent before restart and resume.
        screen.pause().stop();
        // The state comes from the browser intent's URI only when the parameters end in state=;
        // otherwise nothing is appended.
        String state = parameters.endsWith("state=") ? tab.getData().getQueryParameter("state") : "";
        String back = Utility.getActionViewUrl(activity.getPackageName()) + parameters + state;
        screen.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(back)));
        screen.restart().resume();
    }

    private MRGSCredentials loginInWebView() throws Exception {
        Got got = new Got();
        MRGSFacebook.getInstance().login(got);
        shadowOf(getMainLooper()).idle();
        WebView webView = webView();
        // The client must consume the redirect by returning true.
        assertTrue(redirect(webView, REDIRECT + SIGNED_IN + stateOf(webView)));
        return (MRGSCredentials) got.await();
    }

    private DialogFragment dialog() {
        // The Facebook dialog is found by its fragment tag.
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag("MRGSFacebook");
    }

    private WebView webView() {
        return dialog().getView().findViewById(R.id.webview);
    }

    private static String stateOf(WebView webView) {
        // Reads the state query parameter of the last URL the WebView loaded, which is the login
        // or share dialog page.
        return Uri.parse(shadowOf(webView).getLastLoadedUrl()).getQueryParameter("state");
    }

    private static boolean redirect(WebView webView, String url) {
        // Offers the URL to the WebView client as a navigation and returns whether the client
        // intercepted it.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    /** Records what one call hands its callback. */
    private static class Got implements MRGSLoginCallback, MRGSAuthentication.UserCallback, MRGSSocial.FriendsCallback,
            MRGSSocial.GameRequestCallback, MRGSSocial.GameRequestDeleteCallback, MRGSSocial.ShareCallback, MRGSAvatarCallback {
        /**
         * Callbacks may run on other threads, so results go into a copy-on-write list; a second
         * entry means the call answered twice.
         */
        final List<Object> results = new CopyOnWriteArrayList<>();

        /**
         * Blocks until a result arrives and returns the first one, whichever callback delivered
         * it.
         */
        Object await() throws Exception {
            TestHost.waitFor(() -> !results.isEmpty());
            return results.get(0);
        }

        public void onSuccess(MRGSCredentials credentials) {
            results.add(credentials);
        }

        public void onSuccess(MRGSUser user) {
            results.add(user);
        }

        public void onSuccess(List<MRGSUser> friends) {
            results.add(friends);
        }

        public void onSuccess(MRGSList requests) {
            results.add(requests);
        }

        public void onSuccess() {
            // The argument-less success of share and request deletion is recorded as the string
            // ok.
            results.add("ok");
        }

        public void onSuccess(Bitmap avatar) {
            results.add(avatar);
        }

        public void onError(MRGSError error) {
            results.add(error);
        }
    }
}
