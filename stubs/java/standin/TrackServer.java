/*
 * Stand-in for the tracking server that com.weltenia.track posts to (its init, id and track
 * endpoints, set through com.weltenia.track.Consts.setRequestFqdn). Listens on 127.0.0.1 only.
 * It undoes what ParamHandler does: the body is v=<type>&q="<AES>"&nin="<RSA key>"&ja="<RSA iv>",
 * all Base64; it unwraps key and iv with the private half of the stand-in key pair
 * (stubs/keys/track_standin_private.pk8.der, whose public half ships as the tracker's .der asset)
 * and decrypts q. The key pair was made for this stand-in only and guards nothing.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class TrackServer {
    public static final String DEFAULT_KEY = "stubs/keys/track_standin_private.pk8.der";

    /** One request as decrypted: the path ("/init", "/id", "/track"), v, and the plain text of q. */
    public static class Received {
        public final String path;
        public final int version;
        public final String plain;

        Received(String path, int version, String plain) {
            this.path = path;
            this.version = version;
            this.plain = plain;
        }

        @Override
        public String toString() {
            return path + " v" + version + " " + plain;
        }
    }

    private final HttpServer server;
    private final PrivateKey privateKey;
    private final BlockingQueue<Received> received = new LinkedBlockingQueue<>();
    private volatile int status = 200;

    public TrackServer(File privateKeyDer, int port) throws Exception {
        privateKey = KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(privateKeyDer.toPath())));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on a free port with the key under stubs/ (paths are from the project root). */
    public static TrackServer start() throws Exception {
        return new TrackServer(new File(DEFAULT_KEY), 0);
    }

    /** The base to hand to Consts.setRequestFqdn, with its trailing slash. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Status code for the following requests that decrypt (200 unless set). */
    public void setStatus(int status) {
        this.status = status;
    }

    /** The next decrypted request, or null when none came within timeoutMillis. */
    public Received next(long timeoutMillis) throws InterruptedException {
        return received.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code;
        String answer;
        try {
            Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] key = rsaDecrypt(form.get("nin"));
            byte[] iv = rsaDecrypt(form.get("ja"));
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            String plain = new String(aes.doFinal(Base64.getDecoder().decode(form.get("q"))), StandardCharsets.UTF_8);
            code = status;
            received.add(new Received(exchange.getRequestURI().getPath(), Integer.parseInt(form.get("v")), plain));
            answer = code == 200 ? "{\"status\":\"ok\"}" : "{\"status\":\"error\"}";
        } catch (Exception e) {
            code = 400;
            answer = "{\"status\":\"undecryptable\"}";
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private byte[] rsaDecrypt(String base64) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, privateKey);
        return rsa.doFinal(Base64.getDecoder().decode(base64));
    }

    /** Splits a=1&b="2" at the first '=' of each pair (the client does not URL-encode) and drops the quotes. */
    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String value = pair.substring(eq + 1);
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            form.put(pair.substring(0, eq), value);
        }
        return form;
    }

    /** java standin.TrackServer [port]: runs until killed and prints each decrypted request. */
    public static void main(String[] args) throws Exception {
        TrackServer server = new TrackServer(new File(DEFAULT_KEY), args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("tracking stand-in at " + server.baseUrl());
        while (true) {
            Received r = server.next(60_000);
            if (r != null) {
                System.out.println(r);
            }
        }
    }
}
