/*
 * Builds the settings Bundle a game hands to MRGService and starts the SDK from an activity's
 * onCreate. The activity reads the server address from its intent. It first reroutes the VK SDK's
 * HTTP traffic to that address through vkApi, then passes settings(host) to MRGService.service, so
 * the VK calls and the SDK's configured URLs reach the same server. The host string is used both
 * as a URL parsed by OkHttp and as a prefix for the Facebook and MyGames URLs.
 */
package ru.pelraro.mrgservice.example;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.vk.api.sdk.VK;
import com.vk.api.sdk.VKApiConfig;
import com.vk.api.sdk.VKOkHttpProvider;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import ru.pelraro.mrgservice.MRGService;

/** The host's part: a game's activity that starts the SDK with its settings. */
public class ExampleActivity extends Activity {
    /**
     * Intent extra key carrying the server address; if the extra is missing, vkApi skips the
     * rerouting.
     */
    public static final String EXTRA_HOST = "host";

    /** The host's settings; every server address points at the given SDK server. */
    public static Bundle settings(String host) {
        Bundle settings = new Bundle();
        settings.putString("appId", "123");
        settings.putString("appSecret", "example-secret");
        settings.putString("host", host);
        settings.putString("billing", "google");
        Bundle options = new Bundle();
        options.putString("pushIcon", "mrgs_push_icon");
        settings.putBundle("options", options);
        settings.putBundle("moduleParams", new Bundle());
        Bundle sdk = new Bundle();
        Bundle facebook = new Bundle();
        facebook.putString("enable", "true");
        facebook.putString("appId", "1234567890");
        facebook.putString("graphUrl", host + "graph");
        sdk.putBundle("Facebook", facebook);
        Bundle vk = new Bundle();
        vk.putString("enable", "true");
        sdk.putBundle("VKontakte", vk);
        Bundle googleGames = new Bundle();
        googleGames.putString("enable", "true");
        googleGames.putString("appId", "123456789");
        sdk.putBundle("GoogleGames", googleGames);
        Bundle amazon = new Bundle();
        amazon.putString("enable", "true");
        sdk.putBundle("Amazon", amazon);
        Bundle myGames = new Bundle();
        myGames.putString("enable", "true");
        myGames.putString("clientId", "example-client");
        myGames.putString("oauthUrl", host + "oauth2");
        sdk.putBundle("MyGames", myGames);
        settings.putBundle("sdk", sdk);
        return settings;
    }

    /**
     * Starts the VK SDK, as its init provider does when a game's process starts, and points its HTTP
     * client (VK's API host and the upload servers it names) at the given server.
     */
    public static void vkApi(Context context, String server) {
        VK.initialize(context);
        // A null extra, or a string HttpUrl.parse rejects, ends here after VK has been
        // initialized, leaving VK's default config in place.
        final HttpUrl to = server != null ? HttpUrl.parse(server) : null;
        if (to == null) {
            return;
        }
        VKApiConfig config = VK.apiManager.getConfig();
        // Every other field is copied from the current config, so only the HTTP provider changes.
        VK.setConfig(config.copy(config.getContext(), config.getAppId(), config.getValidationHandler(), config.getDeviceId(),
                config.getVersion(), new VKOkHttpProvider() {
                    private volatile OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
                        Request request = chain.request();
                        HttpUrl url = request.url().newBuilder().scheme(to.scheme()).host(to.host()).port(to.port()).build();
                        return chain.proceed(request.newBuilder().url(url).build());
                    }).build();

                    @Override
                    public OkHttpClient getClient() {
                        return client;
                    }

                    @Override
                    public void updateClient(BuilderUpdateFunction update) {
                        // Rebuilding from the current client's builder carries the redirecting
                        // interceptor into the updated client; the field is volatile so other
                        // threads see the replaced client.
                        client = update.update(client.newBuilder()).build();
                    }
                }, config.getDefaultTimeoutMs(), config.getPostRequestsTimeout(), config.getLogger(), config.getAccessToken(),
                config.getSecret(), config.getLogFilterCredentials(), config.getCallsPerSecondLimit(), config.getHttpApiHost(), config.getLang()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String host = getIntent().getStringExtra(EXTRA_HOST);
        // The VK config is replaced before the SDK starts, so any VK request made from then on
        // uses the redirecting client.
        vkApi(this, host);
        MRGService.service(this, settings(host));
    }
}
