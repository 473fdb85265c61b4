/*
 * Exposes four methods to page JavaScript under @JavascriptInterface. Each one posts a Runnable to
 * the activity's UI thread that calls the MainActivity method of the same name with the argument
 * unchanged. The call returns to JavaScript before the menu actually changes.
 */
package jp.co.obraria.android.lib.social.globalmenu;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import jp.co.obraria.android.lib.social.MainActivity;

/**
 * グローバルメニューに関するJavaScriptのブリッジクラス ("android_gm")
 *
 * JavaScriptからの呼び出しはUIスレッド以外で届くので、MainActivityへはUIスレッドで渡す。
 */
public class JSBridgeGlobalMenu {

	/** タグ */
	static final String TAG = "GlobalMenuBridge";

	/**
	 * Held for the bridge's whole lifetime; every call is forwarded to this activity.
	 */
	private MainActivity mActivity;
	private WebView mWebView;

	public JSBridgeGlobalMenu(MainActivity activity, WebView webView) {
		mActivity = activity;
		mWebView = webView;
	}

	/**
	 * グローバルメニューを表示する
	 */
	@JavascriptInterface
	public void appearGlobalMenu() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mActivity.appearGlobalMenu();
			}
		});
	}

	/**
	 * グローバルメニューを隠す
	 */
	@JavascriptInterface
	public void hideGlobalMenu() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mActivity.hideGlobalMenu();
			}
		});
	}

	/**
	 * 表示するグローバルメニューを切り替える
	 *
	 * @param globalMenuName "globalmenu" または "globalmenu_old"
	 */
	@JavascriptInterface
	public void selectGlobalMenuName(final String globalMenuName) {
		// The parameter is final so the Runnable can capture it. The string is not checked here;
		// the activity receives it exactly as JavaScript passed it.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mActivity.selectGlobalMenuName(globalMenuName);
			}
		});
	}

	/**
	 * グローバルメニューの画像をキャラクターに合わせて変える
	 *
	 * @param characterInfo "id0" (標準) または "id{キャラ番号},{セット番号}" (例 "id1,1")
	 */
	@JavascriptInterface
	public void changeGlobalMenuImage(final String characterInfo) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mActivity.changeGlobalMenuImage(characterInfo);
			}
		});
	}
}
