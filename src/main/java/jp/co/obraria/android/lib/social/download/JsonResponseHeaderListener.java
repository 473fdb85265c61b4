package jp.co.obraria.android.lib.social.download;

public interface JsonResponseHeaderListener {
	
	/**
	 * URLよりダウンロード対象のデータ情報の取得に成功し、かつバージョンアップが必要なデータが存在する状態のコード
	 */
	public static final int EXISTS_DOWNLOAD_DATA = 0;
	/**
	 * URLよりダウンロード対象のデータ情報の取得に成功し、バージョンアップが不必要な状態のコード
	 */
	public static final int NONE_DOWNLOAD_DATA = 1;
	/**
	 * URLよりダウンロード対象のデータ情報の取得に成功し、強制取得が指定された状態のコードを返す。
	 */
	public static final int SUCCESS_GET_DOWNLOAD_DATA = 2;
	
	/**
	 * エラー発生する閾値を設定する。
	 */
	public static final int ERROR_THRESHOLE_VALUE = 1000;
	/**
	 * URLよりハッシュ値の取得に失敗した状態のコードを返す。
	 */
	public static final int HASH_CODE_EMPTY = ERROR_THRESHOLE_VALUE + 1;
	/**
	 * リクエスト時のJSON解析に失敗した状態のコードを返す。
	 */
	public static final int STATUS_CODE_FAIL_OF_JSON= ERROR_THRESHOLE_VALUE + 2;
	/**
	 * HTTPリクエストに失敗した状態のコードを返す。
	 */
	public static final int HTTP_REQUEST_FAILE = ERROR_THRESHOLE_VALUE + 3;
	/**
	 * 上記以外のエラー発生時のコードを返す。
	 */
	public static final int UNKNOW_ERROR = 9999;

	/**
	 * JSONデータ取得結果コール
	 */
	public void onJsonData(ResourceDownloadJsonData data);
	
	/**
	 * JSONデータ取得結果コール
	 * 
	 * @see EXISTS_DOWNLOAD_DATA
	 * @see NONE_DOWNLOAD_DATA
	 * @see SUCCESS_GET_DOWNLOAD_DATA
	 * @see ERROR_THRESHOLE_VALUE
	 * @see HASH_CODE_EMPTY
	 * @see STATUS_CODE_FAIL_OF_JSON
	 * @see HTTP_REQUEST_FAILE
	 * @see UNKNOW_ERROR
	 * 
	 * @param resultCode
	 * 		コード値
	 * @param statusCode
	 * 		HTTP規格に基づくステータスコードを渡す。
	 */
	public void onResult(int resultCode, int statusCode);
}
