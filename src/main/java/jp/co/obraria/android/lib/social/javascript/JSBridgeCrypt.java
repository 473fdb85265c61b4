/*
 * Lets page JavaScript check, download and play encrypted sound files kept in the package data
 * directory. initSoundFiles has to run first: it decrypts each named file into a MediaPlayer
 * stored in soundMap, which the play, stop and release calls then use. A finished or stopped
 * player is released and its file decrypted again through loadSoundFile, so the same name can play
 * later. Initialisation results reach the page through javascript: URLs posted to the UI thread.
 */
package jp.co.obraria.android.lib.social.javascript;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.co.obraria.android.lib.cylibrary.file.FileUtil;
import jp.co.obraria.android.lib.cylibrary.log.DLog;
import jp.co.obraria.android.lib.cylibrary.tracker.TrackerWrapper;
import jp.co.obraria.android.lib.social.Consts;
import jp.co.obraria.android.lib.social.file.DialogManager;
import jp.co.obraria.android.lib.social.file.Utils;
import jp.co.obraria.app.android.lib.crypt.CYDecrypt;

import org.json.JSONException;
import org.json.JSONObject;

public class JSBridgeCrypt {

	static final String TAG = "JSBridgeCrypt";
	
    private Context context;
	/**
	 * Keys are names exactly as the page passed them; null until initSoundFiles runs, and only
	 * files that decrypted are present.
	 */
	private Map<String, MediaPlayer> soundMap;
    private WebView webview;
	
    /**
     * Static and rebuilt by each constructor; appended to the tracker event sent when decryption
     * fails.
     */
    public static String mDebugInfo;
    
