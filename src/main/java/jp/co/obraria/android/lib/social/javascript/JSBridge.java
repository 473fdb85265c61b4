/*
 * Lets page JavaScript in the WebView drive sound, resource downloads, sound-file checks and
 * downloads, and the back-key and user-id settings. Each sound call goes straight to the sound
 * manager of the hosting MainActivity; start calls for encrypted and plain sound differ only in
 * the boolean they pass on. Resource downloads go through the ResourceDownloadManager singleton
 * with this object as listener, so their outcome returns through onResult and onJsonData, which
 * show dialogs, clear cached data or launch DownloadActivity. Work that touches views or the
 * WebView is posted to the UI thread, and results reach the page by loading javascript: URLs.
 */
package jp.co.obraria.android.lib.social.javascript;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import jp.co.obraria.android.lib.cylibrary.file.FileUtil;
import jp.co.obraria.android.lib.cylibrary.id.UserId;
import jp.co.obraria.android.lib.cylibrary.log.DLog;
import jp.co.obraria.android.lib.cylibrary.misc.PackageUtil;
import jp.co.obraria.android.lib.social.Consts;
import jp.co.obraria.android.lib.social.DownloadActivity;
import jp.co.obraria.android.lib.social.MainActivity;
import jp.co.obraria.android.lib.social.R;
import jp.co.obraria.android.lib.social.Utilities;
import jp.co.obraria.android.lib.social.download.DownloadUtility;
import jp.co.obraria.android.lib.social.download.JsonResponseHeaderListener;
import jp.co.obraria.android.lib.social.download.ResourceDownloadJsonData;
import jp.co.obraria.android.lib.social.download.ResourceDownloadManager;
import jp.co.obraria.android.lib.social.file.DialogManager;
import jp.co.obraria.android.lib.social.file.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Page script calls the annotated methods, and the same instance is handed to the download manager
 * as its JsonResponseHeaderListener.
 */
public class JSBridge implements JsonResponseHeaderListener{

	static final String TAG = "JSBridge";

	private Context mContext;

	private WebView mWebview;

	/**
	 * Accepted values for downloadResourceFiles: "all" routes to getLatestDownloadData and "diff"
	 * to checkExistDownloadData.
	 */
	private final String DL_TYPE_FULL = "all";

	private final String DL_TYPE_DIFF = "diff";

	private MainActivity mActivity;

	/**
	 * Static, so it is shared by every instance and overwritten by each constructor call.
	 */
	public static String mDebugInfo;

	public JSBridge(Context context, WebView web) {
		mContext = context;
		// mActivity and mContext hold the same object; a context that is not a MainActivity fails
		// here with ClassCastException.
		mActivity = (MainActivity)context;
		mWebview = web;


		// Builds one line with kernel version, build incremental, API level, device, model and
		// product.
		mDebugInfo = "Debug-infos:";
		mDebugInfo = mDebugInfo + " OS Version: " + System.getProperty("os.version") + "(" + android.os.Build.VERSION.INCREMENTAL + ")";
		mDebugInfo = mDebugInfo + " OS API Level: " + android.os.Build.VERSION.SDK_INT;
		mDebugInfo = mDebugInfo + " Device: " + android.os.Build.DEVICE;
		mDebugInfo = mDebugInfo + " Model (and Product): " + android.os.Build.MODEL + " (" + android.os.Build.PRODUCT + ")";

	}

	/**
	 * サウンド設定
	 * @param setting : 設定のフラグ
	 */
	@JavascriptInterface
	public void soundSetting(String setting) {

		DLog.v(TAG, "soundSetting()");

		mActivity.getSoundManager().soundSetting(setting);
	}

	/**
	 * ボイス設定
	 *
	 * @param voiceFlag : 設定のフラグ true/false
	 */
	@JavascriptInterface
	public void voiceSetting(String voiceFlag) {

		DLog.d(Consts.TAG, "JSBridge#voiceSetting() voiceFlag = " + voiceFlag);

		mActivity.getSoundManager().voiceSetting(voiceFlag);
	}

