package jp.co.obraria.android.lib.social;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.GameServer;

/** Shared by the tests: the stand-in server, waiting on the main looper, the game screen. */
public final class GameScreen {
    private GameScreen() {
    }

    public static GameServer server() throws Exception {
        return GameServer.ensureStarted();
    }

    /** Idles the main looper until the condition holds (background work posts back to it). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.call());
    }

    /** MainActivity started with the intent the splash gives it, the stand-in server up. */
    public static ActivityController<MainActivity> launch(Intent intent) throws Exception {
        server();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    public static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.lib_social_webview);
    }

    /** The object the WebView holds under the JavaScript name. */
    public static Object bridge(MainActivity activity, String name) {
        return shadowOf(webView(activity)).getJavascriptInterface(name);
    }
}
