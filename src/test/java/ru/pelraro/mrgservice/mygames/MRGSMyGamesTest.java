/*
 * Robolectric tests of MRGSMyGames's login dialog and its stored session. start seeds
 * ServerStandIn with one player and a token lifetime, and restart boots the example host through
 * TestHost against that server. openDialog opens the dialog, and followRedirects plays the OAuth
 * WebView by fetching each page over HTTP and handing each Location redirect to the dialog's
 * WebViewClient until the client claims one. Callback results are queued in results and read in
 * order by awaitResult. Tests check the token and user files under MRGSFileManager.getAuthPath
 * across logins, restarts, refreshes and logout.
 */
package ru.pelraro.mrgservice.mygames;

import android.app.Activity;
import android.app.DialogFragment;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSFileManager;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.TestHost;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSCredentials;
import ru.pelraro.mrgservice.authentication.MRGSLoginCallback;
import ru.pelraro.mrgservice.authentication.R;
import standin.ServerStandIn;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MRGSMyGamesTest {
    private ServerStandIn server;
    private Activity activity;
    private final List<Object> results = new ArrayList<>();
    /**
     * One callback shared by every login in a test; it pushes either the credentials or the
     * MRGSError onto results.
     */
    private final MRGSLoginCallback callback = new MRGSLoginCallback() {
        @Override
        public void onSuccess(MRGSCredentials credentials) {
            results.add(credentials);
        }

        @Override
        public void onError(MRGSError error) {
            results.add(error);
        }
    };

    @After
    public void stopServer() throws Exception {
        TestHost.stop(server);
    }

    /** The example host starts the SDK against a server holding a player whose tokens live this long. */
    private MRGSMyGames start(int expiresIn) {
        // The profile is nested under user.profile_fields and the user id is the number 4242,
        // which the SDK hands back as the string "4242" with nick "neo".
        MRGSMap profile = new MRGSMap("nickname", "neo");
        profile.put("first_name", "Thomas");
        profile.put("last_name", "Anderson");
        profile.put("gender", "m");
        MRGSMap user = new MRGSMap("user_id", 4242);
        user.put("profile_fields", profile);
        MRGSMap data = new MRGSMap("user", user);
        data.put("expires_in", expiresIn);
        server = ServerStandIn.start(data);
        return restart();
    }

    /** The example host starts the SDK again (the next start of the game) against the same server. */
    private MRGSMyGames restart() {
        // Each run of the example host makes a new activity; the dialog is looked up on it, so
        // this field has to follow the latest start.
        activity = TestHost.startExample(server).get();
        return MRGSMyGames.getInstance();
    }

    /** Opens the login dialog; the user signs in on the OAuth page. */
    private WebView openDialog() {
        MRGSMyGames.getInstance().login(callback);
        // Idling the main looper lets the fragment transaction commit, so the dialog can be found
        // by its "MRGSMyGames" tag.
        shadowOf(getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("MRGSMyGames");
        return dialog.getView().findViewById(R.id.webview);
    }

    /** Plays the WebView: loads each page and hands each redirect in turn to the dialog's WebViewClient. */
    private void followRedirects(WebView webView) throws Exception {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String url = shadowOf(webView).getLastLoadedUrl();
        // Stops when a page has no Location header, or when the client returns true and so takes
        // over that URL itself.
        while (url != null) {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Without this HttpURLConnection would follow redirects itself, and the Location of
            // each hop would never reach the client.
            connection.setInstanceFollowRedirects(false);
            url = connection.getHeaderField("Location");
            connection.disconnect();
            if (url != null && client.shouldOverrideUrlLoading(webView, url)) {
                return;
            }
        }
    }

    private Object awaitResult() throws Exception {
        TestHost.waitFor(() -> !results.isEmpty());
        return results.remove(0);
    }

    private MRGSCredentials login() throws Exception {
        followRedirects(openDialog());
        return (MRGSCredentials) awaitResult();
    }

    private static File authFile(String name) {
        return new File(MRGSFileManager.getAuthPath(), name);
    }

    @Test
    public void loginInTheDialogEndsInSuccessWithTheUserAndTokenSaved() throws Exception {
        MRGSMyGames myGames = start(3600);
        WebView webView = openDialog();
        // The first page loaded is the server's oauth2 endpoint carrying the example host's client
        // id.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith(server.url() + "oauth2?client_id=example-client"));
        followRedirects(webView);
        MRGSCredentials credentials = (MRGSCredentials) awaitResult();

        assertEquals("4242", credentials.getUserId());
        assertEquals("neo", credentials.getUser().nick());
        assertEquals(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkMyGames, credentials.getAuthInfo().socialId());
        assertEquals(credentials.getAuthInfo().accessToken(), myGames.getAuthInfo().accessToken());
        assertTrue(myGames.isLoggedIn());
        assertTrue(authFile("mygames.dat").exists());
        assertTrue(authFile("mygames.user.dat").exists());
    }

    @Test
    public void aWrongStateOrACancelEndsInAnError() throws Exception {
        start(3600);
        WebView webView = openDialog();
        // A success URL whose state is "forged" does not match the state the dialog sent, so the
        // login ends in 55 with a message saying so.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, server.url()
                + "pub/mygamesloginsuccess.php?access_token=a&refresh_token=r&expires_in=60&state=forged");
        MRGSError error = (MRGSError) awaitResult();
        assertEquals(55, error.getErrorCode());
        assertTrue(error.getErrorText().contains("does not match"));

        openDialog();
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("MRGSMyGames");
        // Pressing back in the dialog cancels the login with code 51, and no session is left.
        dialog.getDialog().onBackPressed();
        assertEquals(51, ((MRGSError) awaitResult()).getErrorCode());
        assertFalse(MRGSMyGames.getInstance().isLoggedIn());
    }

    @Test
    public void anExpiredTokenIsRefreshedAtTheNextStart() throws Exception {
        // Tokens live 1 second and the test sleeps 2, so they have expired when the game starts
        // again.
        start(1);
        String refreshToken = login().getAuthInfo().tokenSecret();
        Thread.sleep(2000);

        MRGSMyGames myGames = restart();

        // tokenSecret holds the refresh token here; the start counts as a refresh once it changes
        // and the server saw the old refresh token as a query parameter.
        TestHost.waitFor(() -> !refreshToken.equals(myGames.getAuthInfo().tokenSecret()));
        assertTrue(server.calls.stream().anyMatch(call -> refreshToken.equals(call.query.get("refresh_token"))));
        assertTrue(myGames.isLoggedIn());
    }

    @Test
    public void aRefusedRefreshLogsOutAndTellsTheGame() throws Exception {
        start(1);
        login();
        Thread.sleep(2000);
        // The old server is stopped and a fresh one started, so the stored refresh token is
        // unknown and the refresh at start is refused.
        TestHost.stop(server);

        MRGSMyGames myGames = start(1);  // the server no longer knows the token
        List<MRGSAuthenticationNetwork> loggedOut = new ArrayList<>();
        TestHost.waitFor(() -> !myGames.isLoggedIn());
        // The callback is set only after the logout already happened and still receives the
        // network once, and both stored files are gone.
        myGames.setOnExternalLogoutCallback(loggedOut::add);

        assertEquals(List.of(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkMyGames), loggedOut);
        assertFalse(authFile("mygames.dat").exists());
        assertFalse(authFile("mygames.user.dat").exists());
    }

    @Test
    public void theCurrentUserIsTheStoredOneAfterARestart() throws Exception {
        start(3600);
        login();
        TestHost.stop(server);

        // After login the SDK is started again against a fresh server, and getCurrentUser still
        // hands back user 4242.
        start(3600).getCurrentUser(new MRGSMyGames.UserCallback() {
            @Override
            public void onSuccess(MRGSUser user) {
                results.add(user);
            }

            @Override
            public void onError(MRGSError error) {
                results.add(error);
            }
        });
        assertEquals("4242", ((MRGSUser) awaitResult()).userId());
    }

    @Test
    public void logoutRemovesTokenAndUser() throws Exception {
        MRGSMyGames myGames = start(3600);
        login();
        // logout removes the token file and the user file as well as ending the session.
        myGames.logout();

        assertFalse(myGames.isLoggedIn());
        assertFalse(authFile("mygames.dat").exists());
        assertFalse(authFile("mygames.user.dat").exists());
    }
}
