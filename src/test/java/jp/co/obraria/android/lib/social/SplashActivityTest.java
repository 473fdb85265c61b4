/*
 * Robolectric tests that start SplashActivity from the manifest's launch intent against a local
 * GameServer, then check what the splash does at start and what each of its buttons opens. Startup
 * covers the id request, the default file extraction, the crash trace upload and the storage
 * permission check. launch() is the shared entry: it grants storage, builds the activity and waits
 * until the start button is clickable. nextStarted() then waits for the activity the splash opens.
 * State carries across starts within a test through shared preferences, files and the server's
 * recorded requests, which is what the consent, crash trace and extraction tests depend on.
 */
package jp.co.obraria.android.lib.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static jp.co.obraria.android.lib.social.GameScreen.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jp.co.obraria.android.lib.cylibrary.file.FileUtil;
import jp.co.obraria.android.ls.round.storage.Reader;

import com.weltenia.remotestacktrace.ExceptionHandler;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * The server is started once for the class, before any splash starts, so that requests made
     * during launch reach it. Tests later call ensureStarted() again and use its return value to
     * read the requests it recorded.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        GameServer.ensureStarted();
    }

    /** The launcher as the manifest names it, with storage granted, ready to be tapped. */
    static SplashActivity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Write storage is granted before setup so the splash goes on to its startup work instead
        // of the decline path that the last test drives.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails if the manifest's launcher entry stops pointing at SplashActivity.
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // The start button is only clickable once the splash's startup work has ended, and the
        // second test shows this holds even when the id request fails. Returning earlier would
        // race with that background work.
        waitFor(() -> splash.findViewById(R.id.lib_social_btn_start).isClickable());
        return splash;
    }

    static Intent nextStarted(SplashActivity splash) throws Exception {
        // The intent is peeked while polling so it is not used up. getNextStartedActivity then
        // removes it, so a later call sees only a newer start.
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void startAsksPushConsentOnceThenOpensTheGame() throws Exception {
        SplashActivity splash = launch();
        // the ls round id came from the id server, and the default file was extracted
        assertFalse(Reader.getLsIdentifyV2(splash).isEmpty());
        // lastTo gives the last request recorded for that path, or null if none came.
        assertNotNull(GameServer.ensureStarted().lastTo("/api/v2/user/find/jp/gl/oqs/"));
        assertTrue(new File(FileUtil.getExternalStoragePackageDataDir(splash, false), "sound.json").exists());

        splash.findViewById(R.id.lib_social_btn_start).performClick();
        AlertDialog agreement = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(agreement.isShowing());
        // The positive button is the consent answer, and pressing it lets the game open.
        agreement.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent game = nextStarted(splash);
        assertEquals(MainActivity.class.getName(), game.getComponent().getClassName());
        // A normal start sends the recovery extra as false, while the recovery test below expects
        // true.
        assertFalse(game.getBooleanExtra(Consts.INTENT_KEY_IS_RECOVERY_BUTTON, false));

        // consent is kept: the next start goes straight to the game
        ShadowAlertDialog.reset();
        // The dialog shadow was reset just above, so if this second start shows no dialog, the
        // latest dialog stays null, and the last assertion checks exactly that.
        SplashActivity again = launch();
        again.findViewById(R.id.lib_social_btn_start).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(again).getComponent().getClassName());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void idRequestThatCannotBeBuiltStillUnlocksTheSplash() throws Exception {
        // A string that cannot serve as an AES key makes building the id request fail. launch()
        // must still return, and no id is stored.
        Consts.setSecretKeyForLsRound("not an AES key");
        SplashActivity splash = launch();
        assertTrue(Reader.getLsIdentifyV2(splash).isEmpty());
    }

    @Test
    public void recoveryOpensTheGameInRecoveryMode() throws Exception {
        SplashActivity splash = launch();
        splash.findViewById(R.id.lib_social_btn_recovery).performClick();
        Intent game = nextStarted(splash);
        assertEquals(MainActivity.class.getName(), game.getComponent().getClassName());
        assertTrue(game.getBooleanExtra(Consts.INTENT_KEY_IS_RECOVERY_BUTTON, false));
    }

    /** Installs an app of the maker and one of another maker, each with a launch activity NAME.Main. */
    public static void installOtherApps() {
        // Only the first package shares the leading segments of this library's package name. The
        // launcher test below expects only that one to be listed.
        for (String name : new String[]{"jp.co.obraria.appli.android.other", "com.example.notours"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            // installPackage makes the package known to the package manager. The resolve info
            // makes a launcher query restricted to that package answer with NAME.Main.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
            ResolveInfo main = new ResolveInfo();
            main.activityInfo = new ActivityInfo();
            main.activityInfo.packageName = name;
            main.activityInfo.name = name + ".Main";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(name), main);
        }
    }

    @Test
    public void launcherListsTheMakersOtherAppsAndStartsTheOneTapped() throws Exception {
        installOtherApps();
        SplashActivity splash = launch();
        splash.findViewById(R.id.lib_social_btn_launcher).performClick();
        AlertDialog launcher = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Two apps were installed and only one is listed, so the other one is filtered out.
        assertEquals(1, launcher.getListView().getCount());
        shadowOf(launcher).clickOnItem(0);
        // The start is read from the application's shadow, not the splash's.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("jp.co.obraria.appli.android.other.Main", started.getComponent().getClassName());
    }

    @Test
    public void facebookOpensTheGameOnTheFacebookLink() throws Exception {
        SplashActivity splash = launch();
        splash.findViewById(R.id.lib_social_btn_facebook).performClick();
        // The intent the splash started is fed to GameScreen, and the test checks that the game's
        // web view was last pointed at the Facebook link.
        MainActivity main = GameScreen.launch(nextStarted(splash)).get();
        assertEquals(Consts.FACEBOOK_LINK, shadowOf(GameScreen.webView(main)).getLastLoadedUrl());
    }

    @Test
    public void crashTraceIsSentAtTheNextStartAndKeptWhileRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        launch();
        // This calls the default handler that is in place after launch, as an uncaught crash
        // would. It leaves exactly one trace file under files/stacktrace.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        File[] kept = new File(app.getFilesDir(), "stacktrace").listFiles();
        assertEquals(1, kept.length);
        // The trace text is kept so the body of the later upload can be compared with it.
        String trace = new String(Files.readAllBytes(kept[0].toPath()), StandardCharsets.UTF_8);

        GameServer server = GameServer.ensureStarted();
        ExceptionHandler.setReportUrl("http://127.0.0.1:18080/api/stacktrace/none"); // the stand-in answers 404
        launch();
        // The test waits until the request arrives, then sleeps and idles the main looper so the
        // refused response is fully handled before the file is checked.
        waitFor(() -> server.lastTo("/api/stacktrace/none") != null);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("refused: kept for the next start", kept[0].exists());

        // The report URL is restored from the app's resource. The final assertion shows that this
        // URL reaches GameServer at /api/stacktrace/send.php.
        ExceptionHandler.setReportUrl(app.getString(R.string.crash_report_url));
        launch();
        waitFor(() -> !kept[0].exists());
        // The trace is posted form-encoded as a single stacktrace field. The file is deleted only
        // after this accepted upload.
        assertEquals("stacktrace=" + URLEncoder.encode(trace, "UTF-8"), server.lastTo("/api/stacktrace/send.php").body);
    }

    @Test
    public void defaultFileIsExtractedOncePerVersion() throws Exception {
        SplashActivity splash = launch();
        File extracted = new File(FileUtil.getExternalStoragePackageDataDir(splash, false), "sound.json");
        // The preference is set once extraction is recorded. The test waits for it so the deletion
        // below cannot race with the extraction.
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(splash).getInt("lib_social_defaultFile", -1) == 100000000);
        assertTrue(extracted.delete());
        launch();
        // The main looper is idled so any queued extraction would have run before the file is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("a second start of the same version extracts nothing", extracted.exists());
    }

    @Test
    public void defaultFileWhoseUnzipFailedIsExtractedAtTheNextStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dataDir = new File(FileUtil.getExternalStoragePackageDataDir(app, true));
        // a folder where the archive's last file goes: this start's unzip fails
        File voice = new File(dataDir, "voice_001.ogg");
        // A directory is created at the name of the archive's last entry, so writing that entry
        // fails during this start.
        assertTrue(voice.mkdirs());
        launch();
        // The earlier entry exists and the archive is gone, which shows this start's unzip ran to
        // its end despite the failure.
        waitFor(() -> new File(dataDir, "bgm_001.ogg").exists() && !new File(dataDir, "default.zip").exists());
        assertTrue(voice.delete());
        launch();
        // The failed start left the preference unset. This start therefore extracts again, now
        // that the blocking directory is gone.
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(app).getInt("lib_social_defaultFile", -1) == 100000000);
        assertTrue(voice.isFile());
    }

    @Test
    public void deniedStoragePermissionShowsTheDeclineDialog() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The activity is built without granting storage, which leads it to request the
        // permission.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // the system asks the user, who refuses
        int requestCode = shadowOf(splash).getLastRequestedPermission().requestCode;
        splash.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{-1});
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(splash.getString(R.string.run_time_permission_decline_dialog_message),
                shadowOf(dialog).getMessage());
        // Confirming the decline dialog finishes the splash, and the start button is never made
        // visible.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
        assertEquals(View.INVISIBLE, splash.findViewById(R.id.lib_social_btn_start).getVisibility());
    }
}
