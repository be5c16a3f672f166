package ru.pelraro.mrgservice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import ru.pelraro.mrgservice.example.ExampleActivity;
import standin.ServerStandIn;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the SDK as the example host does, against a fresh SDK-server stand-in. */
public final class TestHost {
    private TestHost() {}

    /** The example host's settings, pointed at the stand-in. */
    public static Bundle settings(ServerStandIn server) {
        return ExampleActivity.settings(server.url());
    }

    /** Starts the SDK from an application context with these settings (a restart when called again). */
    public static MRGService start(Bundle settings) {
        ExampleActivity.vkApi(RuntimeEnvironment.getApplication(), settings.getString("host"));
        return MRGService.service(RuntimeEnvironment.getApplication(), settings);
    }

    /** Starts the example host's activity, which starts the SDK; the activity is resumed. */
    public static ActivityController<ExampleActivity> startExample(ServerStandIn server) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                .putExtra(ExampleActivity.EXTRA_HOST, server.url());
        return Robolectric.buildActivity(ExampleActivity.class, intent).setup();
    }

    /** An activity of the game's, started and resumed. */
    public static Activity gameActivity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Stops the stand-in once the transfer manager has sent what it holds. A server stopped while it
     * accepts a connection can leave that connection open and unanswered, and the manager's one sender
     * thread, which every later test shares, would wait out its 30 s read timeout.
     */
    public static void stop(ServerStandIn server) throws Exception {
        Field sender = MRGSTransferManager.class.getDeclaredField("sender");
        sender.setAccessible(true);
        ((ExecutorService) sender.get(null)).submit(() -> { }).get();
        server.stop();
    }

    /** Runs the UI thread and waits, up to 10 s, until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        assertTrue("condition not met in 10 s", condition.call());
    }
}