	/**
	 *  BGMを鳴らす
	 * @param filename : サウンドファイル名
	 * @param status : 設定のフラグ
	 */
	@JavascriptInterface
	public void playSoundFile(String filename, String status) {

		DLog.v(TAG, "playSoundFile filename = " + filename + ", status = " + status);

		// false selects the unencrypted path; startEncryptedBGMSound makes the same call with
		// true.
		mActivity.getSoundManager().playBgmForFileName(filename, status, false);
	}

	/**
	 * サウンドIDを元に、BGMを鳴らす
	 *
	 * @param soundId : サウンドID
	 */
	@JavascriptInterface
	public void startBGMFromSoundId(String soundId) {
		DLog.v(TAG, "startBGMFromSoundId soundId = " + soundId);

		mActivity.getSoundManager().playBgmForSoundId(soundId, false);
	}

	/**
	 * 暗号化されたBGMを鳴らす
	 * @param filename : サウンドファイル名
	 * @param status : 設定のフラグ

	 */
	@JavascriptInterface
	public void startEncryptedBGMSound(String filename, String status) {
		DLog.v(TAG, "startEncryptedBGMSound" + filename);

		mActivity.getSoundManager().playBgmForFileName(filename, status, true);
	}

	/**
	 * 暗号化されたサウンドをIDを元に、BGMとして鳴らす
	 *
	 * @param soundId : サウンドID
	 */
	@JavascriptInterface
	public void startEncryptedBGMFromSoundId(String soundId) {
		DLog.v(TAG, "startEncryptedBGMFromSoundId" + soundId);

		mActivity.getSoundManager().playBgmForSoundId(soundId, true);
	}
	
	/**
	 * サウンドを止める
	 * @param filename
	 */
	@JavascriptInterface
	public void stopSoundFile(String filename) {
		DLog.v(TAG, "stopSoundFile()");

		// stopSoundFile and stopBGMFromSoundId reach the same stopBgm(String), so a file name or a
		// sound ID is passed through unchanged.
		mActivity.getSoundManager().stopBgm(filename);
	}

	/**
	 * サウンドIDを利用してサウンドを止める。
	 *
	 * @param filename : サウンドID
	 */
	@JavascriptInterface
	public void stopBGMFromSoundId(String filename) {
		DLog.v(TAG, "stopBGMFromSoundId()");

		mActivity.getSoundManager().stopBgm(filename);
	}

	/**
	 * サウンドIDを利用して暗号化されたサウンドを止める。
	 *
	 * @param filename : サウンドID
	 */
	@JavascriptInterface
	public void stopEncryptedBGMFromSoundId(String filename) {
		// Encrypted and plain BGM are stopped by the same call, so this only delegates.
		stopBGMFromSoundId(filename);
	}

	/**
	 * 何もしない
	 *
	 */
	@JavascriptInterface
	public void decryptEncryptedBGMSoundFiles(String[] sounds) {

		// 消さない
	}

	/**
	 * BGMを止める
	 */
	@JavascriptInterface
	public void releaseSoundFiles() {
		DLog.v(TAG, "releaseSoundFiles");

		mActivity.getSoundManager().stopBgm();
	}
	
	/**
	 * BGMの音量調整
	 */
	@JavascriptInterface
	public void setGlobalBGMVolume(String volume) {
		DLog.v(TAG, "setGlobalBGMVolume");

		mActivity.getSoundManager().setBgmVolume(volume);
	}
	
	/**
	 * SEを解放する
	 */
	@JavascriptInterface
	public void releaseSESoundFiles() {
		mActivity.getSoundManager().releaseSE();
	}

	// **************************************
	// SE
	// **************************************

	/**
	 * SEの準備
	 */
	@JavascriptInterface
	public void initSESoundFiles(String[] filenames) {
		DLog.v(TAG, "initSESoundFiles");

		mActivity.getSoundManager().initSEForFileName(filenames);
		// The page's initSESuccess callback is queued after the manager call returns, whatever
		// that call did.
		wrapLoadUrl("javascript:initSESuccess()");
	}

	/**
	 * SEの準備をIDに基づいて行います
	 */
	@JavascriptInterface
	public void initSEFromSoundId(String id) {
		DLog.v(TAG, "initSEFromSoundId");

		// Unlike initSESoundFiles, no success callback is sent to the page.
		mActivity.getSoundManager().initSEForSoundId(id);
	}

