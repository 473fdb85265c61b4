/*
 * Serves a 20,000-byte body from a local HttpServer and checks that DownloadThread writes it byte
 * for byte to voice.zip under a "sub" directory of the package data dir. It then checks that a
 * path the server has no context for leaves no file behind. Each thread is joined with a 10 s cap,
 * and the server is stopped in finally.
 */
package jp.co.obraria.android.lib.cylibrary.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadThreadTest {

    @Test
    public void downloadSavesFileAndErrorLeavesNone() throws Exception {
        byte[] data = new byte[20_000];
        for (int i = 0; i < data.length; i++) {
            // The cast wraps every 256 values (300 becomes 44), so the body is a repeating 0..255
            // pattern in which a dropped or reordered chunk shows up.
            data[i] = (byte) i;
        }
        // Port 0 lets the OS pick a free port; the base URL reads it back with
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/res/voice.zip", exchange -> {
            exchange.sendResponseHeaders(200, data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        });
        server.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // The test never creates "sub", so the file can only appear if the download path
            // produces it.
            File dir = new File(FileUtil.getExternalStoragePackageDataDir(context, true), "sub");
            File target = new File(dir, "voice.zip");

            DownloadThread thread = new DownloadThread(context, base + "/res/voice.zip", target.getPath());
            thread.start();
            // A join with a timeout returns even if the thread still runs; the read would then
            // fail instead of hanging.
            thread.join(10_000);
            assertArrayEquals(data, Files.readAllBytes(target.toPath()));

            File missing = new File(dir, "missing.zip");
            // No context matches /res/missing.zip, so HttpServer answers it with 404.
            DownloadThread notFound = new DownloadThread(context, base + "/res/missing.zip", missing.getPath());
            notFound.start();
            notFound.join(10_000);
            assertFalse(missing.exists());
        } finally {
            server.stop(0);
        }
    }
}
