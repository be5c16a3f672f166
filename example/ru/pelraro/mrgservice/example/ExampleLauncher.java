/*
 * Starts a local server seeded with location and agreement data and launches ExampleActivity
 * pointed at it through the intent extra. It then pumps the main looper for about a second so
 * results posted back from background threads get handled. Finally it prints the calls the server
 * recorded and stops it.
 */
package ru.pelraro.mrgservice.example;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import ru.pelraro.mrgservice.MRGSMap;
import standin.ServerStandIn;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** Runs the example host under Robolectric against the SDK-server stand-in and prints what the SDK logs. */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {
    @Test
    public void run() throws Exception {
        // Sends android.util.Log output produced under Robolectric to the console.
        ShadowLog.stream = System.out;
        MRGSMap data = new MRGSMap("country", "US");
        data.put("region", "CA");
        data.put("gdprVersion", 1600000000);
        data.put("gdprDate", 1600000100);
        ServerStandIn server = ServerStandIn.start(data);
        System.out.println("SDK server stand-in at " + server.url());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                .putExtra(ExampleActivity.EXTRA_HOST, server.url());
        Robolectric.buildActivity(ExampleActivity.class, intent).setup();
        // 50 rounds of idling plus a 20 ms sleep give roughly one second for background requests
        // to finish and post their results.
        for (int i = 0; i < 50; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println("The stand-in received: " + server.calls);
        server.stop();
    }
}
