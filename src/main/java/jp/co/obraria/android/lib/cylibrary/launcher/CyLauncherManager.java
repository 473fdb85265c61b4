/*
 * Process-wide singleton holding one CyLauncher bound to an Activity. initialize must run before
 * showLauncher, while onResume and onPause forward lifecycle events only once a launcher exists.
 */
package jp.co.obraria.android.lib.cylibrary.launcher;

import android.app.Activity;

import com.weltenia.applauncher.AppLauncherConsts;
import com.weltenia.applauncher.CyLauncher;

public class CyLauncherManager {
	private static CyLauncherManager mManager = new CyLauncherManager();
	private CyLauncher mLauncher = null;
	private Activity mActivity = null;

	private CyLauncherManager() {
	}

	public static CyLauncherManager getInstance() {
		return mManager;
	}

	public void initialize(Activity activity) {
		// Re-initializing with the same Activity keeps the existing launcher; a different Activity
		// replaces it.
		if(mActivity == activity) return;
		mLauncher = new CyLauncher(activity);
		mActivity = activity;
	}

	public void showLauncher() {
		mLauncher.showLauncher();
	}

	public String getUserAgent() {
		return AppLauncherConsts.getUserAgent();
	}

	public synchronized void onResume() {
		if(mLauncher != null) {
			mLauncher.onResume();
		}
	}

	public synchronized void onPause() {
		if(mLauncher != null) {
			mLauncher.onPause();
		}
	}
}
