/*
 * Screen shown while resources download: it registers itself as the download manager's listener,
 * starts the download from the intent's URL and hash, and turns the manager's callbacks into UI.
 * The first callback, onPrepareDownload, records the total size and calls updateProgress. That
 * call either leaves for the main activity when there is nothing to fetch, or asks the user before
 * resourceDataDownload is called; later progress callbacks move the bar. Completion, a confirmed
 * cancel, the "no" answer and the retry dialog's "no" all end in launchMainActivity. Meanwhile a
 * ViewFlipper of images pages itself on a timer and by buttons or swipes, sharing animation state
 * with that timer.
 */
package jp.co.obraria.android.lib.social;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ViewFlipper;

import jp.co.obraria.android.lib.social.customView.CustomImageView;
import jp.co.obraria.android.lib.social.customView.EdgeTextView;
import jp.co.obraria.android.lib.social.download.ResourceDownloadManageListener;
import jp.co.obraria.android.lib.social.download.ResourceDownloadManager;
import jp.co.obraria.android.lib.social.sound.ClientBgmManager;
import jp.co.obraria.android.lib.social.sound.ClientSeManager;

/*
 * Activity for downloading resources.
 * You launch resource downloading with this Activity.
 * ResourceDownloadManager manage all data downloading.
 */
public class DownloadActivity extends Activity implements ResourceDownloadManageListener {

	/**
	 * True from the start to the end of a flip animation; the timer and the swipe handling skip
	 * paging while it is set.
	 */
	private boolean mAnimeFlg;
	/**
	 * Wall-clock time of the last flip animation end; it starts at 0, so the first timer tick
	 * already passes the interval test.
	 */
	private long mLastAnime;

	private static final int FLICK_SIZE_DP = 30;
	/**
	 * Swipe threshold in pixels, converted from FLICK_SIZE_DP for the screen density in
	 * settingViewFlipper.
	 */
	private float mFlickSize;

	private String mResourceUrl = null;
	private String mResourceHashValue = null;
	private ImageButton mCancelButton;
	private Handler mHandler = new Handler();
	private AlertDialog mRetryDialog = null;
	private ProgressDialog mCancelProgress = null;

	private ProgressBar mProgressBar;
	private EdgeTextView mProgressText;

	/**
	 * Total bytes to download, set by onPrepareDownload; 0 there means nothing needs fetching.
	 */
	private int mMaxDataSize = 0;
	private int mMaxDataNum = 0;
	/**
	 * Bytes of resources already finished, summed in onFinishDownloadProgress and added to the
	 * current resource's byte count to compute the percentage.
	 */
	private int mCurrentDataSize = 0;
	private int mCurrentDataNum = 0;

	/**
	 * X position of the last ACTION_DOWN; mFlicked allows at most one page change per touch
	 * gesture.
	 */
	private float mDownPointX;
	private boolean mFlicked;

	private final int EVENT_DELAY = 1000; // ms
	private final int EVENT_FIRST_DELAY = 2000; // ms
	private final int HEADER_IMAGE_SWITCH_TIME = 2000; // ms
	private final int CLICK_DELAY = 1000;
	/**
	 * Time of the last accepted click, shared by the cancel, left and right buttons.
	 */
	private long mClickTime = 0;

	private ViewFlipper mViewFlipper;
	private Animation inFromRightAnimation;
	private Animation outToLeftAnimation;
	private Animation inFromLeftAnimation;
	private Animation outToRightAnimation;
	/**
	 * False until the user answers the download question; while false, updateProgress asks the
	 * question instead of moving the bar.
	 */
	private boolean isVersionFileLoad = false;

