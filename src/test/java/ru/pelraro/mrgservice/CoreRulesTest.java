/*
 * Checks rules of the SDK's core helpers against a local test server that is started fresh for
 * each test. The JSON tests cover parsing into MRGSMap and MRGSList, number typing, path lookup
 * and writing back to text. The encode tests cover keyed encoding and decoding. The
 * transfer-manager tests put a request into the sending buffer and wait until the delegate
 * registered for its action hears either the answer or a failure.
 */
package ru.pelraro.mrgservice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import standin.ServerStandIn;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {
    private ServerStandIn server;

    @Before
    public void setUp() {
        server = ServerStandIn.start(new MRGSMap());
        // The SDK is started with settings that point at this test's server, so sends from
        // MRGSTransferManager reach it.
        TestHost.start(TestHost.settings(server));
    }

    @After
    public void tearDown() throws Exception {
        TestHost.stop(server);
    }

    @Test
    public void jsonGoesToMapsAndListsWithIntegersAndBack() {
        // The input covers a small int, a number beyond int range, a fraction, a boolean, null, a
        // list mixing a map and an array, and maps nested two levels deep.
        MRGSMap map = MRGSJson.mapWithString("{\"a\":1,\"big\":12345678901,\"f\":1.5,\"ok\":true,\"n\":null,"
                + "\"list\":[{\"b\":\"x\"},[2]],\"map\":{\"c\":{\"d\":3}}}");
        // Numbers that fit in an int come back as Integer; 12345678901 exceeds 2147483647 and so
        // comes back as Long.
        assertEquals(1, map.get("a"));
        assertEquals(12345678901L, map.get("big"));
        assertEquals(1.5, map.get("f"));
        assertEquals(true, map.get("ok"));
        // A JSON null is read as a null value; it is not the string "null".
        assertNull(map.get("n"));
        MRGSList list = (MRGSList) map.get("list");
        assertEquals("x", ((MRGSMap) list.get(0)).get("b"));
        // A nested JSON array becomes a list, and it equals a plain list of Integer 2.
        assertEquals(Arrays.asList(2), list.get(1));
        assertEquals(3, map.getFromPath("map", "c", "d"));

        // Writing the map to text and parsing it again must give an equal map.
        MRGSMap back = MRGSJson.mapWithString(map.asJsonString());
        assertEquals(map, back);
        // Only a JSON object parses to a map. A top-level array, broken text or an empty string
        // gives null, and no exception.
        assertNull(MRGSJson.mapWithString("[1]"));
        assertNull(MRGSJson.mapWithString("{broken"));
        assertNull(MRGSJson.mapWithString(""));
        MRGSList written = new MRGSList();
        written.add("s");
        written.add(4L);
        // The Long 4 written out comes back as Integer 4, because it fits in an int. That is why
        // the expected list holds 4 and not 4L.
        assertEquals(Arrays.asList("s", 4), MRGSJson.listWithString(MRGSJson.stringWithList(written)));
    }

    @Test
    public void getFromPathIsNullWhenAStepIsMissing() {
        MRGSMap map = new MRGSMap("a", new MRGSMap("b", "leaf"));
        assertEquals("leaf", map.getFromPath("a", "b"));
        assertNull(map.getFromPath("a", "x"));
        assertNull(map.getFromPath("x", "b"));
        // Stepping past the leaf "leaf" into key "c" gives null, the same as a missing key.
        assertNull(map.getFromPath("a", "b", "c"));
        // The two-argument get returns the default when the key is absent.
        assertEquals("def", map.get("missing", "def"));
    }

    @Test
    public void encodeAndDecodeRoundTrip() {
        byte[] data = "secret data".getBytes();
        byte[] encoded = MRGS.encode(data, "key".getBytes());
        // Encoding must change the bytes, and with the same key it must be repeatable.
        assertFalse(Arrays.equals(data, encoded));
        assertArrayEquals(encoded, MRGS.encode(data, "key".getBytes()));
        assertArrayEquals(data, MRGS.decode(encoded, "key".getBytes(), false));
        // A wrong key, or input too short to be encoded data, makes decode return null instead of
        // garbage bytes.
        assertNull(MRGS.decode(encoded, "other key".getBytes(), false));
        assertNull(MRGS.decode(new byte[]{1, 2, 3}, "key".getBytes(), false));
    }

    @Test
    public void transferManagerRoutesTheAnswerToTheDelegateOfItsAction() throws Exception {
        // The server answers action "first" by echoing the posted "value" back under "echo".
        server.action("first", call -> ServerStandIn.Answer.json(new MRGSMap("echo", call.json().get("value"))));
        final String[] first = new String[1];
        final MRGSMap[] firstRequest = new MRGSMap[1];
        final boolean[] secondCalled = new boolean[1];
        MRGService.instance().registerTransferManagerDelegate("first", new Delegate() {
            @Override
            public void uploadFinished(String response, MRGSMap request) {
                firstRequest[0] = request;
                first[0] = response;
            }
        });
        MRGService.instance().registerTransferManagerDelegate("second", new Delegate() {
            @Override
            public void uploadFinished(String response, MRGSMap request) {
                secondCalled[0] = true;
            }
        });

        // GET carries the action that picks the delegate, POST carries the body the server reads,
        // and SENDING_PARAMS must come back in the request handed to the delegate.
        MRGSMap request = new MRGSMap("GET", new MRGSMap("action", "first"));
        request.put("POST", new MRGSMap("value", "hello"));
        request.put("SENDING_PARAMS", new MRGSMap("advertisingid", 1));
        MRGSTransferManager.addToSendingBuffer(request);

        TestHost.waitFor(() -> first[0] != null);
        assertEquals("hello", MRGSJson.mapWithString(first[0]).get("echo"));
        assertEquals(1, firstRequest[0].getFromPath("SENDING_PARAMS", "advertisingid"));
        // Exactly one call shows the request was sent once. The "second" delegate must stay silent
        // because only the action name routes the answer.
        assertEquals(1, server.calls("first").size());
        assertFalse(secondCalled[0]);
        // Server time is known only after an answer has been received.
        assertTrue(MRGService.instance().getServerTime() > 0);
    }

    @Test
    public void transferManagerReportsAFailureToTheDelegate() throws Exception {
        server.action("broken", call -> ServerStandIn.Answer.status(500, "no"));
        final MRGSMap[] errors = new MRGSMap[2];
        MRGService.instance().registerTransferManagerDelegate("broken", new Delegate() {
            @Override
            public void uploadFailed(MRGSMap error, String action, MRGSMap request) {
                errors[0] = error;
            }
        });
        MRGSTransferManager.addToSendingBuffer(new MRGSMap("GET", new MRGSMap("action", "broken")));
        TestHost.waitFor(() -> errors[0] != null);
        // The HTTP status of the failed answer reaches the delegate under "code".
        assertEquals(500, errors[0].get("code"));

        // With the server stopped, the next send cannot connect, so this checks that a connection
        // failure is reported too.
        TestHost.stop(server);
        MRGService.instance().registerTransferManagerDelegate("down", new Delegate() {
            @Override
            public void uploadFailed(MRGSMap error, String action, MRGSMap request) {
                errors[1] = error;
            }
        });
        MRGSTransferManager.addToSendingBuffer(new MRGSMap("GET", new MRGSMap("action", "down")));
        TestHost.waitFor(() -> errors[1] != null);
    }

    /**
     * A base class whose methods do nothing, so each test overrides only the callback it checks.
     */
    private static class Delegate implements MRGSTransferManager.MRGSTransferManagerDelegate {
        @Override
        public void uploadFinished(String response, MRGSMap request) {}

        @Override
        public void uploadFailed(MRGSMap error, String action, MRGSMap request) {}
    }
}
