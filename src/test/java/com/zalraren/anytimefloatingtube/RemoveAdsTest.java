/*
 * Drives the RemoveAds purchase screen under Robolectric against the in-process
 * StoreBillingService, checking a cancelled buy, a paid buy and purchase data that cannot be
 * parsed. setUp registers a fresh store as the service bound for the billing bind intent. open
 * starts RemoveAds and drains its background tasks. buy clicks Buy, plays the store's purchase
 * screen and returns its answer through onActivityResult. Each test reads the stored purchase back
 * from the "rating" preferences, and the paid test also expects a later MainActivity to hide its
 * ad views.
 */
package com.zalraren.anytimefloatingtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import com.android.vending.billing.StoreBillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RemoveAdsTest {
    private Application app;
    private StoreBillingService store;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Robolectric hands this store object to any bindService call whose intent matches
        // BIND_ACTION in STORE_PACKAGE, so RemoveAds talks to the stub in-process. Because setUp
        // runs before each test, every test starts with a new store that owns nothing.
        store = new StoreBillingService(app);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(StoreBillingService.BIND_ACTION).setPackage(StoreBillingService.STORE_PACKAGE),
                new ComponentName(StoreBillingService.STORE_PACKAGE, StoreBillingService.class.getName()), store);
    }

    /** Opens RemoveAds, which binds the store and asks for owned purchases. */
    private RemoveAds open() throws Exception {
        RemoveAds removeAds = Robolectric.buildActivity(RemoveAds.class).setup().get();
        finishAsyncTasks();
        return removeAds;
    }

    /** Lets queued AsyncTasks run their background work, then their onPostExecute. */
    static void finishAsyncTasks() throws Exception {
        // Runs pending main-thread work first, so any task it hands to the serial executor is
        // queued ahead of the marker below.
        shadowOf(Looper.getMainLooper()).idle();
        final CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks one at a time in order, so this marker runs only after
        // every earlier task has finished its background work. The latch opening proves they are
        // done, and the 10-second limit stops a hang from blocking the test forever.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Each task's onPostExecute is posted to the main looper, so the looper is idled again to
        // run them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps Buy, lets the store's purchase screen answer, and hands its answer back as Android would. */
    private void buy(RemoveAds removeAds) throws Exception {
        removeAds.findViewById(R.id.buyItem).performClick();
        finishAsyncTasks();
        // Robolectric records startIntentSenderForResult instead of launching anything; the test
        // expects request code 1001 for the store's BUY_INTENT.
        ShadowActivity.IntentSenderRequest request = shadowOf(removeAds).getLastIntentSenderRequest();
        assertEquals(1001, request.requestCode);
        // Sending the PendingIntent records the store's purchase intent, carrying its sku extra,
        // as the application's next started activity.
        request.send();
        // The store turns that intent into its purchase screen's result, which is delivered with
        // the original request code, as Android does when that screen closes.
        Instrumentation.ActivityResult answer = store.purchaseScreenResult(shadowOf(app).getNextStartedActivity());
        shadowOf(removeAds).callOnActivityResult(request.requestCode, answer.getResultCode(), answer.getResultData());
    }

    private String purchase() {
        // Mode 0 is MODE_PRIVATE; an empty string means no purchase was stored.
        return app.getSharedPreferences("rating", 0).getString("rating_working", "");
    }

    @Test
    public void unpaidStoreRestoresNothingAndBuyIsCancelled() throws Exception {
        RemoveAds removeAds = open();
        assertFalse(removeAds.isFinishing());
        // With answerPaid left false, the store owns nothing when RemoveAds opens and answers
        // RESULT_CANCELED. Nothing is stored, and RemoveAds stays open.
        buy(removeAds);
        assertEquals("", purchase());
        assertFalse(removeAds.isFinishing());
    }

    @Test
    public void paidPurchaseIsStoredRestoredAndRemovesAds() throws Exception {
        // The purchase screen now answers RESULT_OK with purchase data, and the store keeps the
        // sku as owned, which the second open below relies on.
        store.setAnswerPaid(true);
        RemoveAds removeAds = open();
        buy(removeAds);
        assertFalse(purchase().isEmpty());
        assertEquals("Product Purchase Successful.", ShadowToast.getTextOfLatestToast());
        Intent restart = shadowOf(removeAds).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), restart.getComponent().getClassName());
        // Equality checks that FLAG_ACTIVITY_CLEAR_TOP is the only flag set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, restart.getFlags());
        assertTrue(removeAds.isFinishing());

        // The preferences are cleared but the same store still owns the sku, so a stored purchase
        // after reopening must come from getPurchases on open, not from storage.
        app.getSharedPreferences("rating", 0).edit().clear().commit();
        RemoveAds again = open();
        assertFalse(purchase().isEmpty());
        assertEquals(SplashScreen.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());

        // Advancing five seconds of main-looper time runs any work MainActivity posts with delays
        // up to that, before the ad views are checked.
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.GONE, main.findViewById(R.id.footer).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.noads).getVisibility());
    }

    @Test
    public void unreadablePurchaseDataAlerts() throws Exception {
        RemoveAds removeAds = open();
        // Skips buy and hands RemoveAds a RESULT_OK reply whose purchase data is not JSON. The
        // test expects a dialog and a toast, with nothing stored.
        shadowOf(removeAds).callOnActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", "not json"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Fail to parse purchase data.", ShadowToast.getTextOfLatestToast());
        assertEquals("", purchase());
    }
}