	private Animation.AnimationListener mAnimaListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
			mAnimeFlg = true;
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			mAnimeFlg = false;
			mLastAnime = System.currentTimeMillis();
		}
	};

	/**
	 * Ticks every EVENT_DELAY (1000 ms) and reposts itself. It shows the next image only when no
	 * animation runs and at least HEADER_IMAGE_SWITCH_TIME (2000 ms) has passed since the last one
	 * ended, so a manual flip also delays the automatic one.
	 */
	private Runnable autoPagingTimer = new Runnable() {
		public void run() {
			if ((!mAnimeFlg)
					&& ((System.currentTimeMillis() - mLastAnime) >= HEADER_IMAGE_SWITCH_TIME)) {
				showHeaderNext();
			}
			mHandler.postDelayed(autoPagingTimer, EVENT_DELAY);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.lib_social_activity_download);

		// get passed intent information
		mResourceUrl = getIntent().getStringExtra("resourceUrl");
		mResourceHashValue = getIntent().getStringExtra("resource_hash");

		// UIのレイアウト設定
		mProgressBar = (ProgressBar) findViewById(R.id.lib_social_downloading_progress_bar);
		mProgressText = (EdgeTextView) findViewById(R.id.lib_social_downloading_progress_text);
		mProgressText.setTextEdgeColor(Color.rgb(255, 67, 161));
		mProgressText.setTextInnerColor(Color.WHITE);
		mProgressText.setText("0.00 / 100%");

		CustomImageView image = (CustomImageView) findViewById(R.id.downloading_background_image);
		image.setDrawableMode(CustomImageView.DrawableMode.EDrawRepeatVertical);

		settingViewFlipper();
		registerOnClickListener();
		isVersionFileLoad = false;

		// set delegate for receiving about file download progress
		ResourceDownloadManager.getInstance().setResourceDownloadManageListener(this);
		ResourceDownloadManager.getInstance()
				.startDownloadData(getApplicationContext(), mResourceUrl, mResourceHashValue);

		ClientBgmManager.getInstance().prepare(Consts.getDownloadingSoundFileName(), true, false);
		ClientBgmManager.getInstance().fadeinPlay(Consts.getDownloadingSoundFileName());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The first tick waits 2000 ms; onPause removes the runnable so it stops reposting while
		// the screen is hidden.
		mHandler.postDelayed(autoPagingTimer, HEADER_IMAGE_SWITCH_TIME);
		ClientBgmManager.getInstance().resume(Consts.getDownloadingSoundFileName());
	}

	@Override
	protected void onPause() {
		super.onPause();
		// onResume posts the paging timer again
		mHandler.removeCallbacks(autoPagingTimer);
		ClientBgmManager.getInstance().pause(Consts.getDownloadingSoundFileName());
	}

	@Override
	public void onDestroy() {
		// The listener is cleared before cancelling, so the manager no longer calls back into this
		// activity while it is being destroyed.
		ResourceDownloadManager.getInstance().setResourceDownloadManageListener(null);
		ResourceDownloadManager.getInstance().downloadCancel();
		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// the back key is ignored on this screen
			return false;
		}

		return super.onKeyDown(keyCode, event);
	}

	// update progress value
	private void updateProgress(float progress) {
		// ask for confirmation before the voice data download starts; with nothing to
		// download, go back to the game
		if (!isVersionFileLoad) {
			// A zero total means no resource needs downloading, so the main activity opens without
			// asking.
			if (this.mMaxDataSize == 0) {
				launchMainActivity();
			} else {
				// Integer division truncates to whole megabytes: 52,428,800 bytes gives "50",
				// while 1,500,000 gives "1".
				String str = Integer.toString(this.mMaxDataSize / (1024 * 1024));
				str = str + "M Byteのボイスデータのダウンロードを行いますか？";
				new AlertDialog.Builder(this).setCancelable(false)
						.setTitle("ボイスデータダウンロード")
						.setMessage(str)
						.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								isVersionFileLoad = true;
								launchMainActivity();
							}
						})
						.setPositiveButton("はい", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								isVersionFileLoad = true;
								ResourceDownloadManager.getInstance().resourceDataDownload();
							}
						})
						.show();
			}
		} else {
			// For example, 42.5 becomes "42.50 / 100 %", and the bar, cast to int, is set to 42.
			String rate = String.format("%.2f / 100 %%", progress);

			mProgressText.setText(rate);
			mProgressBar.setProgress((int) progress);
		}
	}

	// show a dialog when an error was occurred.
	private void showRetryDialog() {
		// The cancel button stays disabled while the retry dialog is up; the next
		// onUpdateDLProgress enables it again.
		enableConflictButton(false);

		// Dismissing an earlier dialog keeps only one retry dialog on screen if failures are
		// reported more than once.
		if (mRetryDialog != null) {
			mRetryDialog.dismiss();
			mRetryDialog = null;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle(getString(R.string.failed_resource_download_dialog_title));
		builder.setMessage(getString(R.string.failed_resource_download_dialog_message));

		builder.setPositiveButton(getString(R.string.resource_download_button_yes),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both buttons clear mRetryDialog because the dialog closes itself when a
						// button is clicked.
						mRetryDialog = null;
						ResourceDownloadManager.getInstance().reStartDownloadData(DownloadActivity.this);
					}
				});

		builder.setNegativeButton(getString(R.string.resource_download_button_no),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mRetryDialog = null;
						launchMainActivity();
					}
				});
		mRetryDialog = builder.show();
	}

	private void showCancelDialog() {
		ClientSeManager.getInstance().play(Consts.getGameStartSoundFileName());

		new AlertDialog.Builder(this).setCancelable(false)
				.setTitle(getString(R.string.cancel_resource_download_dialog_title))
				.setMessage(getString(R.string.cancel_resource_download_dialog_message))
				.setPositiveButton(getString(R.string.resource_download_button_yes),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ResourceDownloadManager.getInstance().downloadCancel();

						// The spinner stays until the manager reports onDownloadCancel, which
						// dismisses it and leaves the screen.
						showCancelProgressDialog();
					}
				})
				.setNegativeButton(getString(R.string.resource_download_button_no),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {}
				})
				.show();
	}

	private void showCancelProgressDialog() {
		mCancelProgress = new ProgressDialog(this);
		mCancelProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mCancelProgress.setMessage(getResources().getString(R.string.cancel_resource_download_progress_message));
		mCancelProgress.setCancelable(false);
		mCancelProgress.show();
	}

	private void settingViewFlipper() {
		mViewFlipper = (ViewFlipper) findViewById(R.id.lib_social_downloading_loop_view);

		inFromRightAnimation = AnimationUtils.loadAnimation(this, R.anim.view_flipper_right_in);
		inFromLeftAnimation = AnimationUtils.loadAnimation(this, R.anim.view_flipper_left_in);
		outToRightAnimation = AnimationUtils.loadAnimation(this, R.anim.view_flipper_right_out);
		outToLeftAnimation = AnimationUtils.loadAnimation(this, R.anim.view_flipper_left_out);

		inFromRightAnimation.setAnimationListener(mAnimaListener);
		inFromLeftAnimation.setAnimationListener(mAnimaListener);
		outToRightAnimation.setAnimationListener(mAnimaListener);
		outToLeftAnimation.setAnimationListener(mAnimaListener);

		// Converted once here and then compared against horizontal finger movement in
		// flipViewEvent.
		mFlickSize = Utilities.convertDp2Px(FLICK_SIZE_DP, this);

		int[] images = {
				R.drawable.lib_social_loadnig_image_00,
				R.drawable.lib_social_loadnig_image_01,
				R.drawable.lib_social_loadnig_image_02,
				R.drawable.lib_social_loadnig_image_03,
				R.drawable.lib_social_loadnig_image_04,
				R.drawable.lib_social_loadnig_image_05,
				R.drawable.lib_social_loadnig_image_06,
				R.drawable.lib_social_loadnig_image_07,
				R.drawable.lib_social_loadnig_image_08,
				R.drawable.lib_social_loadnig_image_09,
		};

		createImageViewForFlipView(images);
	}

	private void createImageViewForFlipView(final int[] imagesIds) {
		// Adds one full-size, centre-fitted ImageView per drawable id, in array order, which is
		// the order showNext walks through.
		for (int id : imagesIds) {
			ImageView iv = new ImageView(this);
			iv.setImageResource(id);
			iv.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			mViewFlipper.addView(iv);
		}
	}

	private boolean isClickEvent() {
		long currentTime = System.currentTimeMillis();
		// A click is accepted only if 1000 ms have passed since the last accepted one, and
		// rejected clicks don't move mClickTime. Tapping every 600 ms gives accepted taps at 0,
		// 1200 and 2400 ms, so every other tap gets through.
		boolean result = (currentTime - mClickTime) >= CLICK_DELAY;
		if (result) {
			mClickTime = currentTime;
		}
		return result;
	}

	private void enableConflictButton(boolean isEnable) {
		// setEnabled is called only when the state actually changes, since every progress update
		// calls this method.
		if (mCancelButton.isEnabled() != isEnable) {
			mCancelButton.setEnabled(isEnable);
		}
	}

	private void registerOnClickListener() {
		mCancelButton = (ImageButton) findViewById(R.id.lib_social_downloading_cancel_button);
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isClickEvent()) {
					showCancelDialog();
				}
			}
		});

		final View leftButton = findViewById(R.id.lib_social_downloading_left_button);
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (isClickEvent()) {
					leftButtonEvent((ImageButton) v);
				}
			}
		});

		final View rightButton = findViewById(R.id.lib_social_downloading_right_button);
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (isClickEvent()) {
					rightButtonEvent((ImageButton) v);
				}
			}
		});

		mViewFlipper.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				return flipViewEvent((ViewFlipper) v, event);
			}
		});
	}

	private void leftButtonEvent(final ImageButton v) {
		showHeaderPrev();
	}

	private void rightButtonEvent(final ImageButton v) {
		showHeaderNext();
	}

	/**
	 * Returns true for every event so the flipper keeps receiving the MOVE events of the same
	 * gesture.
	 */
	private boolean flipViewEvent(final ViewFlipper v, final MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mDownPointX = event.getX();
				mFlicked = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (mFlicked) {
					break;
				}
				if (mAnimeFlg) {
					break;
				}
				// Moving left by at least mFlickSize shows the next image, and moving right shows
				// the previous one; mFlicked then blocks further flips until the next ACTION_DOWN.
				// With a 90 px threshold, a touch down at x=200 that moves to x=100 shows the next
				// image.
				if (Math.abs(mDownPointX - event.getX()) >= mFlickSize) {
					if (mDownPointX > event.getX()) {
						showHeaderNext();
						mFlicked = true;
					} else if (mDownPointX < event.getX()) {
						showHeaderPrev();
						mFlicked = true;
					} else
						mFlicked = false;
				}
				break;
			case MotionEvent.ACTION_UP:
				break;
			default:
				break;
		}
		return true;

	}

	private void showHeaderNext() {
		if (mViewFlipper != null) {
			mViewFlipper.setInAnimation(inFromRightAnimation);
			mViewFlipper.setOutAnimation(outToLeftAnimation);
			mViewFlipper.showNext();
		}
	}

	private void showHeaderPrev() {
		if (mViewFlipper != null) {
			mViewFlipper.setInAnimation(inFromLeftAnimation);
			mViewFlipper.setOutAnimation(outToRightAnimation);
			mViewFlipper.showPrevious();
		}
	}

	private void launchMainActivity() {
		// The incoming isRecoveryButton extra, false if absent, is passed on to the main activity.
		Intent intent = new Intent(this, Utilities.getMainActivityClass(this));

		boolean isRecoveryButton = getIntent().getBooleanExtra("isRecoveryButton", false);
		intent.putExtra("isRecoveryButton", isRecoveryButton);

		startActivity(intent);
		// finish() removes this screen from the back stack; the downloading music then fades out.
		finish();
		ClientBgmManager.getInstance().fadeoutStop(Consts.getDownloadingSoundFileName());
	}

	@Override
	public void onPrepareDownload(int dataNum, int dataMaxSize) {
		// Called by the manager before data transfer starts; updateProgress(0) here triggers
		// either the question or the early exit.
		mMaxDataNum = dataNum;
		mMaxDataSize = dataMaxSize;
		updateProgress(0f);
	}

	@Override
	public void onStartProgress() {
	}

	@Override
	public void onUpdateDLProgress(int downloadSize, int resourceSize) {
		// 現在の進捗を更新
		float rate = ((mCurrentDataSize + downloadSize) / (float) mMaxDataSize) * 100.0f;

		// For example, 4,000,000 finished bytes plus 1,000,000 of the current resource over a
		// 10,000,000 total gives 50.0. If the bar already shows 50, a later 49.9 returns early, so
		// the display never moves backwards.
		int current = mProgressBar.getProgress();

		// ダウンロード中はconflict処理を許可
		enableConflictButton(true);

		// 進捗が戻らないように処理
		if (current > rate)
			return;

		updateProgress(rate);
	}

	@Override
	public void onFinishDownloadProgress(int resourceSize) {
		// Called once per finished resource, so later percentages start from the sum of the
		// completed sizes.
		mCurrentDataSize += resourceSize;
		mCurrentDataNum += 1;
	}

	@Override
	public void onStartUnzipProgress() {
	}

	@Override
	public void onFinishUnzipProgress() {
	}

	@Override
	public void onCompletedDownload() {
		// Sets the display to 100% before leaving for the main activity.
		updateProgress(100.0f);
		launchMainActivity();
	}

	@Override
	public void onDownloadCancel() {
		// mCancelProgress is null unless the user confirmed the cancel dialog, so there may be no
		// spinner to dismiss.
		if (mCancelProgress != null) {
			mCancelProgress.dismiss();
		}
		launchMainActivity();
	}

	@Override
	public void onDownloadFail() {
		this.showRetryDialog();
	}
}
