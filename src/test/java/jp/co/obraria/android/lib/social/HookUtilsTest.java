package jp.co.obraria.android.lib.social;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static jp.co.obraria.android.lib.social.GameScreen.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import java.net.URLDecoder;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.GameServer;

/** application:// links, as the WebView hands them to the client it holds. */
@RunWith(RobolectricTestRunner.class)
public class HookUtilsTest {

    /** The game screen after the page asked for the link. */
    private static MainActivity open(String link) throws Exception {
        MainActivity main = MainActivityTest.game();
        // A true return means the client handled the link itself instead of letting the WebView
        // load it, so every test fails here if the hook is not reached.
        assertTrue(MainActivityTest.client(main).shouldOverrideUrlLoading(GameScreen.webView(main), link));
        return main;
    }

    @Test
    public void copyPutsTheTextOnTheClipboard() throws Exception {
        MainActivity main = open("application://?func=copy&text=FRIEND42");
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("FRIEND42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied: FRIEND42", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mailOpensAMailer() throws Exception {
        // The address arrives percent-encoded (%40 for @) and must come out decoded in
        // EXTRA_EMAIL, as a one-element array.
        MainActivity main = open("application://?func=mail&to=help%40example.com&subject=Hi&body=text");
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"help@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("text", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void browserOpensTheUrl() throws Exception {
        MainActivity main = open("application://?func=browser&url=https%3A%2F%2Fexample.com%2Fnews%3Fid%3D1");
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/news?id=1"), view.getData());
    }

    @Test
    public void getlogsPostsTheAppLogToTheLogApi() throws Exception {
        // The server is fetched before the link is followed, so its lastTo lookup can see the
        // upload that follows.
        GameServer server = GameScreen.server();
        open("application://?func=getlogs");
        waitFor(() -> server.lastTo("/sp/applog_output.php") != null);
        String body = server.lastTo("/sp/applog_output.php").body;
        assertTrue(body, body.startsWith("q="));
        // The body is form-encoded as q= followed by URL-encoded Base64 text; substring(2) drops
        // the two characters of q=, then the rest is URL-decoded, Base64-decoded and read as
        // UTF-8.
        String log = new String(Base64.decode(URLDecoder.decode(body.substring(2), "UTF-8"), Base64.DEFAULT), "UTF-8");
        // the link itself was logged before the hook ran
        assertTrue(log, log.contains("func=getlogs"));
        // The confirmation toast comes after the upload, so the test waits for it rather than
        // reading the latest toast at once.
        waitFor(() -> "The log was sent.".equals(ShadowToast.getTextOfLatestToast()));
    }
}
