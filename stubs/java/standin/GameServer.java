/*
 * Stand-in for the game's web server and the ls id server (neither can be reached here). It
 * listens on 127.0.0.1 and keeps every request it receives so a test or the start command can
 * read them back:
 *   GET  any page               -> a small HTML page naming the path
 *   POST *.php APIs (log, billing, cancel, push token register, crash traces) -> {"status":"OK"}
 *   GET  /api/v2/user/find/...  -> {"user":{"uuid":...}}, one new uuid per device hash
 *   GET  /res/sound/<name>.zip  -> a sound zip (soundZip): one entry <name>.ogg, placeholder bytes
 *   /contents/resourceapi/...   -> the resource download: the version check (POST get_version,
 *                                  the "top" envelope), the version file and two voice zips
 *                                  built at run time (tests choose the answer, setResourceAnswer)
 *   POST /api/set/data (JSON {"requests":[{"action":..}],..}) -> status 200, one empty result per action
 * The app reaches it through its settings (res/values/settings.xml), not a fixed host.
 * The older social library builds https links only: ensureTlsStarted serves the same routes over
 * TLS on another port (certificate for 127.0.0.1 in stubs/keys/game_standin_tls.p12, password
 * "standin"), and makes this JVM's https connections trust that certificate.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class GameServer {
    public static final int DEFAULT_PORT = 18080;
    public static final int DEFAULT_TLS_PORT = 18443;
    public static final String TLS_KEYSTORE = "stubs/keys/game_standin_tls.p12";

    private static GameServer sInstance;
    private static GameServer sTlsInstance;

    private final HttpServer mServer;
    private final List<Request> mReceived = new ArrayList<>();
    private final Map<String, String> mIssuedIds = new HashMap<>();

    /** One request as received. */
    public static class Request {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, String> headers = new HashMap<>();
        public final String body;

        Request(HttpExchange exchange, String body) {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            query = exchange.getRequestURI().getRawQuery();
            for (Map.Entry<String, List<String>> e : exchange.getRequestHeaders().entrySet()) {
                headers.put(e.getKey().toLowerCase(), e.getValue().get(0));
            }
            this.body = body;
        }

        public String header(String name) {
            return headers.get(name.toLowerCase());
        }
    }

    private GameServer(int port) throws IOException {
        this(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0));
    }

    private GameServer(HttpServer server) {
        mServer = server;
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** Starts the server on the default port once per process; later calls return it. */
    public static synchronized GameServer ensureStarted() throws IOException {
        if (sInstance == null) {
            sInstance = new GameServer(DEFAULT_PORT);
        }
        return sInstance;
    }

    /** The same server over TLS on its own port, once per process; this JVM then trusts it. */
    public static synchronized GameServer ensureTlsStarted() throws Exception {
        if (sTlsInstance == null) {
            char[] password = "standin".toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(TLS_KEYSTORE)) {
                keys.load(in, password);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password);
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagers.init(keys);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), DEFAULT_TLS_PORT), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
            sTlsInstance = new GameServer(server);
        }
        return sTlsInstance;
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public synchronized List<Request> received() {
        return new ArrayList<>(mReceived);
    }

    /** The latest request whose path starts with the prefix, or null. */
    public synchronized Request lastTo(String pathPrefix) {
        for (int i = mReceived.size() - 1; i >= 0; i--) {
            if (mReceived.get(i).path.startsWith(pathPrefix)) {
                return mReceived.get(i);
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Request request = new Request(exchange, body);
        synchronized (this) {
            mReceived.add(request);
        }
        if (answerSoundZip(exchange, request)) {
            return;
        }
        if (request.path.startsWith(RESOURCE_API)) {
            answerResource(exchange, request);
            return;
        }
        int status = 200;
        String type = "application/json";
        String answer;
        if (request.path.startsWith("/api/v2/user/find/")) {
            String hash = request.path.substring(request.path.lastIndexOf('/') + 1);
            String uuid;
            synchronized (this) {
                uuid = mIssuedIds.get(hash);
                if (uuid == null) {
                    uuid = UUID.randomUUID().toString();
                    mIssuedIds.put(hash, uuid);
                }
            }
            answer = "{\"user\":{\"uuid\":\"" + uuid + "\"}}";
        } else if ("POST".equals(request.method) && request.path.equals("/api/set/data")) {
            answer = apiSetAnswer(body);
        } else if ("POST".equals(request.method) && request.path.endsWith(".php")) {
            answer = "{\"status\":\"OK\"}";
        } else if ("GET".equals(request.method)) {
            type = "text/html; charset=UTF-8";
            answer = "<html><head><title>" + request.path + "</title></head><body>" + request.path + "</body></html>";
        } else {
            status = 404;
            answer = "{\"status\":\"NG\"}";
        }
        respond(exchange, status, type, answer.getBytes(StandardCharsets.UTF_8));
    }

    // ---- resource download (DownloadActivity) ----

    private static final String RESOURCE_API = "/contents/resourceapi/";
    private static final String[] VOICE_ZIPS = {"voice_a", "voice_b"};
    private static final int FIRST_ZIP_CREATED_AT = 1700000001;

    private String mResourceHash = "standin-resource-1";
    private int mResourceCheckStatus = 200;
    private int mVersionFileStatus = 200;
    private boolean mBrokenZips = false;

    /**
     * For tests only: the hash the version check gives, the HTTP status of the version check and
     * of the version file, and whether the zips served are broken.
     */
    public synchronized void setResourceAnswer(String hash, int checkStatus, int versionFileStatus,
            boolean brokenZips) {
        mResourceHash = hash;
        mResourceCheckStatus = checkStatus;
        mVersionFileStatus = versionFileStatus;
        mBrokenZips = brokenZips;
    }

    private synchronized void answerResource(HttpExchange exchange, Request request) throws IOException {
        String base = "http://" + request.header("Host") + RESOURCE_API;
        String name = request.path.substring(RESOURCE_API.length());
        if (name.equals("get_version") && "POST".equals(request.method)
                && request.body.contains("\"action\":\"top\"")) {
            respond(exchange, mResourceCheckStatus, "application/json", ("{\"header\":{\"resource_hash\":\""
                    + mResourceHash + "\",\"resource_url\":\"" + base + "version.json\"}}").getBytes(StandardCharsets.UTF_8));
        } else if (name.equals("version.json")) {
            StringBuilder json = new StringBuilder("{\"voice\":[");
            for (int i = 0; i < VOICE_ZIPS.length; i++) {
                json.append(i == 0 ? "" : ",").append("{\"zip_created_at\":").append(FIRST_ZIP_CREATED_AT + i)
                        .append(",\"zip_size\":").append(voiceZip(VOICE_ZIPS[i]).length)
                        .append(",\"zip_url\":\"").append(base).append(VOICE_ZIPS[i]).append(".zip\"}");
            }
            respond(exchange, mVersionFileStatus, "application/json",
                    json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
        } else if (name.endsWith(".zip") && java.util.Arrays.asList(VOICE_ZIPS).contains(name.replace(".zip", ""))) {
            respond(exchange, 200, "application/zip", voiceZip(name.replace(".zip", "")));
        } else {
            respond(exchange, 404, "application/json", "{\"status\":\"NG\"}".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A zip holding <name>.ogg (a few bytes), or bytes that are no zip when broken zips are set. */
    private byte[] voiceZip(String name) throws IOException {
        if (mBrokenZips) {
            return ("not a zip: " + name).getBytes(StandardCharsets.UTF_8);
        }
        return soundZip(name);
    }

    /**
     * A sound zip as the game serves for download (the page gives its SHA-1): one entry
     * name + ".ogg" holding placeholder bytes, not audio. Built the same each time.
     */
    public static byte[] soundZip(String name) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            ZipEntry entry = new ZipEntry(name + ".ogg");
            entry.setTime(0L);
            zip.putNextEntry(entry);
            zip.write(("placeholder sound " + name + "\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    private boolean answerSoundZip(HttpExchange exchange, Request request) throws IOException {
        String prefix = "/res/sound/";
        if (!"GET".equals(request.method) || !request.path.startsWith(prefix) || !request.path.endsWith(".zip")) {
            return false;
        }
        String name = request.path.substring(prefix.length(), request.path.length() - ".zip".length());
        respond(exchange, 200, "application/zip", soundZip(name));
        return true;
    }

    private static void respond(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The JSON API's envelope: the header, then one result per requested action, in order. */
    private static String apiSetAnswer(String body) {
        StringBuilder results = new StringBuilder();
        Matcher action = Pattern.compile("\"action\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
        while (action.find()) {
            results.append(results.length() == 0 ? "" : ",")
                    .append("{\"action\":\"").append(action.group(1)).append("\",\"data\":{}}");
        }
        return "{\"header\":{\"status\":\"200\"},\"response\":[" + results + "]}";
    }
}
