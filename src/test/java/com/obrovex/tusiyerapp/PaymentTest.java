/*
 * Drives MainActivity's payment path end to end: a Dart helper calls the PAYMENT channel,
 * paymentHandler buys through BillingClient and checks the purchase with the local
 * VerificationServer, and progress codes arrive on odemestream into progress. Each test launches,
 * sets with setNextFlowPaid how the next flow ends, and makes the call. It then runs the main
 * looper so posted callbacks and the server's reply land before it asserts.
 */
package com.obrovex.tusiyerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.function.BooleanSupplier;

import server.VerificationServer;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    private static final String PAYMENT = "com.obrovex.obrovex/odememethod";
    private static final String MONTH = "obrovex_premium_01_ay";

    /**
     * JUnit makes a new instance per test, so each test has its own server, which close stops.
     */
    private final VerificationServer server = new VerificationServer();
    private MainActivity activity;
    /**
     * Every launch reassigns this, so it then holds only the newest screen's events.
     */
    private List<Object> progress;

    public PaymentTest() throws Exception {
    }

    /** Opens the screen with verification pointed at the local server, and listens on the odeme stream. */
    private Dart launch() {
        // Only create has run here; verifyUrl and the listener are set before start and resume, so
        // calls made during those steps reach the local server and get recorded.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        activity.paymentHandler.verifyUrl = server.url();
        Dart dart = new Dart(activity.getFlutterEngine().getDartExecutor());
        progress = dart.listen("odemestream");
        controller.start().resume();
        return dart;
    }

    /**
     * BillingClient keeps owned purchases in static state, so a fresh client sees what the
     * activity bought and did not consume.
     */
    private static List<Purchase> owned() {
        return BillingClient.newBuilder(RuntimeEnvironment.getApplication()).build().queryPurchases("inapp").getPurchasesList();
    }

    /** Runs the main looper until the condition holds, for the verification's round trip. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 rounds of 50 ms; on timeout it returns quietly and the next assert fails.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @After
    public void close() {
        server.stop();
    }

    @Test
    public void aPaidPurchaseIsVerifiedAndConsumed() throws Exception {
        Dart dart = launch();
        BillingClient.setNextFlowPaid(true);
        // With "secret" last, the purchase is verified and consumed; the refused test leaves this
        // argument empty.
        dart.call(PAYMENT, "odeme", "odeme_id", MONTH, "token", "secret");
        await(() -> progress.size() == 2);
        assertEquals(List.of(0, 1), progress);
        assertTrue(owned().isEmpty());
    }

    @Test
    public void anUnpaidFlowGivesTwo() {
        Dart dart = launch();
        dart.call(PAYMENT, "odeme", "odeme_id", MONTH, "token", "secret");
        // There is no server round trip here, so one idle delivers the cancelled flow.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(2), progress);
    }

    @Test
    public void aRefusedPurchaseStaysOwnedUntilTheNextConnectionVerifiesIt() throws Exception {
        Dart dart = launch();
        BillingClient.setNextFlowPaid(true);
        dart.call(PAYMENT, "odeme", "odeme_id", MONTH, "token", "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(0), progress);
        // Waiting and idling again shows that no 1 follows once verification refuses.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(0), progress);
        assertEquals(MONTH, owned().get(0).getSku());

        // A later sign-in saved a token; the next screen's billing connection restores the purchase.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("yetkilendirmetokeni", "secret").apply();
        // This launch makes no channel call, so the 1 that arrives comes from the purchase left
        // owned.
        launch();
        await(() -> !progress.isEmpty());
        assertEquals(List.of(1), progress);
        assertTrue(owned().isEmpty());
    }

    @Test
    public void anUnknownProductIsQueriedOnceAndNotLaunched() {
        Dart dart = launch();
        dart.call(PAYMENT, "odeme", "odeme_id", "obrovex_premium_99_ay", "token", "secret");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(8, activity.paymentHandler.productIds.size());
        assertTrue(progress.isEmpty());
    }
}
