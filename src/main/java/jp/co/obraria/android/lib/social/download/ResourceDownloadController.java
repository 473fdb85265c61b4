/*
 * Runs a resource update in stages. getJsonResponseHeader posts to a version-check URL, compares
 * the returned resource_hash with the stored hash, and reports a result code plus, when a download
 * is due, the resource URL. downloadVersionControlFile and downloadResourceData copy a URL into a
 * file on an AsyncTask, and unzipDownloadData extracts the archive on another task. Completion,
 * failure, progress and cancellation reach the ResourceDownloadControlListener on the UI thread.
 * Each task method stores its task in mDownloadTask, which cancel() and the copy loop read, so
 * only the most recently started task is tracked.
 */
package jp.co.obraria.android.lib.social.download;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.co.obraria.android.lib.cylibrary.file.FileUtil;
import jp.co.obraria.android.lib.cylibrary.http.AsyncHttpResponseHandler;
import jp.co.obraria.android.lib.cylibrary.launcher.CyLauncherManager;
import jp.co.obraria.android.lib.cylibrary.log.DLog;
import jp.co.obraria.android.lib.social.Consts;
import jp.co.obraria.android.lib.social.JsonUtils;
import jp.co.obraria.android.lib.social.Utilities;
import jp.co.obraria.android.lib.social.file.Utils;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * リソースのダウンロード処理管理クラス
 */
public class ResourceDownloadController {

	/**
	 * Each start method replaces this task. cancel() and downloadAndSaveData read it, so the copy
	 * loop checks and reports through whichever task was started last.
	 */
	private AsyncResourceDownloadTask<String, Integer, Boolean> mDownloadTask = null;
	private ResourceDownloadControlListener mListener = null;
	private final String TAG = "";

	/**
	 * Wraps the protected publishProgress so that the outer class's copy loop can post progress
	 * from the worker thread.
	 */
	private abstract class AsyncResourceDownloadTask<Params, Progress, Result>
			extends AsyncTask<Params, Progress, Result> {
		public void updateProgress(Progress... values) {
			publishProgress(values);
		}
	}

	/**
	 * コンストラクタ
	 * 
	 * @param listener
	 */
	public ResourceDownloadController(ResourceDownloadControlListener listener) {
		mListener = listener;
	}

