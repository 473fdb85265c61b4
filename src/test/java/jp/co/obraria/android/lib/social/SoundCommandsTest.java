/*
 * Drives the sound commands of the android JavaScript bridge on a launched game screen and checks
 * their effect on Robolectric's MediaPlayer and SoundPool shadows: BGM by catalogue id or file
 * name with fades, looping and pause handling, voice that lowers the BGM while it plays, sound
 * effects in a SoundPool, the ON and OFF settings, the crypt bridge, and sound zip download with a
 * hash check. Each test first runs the splash so the default sound files are extracted to external
 * storage, then registers media lengths for them. Players are collected as they are created;
 * started and find pick the newest started player on a file past a moving index, so each lookup
 * sees only players made after the one last returned.
 */
package jp.co.obraria.android.lib.social;

import static jp.co.obraria.android.lib.social.GameScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jp.co.obraria.android.lib.cylibrary.file.FileUtil;
import jp.co.obraria.android.lib.social.javascript.JSBridge;
import jp.co.obraria.android.lib.social.javascript.JSBridgeCrypt;
import jp.co.obraria.android.lib.social.sound.ClientSeManager;
import jp.co.obraria.android.lib.social.sound.VoiceManager;
import jp.co.obraria.android.lib.social.sound.WebViewBgmManager;
import jp.co.obraria.android.lib.social.sound.WebViewSeManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import standin.GameServer;

/** The "android" bridge's sound commands, from the game screen down to MediaPlayer / SoundPool. */
@RunWith(RobolectricTestRunner.class)
public class SoundCommandsTest {
    /**
     * Every MediaPlayer made during a test, in creation order; the list is synchronized and read
     * under its lock because players can be added while the test reads it.
     */
    private final List<MediaPlayer> players = Collections.synchronizedList(new ArrayList<>());
    /**
     * The extraction directory with a trailing separator, so file names are appended directly.
     */
    private String dir;
    /**
     * Index below which find does not look; started moves it past each player it returns.
     */
    private int fresh;

