/*
 * Plays one YouTube video full-screen and in landscape in a chromeless player, then closes.
 * onCreate reads the video ID and skip flag from the launching intent and starts player
 * initialization with itself as listener. onInitializationSuccess stores the player, registers the
 * fullscreen, playback and state listeners, and loads the video. Playback events keep isPause
 * current for onResume. The activity finishes when the video ends or when it is paused. The back
 * key is ignored, and the player is released in onDestroy.
 */
package jp.co.obraria.android.lib.social.youtube;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

import jp.co.obraria.android.lib.social.R;

public class YouTubeActivity extends YouTubeFailureRecoveryActivity implements CompoundButton.OnCheckedChangeListener,
		YouTubePlayer.OnFullscreenListener, YouTubePlayer.PlaybackEventListener, YouTubePlayer.PlayerStateChangeListener {

	private YouTubePlayerView playerView;
	/**
	 * Null until onInitializationSuccess and again after onDestroy.
	 */
	private YouTubePlayer player;
	private View otherViews;
	private boolean fullscreen;
	private Intent intent;
	private String videoId;
	/**
	 * Set by onPaused, cleared by onPlaying and onSeekTo, read by onResume.
	 */
	private boolean isPause;
	private View youtubeview;
	private boolean isEnded;
	/**
	 * Taken from the skipflag extra, and only true enables the tap handler.
	 */
	private boolean skipFlag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// ステータスバー
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// 画面を横画面固定にしておく。
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); // 横画面固定にする

		// タイトルバー
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature above must come before this setContentView call, or Android throws
		// AndroidRuntimeException.
		setContentView(R.layout.youtube_view);

		// Starts true, and onFullscreen keeps it true, so the player is always asked for full
		// screen.
		fullscreen = true;
		skipFlag = false;
		isPause = false;

		youtubeview = findViewById(R.id.youtubeview);

		playerView = (YouTubePlayerView) findViewById(R.id.player);
		otherViews = findViewById(R.id.other_views);

		// YouTubePlayerView用のUI制御
		{
			playerView.setVisibility(View.VISIBLE);
			otherViews.setVisibility(View.GONE);
			// Because this activity is the listener, the result arrives in onInitializationSuccess
			// or the inherited onInitializationFailure.
			playerView.initialize(getString(R.string.DEVELOPER_KEY), this);
		}

		intent = getIntent();
		Bundle extras = this.intent.getExtras();
		// Without extras, skipFlag stays false and videoId stays null.
		if (extras != null) {
			if (extras.containsKey("skipflag")) {
				skipFlag = extras.getBoolean("skipflag");
			}
			if (extras.containsKey("id")) {
				videoId = extras.getString("id");
			}
		}

		final View.OnClickListener tOnClickListener = new View.OnClickListener(){
			/**
			 * クリックされた時に呼ばれます
			 */
			@Override
			public void onClick(View v) {

				// Taps act only when the intent set skipflag true. The player is released, then a
				// fixed activity of another app is launched.
				if (skipFlag) {
					player.release();
					// スキップで、動画を停止して別アプリの画面を起動
					// 外部アプリの呼び出し準備
			    	Intent intent = new Intent();
			    	// Naming an explicit package and class means startActivity throws
			    	// ActivityNotFoundException when that app is not installed.
			    	intent.setClassName(
			    			"jp.co.obraria.app.android.demo.youtube",
			    			"jp.co.obraria.app.android.demo.youtube.BaseActivity"
			    			);
					startActivity(intent);
				}
			}
		};
		playerView.setOnClickListener(tOnClickListener);
	}


	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider,
			YouTubePlayer youTubePlayer, boolean wasRestored) {

		player = youTubePlayer;
		// Requests full screen at once, and routes later toggles to onFullscreen.
		youTubePlayer.setFullscreen(fullscreen);
		youTubePlayer.setOnFullscreenListener(this);

		player.setPlayerStateChangeListener(this);
		player.setPlaybackEventListener(this);
		// CHROMELESS hides the player's own controls, so the user has no on-screen pause or seek.
		youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);

		// loadVideo starts playback once loaded, using the ID read from the intent in onCreate.
		player.loadVideo(videoId);

		setControlsEnabled();
	}

	@Override
	protected YouTubePlayer.Provider getYouTubePlayerProvider() {
		// Lets the base class re-run initialization on this same view after a recovery result.
		return playerView;
	}

	@Override
	public void onAdStarted() {}


	@Override
	public void onBuffering(boolean isBuffering) {}


	@Override
	public void onLoaded(String videoId) {}


	@Override
	public void onLoading() {}


	@Override
	public void onFullscreen(boolean isFullscreen) {
		this.fullscreen = isFullscreen;
		// 常にフルスクリーン扱いとする
		if (!this.fullscreen) {
			this.fullscreen = true;
		}
		if (player != null) {
			player.isPlaying();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Needs a player, so it may only run after onInitializationSuccess. Both branches let the
		// sensor choose orientation. Checking adds the always-fullscreen-in-landscape flag and
		// unchecking clears it, leaving the other flags as they were.
		int controlFlags = player.getFullscreenControlFlags();
		if (isChecked) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			controlFlags |= YouTubePlayer.FULLSCREEN_FLAG_ALWAYS_FULLSCREEN_IN_LANDSCAPE;
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			controlFlags &= ~YouTubePlayer.FULLSCREEN_FLAG_ALWAYS_FULLSCREEN_IN_LANDSCAPE;
		}
		player.setFullscreenControlFlags(controlFlags);
	}

	private void doLayout() {
		LinearLayout.LayoutParams playerParams = (LinearLayout.LayoutParams) playerView
		.getLayoutParams();
		if (fullscreen) {
			// When in fullscreen, the visibility of all other views than
			// the player should be set to
			// GONE and the player should be set to
			// MATCH_PARENT, MATCH_PARENT.
			playerView.setVisibility(View.VISIBLE);

			playerParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			playerParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
			otherViews.setVisibility(View.GONE);
		} else {
			// Vertically stacked boxes in portrait,
			// horizontally stacked in landscape.
			playerView.setVisibility(View.INVISIBLE);
			otherViews.setVisibility(View.VISIBLE);

			ViewGroup.LayoutParams otherParams = otherViews.getLayoutParams();
			// In landscape both widths are 0 and the player has weight 1, so the LinearLayout
			// sizes the player by weight. Portrait uses full widths and weight 0, giving the other
			// views zero height.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				otherParams.width = 0;
				playerParams.width = 0;
				playerParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				otherParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
				playerParams.weight = 1;
			} else {
				otherParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
				playerParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
				playerParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				playerParams.weight = 0;
				otherParams.height = 0;
			}

			setControlsEnabled();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Restarts only when the last playback event was a pause and the player is not already
		// playing, re-requesting full screen first.
		if (player != null){
		 if (isPause) {
			 if (player != null) {
				if (!player.isPlaying()) {
					player.setFullscreen(fullscreen);
					player.play();
				}
			}
		 }
		}

	}

	@Override
	public void onPause() {
		super.onPause();

		// Leaving the foreground always ends the activity, so coming back means launching a new
		// instance.
		finish();
	}

	/**
	 * The empty override swallows the back key. The activity ends through onPause, onVideoEnded or
	 * the parent's failure handling.
	 */
	@Override
	public void onBackPressed() {
		// 戻るキーは無効とする
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (player != null) {
			// Nulling after release makes later null checks skip the freed player.
			player.release();
			player = null;
		}
	}

	private void setControlsEnabled() {
	}


	@Override
	public void onError(YouTubePlayer.ErrorReason errorReason) {}


	@Override
	public void onPlaying() {
		// Playing and seeking both clear the pause mark, so onResume will not restart them.
		isPause = false;
	}

	@Override
	public void onPaused() {

		isPause = true;

	}

	@Override
	public void onSeekTo(int newPositionMillis) {

		isPause = false;

	}


	@Override
	public void onStopped() {}


	@Override
	public void onVideoEnded() {
		// Closes once the video finishes, returning to the activity that started it.
		finish();
	}
	@Override
	public void onVideoStarted() {
	}

}
