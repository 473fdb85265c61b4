/*
 * Robolectric tests for YouTubeActivity. The first starts it through the game screen's JS bridge,
 * checks the intent resolves to it, and lets the player load and end the video with the main
 * looper under test control. The second drives the lifecycle directly to check back-key and pause
 * handling. The main looper is advanced one task at a time where an intermediate state has to be
 * observed, because a full idle runs the video through to its end.
 */
package jp.co.obraria.android.lib.social.youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.google.android.youtube.player.YouTubePlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import jp.co.obraria.android.lib.social.GameScreen;
import jp.co.obraria.android.lib.social.MainActivity;
import jp.co.obraria.android.lib.social.R;

@RunWith(RobolectricTestRunner.class)
public class YouTubeActivityTest {

    /** The intent JSBridgeYouTube.startYouTube builds. */
    private static Intent startYouTubeIntent(String id) {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent();
        // The class is set by name, as a string, rather than by class literal.
        intent.setClassName(context.getPackageName(), "jp.co.obraria.android.lib.social.youtube.YouTubeActivity");
        intent.putExtra("skipflag", false);
        intent.putExtra("id", id);
        return intent;
    }

    @Test
    public void gameScreenBridgePlaysTheVideoAndReturnsWhenItEnds() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        MainActivity main = GameScreen.launch(new Intent(app, MainActivity.class)).get();
        ((JSBridgeYouTube) GameScreen.bridge(main, "android_youtube")).startYouTube("abc");

        // The bridge starts the activity for a result, and the shadow records that start with its
        // intent.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Resolving through the manifest checks that the recorded intent really targets
        // YouTubeActivity.
        ResolveInfo resolved = app.getPackageManager().resolveActivity(started.intent, 0);
        assertEquals(YouTubeActivity.class.getName(), resolved.activityInfo.name);

        shadowOf(Looper.getMainLooper()).idle(); // what the game screen still had queued
        // not setup(): its visible() step idles the main Looper, which would play the video through
        YouTubeActivity activity = Robolectric.buildActivity(YouTubeActivity.class, started.intent).create().start().resume().get();
        YouTubePlayerView playerView = activity.findViewById(R.id.player);
        // The loop runs at most 20 queued tasks and stops as soon as a video id is set, so the
        // test cannot loop forever if the player never loads.
        for (int i = 0; i < 20 && playerView.getVideoId() == null; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask(); // until the player is initialised and the video loaded
        }
        assertEquals("abc", playerView.getVideoId());
        assertFalse(activity.isFinishing());

        shadowOf(Looper.getMainLooper()).idle(); // loading, start and end of the video
        assertTrue(activity.isFinishing());
        // its result goes back to the game screen, which stays
        shadowOf(main).receiveResult(started.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        assertFalse(main.isFinishing());
    }

    @Test
    public void backKeyIsIgnoredButLeavingTheScreenCloses() {
        ActivityController<YouTubeActivity> controller =
                Robolectric.buildActivity(YouTubeActivity.class, startYouTubeIntent("abc")).create().start().resume();
        // The back key does not finish the player.
        controller.get().onBackPressed();
        assertFalse(controller.get().isFinishing());

        // Pausing the activity is enough to make it finish.
        controller.pause();
        assertTrue(controller.get().isFinishing());
        controller.stop().destroy();
        shadowOf(Looper.getMainLooper()).idle(); // the released player reports nothing more
    }
}
