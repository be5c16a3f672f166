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
import org.robolectric.android.controller.ActivityController;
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
        volatile Object value;

        public void onError(MRGSError error) { value = error; }

        Object get() throws Exception {
            TestHost.waitFor(() -> value != null);
            return value;
        }

        int error() throws Exception {
            assertTrue("expected an error, got " + get(), get() instanceof MRGSError);
            return ((MRGSError) value).getErrorCode();
        }
    }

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

    static class GotIds extends Result implements MRGSVK.MRGSUserIdsCallback {
        public void onSuccess(List<Integer> ids) { value = ids; }
    }

    static class GotReceivers extends Result implements MRGSSocial.GameRequestResultCallback {
        public void onSuccess(List<String> receivers) { value = receivers; }
    }

    @Before
    public void setUp() {
        server = ServerStandIn.start(MRGSJson.mapWithString("{\"vk\":{\"users\":["
                + "{\"id\":101,\"first_name\":\"Anna\",\"last_name\":\"Ivanova\",\"token\":\"token-101\",\"app\":true,\"friends\":[102,103,104]},"
                + "{\"id\":102,\"first_name\":\"Boris\",\"last_name\":\"Petrov\",\"token\":\"token-102\",\"app\":true,\"friends\":[101]},"
                + "{\"id\":103,\"first_name\":\"Vera\",\"last_name\":\"Sidorova\",\"friends\":[101]},"
                + "{\"id\":104,\"first_name\":\"Gleb\",\"last_name\":\"Orlov\",\"app\":true,\"friends\":[101]}],"
                + "\"groups\":{\"7\":[102]},"
                + "\"requests\":[{\"id\":1,\"from\":102,\"to\":101,\"text\":\"Play\",\"type\":\"request\"}]}}"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The start, as the example host runs it (the "VKontakte" Bundle is enabled there). */
    private MRGSVK start() {
        ActivityController<?> host = TestHost.startExample(server);
        try {
            Class.forName("ru.pelraro.mrgservice.MRGSAuthenticationModule");
        } catch (ClassNotFoundException e) {
            MRGSVK.createInstance(); // what the authentication module does at the start, until it is in the build
        }
        return MRGSVK.getInstance();
    }

    private Map<?, ?> vk() {
        return (Map<?, ?>) server.data.get("vk");
    }

    /** Logs in through VkLoginActivity; VK's sign-in screen hands back the token of the stand-in's user. */
    private Got login(MRGSVK vk, String tokenData) throws Exception {
        Got got = new Got();
        vk.login(got);
        Activity current = (Activity) ru.pelraro.mrgservice.MRGService.instance().getCurrentActivity();
        Intent intent = shadowOf(current).getNextStartedActivity();
        assertEquals(VkLoginActivity.class.getName(), intent.getComponent().getClassName());
        VkLoginActivity login = Robolectric.buildActivity(VkLoginActivity.class, intent).setup().get();
        ShadowActivity.IntentForResult signIn = shadowOf(login).getNextStartedActivityForResult();
        assertNotNull("VK's sign-in was not started", signIn);
        shadowOf(login).receiveResult(signIn.intent, tokenData == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                tokenData == null ? null : new Intent().putExtra("extra-token-data", tokenData));
        assertTrue(login.isFinishing());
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
}
