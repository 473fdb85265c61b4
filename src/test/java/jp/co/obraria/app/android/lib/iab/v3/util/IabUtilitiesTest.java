/*
 * Drives the in-app billing utilities through a whole purchase under Robolectric. start registers
 * a recording listener and initiates the utilities, and buyThroughStore buys from a plain activity
 * and runs the store's purchase screen on the Intent that was started. The test then hands that
 * screen's result back through handleInAppResult. settle pumps the main looper in 10 ms rounds so
 * work from background threads can finish. The test then checks that nothing reached the listener
 * or the saved transactions while the store still lists the purchase as owned.
 */
package jp.co.obraria.app.android.lib.iab.v3.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.BillingService;
import com.android.vending.billing.PurchaseActivity;
import com.android.vending.billing.StoreSwitch;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class IabUtilitiesTest {

    private static final int RC_REQUEST = 1001;   // iab_RC_REQUEST in billing.xml

    private final Context context = RuntimeEnvironment.getApplication();
    private final IabUtilities utilities = IabUtilities.getUtilitiesObj();
    /** "sku/step" of every purchase handed to the app's listener. */
    private final List<String> returned = new CopyOnWriteArrayList<String>();

    /**
     * Runs after every test, even a failed one, so the utilities are ended and the store switch
     * goes back to null before the next test.
     */
    @After
    public void tearDown() {
        utilities.destory();
        StoreSwitch.setPaid(null);
    }

    @Test
    public void purchaseWhoseSignatureFailsIsRefusedByFlowAndInventory() throws Exception {
        // Puts the store in paid mode with a signature that the test expects the purchase check to
        // refuse.
        StoreSwitch.setPaid(Base64.encodeToString(new byte[256], Base64.NO_WRAP));
        Intent[] answer = buyThroughStore("point_100", "bid-2");
        // The purchase screen itself ends with RESULT_OK, so any refusal has to come from the
        // utilities and not from the store.
        assertEquals(Activity.RESULT_OK, answer[0].getIntExtra("resultCode", 0));

        // Feeds the screen's result back as the activity would receive it, with the same request
        // code the buy used.
        utilities.handleInAppResult(RC_REQUEST, Activity.RESULT_OK, answer[1]);
        // the inventory queries after the result find the owned purchase and leave it out
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // The condition never holds, so this always runs all 30 rounds (about 300 ms of sleeps)
        // for background threads to finish.
        settle(() -> false, 30);

        assertTrue(returned.isEmpty());
        assertTrue(PurchaseManager.getAllTransaction(context).isEmpty());
        // The purchase was never consumed, so the store still lists exactly one owned inapp item.
        assertEquals(1, BillingService.getPurchases(context.getPackageName(), "inapp")
                .getStringArrayList(BillingService.INAPP_PURCHASE_DATA_LIST).size());
    }

    /** Initiates the utilities with a listener recording into returned and waits for setup. */
    private void start() throws InterruptedException {
        // Each callback records "sku/status", and subscriptions record the sku list, so the
        // assertions see every delivery. A null non-consumable purchase records nothing.
        utilities.setResultReturnedListener(new IabUtilities.OnResultReturnedListener() {
            public void OnItemsReturned(Purchase purchase, String myStatus) {
                returned.add(purchase.getSku() + "/" + myStatus);
            }

            public void OnSubscriptionReturned(ArrayList<String> skus, ArrayList<String> tokens,
                    ArrayList<String> payloads, ArrayList<String> states) {
                returned.add(skus + "/subscription");
            }

            public void OnNonConsumableItemsReturned(Purchase purchase, String myStatus) {
                if (purchase != null) returned.add(purchase.getSku() + "/" + myStatus);
            }
        });
        utilities.initiation(context);
        // Waits at most 500 rounds (about five seconds of sleeps) for setup to report subscription
        // support. settle returns without failing if that never happens.
        settle(utilities::isSubscriptionSupported, 500);
    }

    /**
     * Buys through the utilities from an activity and runs the store's purchase screen it starts;
     * returns {an Intent holding "resultCode", the screen's result data}.
     */
    private Intent[] buyThroughStore(String sku, String bid) throws InterruptedException {
        start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        utilities.buyItem(activity, sku, bid);
        ShadowActivity shadow = shadowOf(activity);
        // The store's screen may be started only after background work, so the test polls for it
        // instead of reading it at once.
        settle(() -> shadow.peekNextStartedActivityForResult() != null, 500);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        // This must match the request code that handleInAppResult is later called with.
        assertEquals(RC_REQUEST, started.requestCode);

        // Only create is run; the result code and data are read through the shadow without
        // resuming the screen.
        ShadowActivity screen = shadowOf(Robolectric.buildActivity(PurchaseActivity.class, started.intent).create().get());
        return new Intent[] {new Intent().putExtra("resultCode", screen.getResultCode()), screen.getResultIntent()};
    }

    /** Runs the main looper and lets background threads work until done or rounds run out. */
    private static void settle(BooleanSupplier done, int rounds) throws InterruptedException {
        // done is checked before each round, so a condition that is already true costs nothing.
        // When rounds run out the loop just ends, and callers check the outcome themselves.
        for (int i = 0; i < rounds && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
