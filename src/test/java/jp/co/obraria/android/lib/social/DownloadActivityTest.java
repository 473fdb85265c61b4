/*
 * Drives the resource download from the game screen. MainActivity is launched through GameScreen
 * against GameServer, and JSBridge.downloadResourceFiles(type) either opens DownloadActivity or,
 * for some "diff" cases, shows a dialog on the game screen. The tests answer AlertDialogs, wait on
 * the main looper and check the unzipped files, the hash stored under HASH_KEY and the int stored
 * under Consts.DOWNLOAD_KEY_ARRAY[0]. As the tests use setResourceAnswer, it takes the hash, the
 * status of the version check, the status of the version file and whether the zip is broken.
 */
package jp.co.obraria.android.lib.social;

import static jp.co.obraria.android.lib.social.GameScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.widget.ViewFlipper;

import java.io.File;
import java.time.Duration;

import jp.co.obraria.android.lib.cylibrary.file.FileUtil;
import jp.co.obraria.android.lib.social.customView.CustomImageView;
import jp.co.obraria.android.lib.social.download.DownloadUtility;
import jp.co.obraria.android.lib.social.javascript.JSBridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {
    /**
     * Preference key of the stored download hash; stored() reads "0" when nothing has been
     * recorded.
     */
    private static final String HASH_KEY = "res_dl_voice_hash_value_key";

    private GameServer server;
    private MainActivity main;

    @Before
    public void openTheGame() throws Exception {
        server = GameScreen.server();
        // Every test starts from hash-2 answered normally, and dialog tracking is reset so dialogs
        // from earlier tests cannot satisfy a wait.
        server.setResourceAnswer("hash-2", 200, 200, false);
        ShadowAlertDialog.reset();
        main = GameScreen.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).get();
    }

    private static String stored(String key) {
        return DownloadUtility.getDownloadSharedPreferencesValueString(RuntimeEnvironment.getApplication(), key, "0");
    }

    private static Intent nextStarted(Activity activity) throws Exception {
        // Waits until a start is queued, then consumes it, so the next call to nextStarted sees
        // only a later start.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The JavaScript call on the game screen, then the download screen it opens. */
    private ActivityController<DownloadActivity> open(String type) throws Exception {
        ((JSBridge) GameScreen.bridge(main, "android")).downloadResourceFiles(type);
        Intent intent = nextStarted(main);
        assertEquals(DownloadActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric only records the start that main asked for, so the download screen is built
        // from that intent and taken through setup here.
        return Robolectric.buildActivity(DownloadActivity.class, intent).setup();
    }

    private DownloadActivity download(String type) throws Exception {
        return open(type).get();
    }

    private static AlertDialog dialogShown(CharSequence message) throws Exception {
        // Matching on the message means an older dialog with other text does not end the wait. The
        // reset afterwards leaves later waits to see only new dialogs.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog.reset();
        return dialog;
    }

    private static void answer(AlertDialog dialog, int button) {
        // performClick runs the button's listener as a tap would.
        dialog.getButton(button).performClick();
    }

    private static void assertBackInTheGame(DownloadActivity download) throws Exception {
        assertEquals(MainActivity.class.getName(), nextStarted(download).getComponent().getClassName());
        assertTrue(download.isFinishing());
    }

    /** Answers "yes" to the question before the voice data download. */
    private static void confirm() throws Exception {
        // Accepts any dialog, so it is only called where the confirmation is the next dialog
        // expected.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        answer(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        ShadowAlertDialog.reset();
    }

    /** "all": the voice data is confirmed, both zips are fetched and unzipped, then the game again. */
    private DownloadActivity downloadAll() throws Exception {
        DownloadActivity download = download("all");
        confirm();
        return download;
    }

    /** A failure offers Retry with nothing recorded; with the server mended, Retry ends in the game. */
    private void retryWithTheServerMended(DownloadActivity download, String hash, boolean asksAgain) throws Exception {
        AlertDialog retry = dialogShown(main.getString(R.string.failed_resource_download_dialog_message));
        // After a failure, neither the hash ("0") nor the int (0) may have been written.
        assertEquals("0", stored(HASH_KEY));
        assertEquals(0, DownloadUtility.getDownloadSharedPreferencesValueInt(download, Consts.DOWNLOAD_KEY_ARRAY[0], 0));

        server.setResourceAnswer(hash, 200, 200, false);
        answer(retry, DialogInterface.BUTTON_POSITIVE);
        // The confirmation appears again only when the retry restarts from the version file; after
        // a broken zip it does not.
        if (asksAgain) {
            confirm();
        }
        assertBackInTheGame(download);
        assertEquals(hash, stored(HASH_KEY));
    }

    @Test
    public void allDownloadsEveryZipStoresTheHashAndReturnsToTheGame() throws Exception {
        DownloadActivity download = downloadAll();
        assertBackInTheGame(download);

        // lastTo returns the latest request to that path; the version check must carry the "top"
        // action.
        assertTrue(server.lastTo("/contents/resourceapi/get_version").body.contains("\"action\":\"top\""));
        assertNotNull(server.lastTo("/contents/resourceapi/voice_a.zip"));
        assertNotNull(server.lastTo("/contents/resourceapi/voice_b.zip"));
        File dataDir = new File(FileUtil.getExternalStoragePackageDataDir(download, false));
        assertTrue(new File(dataDir, "voice_a.ogg").exists());
        assertTrue(new File(dataDir, "voice_b.ogg").exists());
        // After unzipping, the downloaded zip and the version file must both be deleted.
        assertFalse("the temporary files are gone", new File(dataDir, "temp_data.zip").exists()
                || new File(dataDir, "version.json").exists());
        assertEquals("hash-2", stored(HASH_KEY));
        // The int recorded for the first download key once the run has finished; before that it
        // reads 0.
        assertEquals(1700000002, DownloadUtility.getDownloadSharedPreferencesValueInt(download,
                Consts.DOWNLOAD_KEY_ARRAY[0], 0));
    }

    /** "diff" answered with a dialog on the game screen, no download screen. */
    private void diffShowsOnlyTheDialog(int messageId) throws Exception {
        ((JSBridge) GameScreen.bridge(main, "android")).downloadResourceFiles("diff");
        dialogShown(main.getString(messageId));
        // null means the "diff" call started no activity, so only the dialog answered it.
        assertEquals(null, shadowOf(main).peekNextStartedActivity());
    }

    @Test
    public void diffWithTheStoredHashShowsTheLatestDataDialog() throws Exception {
        // The stored hash equals the one the server will report, which leads to the latest-data
        // dialog.
        DownloadUtility.setDownloadSharedPreferencesValueString(main, HASH_KEY, "hash-2");
        diffShowsOnlyTheDialog(R.string.latest_download_data_dialog_message);
    }

    @Test
    public void serverErrorShowsTheConnectionErrorDialog() throws Exception {
        // A 500 on the version check gives the connection error dialog, with no download screen.
        server.setResourceAnswer("hash-2", 500, 200, false);
        diffShowsOnlyTheDialog(R.string.resource_download_connect_error_message);
    }

    @Test
    public void brokenZipIsNotRecordedAndRetryFinishesTheDownload() throws Exception {
        // The zip fails to unzip, so nothing is recorded and the retry goes on without asking
        // again.
        server.setResourceAnswer("hash-2", 200, 200, true);
        retryWithTheServerMended(downloadAll(), "hash-2", false);
    }

    @Test
    public void retryAfterAFailedVersionFileReadsTheVersionFileAgain() throws Exception {
        assertBackInTheGame(downloadAll());
        // a later run whose version file fails, after a finished run left an empty data list
        server.setResourceAnswer("hash-3", 200, 500, false);
        retryWithTheServerMended(download("all"), "hash-3", true);
    }

    @Test
    public void nothingNewerToDownloadReturnsToTheGame() throws Exception {
        assertBackInTheGame(downloadAll());
        // a new hash whose version file lists only zips already installed
        server.setResourceAnswer("hash-3", 200, 200, false);
        // The hash changed, but every zip listed is already installed, so the screen returns at
        // once without a dialog.
        DownloadActivity download = download("diff");
        assertBackInTheGame(download);
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    private static void idleFor(int millis) {
        // idleFor moves the looper clock forward, so delayed posts such as page changes run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The pictures page on by themselves only while the screen is shown, one page at a time. */
    @Test
    public void picturesPageOnlyWhileTheScreenIsShown() throws Exception {
        ActivityController<DownloadActivity> screen = open("all");
        ViewFlipper pictures = screen.get().findViewById(R.id.lib_social_downloading_loop_view);
        // While paused, 3.5 s of looper time must leave the displayed page unchanged.
        screen.pause();
        int shown = pictures.getDisplayedChild();
        idleFor(3500);
        assertEquals(shown, pictures.getDisplayedChild());
        screen.resume();
        idleFor(3500); // the first page after two seconds, then one a second
        assertEquals(shown + 2, pictures.getDisplayedChild());
    }

    /** A background far wider than high repeated down the screen, and one far higher than wide across it. */
    @Test
    public void backgroundOfAWideStripIsDrawn() throws Exception {
        CustomImageView background = download("all").findViewById(R.id.downloading_background_image);
        // The canvas matches the 480x800 layout given to the view.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        background.layout(0, 0, 480, 800);
        // A 2000x2 image in the view's current mode; the second draw switches to
        // EDrawRepeatHorizon with a 2x2000 image.
        background.setImageBitmap(Bitmap.createBitmap(2000, 2, Bitmap.Config.ARGB_8888));
        // Drawn on a separate daemon thread, so a draw that never returns cannot keep the JVM
        // alive, and join caps the wait.
        Thread draw = new Thread(() -> {
            background.draw(canvas);
            background.setDrawableMode(CustomImageView.DrawableMode.EDrawRepeatHorizon);
            background.setImageBitmap(Bitmap.createBitmap(2, 2000, Bitmap.Config.ARGB_8888));
            background.draw(canvas);
        });
        draw.setDaemon(true);
        draw.start();
        draw.join(10000);
        // Still alive after the 10 s join means at least one of the two draws did not return.
        assertFalse("drawing never ends", draw.isAlive());
    }
}
