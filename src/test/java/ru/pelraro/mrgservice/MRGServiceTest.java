/*
 * Checks how MRGService starts and tracks activities in Robolectric, and how auth and user storage
 * persist. Starting from the example host must give the app id, host URLs, settings file and
 * module singletons from that host's settings. The current activity and the foreground flag follow
 * the activity lifecycle. Auth info and users saved under the application key must load back equal
 * after a second start. Cleared or garbage files must load as empty.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;

import ru.pelraro.mrgservice.amazon.MRGSAmazon;
import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.example.ExampleActivity;
import ru.pelraro.mrgservice.facebook.MRGSFacebook;
import ru.pelraro.mrgservice.googlegames.MRGSGoogleGames;
import ru.pelraro.mrgservice.mygames.MRGSMyGames;
import ru.pelraro.mrgservice.vk.MRGSVK;
import standin.ServerStandIn;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class MRGServiceTest {
    private ServerStandIn server;

    @Before
    public void setUp() {
        server = ServerStandIn.start(new MRGSMap());
    }

    @After
    public void tearDown() throws Exception {
        TestHost.stop(server);
    }

    @Test
    public void startsFromTheExampleHostWithItsSettings() {
        // The example activity is launched as the host, and its settings start the SDK against
        // this test's server.
        ActivityController<ExampleActivity> example = TestHost.startExample(server);

        assertEquals("123", MRGSApplication.instance().getAppId());
        assertEquals(server.url(), MRGService.getMRGSHost().getMRGSHost());
        assertEquals("https://" + MRGService.getMRGSHost().getHost(), MRGService.getMRGSHost().getMRGSHost().replace("http://", "https://"));
        assertEquals(server.url() + "geo", MRGService.getMRGSHost().getGEO());
        assertSame(example.get(), MRGService.instance().getCurrentActivity());
        assertTrue(MRGService.instance()._isAppActive);
        // The anonymous subclass's initialiser reads the settings file written at start, showing
        // the host was saved to disk.
        assertEquals(server.url(), new MRGSSettings() {{ readSettingFile(example.get()); }}.getSettings().getString("host"));

        // The modules are initialised with the host's settings.
        assertNotNull(MRGSAdvertisingFactory.getMRGSAdvertising());
        assertEquals("1234567890", MRGSFacebook.getInstance().getAppSettings().getAppId());
        assertNotNull(MRGSGoogleGames.getInstance());
        assertNotNull(MRGSAmazon.getInstance());
        assertNotNull(MRGSVK.getInstance());
        assertNotNull(MRGSMyGames.getInstance());
    }

    @Test
    public void currentActivityAndForegroundFollowTheActivities() {
        ActivityController<ExampleActivity> example = TestHost.startExample(server);
        // A second activity that is set up becomes the current one.
        ActivityController<Activity> game = org.robolectric.Robolectric.buildActivity(Activity.class).setup();
        assertSame(game.get(), MRGService.instance().getCurrentActivity());

        example.pause().stop();
        // The app stays active while another activity is still started. It turns inactive only
        // once both are stopped.
        assertTrue(MRGService.instance()._isAppActive);
        game.pause().stop();
        assertFalse(MRGService.instance()._isAppActive);
        game.destroy();
        // Destroying the current activity clears it instead of keeping a stale reference.
        assertNull(MRGService.instance().getCurrentActivity());

        // Bringing the example back makes the app active again and makes the example current.
        example.start().resume();
        assertTrue(MRGService.instance()._isAppActive);
        assertSame(example.get(), MRGService.instance().getCurrentActivity());
    }

    @Test
    public void authInfoAndUserLoadBackAfterARestart() {
        TestHost.start(TestHost.settings(server));
        // Both storages are built with this application key, so saving and loading must use the
        // same one.
        String key = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS);
        // The expiry of 4,000,000,000 is beyond int range, so loading it back checks that the full
        // long is kept.
        MRGSAuthInfo info = new MRGSAuthInfo(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkMyGames, "token", "secret", 4_000_000_000L);
        info.setGrantedScopes(Arrays.asList("a", "b"));
        AuthInfoStorage.createMyGamesStorage(key).save(info);
        MRGSUser user = new MRGSUser(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkMyGames);
        user.setId("42");
        user.setName("nick", "Full Name", "Full", "Name", "");
        user.setAvatar("http://avatar");
        UserStorage.createMyGamesStorage(key).save(user);

        // A second start stands for a restart: the values must come back from the saved files.
        TestHost.start(TestHost.settings(server));
        MRGSAuthInfo loaded = AuthInfoStorage.createMyGamesStorage(key).load().get();
        assertEquals("token", loaded.accessToken());
        assertEquals("secret", loaded.tokenSecret());
        assertEquals(4_000_000_000L, loaded.expirationDate());
        assertEquals(Arrays.asList("a", "b"), loaded.getGrantedScopes());
        assertEquals(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkMyGames, loaded.socialId());
        MRGSUser loadedUser = UserStorage.createMyGamesStorage(key).load().get();
        // The whole user must be equal, and not only the fields checked below.
        assertEquals(user, loadedUser);
        assertEquals("Full Name", loadedUser.fullName());
        assertEquals(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkMyGames, loadedUser.socialId());
        assertEquals("http://avatar", loadedUser.getAvatarUrl());
    }

    @Test
    public void corruptOrMissingStorageLoadsEmpty() {
        TestHost.start(TestHost.settings(server));
        String key = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS);
        AuthInfoStorage storage = AuthInfoStorage.createAmazonStorage(key);
        // After clear there is no stored value, so load gives an empty optional.
        storage.clear();
        assertFalse(storage.load().isPresent());

        // Plain text or three stray bytes in the auth or user file must load as empty, and no
        // exception may be thrown.
        MRGSFileManager.writeFile("not a token at all".getBytes(), new File(MRGSFileManager.getAuthPath(), "amzn.dat"));
        assertFalse(storage.load().isPresent());
        MRGSFileManager.writeFile(new byte[]{1, 2, 3}, new File(MRGSFileManager.getAuthPath(), "mygames.user.dat"));
        assertFalse(UserStorage.createMyGamesStorage(key).load().isPresent());
    }
}
