/*
 * Tests Amazon login through MRGSAmazon, with AmazonAccountStandIn supplying one account. setUp
 * starts a fresh ServerStandIn, sets that account and starts the SDK with TestHost.start, whose
 * settings create the MRGSAmazon instance. login and currentUser push each callback result onto
 * results. awaitResult runs the main looper until a result exists and removes it, so each call
 * consumes exactly one result in order. Calling start again restarts the SDK, which is how the
 * tests check what the saved token restores.
 */
package ru.pelraro.mrgservice.amazon;

import android.os.Bundle;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;
import com.amazon.identity.auth.device.api.authorization.AmazonAccountStandIn;
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.mrgservice.AuthInfoStorage;
import ru.pelraro.mrgservice.MRGSDefine;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.TestHost;
import ru.pelraro.mrgservice.authentication.MRGSAuthentication;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSCredentials;
import ru.pelraro.mrgservice.authentication.MRGSLoginCallback;
import standin.ServerStandIn;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class MRGSAmazonTest {
    /**
     * The key the SDK's Amazon AuthInfoStorage is opened with; the tests open the same storage to
     * read what the SDK saved.
     */
    private static final String KEY = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS);
    private ServerStandIn server;
    private Bundle settings;
    private MRGSAmazon amazon;
    private final List<Object> results = new ArrayList<>();

    @Before
    public void setUp() {
        server = ServerStandIn.start(new MRGSMap());
        settings = TestHost.settings(server);
        // The token, user id, name and postal code are the values the assertions below expect
        // back.
        AmazonAccountStandIn.setAccount("Atza|token-1", "amzn1.account.ALEX", "Alex", "alex@example.com", "98109");
        amazon = start();
    }

    @After
    public void tearDown() throws Exception {
        TestHost.stop(server);
    }

    /** The start, which creates MRGSAmazon from the "Amazon" Bundle (MRGSAuthenticationModule.init). */
    private MRGSAmazon start() {
        TestHost.start(settings);
        return MRGSAmazon.getInstance();
    }

    private Object login() throws Exception {
        amazon.login(new MRGSLoginCallback() {
            @Override
            public void onSuccess(MRGSCredentials credentials) {
                results.add(credentials);
            }

            @Override
            public void onError(MRGSError error) {
                results.add(error);
            }
        });
        // The pending authorization must ask for the profile and postal_code scopes; approve then
        // completes it.
        assertTrue(AmazonAccountStandIn.pendingScopes().containsAll(Arrays.asList("profile", "postal_code")));
        AmazonAccountStandIn.approve();
        return awaitResult();
    }

    private Object currentUser() throws Exception {
        amazon.getCurrentUser(new MRGSAuthentication.UserCallback() {
            @Override
            public void onSuccess(MRGSUser user) {
                results.add(user);
            }

            @Override
            public void onError(MRGSError error) {
                results.add(error);
            }
        });
        return awaitResult();
    }

    private Object awaitResult() throws Exception {
        TestHost.waitFor(() -> !results.isEmpty());
        // The result is removed, so the next awaitResult waits for a new one.
        return results.remove(0);
    }

    @Test
    public void loginGivesTheUserAndSavesTheToken() throws Exception {
        MRGSCredentials credentials = (MRGSCredentials) login();

        assertEquals(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkAmazon, credentials.getSocialId());
        assertEquals("amzn1.account.ALEX", credentials.getUserId());
        assertEquals("Alex", credentials.getUser().displayName());
        assertEquals("98109", credentials.getUser().location());
        assertEquals("Atza|token-1", credentials.getAuthInfo().accessToken());
        // The token is read back from the persisted storage, not from the session.
        assertEquals("Atza|token-1", AuthInfoStorage.createAmazonStorage(KEY).load().get().accessToken());
        assertTrue(amazon.isLoggedIn());
        // socialLogin and socialUserInfo reach the server after the login callback, so they are
        // polled.
        TestHost.waitFor(() -> !server.calls("socialLogin").isEmpty() && !server.calls("socialUserInfo").isEmpty());
        assertEquals("amazon", server.calls("socialLogin").get(0).json().get("social"));
    }

    @Test
    public void cancelEndsIn51() throws Exception {
        amazon.login(new MRGSLoginCallback() {
            @Override
            public void onSuccess(MRGSCredentials credentials) {
                results.add(credentials);
            }

            @Override
            public void onError(MRGSError error) {
                results.add(error);
            }
        });
        // Cancelling the pending authorization gives error 51 and leaves no session.
        AmazonAccountStandIn.cancel();

        assertEquals(51, ((MRGSError) awaitResult()).getErrorCode());
        assertFalse(amazon.isLoggedIn());
    }

    @Test
    public void theSavedTokenRestoresTheSessionAtTheNextStart() throws Exception {
        login();

        // A restart reads the saved token back into a logged-in session.
        amazon = start();

        assertTrue(amazon.isLoggedIn());
        assertEquals("Atza|token-1", amazon.getAuthInfo().accessToken());
    }

    @Test
    public void currentUserIsTheAuthorizedAccount() throws Exception {
        login();

        assertEquals("Alex", ((MRGSUser) currentUser()).displayName());
    }

    @Test
    public void logoutEndsTheSessionAlsoAfterARestart() throws Exception {
        login();

        amazon.logout();
        assertFalse(amazon.isLoggedIn());
        assertFalse(AuthInfoStorage.createAmazonStorage(KEY).load().isPresent());
        // After logout, the current-user request fails with code 1, and a restart stays logged
        // out.
        assertEquals(1, ((MRGSError) currentUser()).getErrorCode());

        amazon = start();
        assertFalse(amazon.isLoggedIn());
    }

    @Test
    public void aSessionEndedOutsideIsReportedAtTheNextStart() throws Exception {
        login();
        // Signs out in the Amazon library directly, without going through MRGSAmazon, so the SDK's
        // saved token remains until the next start.
        AuthorizationManager.signOut(RuntimeEnvironment.getApplication(), new Listener<Void, AuthError>() {
            @Override
            public void onSuccess(Void result) {
            }

            @Override
            public void onError(AuthError error) {
            }
        });

        amazon = start();

        assertFalse(amazon.isLoggedIn());
        assertFalse(AuthInfoStorage.createAmazonStorage(KEY).load().isPresent());
        // The callback is set only after start, yet it still receives the Amazon network once the
        // looper runs.
        amazon.setOnExternalLogoutCallback(network -> results.add(network));
        assertEquals(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkAmazon, awaitResult());
    }
}