	/**
	 * リソース取得の実行
	 * 
	 * @param context
	 *            アプリケーションコンテキスト
	 * @param forceGetDLData
	 *            強制取得フラグ
	 * @param listener
	 *            リクエストイベント取得用のインスタンス
	 */
	void getJsonResponseHeader(final Context context,
			final boolean forceGetDLData, final JsonResponseHeaderListener listener) {
		JSONObject json = JsonUtils.createTopJson(context);
		JsonUtils.postJson(context, Consts.RES_CHECK_LATEST_VERSION_URL, json,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						DLog.d(Consts.TAG,
								"SplashActivity#prepareResourceDownload() Top Json post is success");
						// JSON解析
						try {
							JSONObject root = new JSONObject(new String(responseBody));
							JSONObject hearderObj = root.getJSONObject("header");
							ResourceDownloadJsonData data = new ResourceDownloadJsonData();
							// A missing "resource_hash" throws JSONException, which goes to the
							// catch below and reports STATUS_CODE_FAIL_OF_JSON.
							data.mHashCode = hearderObj
									.getString("resource_hash");
							if (TextUtils.isEmpty(data.mHashCode)) {
								DLog.d(Consts.TAG,
										"SplashActivity#prepareResourceDownload() resource_hash is empty");
								listener.onResult(
										JsonResponseHeaderListener.HASH_CODE_EMPTY,
										statusCode);
							} else {
								DLog.d(Consts.TAG,
										Utilities
												.appendStrings(
														"SplashActivity#prepareResourceDownload() resource_hash = ",
														data.mHashCode));
								// "0" is returned when no hash has been saved yet. This method
								// only reads the stored hash and never saves the new one.
								String hashVal = DownloadUtility
										.getDownloadSharedPreferencesValueString(
												context,
												"res_dl_voice_hash_value_key",
												"0");
								// A download is due when it is forced, when the stored hash is
								// empty, or when it differs. Example: stored "0" after
								// clearReourceCacheData and server "abc" give
								// EXISTS_DOWNLOAD_DATA. "resource_url" is read only on this path.
								if (forceGetDLData || TextUtils.isEmpty(hashVal)
										|| hashVal.equals(data.mHashCode) == false) {
									data.mRequestUrl = hearderObj
											.getString("resource_url");
									// The forced flag changes only the result code, and both
									// branches then deliver the data.
									if (forceGetDLData) {
										listener.onResult(
												JsonResponseHeaderListener.SUCCESS_GET_DOWNLOAD_DATA,
												statusCode);
									} else {
										listener.onResult(
												JsonResponseHeaderListener.EXISTS_DOWNLOAD_DATA,
												statusCode);
									}
									// The listener gets onResult first and then onJsonData
									// carrying the URL and the new hash.
									listener.onJsonData(data);
								} else {
									DLog.d(Consts.TAG,
											"SplashActivity#prepareResourceDownload() Hash values match");
									// When the hashes match, onJsonData is not called and no URL
									// is read.
									listener.onResult(
											JsonResponseHeaderListener.NONE_DOWNLOAD_DATA,
											statusCode);
								}
							}
						} catch (JSONException e) {
							DLog.d(Consts.TAG,
									Utilities
											.appendStrings(
													"SplashActivity#prepareResourceDownload() JSONException = ",
													e.toString()));
							Consts.saveException(e);
							// The HTTP status still reports the successful request even though
							// parsing failed.
							listener.onResult(
									JsonResponseHeaderListener.STATUS_CODE_FAIL_OF_JSON,
									statusCode);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						DLog.d(Consts.TAG,
								"SplashActivity#prepareResourceDownload() Top Json post is failure");
						// statusCode is the value the HTTP handler supplies for the failed
						// request.
						listener.onResult(
								JsonResponseHeaderListener.HTTP_REQUEST_FAILE,
								statusCode);
					}
				});
	}

	/**
	 * リソースのダウンロード処理中であれば、キャンセル処理を実行する
	 * 
	 * @return 処理結果
	 */
	boolean cancel() {
		// This returns false when no task has been started. cancel(true) may interrupt the worker
		// thread, and AsyncTask then calls onCancelled instead of onPostExecute.
		if (mDownloadTask != null) {
			return mDownloadTask.cancel(true);
		} else {
			return false;
		}
	}

	/**
	 * バージョンコントロールファイルのダウンロード処理
	 * 
	 * @param path
	 *            ダウンロードデータを格納するパス
	 * @param requestUrl
	 *            リクエスト対象のURL文字列
	 */
	void downloadVersionControlFile(final String path,
			final String requestUrl) {
		// The connection is built here but connected only in doInBackground. If building it
		// failed, it is null, startDownload returns false, and the listener gets onDownloadFail.
		final HttpURLConnection connection = createUrlConnection(requestUrl);
		mDownloadTask = new AsyncResourceDownloadTask<String, Integer, Boolean>() {
			@Override
			protected void onProgressUpdate(Integer... progress) {
			}

			@Override
			protected Boolean doInBackground(String... downloadPath) {
				// A task cancelled before it runs returns false without touching the network.
				if (isCancelled())
					return false;
				return startDownload(connection, downloadPath[0]);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// This task has no onPreExecute and ignores progress, so the listener hears only
				// the final outcome of the version-file fetch.
				DLog.e("", "onPostExecute Enter result : " + result);
				if (mListener != null) {
					if (result) {
						mListener.onVersionControlFile();
					} else {
						mListener.onDownloadFail();
					}
				}
			}

			@Override
			protected void onCancelled(Boolean result) {
				if (mListener != null) {
					mListener.onCancelled();
				}
			}
		};
		// The path reaches doInBackground as downloadPath[0].
		mDownloadTask.execute(path);
	}

	/**
	 * リソースファイルのダウンロード処理
	 * 
	 * @param path
	 *            ダウンロードデータを格納するパス
	 * @param requestUrl
	 *            リクエスト対象のURL文字列
	 */
	void downloadResourceData(final String path, final String requestUrl) {
		final HttpURLConnection connection = createUrlConnection(requestUrl);
		mDownloadTask = new AsyncResourceDownloadTask<String, Integer, Boolean>() {
			@Override
			protected void onPreExecute() {
				if (mListener != null) {
					mListener.onDownloadPreExecute();
				}
			}

			@Override
			protected void onProgressUpdate(Integer... progress) {
				if (mListener != null) {
					// The progress value is the cumulative count of bytes written, not a
					// percentage.
					mListener.onDownloadUpdateProgress(progress[0]);
				}
			}

			@Override
			protected Boolean doInBackground(String... downloadPath) {
				if (isCancelled())
					return false;
				return startDownload(connection, downloadPath[0]);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (mListener != null) {
					if (result) {
						mListener.onDownloadCompleted();
					} else {
						mListener.onDownloadFail();
					}
				}
			}

			@Override
			protected void onCancelled(Boolean result) {
				if (mListener != null) {
					mListener.onCancelled();
				}
			}
		};
		mDownloadTask.execute(path);
	}

	/**
	 * リソースデータの解凍処理
	 * 
	 * @param destDir
	 *            解凍先のパス
	 * @param zipPath
	 *            zipファイルの所在パス
	 */
	public void unzipDownloadData(final String destDir, final String zipPath) {
		mDownloadTask = new AsyncResourceDownloadTask<String, Integer, Boolean>() {

			@Override
			protected void onPreExecute() {
				if (mListener != null) {
					mListener.onUnzipStarted();
				}
			}

			@Override
			protected Boolean doInBackground(String... params) {
				if (isCancelled())
					return false;
				// The parameter order follows execute(destDir, zipPath): params[0] is the
				// destination and params[1] the zip, which is passed to Utils.unzip first.
				return Utils.unzip(params[1], params[0]);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (mListener != null) {
					if (result) {
						mListener.onUnzipCompleted();
					} else {
						// An unzip failure is reported through the same onDownloadFail as a
						// download failure.
						mListener.onDownloadFail();
					}
				}
			}

			@Override
			protected void onCancelled(Boolean result) {
				if (mListener != null) {
					mListener.onCancelled();
				}
				// The unzip result is logged after the listener has been notified.
				DLog.d("", "Unzip result : " + result);
			}
		};
		mDownloadTask.execute(destDir, zipPath);
	}

	/**
	 * 対象URLの接続コネクションを構築
	 * 
	 * @param requestUrl
	 *            リクエスト対象のURL文字列
	 * @return 対象URLの接続コネクション
	 */
	private HttpURLConnection createUrlConnection(String requestUrl) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(requestUrl)
					.openConnection();
			// The request is a GET that sends the User-Agent from the CyLauncherManager singleton.
			connection.setRequestMethod("GET");
			connection.setAllowUserInteraction(false);
			connection.setRequestProperty("User-Agent", CyLauncherManager
					.getInstance().getUserAgent());
		} catch (Exception e) {
			// Any exception while opening or configuring the connection makes this method return
			// null.
			Consts.saveException("", "helper not create.", e);
			connection = null;
		}
		return connection;
	}

	/**
	 * リソースのダウンロード開始
	 * 
	 * @param connection
	 *            接続コネクション
	 * @param downloadPath
	 *            ダウンロードホルダパス
	 * @return ダウンロード処理情報の取得結果
	 */
	public boolean startDownload(HttpURLConnection connection,
			final String downloadPath) {
		if (connection == null)
			return false;
		boolean result = false;
		try {
			connection.connect();
			int responseCode = connection.getResponseCode();
			boolean flag = true;
			// Only status 200 counts as success, so a code such as 206 or 404 gives false without
			// writing a file.
			if (responseCode != HttpURLConnection.HTTP_OK) {
				DLog.e("", "response error : " + responseCode);
				flag = false;
			} else if (!downloadAndSaveData(connection, downloadPath)) {
				DLog.e("", "data save fail.");
				flag = false;
			}
			result = flag;
		} catch (Exception e) {
			Consts.saveException("", "data download fail.", e);
		}
		// The connection is disconnected on both outcomes, and an exception leaves result false.
		connection.disconnect();
		return result;
	}

	/**
	 * ダウンロードデータの保存処理
	 * 
	 * @param connection
	 *            接続コネクション
	 * @param downloadPath
	 *            ダウンロードホルダパス
	 * @return 処理結果（キャンセルされた場合はfalse）
	 */
	private boolean downloadAndSaveData(HttpURLConnection connection,
			final String downloadPath) {
		boolean result = false;
		InputStream is = null;
		FileOutputStream fos = null;
		BufferedInputStream bis = null;
		try {
			FileUtil.makeCommonIconCacheDir(downloadPath);
			fos = new FileOutputStream(downloadPath);
			// Each read fills up to 1000 * 1024 = 1,024,000 bytes.
			final byte[] buf = new byte[1000 * 1024]; // 1MB buufer
			is = connection.getInputStream();
			bis = new BufferedInputStream(is);
			int readBytes = 0;
			int total = 0;
			while (true) {
				readBytes = bis.read(buf);
				// A read result of -1 (end of stream) or 0 ends the copy. This is the only place
				// result becomes true, so a cancel or an exception returns false and leaves a
				// partly written file.
				if (readBytes <= 0) {
					result = true;
					break;
				}
				fos.write(buf, 0, readBytes);
				total += readBytes;
				// Cancellation is checked after each chunk is written, through the shared task
				// field rather than a local reference.
				if (mDownloadTask.isCancelled()) {
					break;
				}
				// ここでプログレスを通知
				mDownloadTask.updateProgress(total);
			}
		} catch (Exception e) {
			Consts.saveException("", "download fail.", e);
		} finally {
			// Exceptions thrown while closing the streams are swallowed and do not change the
			// result.
			try {
				if (bis != null)
					bis.close();
				if (is != null)
					is.close();
				if (fos != null)
					fos.close();
			} catch (Exception e) {
				// なにもしない
			}
		}
		return result;
	}
}
