package jp.co.obraria.appli.android.social.library;

import static jp.co.obraria.android.lib.social.GameScreen.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.android.vending.billing.PurchaseActivity;
import com.weltenia.fcm.WelteniaFCMSettingActivity;

import java.time.Duration;

import jp.co.obraria.android.lib.cylibrary.log.ApplicationLogManager;
import jp.co.obraria.android.lib.social.GameScreen;
import jp.co.obraria.android.lib.social.SplashActivityTest;
import jp.co.obraria.app.android.lib.commons.security.popgate.Codec;
import jp.co.obraria.app.android.lib.cybirdid.ObrariaCommonUserId;
import jp.co.obraria.app.android.lib.iab.v3.util.Purchase;
import jp.co.obraria.app.android.lib.iab.v3.util.PurchaseManager;
import jp.co.obraria.appli.android.ooq.OoqOlderApplication;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.GameServer;

/**
 * The older social library run from its own start (OoqOlderApplication). Its API calls are https:
 * the JDK's TLS serves them (Robolectric's Conscrypt provider breaks the JDK's TLS classes).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = OoqOlderApplication.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class OlderLibraryTest {

    /**
     * Started once before any test because the app's own start already sends requests; tests call
     * ensureTlsStarted again only to get the server object.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        GameServer.ensureTlsStarted();
    }

    private static MainActivity game() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling the main looper runs what the activity posted while starting, so the page has
        // loaded before the test acts.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static WebView webView(MainActivity main) {
        return main.findViewById(R.id.lib_social_webview);
    }

    /** The page asks for application://?query, as a link in the game does. */
    private static void hook(MainActivity main, String query) {
        WebView webView = webView(main);
        // shouldOverrideUrlLoading must return true, meaning the app handles the link itself
        // instead of the WebView loading it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "application://?" + query));
    }

    private static SplashActivity splashAfterTheLogo() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Three seconds of looper time lets the logo's timed fade finish, after which the buttons
        // are shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return splash;
    }

    @Test
    public void splashStartOpensTheGameWhichLoadsTopWithTheIdentifyHeader() throws Exception {
        SplashActivity splash = splashAfterTheLogo();
        View start = splash.findViewById(R.id.lib_social_btn_start);
        assertEquals(View.VISIBLE, start.getVisibility());
        // After the logo the splash image is gone and Start is visible.
        assertEquals(View.GONE, splash.findViewById(R.id.lib_social_splashscreen).getVisibility());

        start.performClick();
        Intent intent = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // Start replaces the splash: it opens MainActivity and finishes itself.
        assertTrue(splash.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals("https://127.0.0.1:18443/sp/index.php", shadowOf(webView(main)).getLastLoadedUrl());
        // The identify header is Codec-encoded. Decoded, it must be the device's common user id,
        // two underscores and 14 digits, and the decoded value is the failure message.
        String identify = Codec.decode(shadowOf(webView(main)).getLastAdditionalHttpHeaders().get("X-CY-IDENTIFY"));
        assertTrue(identify, identify.matches(ObrariaCommonUserId.get(main) + "__\\d{14}"));
    }

    @Test
    public void splashRecoveryOpensTheGameOnTheRecoveryLink() {
        SplashActivity splash = splashAfterTheLogo();
        View recovery = splash.findViewById(R.id.lib_social_btn_recovery);
        // isShown needs the view and every parent to be visible, which getVisibility alone does
        // not check.
        assertTrue(recovery.isShown());
        assertEquals(View.GONE, splash.findViewById(R.id.lib_social_btn_facebook).getVisibility());
        recovery.performClick();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        assertEquals(Consts.RECOVERY_LINK, shadowOf(webView(main)).getLastLoadedUrl());
        assertTrue(Consts.RECOVERY_LINK.startsWith("https://127.0.0.1:18443"));
    }

    @Test
    public void splashLauncherListsOnlyTheMakersInstalledApps() {
        SplashActivityTest.installOtherApps();
        // With the apps from installOtherApps present, the launcher dialog must list exactly one
        // package.
        View launcher = splashAfterTheLogo().findViewById(R.id.lib_social_btn_launcher);
        assertTrue(launcher.isShown());
        launcher.performClick();
        AlertDialog list = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, list.getListView().getCount());
        assertEquals("jp.co.obraria.appli.android.other", list.getListView().getItemAtPosition(0).toString());
    }

    @Test
    public void laterStartsAskPushConsentAndRegisterThePushToken() throws Exception {
        GameServer server = GameScreen.server();
        // The first splash start asks nothing; the second, fresh instance must show the consent
        // dialog.
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).isShowing());
        // the token kept on the device reaches the push server (set by OoqOlderApplication)
        waitFor(() -> {
            // Polls until the saved token exists and the last register request carries it, so the
            // check does not depend on which of the two happens first.
            String token = again.getSharedPreferences("lib_fcm", Context.MODE_PRIVATE).getString("lib_fcm_registration_ID", "");
            GameServer.Request sent = server.lastTo("/api/fcm/register.php");
            return !token.isEmpty() && sent != null && sent.body.contains("registration_id=" + token);
        });
    }

    @Test
    public void startResendsAStoredPurchaseToTheBillingApi() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A purchase saved before the start must be sent to the billing API again once the splash
        // starts.
        PurchaseManager.addTransaction(app, new Purchase("inapp", "{\"orderId\":\"order.5\",\"productId\":\"point_500\","
                + "\"purchaseState\":0,\"developerPayload\":\"bid-5\"}", "c2ln"));
        Robolectric.buildActivity(SplashActivity.class).setup();
        GameServer server = GameServer.ensureTlsStarted();
        // The expected body is bid=...&receipt=...&result=0, encoded with Codec and then
        // URL-encoded. bid-5 comes from the developerPayload and order.5 from the orderId.
        waitFor(() -> server.lastTo("/sp/shop/pointBuyEndApi.php") != null
                && server.lastTo("/sp/shop/pointBuyEndApi.php").body.contains(Uri.encode(Codec.encode("bid=bid-5&receipt=order.5&result=0"))));
    }

    @Test
    public void eachFooterButtonLoadsItsLink() {
        MainActivity main = game();
        // ids and links are parallel, so clicking ids[i] must load links[i], and each button must
        // be shown first.
        int[] ids = {R.id.lib_social_mypage, R.id.lib_social_avatar, R.id.lib_social_shop, R.id.lib_social_help, R.id.lib_social_top};
        String[] links = {Consts.MYPAGE_LINK, Consts.AVATAR_LINK, Consts.SHOP_LINK, Consts.HELP_LINK, Consts.TOP_LINK};
        for (int i = 0; i < ids.length; i++) {
            View button = main.findViewById(ids[i]);
            assertTrue(button.isShown());
            button.performClick();
            assertEquals(links[i], shadowOf(webView(main)).getLastLoadedUrl());
        }
        assertEquals("https://127.0.0.1:18443/sp/other/helpFaq.php", Consts.HELP_LINK);
    }

    @Test
    public void mailOpensAMailToTheGivenAddress() {
        MainActivity main = game();
        // The query is percent-encoded the way a page sends it; %40 and %20 must arrive decoded in
        // the mail Intent's extras.
        hook(main, "func=mail&to=support%40example.com&subject=Hello&body=A%20question");
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"support@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("A question", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void browserOpensTheUrl() {
        MainActivity main = game();
        // The url parameter is itself a percent-encoded URL, and it must reach the VIEW Intent
        // fully decoded, query included.
        hook(main, "func=browser&url=http%3A%2F%2Fexample.com%2Fnews%3Fid%3D3");
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://example.com/news?id=3"), view.getData());
    }

    @Test
    public void copyPutsTheTextOnTheClipboard() {
        MainActivity main = game();
        hook(main, "func=copy&text=INVITE-42");
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("INVITE-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The toast is the copied-to-clipboard string formatted with the copied text.
        assertEquals(main.getString(R.string.lib_social_copied_to_clipboard, "INVITE-42"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pushOpensThePushSettings() {
        MainActivity main = game();
        hook(main, "func=push");
        assertEquals(WelteniaFCMSettingActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void getlogsSendsTheAppLogToTheServer() throws Exception {
        MainActivity main = game();
        // A log line is stored first so the upload has something to send.
        ApplicationLogManager.addLog(main, Consts.TAG_IAB, "a line to send");
        hook(main, "func=getlogs");
        GameServer server = GameServer.ensureTlsStarted();
        // The upload answers off the main thread; a toast appearing shows it has finished, and
        // that toast must then be the sent message.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(main.getString(R.string.lib_social_sent_applog), ShadowToast.getTextOfLatestToast());
        GameServer.Request sent = server.lastTo("/sp/applog_output.php");
        assertEquals("POST", sent.method);
        // The log is sent as a POST form field q, with the same kind of identify header that page
        // loads carry.
        assertTrue(sent.body.startsWith("q="));
        assertTrue(Codec.decode(sent.header("X-CY-IDENTIFY")).startsWith(ObrariaCommonUserId.get(main) + "__"));
    }

    @Test
    public void pointRunsThePurchaseFlowToTheStoresUnpaidAnswer() throws Exception {
        MainActivity main = game();
        // Asks to buy point_100 with bid bid-9, naming a result page to open afterwards.
        hook(main, "func=point&inapp=point_100&bid=bid-9&url=https%3A%2F%2F127.0.0.1%3A18443%2Fsp%2Fshop%2Fresult.php");
        ShadowActivity shadow = shadowOf(main);
        // The billing flow starts the store screen only after its own setup, so the test waits for
        // the started-for-result Intent.
        waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult buy = shadow.getNextStartedActivityForResult();
        assertEquals(MainActivity.RC_REQUEST, buy.requestCode);
        assertEquals(PurchaseActivity.class.getName(), buy.intent.getComponent().getClassName());

        ShadowActivity store = shadowOf(Robolectric.buildActivity(PurchaseActivity.class, buy.intent).create().get());
        // In its default unpaid mode, the store ends the screen as cancelled.
        assertEquals(Activity.RESULT_CANCELED, store.getResultCode());
        // receiveResult hands the store's answer back to MainActivity with the buy's request code,
        // as a real activity result would arrive.
        shadow.receiveResult(buy.intent, store.getResultCode(), store.getResultIntent());

        // A cancelled purchase is logged as an error and saves no transaction.
        assertTrue(ApplicationLogManager.getAllLogsJsonString(main).contains("Error purchasing"));
        assertTrue(PurchaseManager.getAllTransaction(main).isEmpty());
        // no result page was posted: the game stays on its page
        assertEquals(Consts.TOP_LINK, shadowOf(webView(main)).getLastLoadedUrl());
    }

    @Test
    public void installReferrerReachesBothTrackers() {
        Application app = RuntimeEnvironment.getApplication();
        // The referrer broadcast is addressed to this package only, and idling the looper lets the
        // receivers run.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(app.getPackageName()).putExtra("referrer", "utm_source=ad&utm_medium=banner"));
        shadowOf(Looper.getMainLooper()).idle();
        // Both trackers must keep the same raw referrer string, each in its own preferences file.
        assertEquals("utm_source=ad&utm_medium=banner",
                app.getSharedPreferences("gaInstallData", Context.MODE_PRIVATE).getString("referrer", null));
        assertEquals("utm_source=ad&utm_medium=banner",
                app.getSharedPreferences("CAReward", Context.MODE_PRIVATE).getString("referrer", null));
    }
}
