/*
 * Shows a splash image for three seconds, then fades it out and reveals the start and other
 * buttons. The start and recovery buttons open MainActivity and finish this activity. onCreate
 * first reports the install through the Facebook SDK when an application id is set and initializes
 * CyLauncherManager. When PackageUtil.isFirstRun returns false, it also tracks a launch, shows the
 * push agreement dialog and starts notifications, and it resends unsent billing logs. Each
 * onResume starts the CARAck service, and the launcher is paused and resumed along with this
 * activity.
 */
package jp.co.obraria.appli.android.social.library;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;

import com.facebook.Settings;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

import jp.co.CAReward_Ack.CARAck;
import jp.co.cyberagent.camp.tracking.CampCvTracking;
import jp.co.obraria.android.lib.cylibrary.launcher.CyLauncherManager;
import jp.co.obraria.android.lib.cylibrary.misc.PackageUtil;
import jp.co.obraria.android.lib.cylibrary.notification.NotificationUtilities;
import jp.co.obraria.android.lib.cylibrary.notification.PushAgreementDialog;

public class SplashActivity extends Activity implements PushAgreementDialog.DismissHooker {

	private ImageView mSplashScreen;
	private Animation mFadeOutAnimation;
	private CyLauncherManager mLauncher;
	private Tracker tracker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String applicationid = getString(R.string.lib_social_facebook_applicationid);
		// An empty application id skips the install report; any exception from it is ignored so
		// startup goes on.
		if (applicationid != null && !applicationid.equals("")) {
			try {
				Settings.publishInstallAsync(this, applicationid);
			} catch (Exception e) {
			}
		}
		// the launcher's first initialize sets the user agent the API calls send
		CyLauncherManager.getInstance().initialize(this);
		if (!PackageUtil.isFirstRun(this)) {
			Camp.track(this, Camp.CVID_LAUNCHAPP);
			PushAgreementDialog agreementDialog = new PushAgreementDialog(this, 2012121801, "file:///android_asset/eula.html", this);
			agreementDialog.showAgreement();
			// registers the push token with the push server
			NotificationUtilities.initAndRunNotification(this);
			// A throwaway WebView supplies the default WebView user agent string for the
			// notification library.
			NotificationUtilities.setUserAgent(new WebView(this).getSettings()
					.getUserAgentString());
		}
		// Runs before setContentView; each unsent purchase it posts adds a three-second wait on
		// this thread.
		Utils.sendBillingLog(this);

		setContentView(R.layout.lib_social_activity_splash);
		mSplashScreen = (ImageView) findViewById(R.id.lib_social_splashscreen);
		mFadeOutAnimation = AnimationUtils
				.loadAnimation(this, R.anim.fadeout);
		// The same singleton initialized above, kept for the lifecycle calls and openLauncher.
		mLauncher = CyLauncherManager.getInstance();

		// GA
		EasyTracker.getInstance().setContext(getApplicationContext());
		tracker = EasyTracker.getTracker();

		// Posted to the main thread's looper, since onCreate runs there, so the runnable can touch
		// views after 3000 ms.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				mSplashScreen.startAnimation(mFadeOutAnimation);
				mSplashScreen.setVisibility(View.GONE);
				findViewById(R.id.lib_social_btn_start)
						.setClickable(true);
				// the layout, shared with the newer splash, hides Start and the other buttons until a version shows them
				findViewById(R.id.lib_social_btn_start).setVisibility(View.VISIBLE);
				findViewById(R.id.otherbutton_layout).setVisibility(View.VISIBLE);
				// this version has no facebookButton handler
				findViewById(R.id.lib_social_btn_facebook).setVisibility(View.GONE);
			}
		}, 3000L);

	}

	@Override
	protected void onStart() {
		super.onStart();
		// activityStart and activityStop bracket the visible period for EasyTracker.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	/**
	 * Tracks Camp.CVID_STARTGAME and a GA button event, then opens MainActivity and finishes, so
	 * Back does not return to the splash.
	 */
	public void startButton(View view) {
		Camp.track(this, Camp.CVID_STARTGAME);
		tracker.sendEvent(Consts.GA_SPLASH_ACTIVITY_BUTTON_CATEGORY,
				Consts.GA_BUTTON_ACTION, Consts.GA_START_BUTTON_LABEL,
				(long) 1);

		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Same hand-over as startButton without tracking; the isRecoveryButton extra set to true tells
	 * MainActivity which button was used.
	 */
	public void recoveryButton(View view) {
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("isRecoveryButton", true);
		startActivity(intent);
		finish();
	}

	@Override
	public void onPause() {
		super.onPause();
		mLauncher.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on every resume, not only the first, so the service intent is sent each time the
		// activity comes to the front.
		startSDK();

		mLauncher.onResume();
	}

	/**
	 * Any exception, such as a missing resource, is swallowed, so a failure here never stops the
	 * splash.
	 */
	private void startSDK() {
		try {
			// CAMP SDK計測用GETパラメータの取得
			String result = CampCvTracking.getAplIdQuery(this);
			// 各種CAReward SDKからの設定値取得
			Intent intent = new Intent(this, CARAck.class);
			// appkeyの設定
			intent.putExtra("appkey", getResources().getText(R.string.ack_appkey));
			// cidの設定
			intent.putExtra("cid", getResources().getText(R.string.ack_cid));
			// pidの設定
			intent.putExtra("pid", getResources().getText(R.string.ack_pid1));
			// mcwaitの設定
			intent.putExtra("mcwait", getResources().getBoolean(R.bool.ack_mcwait));
			// norの設定
			intent.putExtra("nor", getResources().getInteger(R.integer.ack_nor));
			// tksの設定
			intent.putExtra("tks", getResources().getBoolean(R.bool.ack_tks));
			// cpiの設定
			intent.putExtra("cpi", getResources().getText(R.string.ack_cpi));
			// i4saの設定
			intent.putExtra("i4sa", result);
			// CAReward SDKを起動
			startService(intent);
		} catch (Exception e) {
		}
	}

	public void openLauncher(View view) {
		mLauncher.showLauncher();
	}

	/** The push agreement dialog was closed: nothing more to do here. */
	@Override
	public void handleDismiss() {
	}
}
