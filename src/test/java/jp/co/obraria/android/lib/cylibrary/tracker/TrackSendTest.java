/*
 * Each test starts a TrackServer, points com.weltenia.track.Consts at it, and initializes
 * CyTracker with the key "key-42". Requests are taken one at a time from server.next with a 10 s
 * wait and checked on their decrypted plain text. One test follows init, session start, a custom
 * track, a purchase and session end in the order they reach the server. Another checks refusals
 * and the opt-out flag of initialize, and the last checks that /init is sent again after a 500 and
 * turns into /id once a 200 has been received.
 */
package jp.co.obraria.android.lib.cylibrary.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.weltenia.track.Consts;
import com.weltenia.track.WelteniaTrackerBuilders;

import jp.co.obraria.android.lib.cylibrary.id.UserId;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.TrackServer;

/**
 * CyTracker, the outside entry, drives WelteniaTracker, which posts each job encrypted to the
 * stand-in tracking server; the server decrypts what it receives.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackSendTest {
    private TrackServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = TrackServer.start();
        // Set before initialize so that every request the tracker makes goes to this server's URL.
        Consts.setRequestFqdn(server.baseUrl());
        context = RuntimeEnvironment.getApplication();
        CyTracker.initialize(context, "key-42");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private TrackServer.Received next() throws InterruptedException {
        // next gives null after the timeout; the assertion turns that into a failure with a
        // readable message.
        TrackServer.Received r = server.next(10_000);
        assertNotNull("nothing reached the stand-in", r);
        return r;
    }

    private static JSONObject firstValue(TrackServer.Received r) throws Exception {
        assertEquals("/track", r.path);
        JSONObject body = new JSONObject(r.plain);
        assertEquals("key-42", body.getString("pid"));
        // Every track body carries the pid given to initialize and a values array; only the first
        // value is examined.
        return body.getJSONArray("values").getJSONObject(0);
    }

    private static String custom(JSONObject value, String slot) throws Exception {
        // A custom slot is an array of objects holding "value"; the first one is taken.
        return value.getJSONObject("custom").getJSONArray(slot).getJSONObject(0).getString("value");
    }

    @Test
    public void initStartCustomAndPurchaseReachTheServerDecrypted() throws Exception {
        CyTracker.sendInit();
        CyTracker.startTrack(context);
        CyTracker.sendCustomTrack03("stage 3 clear");
        PurchaseTrackBuilder purchase = new PurchaseTrackBuilder();
        purchase.orderId = "GPA.1234";
        purchase.productId = "gem_100";
        purchase.price = "120";
        CyTracker.sendPurchaseTrack(purchase);
        CyTracker.endTrack(context);

        TrackServer.Received init = next();
        assertEquals("/init", init.path);
        // The server reports the protocol version it saw on the init request, expected to be 4.
        assertEquals(4, init.version);
        // The init body is key=value text holding the ids from UserId, so the tracker and UserId
        // must report the same app and device ids.
        assertTrue(init.plain, init.plain.contains("auuid=" + UserId.getAppId(context)));
        assertTrue(init.plain, init.plain.contains("duuid=" + UserId.getDeviceID(context)));
        assertTrue(init.plain, init.plain.contains("pid=key-42"));
        assertTrue(init.plain, init.plain.contains("os=Android"));

        // Kept so that the end track can be checked against it: its endsession must equal this
        // startsession.
        String sessionStart = firstValue(next()).getString("startsession");

        JSONObject customValue = firstValue(next());
        assertEquals("custom", customValue.getString("type"));
        assertEquals("stage 3 clear", custom(customValue, "custom03"));

        JSONObject purchaseValue = firstValue(next());
        assertEquals("In-app Billing", purchaseValue.getString("type"));
        JSONObject product = purchaseValue.getJSONObject("purchase");
        assertEquals("GPA.1234", product.getString("orderId"));
        assertEquals("gem_100", product.getString("productId"));
        assertEquals("120", product.getString("price"));
        // The test flag travels as the string "false", not as a JSON boolean.
        assertEquals("false", product.getString("test"));

        JSONObject end = firstValue(next());
        assertEquals(sessionStart, end.getString("endsession"));
        assertTrue(end.has("endtime"));
    }

    @Test
    public void refusedTracksAndOptedOutTrackerSendNothing() throws Exception {
        // over the builders' limit: the builder's refusal reaches the caller
        String tooLong = new String(new char[256]).replace('\0', 'x');
        IllegalStateException refused = assertThrows(IllegalStateException.class, () -> CyTracker.sendCustomTrack01(tooLong));
        assertEquals("Please input 255 characters or less.", refused.getMessage());
        // a key outside the ten custom slots is refused on the call that passes it
        assertThrows(IllegalStateException.class, () -> new WelteniaTrackerBuilders.CustomTrackBuilder().setCustomValue("custom11", "x"));
        // no slot set, or a purchase with no item: refused and only logged
        CyTracker.sendCustomTrack(new CustomTrackBuilder());
        CyTracker.sendPurchaseTrack(new PurchaseTrackBuilder());

        // The third argument opts out, so the init, session start and custom01 below send nothing.
        CyTracker.initialize(context, "key-42", true);
        CyTracker.sendInit();
        CyTracker.startTrack(context);
        CyTracker.sendCustomTrack01("hidden");

        // Requests leave in order, so the first one the server sees must be this later track.
        CyTracker.initialize(context, "key-42");
        // Exactly 255 characters, the longest value the builder takes.
        CyTracker.sendCustomTrack01(tooLong.substring(1));
        // Had any opted-out call been sent, next would return that request first, and firstValue's
        // "/track" path check or the value check would fail.
        assertEquals(tooLong.substring(1), custom(firstValue(next()), "custom01"));
    }

    @Test
    public void initGoesToIdOnceTheServerHasTakenIt() throws Exception {
        // The server answers 500 from now on, so this init is not taken.
        server.setStatus(500);
        CyTracker.sendInit();
        assertEquals("/init", next().path);

        server.setStatus(200);
        CyTracker.sendInit();
        assertEquals("/init", next().path);

        // A third call after the accepted init goes to /id instead of /init.
        CyTracker.sendInit();
        assertEquals("/id", next().path);
    }
}