	/**
	 * SEを再生する
	 *
	 * @param filename
	 *            : サウンドファイル
	 * @param status
	 *            : 設定のフラグ
	 */
	@JavascriptInterface
	public void playSESoundFile(String filename, String status) {
		DLog.v(TAG, "playSESoundFile filename = " + filename + ", status = " + status);

		mActivity.getSoundManager().playSE(filename, status);
	}
	
	/**
	 * サウンドIDを利用してSEを再生する。
	 *
	 * @param soundId サウンドID
	 */
	@JavascriptInterface
	public void startSEFromSoundId(String soundId) {
		DLog.v(TAG, "startSEFromSoundId soundId = " + soundId);

		mActivity.getSoundManager().playSE(soundId);
	}

	/**
	 * SEを一時停止する
	 *
	 * @param filename
	 *            : サウンドファイル
	 */
	@JavascriptInterface
	public void pauseSESoundFile(String filename) {
		DLog.v(TAG, "pauseSESoundFile filename = " + filename);

		mActivity.getSoundManager().pauseSE(filename);
	}

	/**
	 * 一時停止しているSEを再生する
	 *
	 * @param filename
	 *            : サウンドファイル
	 */
	@JavascriptInterface
	public void resumeSESoundFile(String filename) {
		DLog.v(TAG, "resumeSESoundFile filename = " + filename);

		mActivity.getSoundManager().resumeSE(filename);
	}

	/**
	 * 一時停止しているSE全てを再生する
	 */
	@JavascriptInterface
	public void resumeAllSESoundFile() {
		DLog.v(TAG, "resumeAllSESoundFile");

		mActivity.getSoundManager().resumeAllSE();
	}

	/**
	 * SEを止める
	 *
	 * @param filename
	 *            : サウンドファイル
	 */
	@JavascriptInterface
	public void stopSESoundFile(String filename) {
		DLog.v(TAG, "stopSESoundFile filename = " + filename);

		mActivity.getSoundManager().stopSE(filename);
	}

	/**
	 * SEを止める
	 *
	 * @param filename
	 *            : サウンドID
	 */
	@JavascriptInterface
	public void stopSEFromSoundId(String filename) {
		DLog.v(TAG, "stopSEFromSoundId soundId = " + filename);

		mActivity.getSoundManager().stopSE(filename);
	}

	/**
	 * SEを繰り返すかどうか
	 *
	 * @param filename
	 *            : サウンドファイル
	 */
	@JavascriptInterface
	public void setSESoundLoop(String filename, String loop) {
		DLog.v(TAG, "setSESoundLoop filename = " + filename);

		mActivity.getSoundManager().setSELoopFlag(filename, loop);
	}
	
	/*
	 * ******************************** ボイス関係 ********************************
	 */

	/**
	 * ボイスを鳴らす
	 *
	 * @param filename
	 *            : サウンドファイル名
	 * @param status
	 *            : 未使用
	 */
	@JavascriptInterface
	public void playVoiceSound(String filename, String status) {
		DLog.v(TAG, "playVoiceSoundFile filename = " + filename);

		// status is not passed on; false selects the unencrypted voice path.
		mActivity.getSoundManager().playVoiceForFileName(filename, false);
	}

	/**
	 * サウンドIDを利用してボイスを鳴らす。
	 *
	 * @param filename : サウンドID
	 */
	@JavascriptInterface
	public void startVoiceFromSoundId(String filename) {
		DLog.v(TAG, "playVoiceSoundFile filename = " + filename);

		mActivity.getSoundManager().playVoiceForSoundId(filename,false);
	}

	/**
	 * 暗号化されたボイスを鳴らす
	 *
	 * @param filename
	 *            : サウンドファイル名
	 */
	@JavascriptInterface
	public void playEncryptedVoiceSound(String filename) {
		DLog.v(TAG, "startEncryptedVoiceSound filename = " + filename);

		mActivity.getSoundManager().playVoiceForFileName(filename, true);
	}

	/**
	 * 暗号化されたボイスをIDを利用して鳴らす。
	 *
	 * @param id : サウンドID
	 */
	@JavascriptInterface
	public void startEncryptedVoiceFromSoundId(String id) {
		DLog.v(TAG, "startEncryptedVoiceFromSoundId soundId = " + id);

		mActivity.getSoundManager().playVoiceForSoundId(id, true);
	}

