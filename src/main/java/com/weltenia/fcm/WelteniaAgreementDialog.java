/*
 * Shows a non-cancelable dialog with a web page and Agree/Disagree buttons, and records the answer
 * together with the agreement version in the shared lib_fcm preferences. shouldShow compares the
 * stored version with this instance's, so passing a new version asks again. The host activity must
 * forward onPause and onResume: a pause closes the dialog silently and the next resume reopens it
 * if it is still unanswered.
 */
package com.weltenia.fcm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.webkit.WebView;

import com.weltenia.track.log.WelteniaDLog;

/**
 * Push通知の利用規約(EULA)同意ダイアログ
 * 指定されたページを表示し、同意/非同意を Preferences "lib_fcm" に保存する。
 * 同意したバージョンが agreement と異なる間は表示対象になる。
 */
public class WelteniaAgreementDialog {

	private static final String TAG = "WelteniaAgreementDialog";

	private final Context mContext;
	private final int mAgreement;
	private final String mUrl;
	private WelteniaDismissHooker mHooker;
	private AlertDialog mDialog;
	/** onPause で閉じたため onResume で出し直すかどうか */
	private boolean mShowOnResume = false;

	public WelteniaAgreementDialog(Context ctx, int agreement, String url) {
		mContext = ctx;
		mAgreement = agreement;
		mUrl = url;
	}

	public void setDismissHooker(WelteniaDismissHooker hooker) {
		mHooker = hooker;
	}

	/**
	 * @return このバージョンの規約にまだ回答していなければtrue
	 */
	public boolean shouldShow() {
		// An unanswered store reads as 0, so an agreement number of 0 counts as already answered;
		// with 1 stored and 2 passed in, this returns true.
		return prefs().getInt(WelteniaFCMUtilities.PREF_KEY_AGREEMENT_VERSION, 0) != mAgreement;
	}

	public void showAgreement() {
		if (mDialog != null && mDialog.isShowing()) {
			return;
		}
		WebView webView = new WebView(mContext);
		webView.loadUrl(mUrl);

		mDialog = new AlertDialog.Builder(mContext)
				.setTitle(WelteniaFCMUtilities.getText(mContext, "lib_fcm_agreement_title", "Push notifications"))
				.setView(webView)
				.setCancelable(false)
				.setPositiveButton(WelteniaFCMUtilities.getText(mContext, "lib_fcm_agree", "Agree"),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								saveAnswer(true);
							}
						})
				.setNegativeButton(WelteniaFCMUtilities.getText(mContext, "lib_fcm_disagree", "Disagree"),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								saveAnswer(false);
							}
						})
				.create();
		// Runs after either button as well, since AlertDialog closes itself on a click; the answer
		// is saved first, then the hooker is told.
		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				mDialog = null;
				if (mHooker != null) {
					mHooker.handleDismiss();
				}
			}
		});
		mDialog.show();
	}

	/**
	 * 表示中なら、回答扱いにせずいったん閉じる(onResume で出し直す)
	 */
	public void onPause() {
		if (mDialog != null && mDialog.isShowing()) {
			// Detaching the listener first keeps the hooker from treating a pause as the user
			// closing the dialog.
			mDialog.setOnDismissListener(null);
			mDialog.dismiss();
			mDialog = null;
			mShowOnResume = true;
		}
	}

	public void onResume() {
		if (mShowOnResume) {
			mShowOnResume = false;
			// Checked again because an answer may have been stored while paused.
			if (shouldShow()) {
				showAgreement();
			}
		}
	}

	private void saveAnswer(boolean agreed) {
		WelteniaDLog.d(TAG, "agreement " + mAgreement + " answered: " + agreed);
		prefs().edit()
				.putInt(WelteniaFCMUtilities.PREF_KEY_AGREEMENT_VERSION, mAgreement)
				.putBoolean(WelteniaFCMUtilities.PREF_KEY_PERMISSION, agreed)
				.commit();
	}

	private SharedPreferences prefs() {
		return mContext.getSharedPreferences(WelteniaFCMUtilities.PREF_NAME, Context.MODE_PRIVATE);
	}
}
