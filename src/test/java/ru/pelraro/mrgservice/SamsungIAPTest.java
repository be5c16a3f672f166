/*
 * Tests the "samsung" billing path: BillingRecorder builds the billing object, loads products from
 * BillingRecorder.CATALOGUE and records delegate calls as event strings that waitFor matches.
 * setUp opens the Galaxy Store catalogue and starts an empty ServerStandIn before each test, and
 * tearDown stops it through TestHost.stop once the transfer manager's sender has drained.
 * GalaxyStoreStandIn.setCheckout decides how a purchase is answered. A server-side receipt check
 * shows up as a "BankCheckReceipt" call recorded by the server.
 */
package ru.pelraro.mrgservice;

import com.samsung.android.sdk.iap.lib.helper.GalaxyStoreStandIn;
import com.samsung.android.sdk.iap.lib.helper.GalaxyStoreStandIn.Answer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ServerStandIn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

@RunWith(RobolectricTestRunner.class)
public class SamsungIAPTest {
    private ServerStandIn server;

    @Before
    public void setUp() throws Exception {
        server = ServerStandIn.start(new MRGSMap());
        GalaxyStoreStandIn.open(BillingRecorder.CATALOGUE);
    }

    @After
    public void tearDown() throws Exception {
        TestHost.stop(server);
    }

    /**
     * Loads the products first, so getProductInfo and buyItem have the catalogue to work from.
     */
    private BillingRecorder start() throws Exception {
        BillingRecorder recorder = new BillingRecorder("samsung", server);
        recorder.loadProducts();
        return recorder;
    }

    @Test
    public void storeIsAvailable() {
        BillingRecorder recorder = new BillingRecorder("samsung", server);
        assertTrue(recorder.billing instanceof MRGSSamsungIAP);
        assertTrue(recorder.billing.isBillingAvailable(recorder.activity));
    }

    @Test
    public void loadsTheStoresProducts() throws Exception {
        BillingRecorder recorder = start();

        // The catalogue gives three valid items. A product id it lacks, such as "unknown", gives
        // null from getProductInfo.
        assertEquals(3, recorder.products.getValidItems().size());
        recorder.waitFor("loaded 3");
        MRGSPurchaseItem coins = recorder.billing.getProductInfo("coins");
        // The price comes as a string in micros: 990000 micros is 0.99 of the currency unit.
        assertEquals("990000", coins.getPriceMicros());
        assertEquals("cons", coins.getType());
        assertEquals("subs", recorder.billing.getProductInfo("vip").getType());
        assertNull(recorder.billing.getProductInfo("unknown"));
    }

    @Test
    public void buyingEndsUnpaid() throws Exception {
        BillingRecorder recorder = start();
        // With no checkout set, the purchase ends with "cancelled" and then "fail", and no receipt
        // reaches the server.
        recorder.billing.buyItem("coins");

        recorder.waitFor("cancelled coins");
        recorder.waitFor("fail coins");
        assertTrue(server.calls("BankCheckReceipt").isEmpty());
    }

    @Test
    public void paidPurchaseIsCheckedThenConsumed() throws Exception {
        BillingRecorder recorder = start();
        GalaxyStoreStandIn.setCheckout(product -> Answer.PAID);
        // The third argument is the developer payload, which the receipt check carries as
        // "developerPayload".
        recorder.billing.buyItem("coins", "cons", "chest-7");

        recorder.waitFor("success coins");
        recorder.waitFor("complete coins");
        MRGSMap check = server.calls("BankCheckReceipt").get(0).json();
        assertEquals("samsung", check.get("billing"));
        assertEquals("chest-7", check.get("developerPayload"));
        // The purchase leaves the store's owned list only once it is consumed, and that happens
        // after the server check.
        TestHost.waitFor(() -> GalaxyStoreStandIn.owned().isEmpty());
    }

    @Test
    public void restoreSendsAgainWhatTheServerDidNotCheck() throws Exception {
        // A server that is started and then stopped gives a URL that nobody answers, so the check
        // fails as ServerUnreachable and the purchase stays owned.
        ServerStandIn down = ServerStandIn.start(null);
        down.stop();
        BillingRecorder offline = new BillingRecorder("samsung", down);
        offline.loadProducts();
        GalaxyStoreStandIn.setCheckout(product -> Answer.PAID);
        offline.billing.buyItem("coins");
        offline.waitFor("failed coins " + MRGSBillingError.ValidationIsPending_ServerUnreachable);
        assertEquals(1, GalaxyStoreStandIn.owned().size());

        // A second recorder talks to the live server; restoreTransaction sends the still-owned
        // coins again, and they are then consumed.
        BillingRecorder recorder = start();
        recorder.billing.restoreTransaction();
        recorder.waitFor("success coins");
        TestHost.waitFor(() -> GalaxyStoreStandIn.owned().isEmpty());
    }

    @Test
    public void theMockStoreAnswersNothingAndBreaksNothing() throws Exception {
        // With the "mock" billing, every call below must do nothing: no events, no products and no
        // receipt calls.
        BillingRecorder recorder = new BillingRecorder("mock", server);
        assertFalse(recorder.billing.isBillingAvailable(recorder.activity));
        assertNull(recorder.billing.getBillingName());
        recorder.billing.getProductsInfoWithTypes(new java.util.ArrayList<>());
        recorder.billing.buyItem("coins");
        recorder.billing.restoreTransaction();
        // The sleep and the looper idle give background work and main-thread posts time to surface
        // before the assertions.
        Thread.sleep(200);
        shadowOf(getMainLooper()).idle();

        assertTrue(recorder.events.isEmpty());
        assertNull(recorder.products);
        assertTrue(server.calls("BankCheckReceipt").isEmpty());
    }
}
