/*
 * Drives the Google Play billing path end to end against a local store (PlayStoreStandIn) and a
 * local MRGS server. Each test sets how checkout answers, buys through a BillingRecorder and waits
 * for its text events. It then checks which receipts reached the server and what the store still
 * owns. A purchase stays owned until the server has checked it. After the check, a consumable is
 * consumed and so disappears from owned, while a subscription is acknowledged and stays.
 */
package ru.pelraro.mrgservice;

import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PlayStoreStandIn;
import com.android.billingclient.api.PlayStoreStandIn.Answer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.ServerStandIn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GoogleBillingTest {
    private ServerStandIn server;

    @Before
    public void setUp() throws Exception {
        server = ServerStandIn.start(new MRGSMap());
        // The store opens with the three-product catalogue before any recorder connects to it.
        PlayStoreStandIn.open(BillingRecorder.CATALOGUE);
    }

    @After
    public void tearDown() throws Exception {
        TestHost.stop(server);
    }

    private BillingRecorder start() throws Exception {
        // Building the recorder starts the SDK with store "google". Products must be loaded before
        // buyItem can find them.
        BillingRecorder recorder = new BillingRecorder("google", server);
        recorder.loadProducts();
        return recorder;
    }

    /**
     * Lists the skus the store still owns, each followed by " acknowledged" once acknowledged.
     * Consumed purchases are no longer listed.
     */
    private static List<String> owned() {
        List<String> skus = new ArrayList<>();
        for (Purchase purchase : PlayStoreStandIn.owned()) {
            skus.add(purchase.getSku() + (purchase.isAcknowledged() ? " acknowledged" : ""));
        }
        return skus;
    }

    @Test
    public void storeIsAvailableOnceConnected() throws Exception {
        BillingRecorder recorder = new BillingRecorder("google", server);
        // The store name "google" selects the MRGSGoogleBillingV2 implementation.
        assertTrue(recorder.billing instanceof MRGSGoogleBillingV2);
        // Availability turns true only after the store connection is made, so the test polls for
        // it.
        TestHost.waitFor(() -> recorder.billing.isBillingAvailable(recorder.activity));
    }

    @Test
    public void loadsProductDetailsAndReportsUnknownIdsAsInvalid() throws Exception {
        BillingRecorder recorder = start();

        // Of the four requested ids, the catalogue knows three. The fourth, "unknown", is reported
        // as invalid.
        assertEquals(Collections.singletonList("unknown"), recorder.products.getInvalidItems());
        assertEquals(3, recorder.products.getValidItems().size());
        recorder.waitFor("loaded 3");
        MRGSPurchaseItem coins = recorder.billing.getProductInfo("coins");
        assertEquals("$0.99", coins.price);
        // The catalogue's "inapp" type is exposed as "cons" and "subs" stays "subs".
        assertEquals("cons", coins.getType());
        assertEquals("subs", recorder.billing.getProductInfo("vip").getType());
    }

    @Test
    public void buyingEndsUnpaid() throws Exception {
        BillingRecorder recorder = start();
        // No checkout answer has been set, so the purchase ends as cancelled.
        recorder.billing.buyItem("coins");

        recorder.waitFor("cancelled coins");
        recorder.waitFor("fail coins");
        // Nothing was paid, so no receipt goes to the server and the store owns nothing.
        assertTrue(server.calls("BankCheckReceipt").isEmpty());
        assertTrue(owned().isEmpty());
    }

    @Test
    public void paidPurchaseIsCheckedThenConsumedOrAcknowledged() throws Exception {
        BillingRecorder recorder = start();
        // From here on every checkout is paid.
        PlayStoreStandIn.setCheckout(details -> Answer.PAID);

        recorder.billing.buyItem("coins");
        recorder.waitFor("success coins");
        recorder.waitFor("complete coins");
        MRGSMap check = server.calls("BankCheckReceipt").get(0).json();
        assertEquals("google", check.get("billing"));
        assertEquals("player1", check.get("userId"));
        // The catalogue price "$0.99" reaches the receipt check as "0.99".
        assertEquals("0.99", check.getFromPath("product", "price"));
        // Once checked, coins is consumed and no longer owned.
        assertTrue(owned().isEmpty());

        recorder.billing.buyItem("vip");
        recorder.waitFor("success vip");
        // The subscription is acknowledged and not consumed, so it stays owned.
        assertEquals(Collections.singletonList("vip acknowledged"), owned());
    }

    @Test
    public void restoreSendsAgainWhatTheServerDidNotCheck() throws Exception {
        // A server started and then stopped leaves an address that nothing answers, so receipt
        // checks fail to connect.
        ServerStandIn down = ServerStandIn.start(null);
        down.stop();
        BillingRecorder offline = new BillingRecorder("google", down);
        offline.loadProducts();
        PlayStoreStandIn.setCheckout(details -> Answer.PAID);
        offline.billing.buyItem("coins");
        // An unreachable server leaves validation pending, and the purchase stays owned.
        offline.waitFor("failed coins " + MRGSBillingError.ValidationIsPending_ServerUnreachable);
        assertEquals(Collections.singletonList("coins"), owned());

        // A second recorder with a working server restores. The unchecked coins purchase is sent
        // again, checked, reported as success and then consumed.
        BillingRecorder recorder = start();
        recorder.billing.restoreTransaction();
        recorder.waitFor("success coins");
        recorder.waitFor("restored");
        assertTrue(owned().isEmpty());
    }

    @Test
    public void subscriptionChangeReplacesTheOldOne() throws Exception {
        BillingRecorder recorder = start();
        PlayStoreStandIn.setCheckout(details -> Answer.PAID);
        recorder.billing.buyItem("vip");
        recorder.waitFor("success vip");

        // The arguments are the new sku, the old sku, and "upgrade".
        recorder.billing.changeItem("vip_gold", "vip", "upgrade");
        recorder.waitFor("success vip_gold");
        // After the change only the new subscription is owned, and it is acknowledged.
        assertEquals(Collections.singletonList("vip_gold acknowledged"), owned());
    }

    @Test
    public void redeemingAPromoCodeOpensItsPage() throws Exception {
        BillingRecorder recorder = start();
        recorder.billing.redeemPromoCode("SPRING");

        Intent page = shadowOf(recorder.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // Redeeming opens a view intent on Play's redeem page, with the code as a query parameter.
        assertEquals("https://play.google.com/redeem?code=SPRING", page.getDataString());
    }

    @Test
    public void pendingPurchaseWaitsWithoutAServerCheck() throws Exception {
        BillingRecorder recorder = start();
        // A pending checkout reaches both the plain delegate and the extended delegate. No receipt
        // check is made until payment completes.
        PlayStoreStandIn.setCheckout(details -> Answer.PENDING);
        recorder.billing.buyItem("coins");

        recorder.waitFor("pending coins");
        recorder.waitFor("pendingEx coins");
        assertTrue(server.calls("BankCheckReceipt").isEmpty());
    }

    @Test
    public void declinedPaymentFailsAndSendsThePayLog() throws Exception {
        BillingRecorder recorder = start();
        // A declined payment is reported with the store's ERROR response code. The failure is also
        // sent to the server as a pay log.
        PlayStoreStandIn.setCheckout(details -> Answer.ERROR);
        recorder.billing.buyItem("coins");

        recorder.waitFor("failed coins " + BillingClient.BillingResponseCode.ERROR);
        recorder.waitFor("fail coins");
        TestHost.waitFor(() -> !server.calls("BankPayLog").isEmpty());
        assertEquals("payment declined", server.calls("BankPayLog").get(0).json().get("error"));
        assertFalse(recorder.events.contains("success coins"));
    }

    @Test
    public void receiptTheServerRejectsIsNeitherConsumedNorASuccess() throws Exception {
        BillingRecorder recorder = start();
        // The purchase is built by hand with "forged" as its signature. It is fed straight to
        // onPurchasesUpdated, so it never goes through checkout.
        Purchase forged = new Purchase("{orderId:'GPA.1', productId:'coins', purchaseState:1, purchaseToken:'t1'}", "forged");
        MRGSGoogleBillingV2.instance().onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK, ""), Collections.singletonList(forged));

        // The receipt is checked once and its rejection comes back as
        // ValidationFailed_PurchaseIsInvalid. The purchase is not reported as a success.
        recorder.waitFor("failed coins " + MRGSBillingError.ValidationFailed_PurchaseIsInvalid);
        recorder.waitFor("fail coins");
        assertEquals(1, server.calls("BankCheckReceipt").size());
        assertFalse(recorder.events.contains("success coins"));
    }
}
