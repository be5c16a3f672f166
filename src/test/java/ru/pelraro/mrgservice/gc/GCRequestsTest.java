/*
 * Checks that the game-center show, campaign-begin, campaign-show and click requests are sent by
 * the transfer manager and reach the server under their actions with the ids given. The test
 * server starts empty as a field and the example host is started on it. Requests are queued
 * through the sending buffer, and sent() waits for one call per action before reading its JSON
 * body.
 */
package ru.pelraro.mrgservice.gc;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSTransferManager;
import ru.pelraro.mrgservice.TestHost;
import ru.pelraro.mrgservice.gc.requests.GCCampaignBeginRequest;
import ru.pelraro.mrgservice.gc.requests.GCCampaignCompleteRequest;
import ru.pelraro.mrgservice.gc.requests.GCClickAction;
import ru.pelraro.mrgservice.gc.requests.GCShowRequest;
import standin.ServerStandIn;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class GCRequestsTest {
    private final ServerStandIn server = ServerStandIn.start(new MRGSMap());

    @After
    public void tearDown() throws Exception {
        TestHost.stop(server);
    }

    private MRGSMap sent(String action) throws Exception {
        // Waits until the action has been logged exactly once, then reads the body of that call.
        TestHost.waitFor(() -> server.calls(action).size() == 1);
        return server.calls(action).get(0).json();
    }

    @Test
    public void gameCenterRequestsReachTheServerWithTheirIds() throws Exception {
        TestHost.startExample(server);
        MRGSMap click = GCClickAction.createRequest("c3", "user1", "device1");
        // The click request asks to be sent at once through its sending params.
        assertEquals(true, click.getFromPath("SENDING_PARAMS", "SEND_NOW"));

        MRGSTransferManager.addToSendingBuffer(GCShowRequest.createRequest("gc1"));
        MRGSTransferManager.addToSendingBuffer(GCCampaignBeginRequest.createRequest("c1"));
        MRGSTransferManager.addToSendingBuffer(GCCampaignCompleteRequest.createRequest("c2"));
        MRGSTransferManager.addToSendingBuffer(click);

        assertEquals("gc1", sent("iuas_show_gamecenter").get("gamecenter_id"));
        assertEquals("c1", sent("iuas_begin_campaign").get("campaign_id"));
        assertEquals("c2", sent("iuas_show_campaign").get("campaign_id"));
        MRGSMap clickBody = sent("iuas_click_campaign");
        assertEquals("c3", clickBody.get("campaign_id"));
        // The user and device ids travel as oldUserId and oldOpenUdid.
        assertEquals("user1", clickBody.get("oldUserId"));
        assertEquals("device1", clickBody.get("oldOpenUdid"));
    }
}