    public JSBridgeCrypt(Context c, WebView web) {
    	context = c;
    	webview = web;
    	


		mDebugInfo = "Debug-infos:";
		mDebugInfo = mDebugInfo + " OS Version: " + System.getProperty("os.version") + "(" + android.os.Build.VERSION.INCREMENTAL + ")";
		mDebugInfo = mDebugInfo + " OS API Level: " + android.os.Build.VERSION.SDK_INT;
		mDebugInfo = mDebugInfo + " Device: " + android.os.Build.DEVICE;
		mDebugInfo = mDebugInfo + " Model (and Product): " + android.os.Build.MODEL + " (" + android.os.Build.PRODUCT + ")";
    	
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
    public int existsSoundFile(String filename, String sha1){
    	int result = 0;
    	// 0 when missing or outside the data directory, -1 when present but the SHA-1 is null or
    	// differs, 1 on a case-insensitive match.
    	String filepath = FileUtil.getExternalStoragePackageDataDir(context, true) + File.separator + filename;
    	File file = new File(filepath);
    	if(file.exists() && isInDataDir(filepath)){
    		result = -1;
			String currentSha1 = Utils.getSha1Hash(filepath);
			if(currentSha1 != null && sha1 != null && currentSha1.equalsIgnoreCase(sha1)) {
				result = 1;
			}
    	}
    	return result;
    }

    /**
	 * ファイルをダウンロードします。
	 * 
	 * @param jsonStr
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
    public void downloadSoundFile(String jsonStr) {
    	
    	try {
			// A missing key among the five raises JSONException, which is saved and logged; url,
			// redirect and error are URL-decoded, hash and message are not.
			JSONObject jsonData = new JSONObject(jsonStr);
			
			final String url = URLDecoder.decode(jsonData.getString("url"), "utf-8");
			final String sha1 = jsonData.getString("hash");
			final String redirect = URLDecoder.decode(jsonData.getString("redirect"), "utf-8");
			final String message = jsonData.getString("message");

			String error = URLDecoder.decode(jsonData.getString("error"), "utf-8");

			// "0" in both url and redirect ends the call; otherwise the dialog manager starts on
			// the UI thread.
			if(url.toString().equals("0") && redirect.toString().equals("0")){
				return;
			}
			
			// URLのパターンチェック
			if(!url.toString().matches("^(https?|ftp)(:\\/\\/[-_.!~*\\'()a-zA-Z0-9;\\/?:\\@&=+\\$,%#]+)$")){
				Toast.makeText(context, "ZIPURLが不正のようです。", Toast.LENGTH_LONG).show();
			}


			((Activity)context).runOnUiThread(new Runnable() {
				
				public void run() {	
					DialogManager downloadManager = new DialogManager(context, webview, message, url, redirect, error, sha1);
					downloadManager.startDownloadDialog();
				}
			});
			
			} catch (JSONException e) {
				Consts.saveException(e);
				DLog.e("JSBridgeCrypt", e.toString());
			} catch (UnsupportedEncodingException e) {
				Consts.saveException(e);
			}
    }
    
    @JavascriptInterface
    
    public void initSoundFiles(String[] sounds){

    	// Earlier players are released before the map is replaced, so re-initialising leaves none
    	// open.
    	if(soundMap != null) {
    		releaseSoundFiles();
    	}
    	// re-initialize sound map
    	soundMap = new HashMap<String, MediaPlayer>();

    	// Stops at the first failure, sending initError with code 1 for a missing or
    	// out-of-directory file, 2 for a decryption error and 99 otherwise; players decoded before
    	// that stay in the map. initSuccess is sent only when every file loads, which includes an
    	// empty array.
    	for(int i = 0; i < sounds.length; i++) {
    		try {
    			StringBuilder path = new StringBuilder();
    			path.append(FileUtil.getExternalStoragePackageDataDir(context, true));
    			path.append(File.separator);
    			path.append(sounds[i]);
    			File f = new File(path.toString());
    			MediaPlayer mp;
    			CYDecrypt decrypt = new CYDecrypt();

    			if(f.exists() && isInDataDir(path.toString())){
    				try {
    					// if available in encrypted form, decrypt.
    					mp = decrypt.CYLoadMediaPlayFromEncrypted(path.toString());
						soundMap.put(sounds[i], mp);
						continue;
					} catch (Exception e) {
						Consts.saveException(e);
						TrackerWrapper.sendEvent("音声処理", "prepare_sound", e.getMessage() + mDebugInfo , 1L);
						wrapLoadUrl("javascript:initError({'code':'2','message':'DecodeIsFailed','fileName':'" + sounds[i] + "'})");
						return;

					}
				}else{
					wrapLoadUrl("javascript:initError({'code':'1','message':'FileIsNotFound','fileName':'" + sounds[i] + "'})");
					return;
				}

			} catch (Exception e) {
				Consts.saveException(e);
				wrapLoadUrl( "javascript:initError({'code':'99','message':'AnotherException','fileName':'" + sounds[i] + "'})");
				return;
			}
    	}

		wrapLoadUrl("javascript:initSuccess()");
    }

    @JavascriptInterface
    public void playSoundFile(final String fileName){
    	MediaPlayer mp;
    	if(soundMap == null) {
    		return;
    	}
    	// The completion listener releases the finished player, removes it and decrypts the file
    	// again, so the next play of this name gets a fresh player.
    	if(soundMap.containsKey(fileName)){
    		mp = soundMap.get(fileName);
    		mp.start();

			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					mp.release();
					soundMap.remove(fileName);
					loadSoundFile(fileName);
				}
			});
		}else{
			// For an unloaded name, the first entry in HashMap iteration order is released and
			// removed, then the requested file is loaded and started; an empty map plays nothing.
			Iterator<Map.Entry<String, MediaPlayer>> it = soundMap.entrySet().iterator();
			if(it.hasNext()) {
				Map.Entry<String, MediaPlayer>  e= it.next();
				soundMap.get(e.getKey()).release();
				soundMap.remove(e.getKey());
				loadSoundFile(fileName);
				mp = soundMap.get(fileName);
				// Nothing is loaded when the file is missing or cannot be decrypted.
				if(mp != null) {
					mp.start();
				}

			}
		}
    }
    
    @JavascriptInterface
    public void stopSoundFile(final String fileName){
    	MediaPlayer mp;
    	if(soundMap.containsKey(fileName)){
    		mp = soundMap.get(fileName);
    		mp.stop();
    		// A stopped player cannot start again, so a fresh one is loaded for the next play.
    		mp.release();
    		soundMap.remove(fileName);
    		loadSoundFile(fileName);
    	}
    }
    
    @JavascriptInterface
    
    public void releaseSoundFiles(){
    	if(soundMap == null) {
    		return;
    	}
    	// The map is emptied but kept non-null, so later play and stop calls find nothing and do
    	// nothing.
    	for(MediaPlayer mp : soundMap.values()) {
    		mp.release();
    	}
    	soundMap.clear();

		// clear sounds in the memory forcefully
		System.gc();
    }
    
    /**
     * Stores a newly decrypted player under the name; a missing or out-of-directory file adds
     * nothing, and a decryption error is saved and logged.
     */
    private void loadSoundFile(String fileName){

    	MediaPlayer mp;
    	CYDecrypt decrypt = new CYDecrypt();
    	
    	StringBuilder path = new StringBuilder();
		path.append(FileUtil.getExternalStoragePackageDataDir(context, true));
		path.append(File.separator);
		path.append(fileName);

    	File f = new File(path.toString());
    	
    	if(f.exists() && isInDataDir(path.toString())){
			try {
				mp = decrypt.CYLoadMediaPlayFromEncrypted(path.toString());
				soundMap.put(fileName, mp);
			} catch (Exception e) {
				Consts.saveException(e);
				DLog.e(TAG, "failed to re-initiate sound: " + fileName);
			}
    	}
    }
    
    private boolean isInDataDir(String filepath) {
		try {
			String base = new File(FileUtil.getExternalStoragePackageDataDir(context, true) + File.separator).getCanonicalPath();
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
		// Without a context nothing is queued; a null url or WebView is skipped when the task
		// runs.
		if (context != null) {
			// main thread上で実行
			((Activity)context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if ( url == null || webview == null ) {
						return;
					}
					webview.loadUrl(url);
				}
			});
		}
    }
}
