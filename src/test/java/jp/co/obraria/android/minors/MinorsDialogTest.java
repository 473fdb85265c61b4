/*
 * Robolectric tests for MinorsDialogManager's age dialog and for MinorSender's post of the answer
 * to a launcher server. showDialog() wires each listener to log its name in order in mEvents, then
 * shows the dialog, and click() presses a button on the latest dialog. Both idle the main looper
 * so queued work runs before assertions. An answer is stored per dialog version, so a new manager
 * of the same version reads it without showing anything. MinorSender.CY_LAUNCHER_SERVER_URL is
 * static shared state, so it is cleared before and after each test to keep one test's URL from
 * leaking into another.
 */
package jp.co.obraria.android.minors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import jp.co.obraria.android.support.v4.minors.MinorsDialogManager;
import jp.co.obraria.android.utils.AsyncHttpTask;
import standin.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MinorsDialogTest {

    /**
     * A fresh activity for each test supplies the context and fragment manager for the dialog.
     */
    private FragmentActivity mActivity;
    /**
     * Listener callbacks are recorded in the order they fire, so the tests can assert, for
     * example, that agree comes before dismiss.
     */
    private final List<String> mEvents = new ArrayList<String>();

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // With the URL null, the sender sends nothing, which the sender test relies on.
        MinorSender.CY_LAUNCHER_SERVER_URL = null;
    }

    @After
    public void tearDown() {
        MinorSender.CY_LAUNCHER_SERVER_URL = null;
    }

    private MinorsDialogManager showDialog(int version) {
        // The version passed here keys the stored answer, so version 2 asks again after version 1
        // was agreed to.
        MinorsDialogManager manager = new MinorsDialogManager(mActivity, version, mActivity.getSupportFragmentManager());
        manager.setOnAgreeListener(() -> mEvents.add("agree"));
        manager.setOnDeclineListener(() -> mEvents.add("decline"));
        manager.setOnCancelListener(() -> mEvents.add("cancel"));
        manager.setOnDismissListener(() -> mEvents.add("dismiss"));
        manager.show();
        // Idling runs whatever show() queued on the main looper, so the dialog is on screen before
        // any click.
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    private static void click(int which) {
        // Each click targets the most recently shown dialog, which after a minor's answer is the
        // guardian question.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void adultAnswerAgreesAndIsKeptPerVersion() {
        MinorsDialogManager manager = showDialog(1);
        assertFalse(manager.isAgreement());

        click(AlertDialog.BUTTON_POSITIVE); // 18 or over

        assertTrue(manager.isAgreement());
        // A second manager of the same version reports agreement without being shown, which shows
        // the answer was stored.
        assertTrue(new MinorsDialogManager(mActivity, 1, mActivity.getSupportFragmentManager()).isAgreement());
        assertEquals("[agree, dismiss]", mEvents.toString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // a new version of the dialog asks again
        MinorsDialogManager next = showDialog(2);
        assertFalse(next.isAgreement());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void minorNeedsGuardianConsent() {
        MinorsDialogManager manager = showDialog(1);
        click(AlertDialog.BUTTON_NEGATIVE); // under 18: the guardian question follows
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // No listener fires between the two questions, only after the final answer.
        assertTrue(mEvents.isEmpty());
        click(AlertDialog.BUTTON_NEGATIVE); // no consent
        assertFalse(manager.isAgreement());
        assertEquals("[decline, dismiss]", mEvents.toString());

        // asked again, consent given
        mEvents.clear();
        showDialog(1);
        click(AlertDialog.BUTTON_NEGATIVE);
        click(AlertDialog.BUTTON_POSITIVE);
        // The first manager also reports agreement after the new answer, so isAgreement reads the
        // stored answer and not just its own dialog's outcome.
        assertTrue(manager.isAgreement());
        assertEquals("[agree, dismiss]", mEvents.toString());
    }

    @Test
    public void backKeyCancelsWithoutAnswer() {
        MinorsDialogManager manager = showDialog(1);
        // Cancelling the dialog stands for the back key. It produces cancel and dismiss but no
        // answer.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(manager.isAgreement());
        assertEquals("[cancel, dismiss]", mEvents.toString());
    }

    @Test
    public void senderPostsTheAnswerToTheLauncherServer() throws Exception {
        GameServer server = GameServer.ensureStarted();
        MinorsDialogManager manager = showDialog(1);
        final String[] response = new String[2];
        // The callback stores the status code as text and the response body for the assertions
        // below.
        AsyncHttpTask.OnResponseReceive receive = (status, body) -> {
            response[0] = String.valueOf(status);
            response[1] = body;
        };

        // no URL set, or not answered yet: nothing is sent
        MinorSender.sendToCYLauncherServer(mActivity, manager, "app-1", receive);
        MinorSender.CY_LAUNCHER_SERVER_URL = "http://127.0.0.1:" + server.getPort() + "/applauncher/minors.php";
        MinorSender.sendToCYLauncherServer(mActivity, manager, "app-1", receive);
        assertNull(server.lastTo("/applauncher/minors.php"));

        click(AlertDialog.BUTTON_NEGATIVE);
        click(AlertDialog.BUTTON_POSITIVE); // minor with guardian consent
        MinorSender.sendToCYLauncherServer(mActivity, manager, "app-1", receive);
        // The test polls up to 250 times 20 ms, about 5 s, idling the main looper each time so a
        // callback posted there can run.
        for (int i = 0; i < 250 && response[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals("200", response[0]);
        assertEquals("{\"status\":\"OK\"}", response[1]);
        GameServer.Request request = server.lastTo("/applauncher/minors.php");
        assertNotNull(request);
        assertEquals("POST", request.method);
        // The body is form-encoded: the two answers appear as minor=1 and guardian_agreement=1,
        // and version=1 is the dialog version the manager was built with.
        assertTrue(request.body, request.body.contains("app_id=app-1"));
        assertTrue(request.body, request.body.contains("minor=1"));
        assertTrue(request.body, request.body.contains("guardian_agreement=1"));
        assertTrue(request.body, request.body.contains("version=1"));
    }
}
