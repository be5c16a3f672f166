/*
 * Robolectric tests of MRGSVK against ServerStandIn seeded with VK users, friend lists, a group
 * and one game request; tests read server.data back through vk to check what the SDK wrote. Result
 * and its subclasses capture whatever a callback hands over, and call and get run one SDK call
 * with a fresh Got and wait for it. login drives VkLoginActivity by hand and feeds a token string
 * back as the sign-in result, and loggedIn builds on it for tests that need a session.
 */
package ru.pelraro.mrgservice.vk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSJson;
import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.TestHost;
import ru.pelraro.mrgservice.authentication.MRGSAuthentication;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSAvatarCallback;
import ru.pelraro.mrgservice.authentication.MRGSCredentials;
import ru.pelraro.mrgservice.authentication.MRGSLoginCallback;
import ru.pelraro.mrgservice.social.MRGSSocial;
import ru.pelraro.mrgservice.vk.ui.VkLoginActivity;
import standin.ServerStandIn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MRGSVKTest {
    private ServerStandIn server;

    /** Whatever a callback was handed: a value, or an MRGSError. */
    static class Result {
        /**
         * Written by callbacks and polled by get, hence volatile; null means nothing has arrived
         * yet.
         */
        volatile Object value;

        public void onError(MRGSError error) { value = error; }

        Object get() throws Exception {
            TestHost.waitFor(() -> value != null);
            return value;
        }

        /**
         * Fails with the received value in its message when the call succeeded instead.
         */
        int error() throws Exception {
            assertTrue("expected an error, got " + get(), get() instanceof MRGSError);
            return ((MRGSError) value).getErrorCode();
        }
    }

    /**
     * One class for many callback types: each interface's onSuccess is an overload storing its
     * argument, and the no-argument one stores "ok".
     */
    static class Got extends Result implements MRGSAuthentication.UserCallback, MRGSSocial.FriendsCallback, MRGSSocial.GameRequestDeleteCallback,
            MRGSVK.MRGSGroupCallback, MRGSVK.MRGSPostOnWallCallback, MRGSAvatarCallback, MRGSLoginCallback {
        public void onSuccess(MRGSUser user) { value = user; }
        public void onSuccess(List<MRGSUser> friends) { value = friends; }
        public void onSuccess() { value = "ok"; }
        public void onSuccess(boolean isGroupMember) { value = isGroupMember; }
        public void onSuccess(int postId) { value = postId; }
        public void onSuccess(Bitmap avatar) { value = avatar; }
        public void onSuccess(MRGSCredentials credentials) { value = credentials; }
    }

    /**
     * A separate class is needed because onSuccess(List<Integer>) would have the same erasure as
     * onSuccess(List<MRGSUser>) in Got.
     */
    static class GotIds extends Result implements MRGSVK.MRGSUserIdsCallback {
        public void onSuccess(List<Integer> ids) { value = ids; }
    }

    /**
     * Separate for the same reason: List<String> erases to List, like the friends overload in Got.
     */
    static class GotReceivers extends Result implements MRGSSocial.GameRequestResultCallback {
        public void onSuccess(List<String> receivers) { value = receivers; }
    }

    @Before
    public void setUp() {
        // Only 101 and 102 have tokens; 103 lacks "app", 104 lacks a token; group 7 holds only
        // 102; one request goes from 102 to 101.
        server = ServerStandIn.start(MRGSJson.mapWithString("{\"vk\":{\"users\":["
                + "{\"id\":101,\"first_name\":\"Anna\",\"last_name\":\"Ivanova\",\"token\":\"token-101\",\"app\":true,\"friends\":[102,103,104]},"
                + "{\"id\":102,\"first_name\":\"Boris\",\"last_name\":\"Petrov\",\"token\":\"token-102\",\"app\":true,\"friends\":[101]},"
                + "{\"id\":103,\"first_name\":\"Vera\",\"last_name\":\"Sidorova\",\"friends\":[101],"
                + "\"sex\":1,\"bdate\":\"3.4.1995\",\"screen_name\":\"vera_s\"},"
                + "{\"id\":104,\"first_name\":\"Gleb\",\"last_name\":\"Orlov\",\"app\":true,\"friends\":[101]}],"
                + "\"groups\":{\"7\":[102]},"
                + "\"requests\":[{\"id\":1,\"from\":102,\"to\":101,\"text\":\"Play\",\"type\":\"request\"}]}}"));
    }

    @After
    public void tearDown() throws Exception {
        TestHost.stop(server);
    }

    /** The start, as the example host runs it (the "VKontakte" Bundle is enabled there). */
    private MRGSVK start() {
        TestHost.startExample(server);
        return MRGSVK.getInstance();
    }

    private Map<?, ?> vk() {
        // Returns the server's live data map, so removing a token here changes how the server
        // answers from then on.
        return (Map<?, ?>) server.data.get("vk");
    }

    /** Logs in through VkLoginActivity; VK's sign-in screen hands back the token of the stand-in's user. */
    private Got login(MRGSVK vk, String tokenData) throws Exception {
        Got got = new Got();
        vk.login(got);
        // login starts VkLoginActivity from whatever activity MRGService currently holds.
        Activity current = (Activity) ru.pelraro.mrgservice.MRGService.instance().getCurrentActivity();
        Intent intent = shadowOf(current).getNextStartedActivity();
        assertEquals(VkLoginActivity.class.getName(), intent.getComponent().getClassName());
        VkLoginActivity login = Robolectric.buildActivity(VkLoginActivity.class, intent).setup().get();
        ShadowActivity.IntentForResult signIn = shadowOf(login).getNextStartedActivityForResult();
        assertNotNull("VK's sign-in was not started", signIn);
        // A null token string is played as a cancel with no data; otherwise the string goes back
        // under "extra-token-data" with RESULT_OK.
        shadowOf(login).receiveResult(signIn.intent, tokenData == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                tokenData == null ? null : new Intent().putExtra("extra-token-data", tokenData));
        assertTrue(login.isFinishing());
        // Waits for the login callback so the session is settled before the caller goes on.
        got.get();
        return got;
    }

    private MRGSVK loggedIn() throws Exception {
        MRGSVK vk = start();
        login(vk, "access_token=token-101&user_id=101&expires_in=0");
        assertTrue(vk.isLoggedIn());
        return vk;
    }

    @Test
    public void loginEndsWithTheUser() throws Exception {
        MRGSVK vk = start();
        assertFalse(vk.isLoggedIn());

        MRGSCredentials credentials = (MRGSCredentials) login(vk, "access_token=token-101&user_id=101&expires_in=0").get();

        assertEquals(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkVKontakte, credentials.getSocialId());
        assertEquals("101", credentials.getUserId());
        assertEquals("Anna Ivanova", credentials.getUser().fullName());
        assertEquals("token-101", credentials.getAuthInfo().accessToken());
        assertEquals("token-101", vk.getAuthInfo().accessToken());
    }
    @Test
    public void loginErrorsReachTheCaller() throws Exception {
        MRGSVK vk = start();
        // A sign-in closed without a token ends in code 1; a start from the application context
        // has no activity to open the sign-in from and ends in 56.
        assertEquals(1, ((Got) login(vk, null)).error()); // VK's sign-in closed without a token
        assertFalse(vk.isLoggedIn());

        TestHost.start(TestHost.settings(server)); // from the application context: no activity to start from
        Got got = new Got();
        MRGSVK.getInstance().login(got);
        assertEquals(56, got.error());
    }

    @Test
    public void sessionRestoresAtTheNextStart() throws Exception {
        // The session saved by the first start is restored by the second without a new login and
        // without an external logout.
        loggedIn();
        MRGSVK vk = start();
        Got logout = new Got();
        vk.setOnExternalLogoutCallback(network -> logout.value = network);

        assertTrue(vk.isLoggedIn());
        assertEquals("Anna", ((MRGSUser) get(vk::getCurrentUser)).firstName());
        assertNull(logout.value);
    }

    @Test
    public void aSessionTheServerNoLongerTakesEndsInAnExternalLogout() throws Exception {
        loggedIn();
        ((Map<String, Object>) ((List<?>) vk().get("users")).get(0)).remove("token");

        MRGSVK vk = start();
        Got logout = new Got();
        TestHost.waitFor(() -> !vk.isLoggedIn());
        vk.setOnExternalLogoutCallback(network -> logout.value = network);
        assertEquals(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkVKontakte, logout.value);
        assertEquals(52, ((Got) call(vk::getFriends)).error());
    }

    @Test
    public void aTokenRejectedWhileRunningIsReportedAsLogout() throws Exception {
        MRGSVK vk = loggedIn();
        Got logout = new Got();
        vk.setOnExternalLogoutCallback(network -> logout.value = network);
        ((Map<String, Object>) ((List<?>) vk().get("users")).get(0)).remove("token");

        assertEquals(55, ((Got) call(vk::getFriends)).error());
        assertEquals(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkVKontakte, logout.get());
    }

    @Test
    public void usersById() throws Exception {
        MRGSVK vk = loggedIn();
        assertEquals("Ivanova", ((MRGSUser) get(vk::getCurrentUser)).lastName());
        MRGSUser boris = (MRGSUser) get(cb -> vk.getUserWithId("102", cb));
        assertEquals("102", boris.userId());
        assertEquals("Boris Petrov", boris.fullName());
        // Users come back in the order asked, and Vera's sex value 1 is reported as "female".
        List<?> users = (List<?>) get(cb -> vk.getUsersWithId(Arrays.asList("103", "104"), cb));
        assertEquals("Vera", ((MRGSUser) users.get(0)).firstName());
        assertEquals("female", ((MRGSUser) users.get(0)).gender());
        assertEquals("Gleb", ((MRGSUser) users.get(1)).firstName());
    }

    @Test
    public void anApiErrorEndsInError55() throws Exception {
        MRGSVK vk = loggedIn();
        // An unknown user or group ends in 55 but keeps the session.
        assertEquals(55, ((Got) call(cb -> vk.getUserWithId("999", cb))).error());
        assertEquals(55, ((Got) call(cb -> vk.joinGroup("8", cb))).error());
        assertTrue(vk.isLoggedIn());
    }

    @Test
    public void friendsComeWithTheirAvatars() throws Exception {
        MRGSVK vk = loggedIn();
        List<?> friends = (List<?>) get(vk::getFriends);

        assertEquals(3, friends.size());
        MRGSUser vera = (MRGSUser) friends.get(1);
        assertEquals("Vera Sidorova", vera.fullName());
        // The avatar URL is built on the server's URL from the user id and size, and the Bitmap
        // loaded from it is 400 wide.
        assertEquals(server.url() + "vk/photo/103_400.png", vera.getAvatarUrl());
        assertEquals("female 3.4.1995 vera_s", vera.gender() + " " + vera.birthDate() + " " + vera.nick());
        Bitmap avatar = (Bitmap) get(cb -> vk.getUserAvatar(vera, cb));
        assertEquals(400, avatar.getWidth());
    }

    @Test
    public void friendsForAGameRequestUseTheAppAndFriendsForAnInviteDoNot() throws Exception {
        MRGSVK vk = loggedIn();
        GotIds request = new GotIds();
        // For a game request only friends with "app" set are listed (102 and 104); for an invite
        // only the one without it (103).
        vk.getFriendsForGameRequest(request);
        assertEquals(Arrays.asList(102, 104), request.get());
        GotIds invite = new GotIds();
        vk.getFriendsForInvite(invite);
        assertEquals(Collections.singletonList(103), invite.get());
    }

    @Test
    public void sendAndDeleteAGameRequest() throws Exception {
        MRGSVK vk = loggedIn();
        GotReceivers sent = new GotReceivers();
        // Of the two receivers only 104 comes back, and the request to it is appended to the
        // server's list after the seeded one.
        vk.sendGameRequest("Title", "Come play", false, Arrays.asList("104", "102"), sent);

        assertEquals(Collections.singletonList("104"), sent.get());
        List<?> requests = (List<?>) vk().get("requests");
        Map<?, ?> request = (Map<?, ?>) requests.get(1);
        assertEquals("Come play", request.get("text"));
        assertEquals(104, ((Number) request.get("to")).intValue());
        assertEquals("request", request.get("type"));

        // Deleting request 1 removes the one addressed to the user, so the list shrinks to one and
        // the request to 104 moves to index 0.
        assertEquals("ok", get(cb -> vk.deleteGameRequest("1", cb)));
        assertEquals(1, requests.size()); // the request to the user is gone, the one sent stays
        assertEquals(104, ((Number) ((Map<?, ?>) requests.get(0)).get("to")).intValue());
    }

    @Test
    public void unsupportedRequestCallsEndInError56() throws Exception {
        MRGSVK vk = loggedIn();
        GotReceivers sent = new GotReceivers();
        // This overload without receiver ids and getGameRequests both end in 56.
        vk.sendGameRequest("Come play", "Title", false, sent);
        assertEquals(56, sent.error());
        Got requests = new Got();
        vk.getGameRequests(new MRGSSocial.GameRequestCallback() {
            public void onSuccess(MRGSList list) { requests.value = list; }
            public void onError(MRGSError error) { requests.value = error; }
        });
        assertEquals(56, requests.error());
    }

    @Test
    public void groupMemberCheckJoinAndLeave() throws Exception {
        MRGSVK vk = loggedIn();
        // Membership of group 7 follows join and leave, and afterwards the group's member list
        // holds only 102 again.
        assertEquals(false, get(cb -> vk.isGroupMember("7", cb)));
        assertEquals(true, get(cb -> vk.joinGroup("7", cb)));
        assertEquals(true, get(cb -> vk.isGroupMember("7", cb)));
        assertEquals(true, get(cb -> vk.leaveGroup("7", cb)));
        assertEquals(false, get(cb -> vk.isGroupMember("7", cb)));
        assertEquals(Collections.singletonList(102), ((Map<?, ?>) vk().get("groups")).get("7"));
    }

    @Test
    public void postOnTheWallWithAPhoto() throws Exception {
        MRGSVK vk = loggedIn();
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // Seven bytes are written, and the upload the server records must report size 7.
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9});
        }
        // MRGSVKPostOnWall is an inner class, so it is created on the vk instance.
        MRGSVK.MRGSVKPostOnWall post = vk.new MRGSVKPostOnWall();
        post.setMessage("My score: 100");
        post.setPhotoUris(Collections.singletonList(Uri.fromFile(photo).toString()));

        // The post id is 1, and the attachment names the owner 101 and the uploaded photo 1.
        assertEquals(1, get(cb -> vk.postOnWall(post, cb)));
        Map<?, ?> posted = (Map<?, ?>) ((List<?>) vk().get("posts")).get(0);
        assertEquals("My score: 100", posted.get("message"));
        assertEquals("photo101_1", posted.get("attachments"));
        assertTrue(((String) ((List<?>) vk().get("uploads")).get(0)).contains("\"size\":7"));
    }

    @Test
    public void logoutEndsTheSessionForThisAndTheNextStart() throws Exception {
        MRGSVK vk = loggedIn();
        // After logout calls end in 52, auth info is null, and the next start does not restore a
        // session.
        vk.logout();

        assertFalse(vk.isLoggedIn());
        assertNull(vk.getAuthInfo());
        assertEquals(52, ((Got) call(vk::getCurrentUser)).error());
        assertEquals(52, ((Got) call(cb -> vk.postOnWall(vk.new MRGSVKPostOnWall(), cb))).error());
        assertFalse(start().isLoggedIn());
    }

    /**
     * Lets methods like vk::getFriends be passed as one call that takes a Got as its callback.
     */
    interface Call {
        void run(Got got);
    }

    /** Runs one call of the SDK and hands back what its callback got. */
    private static Object call(Call call) throws Exception {
        Got got = new Got();
        call.run(got);
        got.get();
        return got;
    }

    /** Like call, and the result must be a success. */
    private static Object get(Call call) throws Exception {
        // The value is handed back only when it is not an MRGSError; otherwise the test fails with
        // it.
        Object value = ((Got) call(call)).value;
        assertFalse("error: " + value, value instanceof MRGSError);
        return value;
    }
}