	/**
	 * 指定されたボイスを止める
	 *
	 */
	@JavascriptInterface
	public void stopVoiceSound(String fileName) {
		DLog.v(TAG, "startEncryptedVoiceFromSoundId fileName = " + fileName);

		// Voice is stopped by file name and by sound ID through the same stopVoice call.
		mActivity.getSoundManager().stopVoice(fileName);
	}

	/**
	 * サウンドIDを利用してボイスを止める。
	 *
	 * @param filename : サウンドID
	 */
	@JavascriptInterface
	public void stopVoiceFromSoundId(String filename) {
		DLog.v(TAG, "playVoiceSoundFile filename = " + filename);

		mActivity.getSoundManager().stopVoice(filename);
	}

	/**
	 * サウンドIDを利用して暗号化されたボイスを止める。
	 *
	 * @param filename : サウンドID
	 */
	@JavascriptInterface
	public void stopEncryptedVoiceFromSoundId(String filename) {
		stopVoiceFromSoundId(filename);
	}

	/**
	 * ボイスのダウンロードのためのHashCodeの参照
	 *
	 * @return voiceHashCode
	 */
	@JavascriptInterface
    public String getVoiceHashCode() {
    	// Returns the saved voice hash, or the string "0" when none has been stored.
    	return DownloadUtility.getDownloadSharedPreferencesValueString(mContext, "res_dl_voice_hash_value_key", "0");
    }
	
    /*
     * ******************************** ダウンロード関係 ********************************
     */
    
    /**
     * Download Resource Files
     * @param downloadType 
     * download ex. all ... download All Resources (all)
     * diff ... Check diffrent resources (diff)
     */
	@JavascriptInterface
    public void downloadResourceFiles(String downloadType) {
		
		DLog.d(TAG, "downloadResourceFiles() downloadType = " + downloadType);
		
		// Null or empty types start nothing.
		if(TextUtils.isEmpty(downloadType)){
			return;
		}
		
		if(downloadType.equals(DL_TYPE_FULL)){
			// Both branches pass this object as listener, so the outcome arrives later through
			// onResult or onJsonData.
			ResourceDownloadManager.getInstance().getLatestDownloadData(mContext, this);
		}else if(downloadType.equals(DL_TYPE_DIFF)){
			ResourceDownloadManager.getInstance().checkExistDownloadData(mContext, this);
		}else{
			// Matching is case-sensitive, so a value such as "ALL" only reaches this log line.
			DLog.d(TAG, Utilities.appendStrings("Unsupported Download Type : ", downloadType));
		}
    }
    
