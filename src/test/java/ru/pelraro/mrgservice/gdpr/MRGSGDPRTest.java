/*
 * Checks how the GDPR agreement version sent by the server is stored and agreed to, and how the
 * GDPR request reaches the server. Each test seeds the test server with a version and date and
 * starts the host. It reads the stored server version through VersionHandler and the agreed
 * version through the MRGSGDPR factory. Where nothing observable changes, waitForTransferManager
 * sends a ping and waits for its delegate before the test asserts.
 */
package ru.pelraro.mrgservice.gdpr;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.pelraro.mrgservice.MRGSGDPR;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSTransferManager;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.TestHost;
import standin.ServerStandIn;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class MRGSGDPRTest {
    private ServerStandIn server;

    @After
    public void tearDown() throws Exception {
        TestHost.stop(server);
    }

    private ServerStandIn serverWithVersion(Object version, Object date) {
        MRGSMap data = new MRGSMap("gdprVersion", version);
        data.put("gdprDate", date);
        // The server is kept in the field so that tearDown stops it.
        return server = ServerStandIn.start(data);
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static int agreedVersion() {
        return MRGSGDPR.MRGSGDPRFactory.getMRGSGDPR().getAgreedVersion();
    }

    private static int serverVersion() {
        return new VersionHandler(context()).getAgreementVersion();
    }

    /** Waits until the transfer manager has handled every request sent so far. */
    private static void waitForTransferManager() throws Exception {
        final AtomicBoolean done = new AtomicBoolean();
        // Delegate for the ping action; success and failure both count as done.
        MRGService.instance().registerTransferManagerDelegate("ping", new MRGSTransferManager.MRGSTransferManagerDelegate() {
            @Override
            public void uploadFinished(String response, MRGSMap request) {
                done.set(true);
            }

            @Override
            public void uploadFailed(MRGSMap error, String action, MRGSMap request) {
                done.set(true);
            }
        });
        // A GET request whose action is ping.
        MRGSTransferManager.addToSendingBuffer(new MRGSMap("GET", new MRGSMap("action", "ping")));
        TestHost.waitFor(done::get);
    }

    @Test
    public void serverVersionAndDateAreStoredAndTheFirstStartAgreesToThem() throws Exception {
        TestHost.startExample(serverWithVersion(1600000000, 1600000100));
        // The first start agrees to the version the server sent.
        TestHost.waitFor(() -> agreedVersion() == 1600000000);

        assertEquals(1600000000, serverVersion());
        assertEquals(1600000100, new VersionHandler(context()).getGDPRTime());
        // The version was fetched exactly once.
        assertEquals(1, server.calls(MRGSGDPRImpl.VERSION_ACTION).size());
        // The agreement goes to the server with the GDPR request.
        TestHost.waitFor(() -> server.calls.stream().anyMatch(call -> "/gdpr".equals(call.path)
                && "1600000000".equals(call.query.get("version")) && "123".equals(call.query.get("appId"))));
    }

    @Test
    public void aLaterStartKeepsTheAgreedVersion() throws Exception {
        TestHost.startExample(serverWithVersion(1600000000, 1600000100));
        TestHost.waitFor(() -> agreedVersion() == 1600000000);

        // After the server data changes and the host restarts, the stored server version is
        // updated but the agreed one is not.
        server.data.put("gdprVersion", 1700000000);
        TestHost.start(TestHost.settings(server));
        TestHost.waitFor(() -> serverVersion() == 1700000000);

        assertEquals(1600000000, agreedVersion());
    }

    @Test
    public void versionComesAsStringOrNumberAndABadValueKeepsTheStoredOne() throws Exception {
        // A string that is no number: nothing is stored, and the first start still waits for a version.
        TestHost.startExample(serverWithVersion("v2", 1600000100));
        waitForTransferManager();
        // A version string that is not a number leaves the default stored and nothing agreed,
        // which reads as 0.
        assertEquals(VersionHandler.CURRENT_AGREEMENT_DEFAULT_VERSION, serverVersion());
        assertEquals(0, agreedVersion());

        // A value of another type keeps the stored version, which the first start agrees to.
        server.data.put("gdprVersion", true);
        TestHost.start(TestHost.settings(server));
        waitForTransferManager();
        assertEquals(VersionHandler.CURRENT_AGREEMENT_DEFAULT_VERSION, serverVersion());
        // A boolean version keeps the stored default, and this start agrees to it.
        assertEquals(VersionHandler.CURRENT_AGREEMENT_DEFAULT_VERSION, agreedVersion());

        // A numeric string is accepted as a version.
        server.data.put("gdprVersion", "1700000000");
        TestHost.start(TestHost.settings(server));
        TestHost.waitFor(() -> serverVersion() == 1700000000);
    }

    @Test
    public void gdprRequestReachesTheServerAndItsListenerHearsTheOutcome() throws Exception {
        server = ServerStandIn.start(new MRGSMap());
        TestHost.startExample(server);
        final List<Boolean> results = new CopyOnWriteArrayList<>();

        // Sends the request with appId 123 and records the boolean the listener receives.
        new OpenGDPRRequest(results::add).execute(new MRGSMap("appId", "123"));
        TestHost.waitFor(() -> results.size() == 1);
        assertTrue(results.get(0));
        // The last logged call is the request just sent.
        ServerStandIn.Call call = server.calls.get(server.calls.size() - 1);
        assertEquals("POST /gdpr", call.method + " " + call.path);
        assertEquals("123", call.query.get("appId"));

        // The server refuses a request without parameters.
        new OpenGDPRRequest(results::add).execute(null);
        TestHost.waitFor(() -> results.size() == 2);
        assertFalse(results.get(1));
    }
}
