package jp.co.obraria.android.lib.cylibrary.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.weltenia.track.Consts;
import com.weltenia.track.WelteniaTracker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.TrackServer;

/**
 * The calls CyTracker makes (CyTracker itself waits for UserId's back ends): the builders' maps
 * into WelteniaTracker, which posts them encrypted to the stand-in tracking server.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackSendTest {
    private TrackServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = TrackServer.start();
        Consts.setRequestFqdn(server.baseUrl());
        context = RuntimeEnvironment.getApplication();
        WelteniaTracker.initializeSharedInstance(context, "app-7", "key-42", "device-9").setOptout(false);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private TrackServer.Received next() throws InterruptedException {
        TrackServer.Received r = server.next(10_000);
        assertNotNull("nothing reached the stand-in", r);
        return r;
    }

    private static JSONObject firstValue(TrackServer.Received r) throws Exception {
        assertEquals("/track", r.path);
        JSONObject body = new JSONObject(r.plain);
        assertEquals("key-42", body.getString("pid"));
        return body.getJSONArray("values").getJSONObject(0);
    }

    @Test
    public void initStartCustomAndPurchaseReachTheServerDecrypted() throws Exception {
        WelteniaTracker tracker = WelteniaTracker.sharedInstance();
        tracker.sendInit();
        tracker.startTrack(context);
        CustomTrackBuilder custom = new CustomTrackBuilder();
        custom.customTrack03 = "stage 3 clear";
        tracker.sendCustomTrack(custom.build());
        PurchaseTrackBuilder purchase = new PurchaseTrackBuilder();
        purchase.orderId = "GPA.1234";
        purchase.productId = "gem_100";
        purchase.price = "120";
        tracker.sendPurchaseTrack(purchase.build());
        tracker.endTrack(context);

        TrackServer.Received init = next();
        assertEquals("/init", init.path);
        assertEquals(4, init.version);
        assertTrue(init.plain, init.plain.contains("auuid=app-7"));
        assertTrue(init.plain, init.plain.contains("duuid=device-9"));
        assertTrue(init.plain, init.plain.contains("pid=key-42"));
        assertTrue(init.plain, init.plain.contains("os=Android"));

        String sessionStart = firstValue(next()).getString("startsession");

        JSONObject customValue = firstValue(next());
        assertEquals("custom", customValue.getString("type"));
        assertEquals("stage 3 clear", customValue.getJSONObject("custom")
                .getJSONArray("custom03").getJSONObject(0).getString("value"));

        JSONObject purchaseValue = firstValue(next());
        assertEquals("In-app Billing", purchaseValue.getString("type"));
        JSONObject product = purchaseValue.getJSONObject("purchase");
        assertEquals("GPA.1234", product.getString("orderId"));
        assertEquals("gem_100", product.getString("productId"));
        assertEquals("120", product.getString("price"));
        assertEquals("false", product.getString("test"));

        JSONObject end = firstValue(next());
        assertEquals(sessionStart, end.getString("endsession"));
        assertTrue(end.has("endtime"));
    }

    @Test
    public void overLongOrEmptyCustomValueIsRefused() {
        CustomTrackBuilder custom = new CustomTrackBuilder();
        custom.customTrack01 = new String(new char[256]).replace('\0', 'x');
        IllegalStateException tooLong = assertThrows(IllegalStateException.class, custom::build);
        assertEquals("Please input 255 characters or less.", tooLong.getMessage());

        // No slot set: the builder gives an empty map, which the tracker refuses as CyTracker expects.
        assertThrows(IllegalArgumentException.class,
                () -> WelteniaTracker.sharedInstance().sendCustomTrack(new CustomTrackBuilder().build()));
    }

    @Test
    public void optedOutTrackerSendsNothing() throws Exception {
        WelteniaTracker tracker = WelteniaTracker.sharedInstance();
        tracker.setOptout(true);
        tracker.sendInit();
        tracker.startTrack(context);
        CustomTrackBuilder hidden = new CustomTrackBuilder();
        hidden.customTrack01 = "hidden";
        tracker.sendCustomTrack(hidden.build());

        // Requests leave in order, so the first one the server sees must be this later track.
        tracker.setOptout(false);
        CustomTrackBuilder shown = new CustomTrackBuilder();
        shown.customTrack01 = "shown";
        tracker.sendCustomTrack(shown.build());
        assertEquals("shown", firstValue(next()).getJSONObject("custom")
                .getJSONArray("custom01").getJSONObject(0).getString("value"));
    }

    @Test
    public void initGoesToIdOnceTheServerHasTakenIt() throws Exception {
        WelteniaTracker tracker = WelteniaTracker.sharedInstance();
        server.setStatus(500);
        tracker.sendInit();
        assertEquals("/init", next().path);

        server.setStatus(200);
        tracker.sendInit();
        assertEquals("/init", next().path);

        tracker.sendInit();
        assertEquals("/id", next().path);
    }
}
