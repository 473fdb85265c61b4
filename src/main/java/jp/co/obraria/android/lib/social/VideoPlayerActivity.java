/*
 * Plays one video from the app's assets full screen. onCreate builds a black FrameLayout with a
 * VideoView filling it, copies the asset named by the extra into the cache directory, and plays
 * that copy. The result is set to RESULT_CANCELED before anything else, so the activity closes the
 * same way on completion, on a playback error, on a touch release, or when the copy fails.
 * onDestroy stops playback.
 */
package jp.co.obraria.android.lib.social;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.co.obraria.android.lib.social.file.Utils;

/**
 * assets の動画 (extra "videofilepath") を全画面で再生する。
 * 再生が終わるか、画面に触れるか、再生できないときは RESULT_CANCELED で閉じる
 * (MainActivity#onActivityResult が再生済みとして記録する)。
 */
public class VideoPlayerActivity extends Activity {

    private static final String TAG = "VideoPlayerActivity";
    public static final String EXTRA_VIDEO_FILE_PATH = "videofilepath";

    private VideoView mVideoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is set before the early return below, so even a failed copy leaves RESULT_CANCELED
        // as the result.
        setResult(RESULT_CANCELED);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xff000000);
        mVideoView = new VideoView(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        root.addView(mVideoView, params);
        setContentView(root);

        // MediaPlayer は assets を直接読めないので、キャッシュへ写してから再生する
        File video = copyAssetToCache(getIntent().getStringExtra(EXTRA_VIDEO_FILE_PATH));
        // copyAssetToCache returns null for a null or empty extra and for any IOException while
        // copying, so the activity closes without playing anything.
        if (video == null) {
            finish();
            return;
        }

        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finish();
            }
        });
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error as handled, so VideoView shows no error dialog of
                // its own and the activity simply closes.
                finish();
                return true;
            }
        });
        View.OnTouchListener skip = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the release closes the activity, so one tap finishes it once. Returning
                // true for every action consumes ACTION_DOWN, which is what lets ACTION_UP reach
                // this listener.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    finish();
                }
                return true;
            }
        };
        // The same listener goes on the root and on the video, so touching the black area around a
        // letterboxed video also skips.
        root.setOnTouchListener(skip);
        mVideoView.setOnTouchListener(skip);
        mVideoView.setVideoPath(video.getAbsolutePath());
        mVideoView.start();
    }

    @Override
    protected void onDestroy() {
        if (mVideoView != null) {
            mVideoView.stopPlayback();
        }
        super.onDestroy();
    }

    /**
     * Copies to cacheDir/"video_" plus the last path component, e.g. "movies/op.mp4" becomes
     * cache/video_op.mp4. Copying the same name again overwrites the earlier file. Returns null on
     * failure.
     */
    private File copyAssetToCache(String assetPath) {
        if (assetPath == null || assetPath.length() == 0) {
            return null;
        }
        File out = new File(getCacheDir(), "video_" + new File(assetPath).getName());
        InputStream in = null;
        OutputStream os = null;
        try {
            in = getAssets().open(assetPath);
            os = new FileOutputStream(out);
            Utils.copy(in, os);
            return out;
        } catch (IOException e) {
            Log.e(TAG, "cannot read video " + assetPath + ": " + e);
            return null;
        } finally {
            try {
                if (in != null) in.close();
                if (os != null) os.close();
            } catch (IOException e) {
                // 閉じられなくても再生には関係しない
            }
        }
    }
}
