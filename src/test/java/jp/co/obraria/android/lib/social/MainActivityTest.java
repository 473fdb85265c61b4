package jp.co.obraria.android.lib.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static jp.co.obraria.android.lib.social.GameScreen.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

import jp.co.obraria.android.lib.social.globalmenu.JSBridgeGlobalMenu;
import jp.co.obraria.android.lib.social.javascript.JSBridge;
import jp.co.obraria.android.lib.social.sendToSdk.JSBridgeSendToSdk;
import jp.co.obraria.android.ls.round.storage.Reader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import standin.GameServer;

/** The game screen's jobs, as the WebView and the user reach them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static MainActivity game() throws Exception {
        // An explicit intent with no data or extras, so none of the deep link or push paths apply
        // to screens built here.
        return GameScreen.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).get();
    }

    static WebViewClient client(MainActivity main) {
        // Robolectric's ShadowWebView keeps the client set on the WebView, which lets tests call
        // callbacks such as shouldOverrideUrlLoading themselves.
        return shadowOf(GameScreen.webView(main)).getWebViewClient();
    }

    @Test
    public void startLoadsTheInitLinkWithTheIdHeaders() throws Exception {
        SplashActivity splash = SplashActivityTest.launch();
        // The real start path: tapping start on the splash opens a dialog whose positive button
        // leads on, and the intent the splash then starts is the one used to launch the game
        // screen.
        splash.findViewById(R.id.lib_social_btn_start).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainActivity main = GameScreen.launch(SplashActivityTest.nextStarted(splash)).get();

        ShadowWebView web = shadowOf(GameScreen.webView(main));
        assertEquals("http://127.0.0.1:18080/sp/index.php", web.getLastLoadedUrl());
        // The page is loaded through loadUrl with extra headers, which the shadow records as the
        // last additional headers.
        Map<String, String> headers = web.getLastAdditionalHttpHeaders();
        assertFalse(headers.get("X-CY-IDENTIFY").isEmpty());
        assertFalse(headers.get("X-ADVERTISING-IDENTIFY").isEmpty());
        // the id the splash obtained from the id server; the first-version id is only read back
        // (nothing writes it any more), so it goes empty
        String lsIdV2 = Reader.getLsIdentifyV2(main).toString();
        // Checked non-empty first so that an empty id cannot pass by matching an empty header.
        assertFalse(lsIdV2.isEmpty());
        assertEquals(lsIdV2, headers.get("X-LS-ROUND-IDENTIFY-V2"));
        assertEquals("", headers.get("X-LS-ROUND-IDENTIFY"));
    }

    @Test
    public void marketLinkOpensTheStore() throws Exception {
        MainActivity main = game();
        assertTrue(client(main).shouldOverrideUrlLoading(GameScreen.webView(main), "market://details?id=a.b"));
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=a.b"), store.getData());
    }

    @Test
    public void menuButtonLoadsItsLink() throws Exception {
        MainActivity main = game();
        // hidden at launch until the page shows it
        assertEquals(View.GONE, main.findViewById(R.id.globalmenu).getVisibility());
        ((JSBridgeGlobalMenu) GameScreen.bridge(main, "android_gm")).appearGlobalMenu();
        assertEquals(View.VISIBLE, main.findViewById(R.id.globalmenu).getVisibility());
        // lib_social_01 is the first menu button; its link must be loaded with the same id headers
        // as the first page.
        main.findViewById(R.id.lib_social_01).performClick();
        ShadowWebView web = shadowOf(GameScreen.webView(main));
        assertEquals("http://127.0.0.1:18080/sp/mypage/mypageTop.php", web.getLastLoadedUrl());
        assertNotNull(web.getLastAdditionalHttpHeaders().get("X-CY-IDENTIFY"));
    }

    @Test
    public void reloadButtonReloadsAfterAPageError() throws Exception {
        MainActivity main = game();
        WebView webView = GameScreen.webView(main);
        String page = "http://127.0.0.1:18080/sp/event.php";
        webView.loadUrl(page);
        // The client callbacks are fed in the order a failed load gives them, start, error,
        // finish, and the reload layout is checked after the finish.
        client(main).onPageStarted(webView, page, null);
        client(main).onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", page);
        client(main).onPageFinished(webView, page);
        assertEquals(View.VISIBLE, main.findViewById(R.id.lib_social_reload_layout).getVisibility());

        main.findViewById(R.id.lib_social_reload_button).performClick();
        // The reload goes through loadUrl with the id headers, so the last loaded URL is the
        // failed page again.
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
        assertNotNull(shadowOf(webView).getLastAdditionalHttpHeaders().get("X-CY-IDENTIFY"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.lib_social_progress_bar).getVisibility());
    }

    @Test
    public void backKeyGoesBackUntilThePageDisablesIt() throws Exception {
        MainActivity main = game();
        ShadowWebView web = shadowOf(GameScreen.webView(main));
        // two pages shown (Robolectric's WebView keeps no history of its own)
        web.pushEntryToHistory(Consts.INIT_LINK);
        web.pushEntryToHistory(Consts.GLOBALMENU_01_LINK);
        // With two history entries the WebView can go back, so the key is consumed (true) and
        // goBack runs once.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, web.getGoBackInvocations());

        // back at the first page the key would close the game, but the page turned it off
        ((JSBridge) GameScreen.bridge(main, "android")).disableBackKey("true");
        // After disableBackKey("true") the key is still consumed, but goBack is not called a
        // second time and the activity does not finish.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(main.isFinishing());
    }

    @Test
    public void preRegistrationLinkPostsAppEntry() throws Exception {
        // the link as a browser hands it on: the manifest's filter leads it to the game screen
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ooq://entry?prereg=PRE123"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving through the package manager checks the manifest's intent filter, which the ooq
        // scheme and the BROWSABLE category must match.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertEquals(MainActivity.class.getName(), target.activityInfo.name);
        // The resolved class is set on the intent so launch starts exactly that activity with the
        // link as its data.
        link.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        GameServer server = GameScreen.server();
        GameScreen.launch(link);
        // The appEntry post is made after launch, so the test waits for it to reach the server
        // before reading the body.
        waitFor(() -> server.lastTo("/api/set/data") != null);
        String body = server.lastTo("/api/set/data").body;
        // The body is JSON text checked by substring, so the order of its fields does not matter.
        assertTrue(body, body.contains("\"action\":\"appEntry\"") && body.contains("\"serial_code\":\"PRE123\""));
        // with the user's encrypted id in the header
        assertTrue(body, body.contains("\"uuid\":\""));
        assertTrue(body, body.contains("\"app_version\":\"1.0.0\""));
    }

    @Test
    public void sdkBridgeReachesTheAdSdk() throws Exception {
        MainActivity main = game();
        ((JSBridgeSendToSdk) GameScreen.bridge(main, "android_sdk")).notifyTutorialClear();
        // The ad SDK is observed only through its log tag; a message line naming
        // MessageSender.URL_TRACK shows the tutorial-clear event went to the track URL.
        waitFor(() -> ShadowLog.getLogsForTag("AdSdkStandIn").stream()
                .anyMatch(log -> log.msg.startsWith("message " + MessageSender.URL_TRACK + " ")));
    }
}
