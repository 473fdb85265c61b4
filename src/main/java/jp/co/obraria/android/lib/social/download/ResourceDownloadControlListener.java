package jp.co.obraria.android.lib.social.download;

/**
 * リソースダウンロード管理用のリスナー
 */
public interface ResourceDownloadControlListener {
	/**
	 * ダウンロード前処理完了
	 */
	public void onDownloadPreExecute();

	/**
	 * ダウンロード進捗通知
	 */
	public void onDownloadUpdateProgress(int progress);

	/**
	 * ダウンロード完了
	 */
	public void onDownloadCompleted();

	/**
	 * バージョンコントロールファイルのダウンロード完了
	 */
	public void onVersionControlFile();

	/**
	 * ダウンロードに失敗
	 */
	public void onDownloadFail();

	/**
	 * 解凍開始
	 */
	public void onUnzipStarted();

	/**
	 * 解答完了
	 */
	public void onUnzipCompleted();
	
	/**
	 * タスクのキャンセル処理
	 */
	public void onCancelled();
}