    @Before
    public void extractDefaultSounds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        dir = FileUtil.getExternalStoragePackageDataDir(app, true) + File.separator;
        // a first start: the splash extracts the default files, and the sound ids are known from then on
        SplashActivityTest.launch();
        // The splash stores lib_social_defaultFile once the defaults are extracted; the -1 default
        // means not yet.
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(app).getInt("lib_social_defaultFile", -1) != -1);
        // Robolectric's MediaPlayer shadow needs media info for a data source before it can
        // prepare it: 600000 ms for the BGM and 1000 ms for the voice, the latter short enough to
        // end within the one second idled in voiceDucksTheBgmUntilItEnds; the second argument, 0,
        // is the preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(dir + "bgm_001.ogg"), new ShadowMediaPlayer.MediaInfo(600_000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(dir + "voice_001.ogg"), new ShadowMediaPlayer.MediaInfo(1_000, 0));
        // Records each new player so the tests can find the ones the managers created.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void stopSingletons() {
        // the sound managers outlive a test: what one started must not play into the next
        WebViewBgmManager.getInstance().stopAllSound();
        // Resets to 0.7, the level the tests expect a new BGM to reach, so a setGlobalBGMVolume in
        // one test does not carry into the next.
        WebViewBgmManager.getInstance().setVolume(0.7f);
        VoiceManager.getInstance().stopAllSound();
        WebViewSeManager.getInstance().releaseSoundPool();
    }

    private static ActivityController<MainActivity> game() throws Exception {
        // Returns the controller so tests can pause and resume the screen.
        return GameScreen.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /** The newest player started on the file, made after the one this last returned. */
    private MediaPlayer started(String name) throws Exception {
        waitFor(() -> find(name) != null);
        MediaPlayer player = find(name);
        // fresh becomes one past the returned index: with players [a, b, c] and b returned, fresh
        // is 2 and the next lookup only sees c and later players.
        fresh = players.indexOf(player) + 1;
        return player;
    }

    private MediaPlayer find(String name) {
        DataSource source = DataSource.toDataSource(dir + name);
        synchronized (players) {
            // Searches from the newest down to fresh, so of several matches the latest player
            // wins.
            for (int i = players.size() - 1; i >= fresh; i--) {
                ShadowMediaPlayer shadow = shadowOf(players.get(i));
                // A match needs the same DataSource and the STARTED state; a prepared, paused or
                // released player on the file is passed over.
                if (source.equals(shadow.getDataSource()) && shadow.getState() == ShadowMediaPlayer.State.STARTED) {
                    return players.get(i);
                }
            }
        }
        return null;
    }

    private static void reaches(MediaPlayer player, float volume) throws Exception {
        // An exact float comparison: the fade must end on the target value itself, such as 0.7f,
        // not near it.
        waitFor(() -> shadowOf(player).getLeftVolume() == volume);
        // Without this pause the next command could reach the player while the fade thread still
        // holds it.
        Thread.sleep(100); // the fade thread marks the player playing one step after its last volume
    }

    private static ShadowSoundPool sePool() {
        // WebViewSeManager keeps a controller in its mSoundPool field, and that controller holds
        // the SoundPool in its own field of the same name; a null controller, as after the SE
        // files are released, gives null.
        Object controller = ReflectionHelpers.getField(WebViewSeManager.getInstance(), "mSoundPool");
        return controller == null ? null : shadowOf((SoundPool) ReflectionHelpers.getField(controller, "mSoundPool"));
    }

    private static ShadowSoundPool.Playback last(List<ShadowSoundPool.Playback> playbacks) {
        // Throws on an empty list, so it is called only after a playback was recorded.
        return playbacks.get(playbacks.size() - 1);
    }

    @Test
    public void bgmPlaysFromTheCatalogueAndAPauseKeepsItsVolume() throws Exception {
        ActivityController<MainActivity> screen = game();
        JSBridge bridge = (JSBridge) GameScreen.bridge(screen.get(), "android");

        // 999 is not in the catalogue and must start nothing; id 1 plays bgm_001.ogg.
        bridge.startBGMFromSoundId("999");
        bridge.startBGMFromSoundId("1");
        MediaPlayer byId = started("bgm_001.ogg");
        assertTrue("the catalogue's loop_count -1", byId.isLooping());
        reaches(byId, 0.7f);
        // Only the player started for id 1 is playing.
        assertEquals("the unknown id started nothing", 1, countStarted());

        // a new BGM by file name fades the playing one out and fades in, looping
        bridge.playSoundFile("voice_001.ogg", "loop");
        // Looked up past the first BGM player, so it is the new one on voice_001.ogg.
        MediaPlayer byName = started("voice_001.ogg");
        assertTrue(byName.isLooping());
        reaches(byName, 0.7f);

        bridge.setGlobalBGMVolume("0.3");
        // The global volume applies at once to the playing BGM, with no fade.
        assertEquals(0.3f, shadowOf(byName).getLeftVolume(), 0f);
        screen.pause();
        // A pause leaves the player PAUSED with its volume untouched at 0.3.
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(byName).getState());
        assertEquals("no voice was ducking it", 0.3f, shadowOf(byName).getLeftVolume(), 0f);
        screen.resume();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(byName).getState());

        bridge.stopSoundFile("voice_001.ogg");
        // The stopped player ends released (END); the test waits for that rather than checking at
        // once.
        waitFor(() -> shadowOf(byName).getState() == ShadowMediaPlayer.State.END);

        bridge.startEncryptedBGMSound("bgm_001.ogg", "");
        // The encrypted start fades in to the global volume set earlier, 0.3.
        reaches(started("bgm_001.ogg"), 0.3f);
        bridge.startEncryptedBGMFromSoundId("1");
        MediaPlayer decrypted = started("bgm_001.ogg");
        reaches(decrypted, 0.3f);
        bridge.releaseSoundFiles();
        // releaseSoundFiles releases the playing BGM player, leaving it in END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(decrypted).getState());
    }

    /**
     * Counts every recorded player in the STARTED state, without regard to fresh.
     */
    private int countStarted() {
        int count = 0;
        synchronized (players) {
            for (MediaPlayer player : players) {
                if (shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    public void voiceDucksTheBgmUntilItEnds() throws Exception {
        ActivityController<MainActivity> screen = game();
        JSBridge bridge = (JSBridge) GameScreen.bridge(screen.get(), "android");
        bridge.startBGMFromSoundId("1");
        MediaPlayer bgm = started("bgm_001.ogg");
        reaches(bgm, 0.7f);

        // Voice id 1001 plays voice_001.ogg once at full volume, while the BGM is held at 0.4
        // instead of 0.7.
        bridge.startVoiceFromSoundId("1001");
        MediaPlayer voice = started("voice_001.ogg");
        assertEquals(1.0f, shadowOf(voice).getLeftVolume(), 0f);
        assertFalse(voice.isLooping());
        assertEquals(0.4f, shadowOf(bgm).getLeftVolume(), 0f);
        // One second of main looper time runs past the 1000 ms length set in extractDefaultSounds,
        // so the voice completes and the BGM goes back to 0.7.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_000));
        assertEquals("the voice ended", ShadowMediaPlayer.State.STOPPED, shadowOf(voice).getState());
        assertEquals(0.7f, shadowOf(bgm).getLeftVolume(), 0f);

        // An unknown voice id starts nothing and leaves the BGM at full level.
        bridge.startVoiceFromSoundId("999");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("the unknown id started nothing", 1, countStarted());
        assertEquals(0.7f, shadowOf(bgm).getLeftVolume(), 0f);

        // The same lowering must hold for the file-name and encrypted voice commands, each with
        // its matching stop.
        duckedUntilStopped(bgm, () -> bridge.playVoiceSound("voice_001.ogg", ""),
                () -> bridge.stopVoiceSound("voice_001.ogg"));
        duckedUntilStopped(bgm, () -> bridge.startEncryptedVoiceFromSoundId("1001"),
                () -> bridge.stopEncryptedVoiceFromSoundId("1001"));

        bridge.startVoiceFromSoundId("1001");
        MediaPlayer cut = started("voice_001.ogg");
        screen.pause();
        // Pausing the screen releases the playing voice (END) and restores the BGM level.
        assertEquals("a pause stops the voice", ShadowMediaPlayer.State.END, shadowOf(cut).getState());
        assertEquals(0.7f, shadowOf(bgm).getLeftVolume(), 0f);

        // For both encrypted voice commands the screen is resumed, the voice ordered and the
        // screen paused before the prepared callback runs; idling then delivers it, and the BGM
        // staying at 0.7 shows no voice began.
        for (Runnable play : new Runnable[]{() -> bridge.playEncryptedVoiceSound("voice_001.ogg"),
                () -> bridge.startEncryptedVoiceFromSoundId("1001")}) {
            screen.resume();
            play.run();
            screen.pause();
            shadowOf(Looper.getMainLooper()).idle(); // the voice is reported prepared while paused
            assertEquals("a paused screen plays no voice", 0.7f, shadowOf(bgm).getLeftVolume(), 0f);
        }
    }

    private void duckedUntilStopped(MediaPlayer bgm, Runnable play, Runnable stop) throws Exception {
        // Each play is followed by started, so every call checks a player made after the previous
        // one.
        play.run();
        MediaPlayer voice = started("voice_001.ogg");
        assertEquals(0.4f, shadowOf(bgm).getLeftVolume(), 0f);
        stop.run();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(voice).getState());
        assertEquals(0.7f, shadowOf(bgm).getLeftVolume(), 0f);
    }

    @Test
    public void seLoadsIntoTheSoundPoolAndPlaysWithItsLoop() throws Exception {
        MainActivity main = game().get();
        JSBridge bridge = (JSBridge) GameScreen.bridge(main, "android");
        String bgmPath = dir + "bgm_001.ogg";

        // The absent file does not stop the list from loading; the page is still told
        // initSESuccess.
        bridge.initSESoundFiles(new String[]{"bgm_001.ogg", "absent.ogg"});
        assertEquals("javascript:initSESuccess()", shadowOf(GameScreen.webView(main)).getLastLoadedUrl());
        bridge.playSESoundFile("bgm_001.ogg", "loop");
        ShadowSoundPool.Playback played = last(sePool().getPathPlaybacks(bgmPath));
        assertEquals(0.5f, played.leftVolume, 0f);
        // The loop mode gives SoundPool a loop count of -1, which SoundPool treats as endless, at
        // volume 0.5.
        assertEquals(-1, played.loop);

        bridge.initSEFromSoundId("1,999");
        // The pool is read again after initSEFromSoundId; the one read here holds no playback from
        // the earlier playSESoundFile, so its single entry on the file is id 1's.
        ShadowSoundPool pool = sePool();
        bridge.startSEFromSoundId("999");
        bridge.startSEFromSoundId("1");
        assertEquals(1, pool.getPathPlaybacks(bgmPath).size());
        assertEquals("the catalogue's loop_count -1", -1, pool.getPathPlaybacks(bgmPath).get(0).loop);
        bridge.pauseSESoundFile("1");
        bridge.resumeSESoundFile("1");
        bridge.stopSEFromSoundId("1");
        bridge.setSESoundLoop("1", "once");
        bridge.startSEFromSoundId("1");
        // setSESoundLoop with once makes the next play use a loop count of 0, a single play.
        assertEquals(0, last(pool.getPathPlaybacks(bgmPath)).loop);

        bridge.releaseSESoundFiles();
        // Releasing the SE files clears the pool controller.
        assertNull(sePool());
        bridge.startSEFromSoundId("1");
        // The old pool holds only its two playbacks: the start after release added none.
        assertEquals(2, pool.getPathPlaybacks(bgmPath).size());
    }

    @Test
    public void menuSeTheScreensPlayIsLoadedAtStart() {
        // ClientSeManager keeps loaded files in its private mIdList map keyed by file name; after
        // the splash alone, the game-start and menu sounds must already be in it.
        Map<?, ?> loaded = ReflectionHelpers.getField(ClientSeManager.getInstance(), "mIdList");
        assertTrue(loaded.containsKey(Consts.getGameStartSoundFileName()));
        assertTrue(loaded.containsKey(Consts.getMenuSoundFileName()));
    }

    @Test
    public void settingsOffSilenceAndRefuseUntilOn() throws Exception {
        JSBridge bridge = (JSBridge) GameScreen.bridge(game().get(), "android");
        bridge.startBGMFromSoundId("1");
        MediaPlayer bgm = started("bgm_001.ogg");
        bridge.initSEFromSoundId("1");

        bridge.soundSetting("OFF");
        bridge.voiceSetting("OFF");
        // OFF releases the playing BGM and the SE pool at once.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(bgm).getState());
        assertNull(sePool());
        int made = players.size();
        bridge.startBGMFromSoundId("1");
        bridge.startVoiceFromSoundId("1001");
        bridge.initSEFromSoundId("1");
        // With both settings OFF no player is created for the BGM or voice commands, and no pool
        // is set up.
        assertEquals(made, players.size());
        assertNull(sePool());
        Context context = RuntimeEnvironment.getApplication();
        // Both settings are stored as false in the sound_setting preferences.
        assertFalse(context.getSharedPreferences("sound_setting", Context.MODE_PRIVATE).getBoolean("sound_setting_key", true));
        assertFalse(context.getSharedPreferences("sound_setting", Context.MODE_PRIVATE).getBoolean("voice_setting_key", true));

        // Only the sound setting is turned back on, and BGM plays again.
        bridge.soundSetting("ON");
        bridge.startBGMFromSoundId("1");
        started("bgm_001.ogg");
    }

    @Test
    public void cryptBridgePlaysThroughTheDecryptorAndAgainAfterAStop() throws Exception {
        Consts.setPlaySoundCryptMode(true);
        MainActivity main = game().get();
        // With crypt mode on, the bridge registered under the android name is a JSBridgeCrypt.
        JSBridgeCrypt bridge = (JSBridgeCrypt) GameScreen.bridge(main, "android");

        bridge.initSoundFiles(new String[]{"bgm_001.ogg"});
        // initSoundFiles reports success to the page with javascript:initSuccess().
        assertEquals("javascript:initSuccess()", shadowOf(GameScreen.webView(main)).getLastLoadedUrl());
        bridge.playSoundFile("bgm_001.ogg");
        MediaPlayer first = started("bgm_001.ogg");
        bridge.stopSoundFile("bgm_001.ogg");
        // The stop is checked loosely: any state but STARTED passes.
        assertTrue(shadowOf(first).getState() != ShadowMediaPlayer.State.STARTED);
        bridge.playSoundFile("bgm_001.ogg");
        MediaPlayer again = started("bgm_001.ogg");
        bridge.releaseSoundFiles();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(again).getState());

        bridge.initSoundFiles(new String[]{"bgm_001.ogg"});
        bridge.playSoundFile("absent.ogg"); // no such file: nothing to start
        bridge.initSoundFiles(new String[]{"absent.ogg"});
        // A missing file makes initSoundFiles call the page back with an error object whose code
        // is '1'.
        assertTrue(shadowOf(GameScreen.webView(main)).getLastLoadedUrl().contains("'code':'1'"));
    }

    @Test
    public void soundZipIsDownloadedCheckedAndExtracted() throws Exception {
        MainActivity main = game().get();
        JSBridge bridge = (JSBridge) GameScreen.bridge(main, "android");
        // The hash is the SHA-1 of the same zip bytes GameServer serves, so the check passes.
        String sha1 = sha1(GameServer.soundZip("bgm_002"));
        String base = download(bridge, "bgm_002", sha1);
        // On success the WebView is sent to the redirect URL from the order.
        waitFor(() -> (base + "/sound/done").equals(shadowOf(GameScreen.webView(main)).getLastLoadedUrl()));
        assertTrue(new File(bridge.getFilePath("bgm_002.ogg")).isFile());
        assertEquals(dir + "bgm_002.ogg", bridge.getFilePath("bgm_002.ogg"));

        // The zip is kept next to its extracted ogg: existsSoundFile gives 1 when the file's SHA-1
        // matches.
        assertEquals(1, bridge.existsSoundFile("bgm_002.zip", sha1));
        Files.write(new File(dir, "bgm_002.zip").toPath(), new byte[]{0}, StandardOpenOption.APPEND);
        // One appended byte changes the hash, giving -1; a zip never downloaded gives 0.
        assertEquals(-1, bridge.existsSoundFile("bgm_002.zip", sha1));
        assertEquals(0, bridge.existsSoundFile("bgm_003.zip", sha1));
    }

    @Test
    public void soundZipWithAnotherHashIsDroppedAndOkLoadsTheErrorPage() throws Exception {
        MainActivity main = game().get();
        JSBridge bridge = (JSBridge) GameScreen.bridge(main, "android");
        // The hash of a single byte 1 does not match the served zip, so the download is rejected.
        String base = download(bridge, "bgm_004", sha1(new byte[]{1}));
        Dialog dialog = ShadowDialog.getLatestDialog();
        View error = dialog.findViewById(R.id.errorDialog);
        // The error view inside the dialog turns visible after the failed check; the test waits
        // for it.
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        // The rejected zip is not kept: existsSoundFile gives 0 even for the right hash.
        assertEquals(0, bridge.existsSoundFile("bgm_004.zip", sha1(GameServer.soundZip("bgm_004"))));
        dialog.findViewById(R.id.buttonOK).performClick();
        // OK loads the order's error URL and closes the dialog.
        assertEquals(base + "/sound/error", shadowOf(GameScreen.webView(main)).getLastLoadedUrl());
        assertFalse(dialog.isShowing());
    }

    /** Orders the game server's sound zip as the page does; returns the server's base URL. */
    private static String download(JSBridge bridge, String name, String sha1) throws Exception {
        // External storage is reported as mounted before the order is placed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String base = "http://127.0.0.1:" + GameServer.ensureStarted().getPort();
        // The order is a JSON string with the zip URL, the expected SHA-1, the success and error
        // URLs and a message.
        bridge.downloadSoundFile(new JSONObject()
                .put("url", base + "/res/sound/" + name + ".zip").put("hash", sha1)
                .put("redirect", base + "/sound/done").put("error", base + "/sound/error")
                .put("message", "downloading").toString());
        return base;
    }

    private static String sha1(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
            // Each byte as two lowercase zero-padded hex digits, giving 40 characters for the
            // 20-byte digest, the form existsSoundFile is compared against.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
