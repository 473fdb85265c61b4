/*
 * Drives the title screen: once the storage permission is held it notifies handlers and starts
 * asset extraction, and on the AD_ON_CREATE message it requests an ls_round_id while the splash
 * image fades after three seconds. The start and recovery buttons work only after onFinishGenerate
 * runs, and title sounds start when both id generation and the fade have finished, whichever ends
 * last. Start (after any push agreement dialog), recovery, or a returning activity result leads to
 * prepareResourceMove. On Android 10 and later, that method moves leftover files from the old
 * external-storage directory into app-specific storage on a single worker thread before launching
 * the main activity. Lifecycle callbacks are forwarded to the launcher, tracker, sound managers
 * and agreement dialog.
 */
package jp.co.obraria.android.lib.social;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.obraria.android.lib.cylibrary.file.FileUtil;
import jp.co.obraria.android.lib.cylibrary.launcher.CyLauncherManager;
import jp.co.obraria.android.lib.cylibrary.log.DLog;
import jp.co.obraria.android.lib.cylibrary.misc.PackageUtil;
import jp.co.obraria.android.lib.cylibrary.notification.PushAgreementDialog;
import jp.co.obraria.android.lib.cylibrary.stacktrace.ExceptionHandler;
import jp.co.obraria.android.lib.cylibrary.tracker.TrackerWrapper;
import jp.co.obraria.android.lib.social.file.AsyncAssetsExtractorTask;
import jp.co.obraria.android.lib.social.sound.ClientBgmManager;
import jp.co.obraria.android.lib.social.sound.ClientSeManager;
import jp.co.obraria.android.lib.social.sound.SoundManagerBase;
import jp.co.obraria.android.lib.social.sound.VoiceManager;

/**
 * Serves as the dismiss hook for the push agreement dialog, the listener for ls_round_id
 * completion and a MessageSender handler, so handleDismiss, onFinishGenerate and handleMessage are
 * entered from outside this class's own flow.
 */
