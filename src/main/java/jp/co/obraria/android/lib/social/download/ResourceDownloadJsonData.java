/*
 * Holds the resource URL and hash parsed from the version-check response. Both start as null, and
 * Cleaer sets them back to null.
 */
package jp.co.obraria.android.lib.social.download;

/**
 * JSONデータモデル
 */
public class ResourceDownloadJsonData {

	/** URL文字列 */
	public String mRequestUrl = null;
	/** ハッシュ値 */
	public String mHashCode = null;

	/**
	 * コンストラクタ
	 */
	public ResourceDownloadJsonData() {
		Cleaer();
	}

	/**
	 * データクリア
	 */
	public void Cleaer() {
		mRequestUrl = null;
		mHashCode = null;
	}
}
