/*
 * Runs AsyncHttpClient against a local HttpServer that records each request's method, User-Agent,
 * X-CY-IDENTIFY header and body in received. The server answers a fixed JSON body, with status 500
 * when the path ends in /broken and 200 otherwise. Results land in a Result handler, and await
 * idles the main looper while polling it, because the handler calls may be posted there. The tests
 * cover a form POST with custom headers, an error status and a refused connection reaching
 * onFailure, and two queued posts on one client each reaching its own handler.
 */
package jp.co.obraria.android.lib.cylibrary.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AsyncHttpClientTest {

    /**
     * Created fresh for each test in startServer and stopped in stopServer, so each test gets its
     * own port.
     */
    private HttpServer server;
    /**
     * Filled from the server's handler threads, so additions are synchronized on the list itself.
     */
    private final List<String> received = new ArrayList<>();

    /** What a handler was called with: "success 200 body" or "failure 500 body". */
    private static class Result extends AsyncHttpResponseHandler {
        /**
         * Volatile because the callback thread writes it and the test thread reads it in await;
         * null means no callback yet.
         */
        volatile String value;

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] body) {
            value = "success " + statusCode + " " + new String(body, StandardCharsets.UTF_8);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
            // Every failure, an HTTP 500 included, must carry a Throwable.
            assertNotNull(error);
            // A null body prints as "-". A refused connection has status 0 and no body, giving
            // "failure 0 -".
            value = "failure " + statusCode + " " + (body == null ? "-" : new String(body, StandardCharsets.UTF_8));
        }
    }

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api", exchange -> {
            synchronized (received) {
                received.add(exchange.getRequestMethod() + " "
                        + exchange.getRequestHeaders().getFirst("User-Agent") + " "
                        + exchange.getRequestHeaders().getFirst("X-CY-IDENTIFY") + " "
                        + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            }
            byte[] body = "{\"status\":\"OK\"}".getBytes(StandardCharsets.UTF_8);
            // The status is chosen by path suffix, so the single /api context serves both
            // /api/billing (200) and /api/broken (500).
            int status = exchange.getRequestURI().getPath().endsWith("/broken") ? 500 : 200;
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String await(Result result) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        // Stops when a callback has set value or the 10 s deadline passes; on timeout it returns
        // null, and the caller's assertEquals fails.
        while (result.value == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result.value;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void postSendsFormAndCallsBackWithBody() throws Exception {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setUserAgent("TestAgent/1.0");
        client.addHeader("X-CY-IDENTIFY", "id123");
        RequestParams params = new RequestParams();
        // Form encoding turns the space into '+' and '&' into %26, which is why the recorded body
        // is "q=a+b%26c".
        params.put("q", "a b&c");
        Result result = new Result();

        client.post(url("/api/billing"), params, result);

        assertEquals("success 200 {\"status\":\"OK\"}", await(result));
        // The fields are space-separated in the order the handler appends them; get(0) is the only
        // request this test makes.
        assertEquals("POST TestAgent/1.0 id123 q=a+b%26c", received.get(0));
    }

    @Test
    public void errorStatusAndRefusedConnectionReachOnFailure() throws Exception {
        Result status = new Result();
        new AsyncHttpClient().post(url("/api/broken"), new RequestParams("q", "x"), status);
        assertEquals("failure 500 {\"status\":\"OK\"}", await(status));

        int closedPort;
        // The socket is bound and then closed by try-with-resources, so the port was free a moment
        // ago and nothing listens on it when the post connects.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        Result refused = new Result();
        new AsyncHttpClient().post("http://127.0.0.1:" + closedPort + "/api", refused);
        // Checked before await: no callback has landed yet when post returns, so the failure
        // arrives later rather than inside the call.
        assertTrue(refused.value == null);
        assertEquals("failure 0 -", await(refused));
    }

    @Test
    public void twoPendingPostsOnOneClientEachReachTheirOwnHandler() throws Exception {
        AsyncHttpClient client = new AsyncHttpClient();
        Result first = new Result();
        Result second = new Result();
        // The error request is queued first. Each Result must end up with its own response, not
        // with whichever response arrived last.
        client.post(url("/api/broken"), first);
        client.post(url("/api/billing"), second);
        assertEquals("failure 500 {\"status\":\"OK\"}", await(first));
        assertEquals("success 200 {\"status\":\"OK\"}", await(second));
    }
}
