package jp.co.obraria.android.lib.social;

import static jp.co.obraria.android.lib.social.GameScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.android.vending.billing.PurchaseActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.co.obraria.android.lib.cylibrary.codec.Popgate;
import jp.co.obraria.app.android.lib.iab.v3.util.IabUtilities;
import jp.co.obraria.app.android.lib.iab.v3.util.Purchase;
import jp.co.obraria.app.android.lib.iab.v3.util.PurchaseManager;
import standin.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Buying game points from the game screen, against the billing stand-in (unpaid) and the stand-in game server. */
@RunWith(RobolectricTestRunner.class)
public class PointPurchaseTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /** A new run starts with a new IabUtilities: earlier game screens in this JVM leave theirs set up. */
    @Before
    @After
    public void freshUtilities() {
        IabUtilities.getUtilitiesObj().destory();
    }

    private MainActivity launch() throws Exception {
        MainActivity main = MainActivityTest.game();
        waitFor(IabUtilities.getUtilitiesObj()::isSubscriptionSupported); // billing set up
        return main;
    }

    /** The requests to the path at or after index from. */
    private static List<GameServer.Request> since(GameServer server, int from, String path) {
        List<GameServer.Request> found = new ArrayList<GameServer.Request>();
        List<GameServer.Request> received = server.received();
        for (GameServer.Request request : received.subList(from, received.size())) {
            if (request.path.equals(path)) {
                found.add(request);
            }
        }
        return found;
    }

    private static final String BILLING_API_PATH = Uri.parse(Consts.BILLING_API).getPath();

    @Test
    public void pointLinkStartsThePurchaseAndTheUnpaidAnswerEndsIt() throws Exception {
        GameServer server = GameScreen.server();
        MainActivity main = launch();
        int before = server.received().size();
        WebView webView = GameScreen.webView(main);
        String resultUrl = "http://127.0.0.1:" + server.getPort() + "/sp/shop/pointBuyResult.php";
        assertTrue(MainActivityTest.client(main).shouldOverrideUrlLoading(webView,
                "application://?func=point&inapp=point_100&bid=bid-1&url=" + resultUrl));

        // the minors dialog first: 18 or over
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog minors = (AlertDialog) ShadowDialog.getLatestDialog();
        minors.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // the store's purchase screen, started for a result
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PurchaseActivity.class.getName(),
                app.getPackageManager().resolveActivity(started.intent, 0).activityInfo.name);
        assertEquals("point_100", started.intent.getStringExtra("sku"));
        assertEquals("bid-1", started.intent.getStringExtra("developer_payload"));
        ShadowActivity screen = shadowOf(Robolectric.buildActivity(PurchaseActivity.class, started.intent).create().get());
        assertEquals(Activity.RESULT_CANCELED, screen.getResultCode());

        shadowOf(main).receiveResult(started.intent, screen.getResultCode(), screen.getResultIntent());
        // IabUtilities took it as a cancelled purchase: step 2, no queries timed
        SharedPreferences iab = app.getSharedPreferences("cy_in_app", Context.MODE_PRIVATE);
        assertEquals("2", iab.getString("inapp_step_index", null));
        assertFalse(iab.contains("inapp_start_timestamp"));
        // a failure is reported nowhere: past every query and resend interval nothing reaches BILLING_API
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(since(server, before, BILLING_API_PATH).isEmpty());
        assertTrue(PurchaseManager.getAllTransaction(app).isEmpty());
        waitFor(() -> !since(server, before, "/applauncher/minors.php").isEmpty()); // the minors answer was sent
    }

    @Test
    public void storedUnsentOrderIsResentToBillingApiOnStart() throws Exception {
        GameServer server = GameScreen.server();
        int before = server.received().size();
        String json = "{\"orderId\":\"order.9\",\"productId\":\"point_500\",\"purchaseState\":0,"
                + "\"developerPayload\":\"bid-9\",\"purchaseToken\":\"token-9\"}";
        PurchaseManager.addTransaction(app, new Purchase("inapp", json, "c2ln"));

        launch(); // a new run: initiation resends what the database holds
        waitFor(() -> !since(server, before, BILLING_API_PATH).isEmpty());

        GameServer.Request request = since(server, before, BILLING_API_PATH).get(0);
        assertEquals("POST", request.method);
        String q = Uri.decode(request.body.substring(request.body.indexOf("q=") + 2));
        assertEquals("bid=bid-9&receipt=order.9&result=0&purchaseData=" + json + "&signature=c2ln", Popgate.decode(q));

        // the server's OK marks the order handled, so a later recovery leaves it alone
        SharedPreferences iab = app.getSharedPreferences("cy_in_app", Context.MODE_PRIVATE);
        waitFor(() -> iab.getBoolean("order.9", false));
        IabUtilities.getUtilitiesObj().recoverFromDB("8");
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, since(server, before, BILLING_API_PATH).size());
        // and the game screen, handed the same order again (an owned item found later), sends nothing
        Field listener = IabUtilities.class.getDeclaredField("mResultReturnedListener");
        listener.setAccessible(true);
        ((IabUtilities.OnResultReturnedListener) listener.get(IabUtilities.getUtilitiesObj()))
                .OnItemsReturned(new Purchase("inapp", json, "c2ln"), IabUtilities.PURCHASEDB);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, since(server, before, BILLING_API_PATH).size());
    }
}
