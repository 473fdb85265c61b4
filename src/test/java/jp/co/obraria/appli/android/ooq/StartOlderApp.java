package jp.co.obraria.appli.android.ooq;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;

import jp.co.obraria.appli.android.social.library.MainActivity;
import jp.co.obraria.appli.android.social.library.R;
import jp.co.obraria.appli.android.social.library.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import standin.GameServer;

/**
 * The older social library's start command (README): starts the stand-in game server's TLS side,
 * launches that version's SplashActivity under Robolectric with its own Application
 * (OoqOlderApplication), prints what the splash shows, taps Start and prints what the game
 * screen loads. Not a test: surefire runs it only when asked for by name (-Dtest=StartOlderApp).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = OoqOlderApplication.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StartOlderApp {

    @Test
    public void start() throws Exception {
        GameServer server = GameServer.ensureTlsStarted();
        System.out.println("stand-in game server (TLS) on 127.0.0.1:" + server.getPort());
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // the logo's fade-out
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        System.out.println("the splash shows:");
        StartApp.print(splash.getWindow().getDecorView(), "  ");

        splash.findViewById(R.id.lib_social_btn_start).performClick();
        Intent game = shadowOf(splash).getNextStartedActivity();
        System.out.println("Start opens: " + game.getComponent().flattenToShortString());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, game).setup().get();
        WebView webView = main.findViewById(R.id.lib_social_webview);
        System.out.println("the game screen loads: " + shadowOf(webView).getLastLoadedUrl()
                + " " + shadowOf(webView).getLastAdditionalHttpHeaders().keySet());
        System.out.println("its footer:");
        StartApp.print(main.findViewById(R.id.lib_social_footer), "  ");
    }
}
