/*
 * Robolectric tests for VideoPlayerActivity. launch() passes the file path in the videofilepath
 * extra with ACTION_VIEW, and videoView() reaches the VideoView through the content layout. The
 * tests check three cases: playback starts on an existing file, completion or a touch ends the
 * activity with RESULT_CANCELED, and a file that cannot be found ends it at once.
 */
package jp.co.obraria.android.lib.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.VideoView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

    private static ActivityController<VideoPlayerActivity> launch(String videoFilePath) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class);
        // The activity reads the path from this extra, and the name is looked up among the assets:
        // the first test finds error.html as a real file.
        intent.putExtra("videofilepath", videoFilePath);
        intent.setAction(Intent.ACTION_VIEW);
        return Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
    }

    private static VideoView videoView(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The VideoView must be the first child of the first child of the content view. Changing
        // the layout breaks these casts.
        return (VideoView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void playsTheAssetAndReturnsCanceledWhenDone() {
        // any asset stands for the video: the player is Robolectric's
        VideoPlayerActivity activity = launch("error.html").get();
        ShadowVideoView video = shadowOf(videoView(activity));
        assertTrue(new File(video.getVideoPath()).isFile());
        // START means the activity called start() on the view during setup.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertFalse(activity.isFinishing());

        // Calling the completion listener directly stands for the end of playback.
        video.getOnCompletionListener().onCompletion(null);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void touchSkipsAndMissingVideoLeavesAtOnce() {
        VideoPlayerActivity activity = launch("error.html").get();
        long now = SystemClock.uptimeMillis();
        // A down event alone does not finish the activity. Only the matching up event skips the
        // video.
        videoView(activity).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertFalse(activity.isFinishing());
        videoView(activity).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        // opening.mp4 is not found, so the activity finishes during setup without playing.
        assertTrue(launch("opening.mp4").get().isFinishing());
    }
}
