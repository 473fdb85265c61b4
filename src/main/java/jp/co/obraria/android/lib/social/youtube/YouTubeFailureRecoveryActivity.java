/*
 * Base activity for YouTube player screens that handles failed player initialization and retries
 * it. Subclasses supply their player view through getYouTubePlayerProvider.
 */
package jp.co.obraria.android.lib.social.youtube;

import android.app.Activity;
import android.content.Intent;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;

import jp.co.obraria.android.lib.social.R;

public abstract class YouTubeFailureRecoveryActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener {

  private static final int RECOVERY_DIALOG_REQUEST = 1;
  private Activity mActivity;

  @Override
  public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
	  mActivity = this;

	// Only user-recoverable errors close the activity. Any other failure leaves it open without a
	// player.
	if (errorReason.isUserRecoverableError()) {
		mActivity.finish();
	}
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // A result for request code 1 re-initializes the subclass's provider with the same developer
    // key and this activity as listener. Other request codes are ignored.
    if (requestCode == RECOVERY_DIALOG_REQUEST) {
      // Retry initialization if user performed a recovery action
      getYouTubePlayerProvider().initialize(getString(R.string.DEVELOPER_KEY), this);
    }
  }

  protected abstract YouTubePlayer.Provider getYouTubePlayerProvider();
}
