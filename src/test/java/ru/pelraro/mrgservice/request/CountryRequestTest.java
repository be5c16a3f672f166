/*
 * Tests CountryRequest against ServerStandIn's /geo route after the example host is started.
 * request runs one request and waits until its callback fires, handing back the country, or null
 * when there is none.
 */
package ru.pelraro.mrgservice.request;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.TestHost;
import ru.pelraro.mrgservice.data.Country;
import standin.ServerStandIn;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class CountryRequestTest {
    private ServerStandIn server;

    @Before
    public void setUp() {
        MRGSMap data = new MRGSMap("country", "US");
        data.put("region", "CA");
        server = ServerStandIn.start(data);
        TestHost.startExample(server);
    }

    @After
    public void tearDown() throws Exception {
        TestHost.stop(server);
    }

    private Country[] request() throws Exception {
        final Country[] result = new Country[1];
        // A separate done flag is needed because the result itself may be null; one-element arrays
        // let the lambda write values a test can read back.
        final boolean[] done = new boolean[1];
        new CountryRequest(country -> {
            result[0] = country;
            done[0] = true;
        }).execute();
        TestHost.waitFor(() -> done[0]);
        return result;
    }

    @Test
    public void givesTheServersCountry() throws Exception {
        Country country = request()[0];
        assertEquals("US", country.country);
        assertEquals("CA", country.region);
        assertEquals(1, server.calls.stream().filter(call -> call.path.equals("/geo")).count());
    }

    @Test
    public void givesNullWhenTheServerFailsOrIsDown() throws Exception {
        // A 500 answer from /geo and then a stopped server both end in a null country instead of
        // an exception.
        server.route("/geo", call -> ServerStandIn.Answer.status(500, "down"));
        assertNull(request()[0]);
        TestHost.stop(server);
        assertNull(request()[0]);
    }
}