public class SplashActivity extends Activity 
							implements PushAgreementDialog.DismissHooker, LsRoundHandler.LsGenerateListener, MessageHandler {
	/**
	 * Matched in onRequestPermissionsResult; any other request code is ignored there.
	 */
	private static final int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 1;
	private Animation mFadeOutAnimation;
	private ImageView mSplashScreen;
	private TextView mVersionTextView;
	private ImageButton mStartButton;
	private ImageButton mRecoveryButton;
	/**
	 * Spinner prepared while ls_round_id is still pending; it stays null when generateLsRoundId
	 * returns false.
	 */
	private ProgressDialog mProgress = null;
	/**
	 * Set when the splash fade ends and cleared in onStop; read together with isCreatedLsRoundId
	 * so that title sounds start once both are done.
	 */
	private boolean isCloseSplashImage = false;
	/**
	 * Gates the start, recovery, launcher and Facebook handlers, which all return at once while
	 * this is false.
	 */
	private boolean isCreatedLsRoundId = false;
	private PushAgreementDialog agreementDialog;

	/**
	 * Horizontal bar for the resource move; its max is the file count, and the worker compares
	 * progress with max to detect completion.
	 */
	private ProgressDialog progressDialog;
	/**
	 * A new executor is created by each prepareResourceMove call that has files to move, and it is
	 * shut down right after its one task is submitted.
	 */
	private ExecutorService execService;
	/**
	 * Created on the thread that calls prepareResourceMove, so the worker's posts run dialog and
	 * navigation work on that thread.
	 */
	private Handler guiThreadHandler;

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// From Android 10 the move target is getExternalFilesDir. If it is unavailable, the
		// failure is recorded and a non-cancelable dialog offers only exit, while the rest of
		// onCreate still runs behind it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			Context appContext = getApplicationContext();
			File dataDir = appContext.getExternalFilesDir(null);
			if (dataDir == null) {
				// If you fail getExternalFilesDir, it should not be stuck at this point.
				// Let's notify the user
				FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
				RuntimeException e = new RuntimeException("getExternalFilesDir return null on application start");
				crashlytics.recordException(e);
				new AlertDialog.Builder(this)
						.setCancelable(false)
						.setTitle(getString(R.string.label_resource_move_storage_access_error_dialog_title))
						.setMessage(getString(R.string.label_resource_move_storage_access_error_dialog_msg))
						.setPositiveButton(getString(R.string.label_resource_move_storage_access_error_dialog_exit),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										SplashActivity.this.finish();
									}
								}
						).show();
			}
		}

		// Built before anything can reach startButton, onResume or handleDismiss, all of which use
		// it.
		agreementDialog = new PushAgreementDialog(this, Consts.getAgreementDialogVersionForPush(),
					"file:///android_asset/eula.html", this);

		setContentView(R.layout.lib_social_activity_splash);
		
		mSplashScreen = (ImageView) findViewById(R.id.lib_social_splashscreen);
		mVersionTextView = (TextView) findViewById(R.id.lib_social_version);
		
		mStartButton = (ImageButton) findViewById(R.id.lib_social_btn_start);
		// Both buttons stay inert until onFinishGenerate attaches their listeners.
		mStartButton.setClickable(false);

		mRecoveryButton = (ImageButton) findViewById(R.id.lib_social_btn_recovery);
		mRecoveryButton.setClickable(false);

		mFadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fadeout);

		// Launcher manager
		CyLauncherManager.getInstance().initialize(this);

		// ExceptionHandler
		ExceptionHandler.register(this);

		// SoundManager
		if (Consts.isPlaySound()) {
			// Volume keys then adjust the music stream while this activity is in front.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
		}

		TrackerWrapper.init(getApplicationContext());
		TrackerWrapper.setCampaign(getIntent().getData());
		ClientBgmManager.getInstance().stopAllSound();

		// Notify handler
		MessageSender.getInstance().registerHandler(this);

		if(PackageUtil.isFirstRun(this)) {
			MessageSender.getInstance().notifyHandlers(this, MessageSender.FIRST_BOOT, null);
		}

		// Without the write permission, the rest of startup waits for onRequestPermissionsResult;
		// with it, extraction starts immediately.
		if (!RuntimePermissionChecker.hasSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			RuntimePermissionChecker.requestPermission(this, WRITE_EXTERNAL_STORAGE_REQUEST_CODE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		} else {
			PerformPostProcessingAfterPermission();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
        TrackerWrapper.autoActivityStart(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Notify handler
		MessageSender.getInstance().notifyHandlers(this, MessageSender.ON_RESUME, null);

		CyLauncherManager.getInstance().onResume();

		PackageUtil.trackIfFromCYReferer(getIntent());

		ClientBgmManager.getInstance().resume();

		agreementDialog.onResume();
	}

	@Override
	public void onPause() {
		// Loading the title track and then pausing it leaves BGM paused while hidden; onResume
		// later calls resume().
		ClientBgmManager.getInstance().play(Consts.getTitleSoundFileName());
		ClientBgmManager.getInstance().pause();

		VoiceManager.getInstance().stopAllSound();
		super.onPause();

		agreementDialog.onPause();
		CyLauncherManager.getInstance().onPause();
	}

	@Override
	protected void onStop() {
		// Once this is cleared, an ls_round_id that finishes after the activity has stopped does
		// not start title sounds.
		isCloseSplashImage = false;
		super.onStop();
        TrackerWrapper.autoActivityStop(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Notify handler
		MessageSender.getInstance().notifyHandlers(this, MessageSender.ON_NEW_INTENT, null);
		super.onNewIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any returning result, whatever its request or result code, continues to the resource
		// move as a normal start.
		moveResourceLog("ResourceMove","start onActivityResult");
		prepareResourceMove(false);
	}

	/**
	 * android.permission.WRITE_EXTERNAL_STORAGE permission request.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		switch (requestCode) {
			case WRITE_EXTERNAL_STORAGE_REQUEST_CODE:
				// The permission is queried again rather than read from grantResults; on refusal,
				// the dialog's OK button finishes the activity.
				if (!RuntimePermissionChecker.hasSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					new AlertDialog.Builder(this)
							.setTitle(getString(R.string.run_time_permission_decline_dialog_title))
							.setMessage(getString(R.string.run_time_permission_decline_dialog_message))
							.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											SplashActivity.this.finish();
										}
									})
							.show();

				} else {
					PerformPostProcessingAfterPermission();
				}
				break;
			default:
				return;
		}
	}

	/**
	 * プッシュ同意ダイアログが閉じられた後の処理
	 */
	@Override
	public void handleDismiss() {
		// Continues the start path that startButton deferred while the agreement dialog was shown;
		// the move here runs as a normal start, never as a recovery.
		moveResourceLog("ResourceMove","start handleDismiss");
		prepareResourceMove(false);
	}

	@Override
	public void handleMessage(Context context, int message_id, Map<String, String> params) {
		switch(message_id) {
			case MessageSender.AD_ON_CREATE:
				LsRoundHandler lsh = new LsRoundHandler();
				// A true result is treated as generation still pending, with a spinner prepared
				// but not yet shown; false is treated as nothing to wait for, so the flag is set
				// at once.
				Boolean ret = lsh.generateLsRoundId(getApplicationContext(), SplashActivity.this);
				// Display dialog until ls_round_id is generated.
				if(ret) {
					// display dialog
					mProgress = new ProgressDialog(this);
					mProgress.setTitle(getString(R.string.lib_social_ls_round_dialog_title));
					mProgress.setMessage(getString(R.string.lib_social_ls_round_dialog_messsage));
					mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					mProgress.setCancelable(false);
				} else {
					// don't display dialog
					// isCreateLsRoundId set to true anyway
					isCreatedLsRoundId = true;
				}
				// Fadeout animation of logo

				new Handler().postDelayed(new Runnable(){
					public void run() {
						// Runs three seconds after AD_ON_CREATE. The buttons appear as the fade
						// begins; when it ends, title sounds play if the id is ready, otherwise
						// the spinner is shown until onFinishGenerate closes it.
						mSplashScreen.startAnimation(mFadeOutAnimation);
						mSplashScreen.getAnimation().setAnimationListener(new Animation.AnimationListener() {
							public void onAnimationStart(Animation animation) {
									((ImageButton)findViewById(R.id.lib_social_btn_start)).setVisibility(View.VISIBLE);
									((LinearLayout)findViewById(R.id.otherbutton_layout)).setVisibility(View.VISIBLE);
							}
							public void onAnimationEnd(Animation animation) {
								mSplashScreen.setVisibility(View.GONE);
								isCloseSplashImage = true;
								// play Title sounds when ls_round_id generate is already finished
								if(isCreatedLsRoundId) {
									playTitleSounds();
								} else {
									mProgress.show();
								}
							}
							public void onAnimationRepeat(Animation animation) {}
						});

						// Guarded in case the layout has no version view.
						if (mVersionTextView != null) {
							mVersionTextView.setText(Consts.getAppVersionInfo());
						}
					}
				}, 3000);
				break;
		}
	}

	/**
	 * Called on ls_round_id completion: enables both buttons, marks the id ready and closes the
	 * spinner. Title sounds play here only if the fade already ended; otherwise onAnimationEnd
	 * plays them because the flag is now set.
	 */
	public void onFinishGenerate() {
		mStartButton.setClickable(true);
		mStartButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// タップできないようにする
				mStartButton.setClickable(false);
				// Each tap disables the button for five seconds, so further taps within that
				// window are ignored.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						mStartButton.setClickable(true);
					}
				}, 5000);

				DLog.d(Consts.TAG, "SplashActivity#onClick() Start button touched.");
				startButton(v);
			}
		});

		mRecoveryButton.setClickable(true);
		mRecoveryButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// タップできないようにする
				mRecoveryButton.setClickable(false);
				// Same five-second tap guard as the start button.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						mRecoveryButton.setClickable(true);
					}
				}, 5000);

				DLog.d(Consts.TAG, "SplashActivity#onClick() Recovery button touched.");
				recoveryButton(v);
			}
		});

		isCreatedLsRoundId = true;
		mProgress.dismiss();
		// play Title sounds when logo fadeout is already finished.
		if(isCloseSplashImage) {
			playTitleSounds();
		}

	}

	/**
	 * スタートボタン押下時の動作
	 * @param view View
	 */
	public void startButton(View view) {
		moveResourceLog("ResourceMove","start startButton");
		// Ignored until ls_round_id exists. If the agreement dialog gets shown, the move waits for
		// handleDismiss; otherwise it starts here with recovery false.
		if (!isCreatedLsRoundId) { return; }
		playPushedButtonSound(true);

		//If you have still not agreed to the Push, start by agreeing to the dialog.
		if (agreementDialog.showAgreement()) return;
		prepareResourceMove(false);
	}

	/**
	 * リカバリボタン押下時の動作
	 * @param view View
	 */
	public void recoveryButton(View view) {
		moveResourceLog("ResourceMove","start recoveryButton");
		if (!isCreatedLsRoundId) { return; }
		// Recovery skips the agreement dialog and passes true, which later adds the
		// isRecoveryButton extra to the main activity intent.
		playPushedButtonSound(false);
		prepareResourceMove(true);
	}

	/**
	 * 新ランチャボタン押下時の動作
	 * @param view View
	 */
	public void openLauncher(View view) {
		if (!isCreatedLsRoundId) { return; }
		// Uses the menu sound, since only the start button passes true to playPushedButtonSound.
		playPushedButtonSound(false);
		CyLauncherManager.getInstance().showLauncher();
	}

	/**
	 * Facebookボタン押下時の動作
	 * @param view View
	 */
	public void facebookButton(View view) {
		if (!isCreatedLsRoundId) { return; }
		playPushedButtonSound(false);
		// Goes straight to the main activity with the isFacebookButton extra, without the resource
		// move or agreement dialog.
		Intent intent = new Intent(this, Utilities.getMainActivityClass(this));
		intent.putExtra("isFacebookButton", true);
		startActivity(intent);
		this.finish();
	}

	/**
	 * Start MainActivity
	 */
	private void launchMainActivity() {
		// Notify handler
		MessageSender.getInstance().notifyHandlers(this, MessageSender.START_BUTTON, null);

		// Records one start press in the tracker before launching; the title track is faded out
		// after this activity is finished.
		TrackerWrapper.sendEvent(Consts.GA_SPLASH_ACTIVITY_BUTTON_CATEGORY,
				Consts.GA_BUTTON_ACTION, Consts.GA_START_BUTTON_LABEL, 1);
		startActivity(new Intent(this, Utilities.getMainActivityClass(this)));
		this.finish();
		ClientBgmManager.getInstance().fadeoutStop(Consts.getTitleSoundFileName());
	}

	/**
	 * Sends ON_CREATE, then extracts default assets with a version from getDefaultFileVersion,
	 * which throws if the configured code is unusable.
	 */
	private void PerformPostProcessingAfterPermission()
	{
		// Notify handler
		MessageSender.getInstance().notifyHandlers(this, MessageSender.ON_CREATE, null);

		/* Create a new thread for file asynchronous extraction */
		AsyncAssetsExtractorTask task = new AsyncAssetsExtractorTask(SplashActivity.this,
				"defaultFile", getDefaultFileVersion());
		task.execute();
	}


	/*****************************************************************
	 * Move resources to app-specific external storage
	 ******************************************************************/

	/**
	 * 以下の条件でtrueを返す
	 * Android OSバージョンが10以降
	 */
	private Boolean isResourceCopyPossible() {
		// Moving is attempted only on API 29 and later; earlier versions launch directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			return true;
		}
		return false;
	}

	/**
	 * 更新前アプリの資材のパス
	 */
	private String getOldResourcePath() {
		Context appContext = getApplicationContext();
		// Old location: the external storage data directory joined with the package name.
		return FileUtil.getExternalStorageDataDirPath() +
				File.separator
				+ appContext.getPackageName();
	}

	/**
	 * 更新後アプリの資材パス
	 *
	 * @return 取得できない場合はnull
	 */
	private String getNewResourcePath() {
		// Null when external storage is unavailable; the worker treats that as a failed move.
		File dataDir = getApplicationContext().getExternalFilesDir(null);
		if (dataDir == null) {
			return null;
		}
		return dataDir.getPath();
	}

	private void moveResourceLog(String TAG, String msg) {
		// Each step goes to both the debug log and the Crashlytics breadcrumb log, so a later
		// recorded exception carries the history of the move.
		FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
		DLog.d(TAG, msg);
		crashlytics.log(msg);
	}

	/**
	 * 移動するファイル資材（配列）
	 * files 以外のファイルを移動
	 *
	 * @return 一覧を取得できない場合はnull
	 */
	private File[] getOldResourceFilesArray() {
		//--- 移動元フォルダ
		String from_path = getOldResourcePath();
		moveResourceLog("ResourceMove", "move from path: " + from_path);

		//--- 移動元ファイル一覧
		File directory = new File(from_path);
		// listFiles returns null if the path is missing or is not a directory; prepareResourceMove
		// treats that like an empty list and launches without moving anything.
		File[] allFiles = directory.listFiles();

		if (allFiles == null) {
			moveResourceLog("ResourceMove", "directory.listFiles() is null");
			return null;
		}

		List<File> files = new ArrayList<>();
		// files 以外のファイルを移動
		for( File file : allFiles) {
			// Every top-level entry except one named files is kept; for example, entries cache,
			// files and data yield cache and data.
			if(!file.getName().equals("files")) {
				files.add(file);
			}
		}

		return files.toArray(new File[0]);
	}

	// ファイル移動タスクの終了時に呼ばれる。成功時はアプリを起動し、失敗時はエラーダイアログを表示する
	public void completeMoveResourceFilesTask(boolean isSuccess, Boolean isRecoveryButton) {

		// Called from the worker thread, so all UI work is posted to guiThreadHandler. The
		// progress dialog is closed and nulled first; failure then records an exception and shows
		// a non-cancelable dialog that can only exit, while success launches according to the
		// button pressed.
		guiThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				moveResourceLog("ResourceMove","move ended, start completeMoveResourceFilesTask");
				if (SplashActivity.this.progressDialog != null) {
					SplashActivity.this.progressDialog.dismiss();
					SplashActivity.this.progressDialog = null;
				}

				if (!isSuccess) {
					FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
					RuntimeException e = new RuntimeException("moveResourceFilesTask failed");
					crashlytics.recordException(e);
					new AlertDialog.Builder(SplashActivity.this)
							.setCancelable(false)
							.setTitle(getResources().getString(R.string.label_resource_move_progress_error_dialog_title))
							.setMessage(getResources().getString(R.string.label_resource_move_progress_error_dialog_msg))
							.setPositiveButton(getResources().getString(R.string.label_resource_move_progress_error_dialog_exit),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											SplashActivity.this.finish();
										}
									}
							).show();
				} else {
					moveResourceLog("ResourceMove","completeMoveResourceFilesTask end");
					launchActivityOnButtonPress(isRecoveryButton);
				}
			}
		});
	}

	/**
	 * 指定したリソースを移動するタスク
	 */
	public class moveResourceFilesTask implements Runnable {
		/**
		 * The activity reference receives the completion callback; path lookup, logging and the
		 * progress dialog come from the enclosing instance.
		 */
		private SplashActivity activity;
		private Boolean isRecoveryButton;
		private File[] moveTargetFiles;

		moveResourceFilesTask(SplashActivity activity, Boolean isRecoveryButton, File[] moveTargetFiles) {
			this.activity = activity;
			this.isRecoveryButton = isRecoveryButton;
			this.moveTargetFiles = moveTargetFiles;
		}

		@Override
		public void run() {
			try {
				// Files are renamed one at a time. The first failure reports false and leaves the
				// rest in place, and success is reported only when progress reaches max after the
				// last rename; with three files, progress goes 1, 2, 3 and the callback fires on
				// the third.
				String new_resource_path = getNewResourcePath();

				if (new_resource_path == null) {
					moveResourceLog("ResourceMove", "moving file failed, newResourcePath is null");
					activity.completeMoveResourceFilesTask(false, isRecoveryButton);
					return;
				}

				for (File from : moveTargetFiles) {
					File to = new File(
							new_resource_path + File.separator + from.getName()
					);
					moveResourceLog("ResourceMove", "moving file start: FROM " + from.getPath() + " TO " + to);

					// renameTo signals failure by returning false rather than throwing; false ends
					// the whole task.
					if(!from.renameTo(to)) {
						moveResourceLog("ResourceMove", "moving file failed");
						activity.completeMoveResourceFilesTask(false, isRecoveryButton);
						return;
					}
					moveResourceLog("ResourceMove", "moving file completed");

					//--- プログレスダイアログ更新
					moveResourceLog("ResourceMove", "progress update");
					progressDialog.incrementProgressBy(1);
					if (progressDialog.getProgress() == progressDialog.getMax()) {
						activity.completeMoveResourceFilesTask(true, isRecoveryButton);
					}
				}
			} catch (Exception e){
				//--- Error moving file
				Consts.saveException("ResourceMove", "moveResourceFilesTask#run() Exception: ", e);

				// Any exception is saved through Consts, its stack trace is logged to Crashlytics,
				// and the move is reported as failed.
				FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
				crashlytics.log(Log.getStackTraceString(e));

				activity.completeMoveResourceFilesTask(false, isRecoveryButton);
			}
		}
	}

	/**
	 * 移動資材ファイルを移動
	 *
	 * @param isRecoveryButton 押したボタンがリカバリボタンかどうか
	 * @param moveTargetFiles 移動ファイル資材（配列）
	 */
	protected void startAsyncMoveResourceFilesTask(Boolean isRecoveryButton, File[] moveTargetFiles) {
		//--- プログレスダイアログ作成
		progressDialog = new ProgressDialog(this);
		// The worker's progress comparison relies on max equalling the file count;
		// prepareResourceMove calls this only with a non-empty array.
		progressDialog.setMax(moveTargetFiles.length);
		progressDialog.setTitle(getString(R.string.label_resource_move_progress_msg));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setCancelable(false);
		progressDialog.show();

		//--- 移動タスクの登録、実行
		moveResourceFilesTask task = new moveResourceFilesTask(this, isRecoveryButton, moveTargetFiles);
		// shutdown does not cancel the submitted task; it only refuses further submissions, so
		// each move needs a fresh executor.
		execService.submit(task);
		// the worker thread ends once the task has run
		execService.shutdown();
	}


	//--- アプリ資材のファイルを拡張ディレクトリに移動
	private void prepareResourceMove(boolean isRecoveryButton) {
		moveResourceLog("ResourceMove","start prepareResourceMove");
		if (isResourceCopyPossible()) {
			moveResourceLog("ResourceMove","isResourceCopyPossible is true");

			//--- 拡張ディレクトリに移動済なのかのチェック
			File[] moveTargetFiles = getOldResourceFilesArray();
			// No entries, or an unreadable old directory, means nothing is left to move, so the
			// button's launch happens immediately.
			if((moveTargetFiles == null) || (moveTargetFiles.length == 0)) {
				moveResourceLog("ResourceMove","no files to move, start launchActivityOnButtonPress");
				launchActivityOnButtonPress(isRecoveryButton);
				return;
			}
			moveResourceLog("ResourceMove","count of files to move: " + moveTargetFiles.length);

			// Both must exist before startAsyncMoveResourceFilesTask, which submits to the
			// executor and whose worker posts its result through the handler.
			execService = Executors.newSingleThreadExecutor();
			guiThreadHandler = new Handler();

			moveResourceLog("ResourceMove","copyResourcesTask start");
			startAsyncMoveResourceFilesTask(isRecoveryButton, moveTargetFiles);
		} else {
			moveResourceLog("ResourceMove", "isResourceCopyPossible false, start launchActivityOnButtonPress");
			launchActivityOnButtonPress(isRecoveryButton);
		}
	}

	private void launchActivityOnButtonPress(boolean isRecoveryButton) {
		moveResourceLog("ResourceMove", "start launchActivityOnButtonPress");
		// Recovery starts the main activity with the isRecoveryButton extra and finishes; a normal
		// start goes through launchMainActivity, which also sends START_BUTTON, tracks the press
		// and fades out the title BGM.
		if (isRecoveryButton) {
			moveResourceLog("ResourceMove", "launchActivityOnButtonPress isRecoveryButton true");
			Intent intent = new Intent(this, Utilities.getMainActivityClass(this));
			intent.putExtra("isRecoveryButton", true);

			startActivity(intent);
			this.finish();
		} else {
			moveResourceLog("ResourceMove", "launchActivityOnButtonPress isRecoveryButton false");
			launchMainActivity();
		}
	}

	private void playTitleSounds() {
		// play title call voice
		String[] title_call_voice = Consts.getTitleCallVoiceArray();
		// When voice lines are configured, one is picked at random (with three entries, nextInt(3)
		// gives index 0, 1 or 2), and the BGM fades in from its completion listener.
		if (title_call_voice != null && title_call_voice.length > 0) {
			Random rand = new Random();
			int i = rand.nextInt(title_call_voice.length);
			VoiceManager.getInstance().prepareForAssetsFile(title_call_voice[i],
					"title_sound", false);
			VoiceManager.getInstance().play(title_call_voice[i], new VoiceManager.PlayedListener() {
				public void onCompletion(SoundManagerBase soundManagerBase, String string) {
					ClientBgmManager.getInstance().fadeinPlay(Consts.getTitleSoundFileName());
				}
			});
		}
		// play SplashActivity BGM
		ClientBgmManager.getInstance().prepareForAssetsFile(Consts.getTitleSoundFileName(),
				"title_sound", true);
		// ボイスが設定されていなければここでBGMをフェードイン再生する（設定時はボイス再生完了後に再生）
		if (!VoiceManager.getInstance().isSetting()) {
			ClientBgmManager.getInstance().fadeinPlay(Consts.getTitleSoundFileName());
		}
	}

	/**
	 * ボタン押下時の効果音を再生
	 * @param  is_game_start スタートボタンかどうか
	 */
	private void playPushedButtonSound(boolean is_game_start) {
		// The start button uses the game-start sound when it is set, otherwise the menu sound; if
		// the menu sound name is also empty, nothing plays.
		if (Consts.isPlayedMenuSound()) {
			String sound_path;
			if (is_game_start && !Consts.getGameStartSoundFileName().equals("")) {
				sound_path = Consts.getGameStartSoundFileName();
			} else if (!Consts.getMenuSoundFileName().equals("")) {
				sound_path = Consts.getMenuSoundFileName();
			} else {
				return;
			}
			ClientSeManager.getInstance().play(sound_path, false);
		}
	}

	/**
	 * Scales the app version code by 100, so "1020304" gives 102030400. An empty or too-short code
	 * throws IllegalArgumentException, and a non-numeric one makes parseInt throw
	 * NumberFormatException.
	 */
	private static int getDefaultFileVersion() {
		String version_code_string = Consts.getAppVersionCode();
		if("".equals(version_code_string))
		{
			DLog.e(Consts.TAG, "Default file version has not been set.");
			throw new IllegalArgumentException();
		}

		// Version code must have at least 7 digits.
		if (version_code_string.length() < 7) {
			DLog.e(Consts.TAG, "Invalid default file version is set.");
			throw new IllegalArgumentException();
		}
		return Integer.parseInt(version_code_string) * 100;
	}
}
