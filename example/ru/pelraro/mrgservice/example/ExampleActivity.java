package ru.pelraro.mrgservice.example;

import android.app.Activity;
import android.os.Bundle;

import ru.pelraro.mrgservice.MRGService;

/** The host's part: a game's activity that starts the SDK with its settings. */
public class ExampleActivity extends Activity {
    public static final String EXTRA_HOST = "host";

    /** The host's settings; every server address points at the given SDK server. */
    public static Bundle settings(String host) {
        Bundle settings = new Bundle();
        settings.putString("appId", "123");
        settings.putString("appSecret", "example-secret");
        settings.putString("host", host);
        settings.putString("billing", "google");
        settings.putBundle("options", new Bundle());
        settings.putBundle("moduleParams", new Bundle());
        Bundle sdk = new Bundle();
        Bundle googleGames = new Bundle();
        googleGames.putString("enable", "true");
        googleGames.putString("appId", "123456789");
        sdk.putBundle("GoogleGames", googleGames);
        Bundle amazon = new Bundle();
        amazon.putString("enable", "true");
        sdk.putBundle("Amazon", amazon);
        settings.putBundle("sdk", sdk);
        return settings;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MRGService.service(this, settings(getIntent().getStringExtra(EXTRA_HOST)));
    }
}