    /**
     * Branches on the result constants from JsonResponseHeaderListener; codes above
     * ERROR_THRESHOLE_VALUE are treated as connection failures and logged with statusCode, and any
     * code matching none of the three branches does nothing.
     */
    @Override
	public void onResult(int result, int statusCode) {
		
		// エラーが発生した際の処理
		// アップデートが必要の場合　または　データの不整合の場合
		if(result == NONE_DOWNLOAD_DATA){
			// Dialogs must be built on the UI thread, so creation is posted there; the positive
			// button has no listener and just dismisses the dialog.
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder mDialog = new AlertDialog.Builder(mActivity);
					mDialog.setMessage(mActivity.getResources().getString(R.string.latest_download_data_dialog_message));
					mDialog.setPositiveButton(mActivity.getResources().getString(R.string.failed_payment_dialog_button), null);
					mDialog.show();
				}
			});
			
		// ダウンロードデータの最新版が存在しないと判断した際の処理
		}else if(result == SUCCESS_GET_DOWNLOAD_DATA){
			// For this code the cached resource data is cleared and no dialog is shown.
			DownloadUtility.clearReourceCacheData(mContext);
			
		// サーバーに接続できなかった際の処理
		} else if(result > ERROR_THRESHOLE_VALUE){
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
					builder.setMessage(mActivity.getResources().getString(R.string.resource_download_connect_error_message));
					builder.setPositiveButton(mActivity.getResources().getString(R.string.failed_payment_dialog_button), null);
					builder.show();
				}
			});
			
			DLog.e(TAG, "Fail checkExistDownloadData : " + result + " StatusCode : " + statusCode);
			
		}
	}
    
    /**
     * Opens DownloadActivity with the request URL and hash from the received data, with
     * isRecoveryButton set to false.
     */
    @Override
	public void onJsonData(ResourceDownloadJsonData tempJsonData) {
		
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				// mContext is an Activity, so startActivity works without FLAG_ACTIVITY_NEW_TASK.
				Intent intent = new Intent(mContext,DownloadActivity.class);
				intent.putExtra("isRecoveryButton", false);
				
				intent.putExtra("resourceUrl", tempJsonData.mRequestUrl);
				intent.putExtra("resource_hash", tempJsonData.mHashCode);
				mContext.startActivity(intent);
			}
		});
	}

	/*
	 * ******************************** その他 ********************************
	 */
	/**
	 * ファイルのパスを取得する(共通処理化）
	 *
	 * @return
	 */
	@JavascriptInterface
    public String getFilePath(String filename){

    	// Returns null for a null name or missing context; otherwise the name is appended to the
    	// data directory, so "bgm/a.ogg" becomes "<data dir>/bgm/a.ogg".
    	if(filename == null || mContext == null){
    		return null;
    	}

    	String filepath = FileUtil.getExternalStoragePackageDataDir(mContext, true) + File.separator + filename;
    	return filepath;
	}

	/**
	 * サウンドファイルが存在しているか確認します。
	 *
	 * @param filename
	 * @param sha1 ダウンロードチェックに使用するsha1値
	 * @return
	 * 1:ファイルが存在して、チェックも通ったとき
	 * 0:ファイルが存在していないとき
	 * -1:ファイルが存在しているが、チェックが通らないとき
	 */
	@JavascriptInterface
	public int existsSoundFile(String filename, String sha1) {
    	// Starts at 0 so a null name or a missing file reports "not present".
    	int result = 0;

    	if(filename == null){
    		return result;
    	}

    	String filepath = FileUtil.getExternalStoragePackageDataDir(mContext, true) + File.separator + filename;

		File file = new File(filepath);

		// The file must also resolve inside the data directory; a name such as "../x" that escapes
		// it reports 0 even if it exists. Once present, -1 stands until the hashes match.
		if(file.exists() && isInDataDir(filepath)){
			result = -1;
			String currentSha1 = Utils.getSha1Hash(filepath);
			// Case is ignored, so "ABC1" matches "abc1"; a null hash on either side leaves -1.
			if(currentSha1 != null && sha1 != null && currentSha1.equalsIgnoreCase(sha1)) {
				result = 1;
			}
		}

		return result;
	}

	/**
	 * ファイルをダウンロードします。
	 *
	 * @param json
	 *
	 * @example
	 * 		{
	 * 			"url":"http://...",
	 * 			"hash":"1234567890abcdef",
	 * 			"redirect":"...",
	 * 			"error":"...",
	 * 			"message":"ダウンロドします。"
	 * 		}
	 *
	 */
	@JavascriptInterface
	public void downloadSoundFile(String json) {
    	if(json == null){
    		return;
    	}

		// getString throws JSONException when any of url, hash, redirect, message or error is
		// missing, so all five keys are required; the exception is saved and logged and no dialog
		// opens.
		try {
			JSONObject jsonData = new JSONObject(json);

			// url, redirect and error are URL-decoded as UTF-8 while hash and message are used as
			// given, so "%2F" in url becomes "/".
			final String url = URLDecoder.decode(jsonData.getString("url"), "utf-8");
			final String sha1 = jsonData.getString("hash");
			final String redirect = URLDecoder.decode(jsonData.getString("redirect"), "utf-8");
			final String message = jsonData.getString("message");
			String error = URLDecoder.decode(jsonData.getString("error"), "utf-8");

			// "0" in both url and redirect ends the call silently; "0" in only one still opens the
			// dialog.
			if(url.toString().equals("0") && redirect.toString().equals("0")){
				return;
			}

			// URLのパターンチェック
			if(!url.toString().matches("^(https?|ftp)(:\\/\\/[-_.!~*\\'()a-zA-Z0-9;\\/?:\\@&=+\\$,%#]+)$")){
				// Shown when url is not http, https or ftp followed by :// and only the listed URL
				// characters.
				Toast.makeText(mContext, "ZIPURLが不正のようです。", Toast.LENGTH_LONG).show();
			}

			((Activity)mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The dialog manager gets the WebView, decoded URLs, error text and expected
					// hash, and is created on the UI thread because it shows a dialog.
					DialogManager downloadManager = new DialogManager(mContext, mWebview, message, url, redirect, error, sha1);
					downloadManager.startDownloadDialog();
				}
			});

		}catch (JSONException e) {
			Consts.saveException(e);
			DLog.e(TAG, e.toString());
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform supports, so this branch is not reached in
			// practice.
			Consts.saveException(e);
		}
	}

    
	/**
	 * Android Market に遷移する
	 */
    @JavascriptInterface
    public void goMarket(String id, String psid_id) {


    	PackageUtil.goMarket(mContext, id, psid_id);
	}
    
    /**
     * バックキーの無効化フラグを保存する
     * @param param "true"のとき無効化
     */
	@JavascriptInterface
    public void disableBackKey(String param) {
    	    
    	DLog.v(TAG, "disableBackKey() isDisableBackKey =" + param);
    	
    	boolean isDisableBackKey = false;
    	
    	if(!TextUtils.isEmpty(param)){
    		// Only the exact string "true" disables the key; null, empty, "TRUE" or "false" all
    		// store false.
    		isDisableBackKey = param.equals("true") ? true : false; 
    	}
    	
    	SharedPreferences setting = mContext.getSharedPreferences(Consts.SP_FILE_NAME,  Context.MODE_PRIVATE);
    	// commit writes synchronously, so the flag is saved under "back_key_state_key" before the
    	// method returns.
    	setting.edit().putBoolean("back_key_state_key", isDisableBackKey).commit();    	
    }
    
    /**
     * Acts only when userId is null; any non-null value is ignored. The app id is AES-encrypted
     * with a fresh 16-character random IV, and the Base64 result, the IV and two fixed entries are
     * written into the page's localStorage before the page reloads.
     */
    @JavascriptInterface
    public void setUserId(String userId){
    	
		// uuidをWebView側に設定する
		if (userId == null) {

			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {			
					try {		
						// The IV is written to localStorage next to the uuid, so the page always
						// holds the pair produced by the same call.
						String iv = Utilities.createRandomString(16);
						byte[] keyBase = UserId.getAppId(mContext).getBytes();
						String uuid = Utilities.encryptToBase64StringByAES(keyBase, Consts.getParamEncryptKey(), iv);
						// uuid, iv, request_encrypt_type を WebView 側に上書き。
						mWebview.loadUrl("javascript:window.localStorage.setItem('uuid', '" + uuid + "');" +
								"javascript:window.localStorage.setItem('iv', '" + iv + "');" +
								"javascript:window.localStorage.setItem('platform', 'gl');" +
								"javascript:window.localStorage.setItem('request_encrypt_type', 2);");
						
					} catch (Exception e) {
						Consts.saveException(e);
					}
					// Runs even when encryption threw, so the page reloads whether or not
					// localStorage was updated.
					mWebview.reload();
				}
			});
		}	
	}

    
    /**
     * Canonical paths resolve ".." segments and symbolic links, so the check compares where the
     * file really lives; the trailing separator keeps "/data2/x" from passing as inside "/data",
     * and an IOException counts as outside.
     */
    private boolean isInDataDir(String filepath) {
		try {
			String base = new File(FileUtil.getExternalStoragePackageDataDir(mContext, true) + File.separator).getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return new File(filepath).getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
    }

    /**
	 * WebViewのloadUrlをラップ.UIスレッドで実行する
	 * 
	 * @param url
	 *        WebView#loadUrlに渡す引数
	 */
    private void wrapLoadUrl(final String url) {
		// JavaScript interface methods run off the UI thread, so WebView calls are queued onto it;
		// with no context nothing is queued, and a null url or WebView is dropped when the task
		// runs.
		if (mContext != null) {
			// main thread上で実行
			((Activity)mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					
					if ( url == null || mWebview == null ) {
						return;
					}
					mWebview.loadUrl(url);
				}
			});
		}
    }
}
