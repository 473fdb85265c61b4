/*
 * Keeps the app-wide sound and voice on/off flags and a lookup of playable audio files. initialize
 * must run first. It stores the context, the external data directory path and the two flags saved
 * in the "sound_setting" preferences, then calls updateSoundDataInfo. That call parses sound.json
 * and voice.json from that directory into two maps keyed by ID, keeping only entries whose audio
 * file exists. The search methods read those maps, and the manager classes read the flags through
 * soundSetting and voiceSetting.
 */
package jp.co.obraria.android.lib.social.sound;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import jp.co.obraria.android.lib.cylibrary.file.FileUtil;
import jp.co.obraria.android.lib.cylibrary.log.DLog;
import jp.co.obraria.android.lib.social.Consts;
import jp.co.obraria.android.lib.social.Utilities;
import jp.co.obraria.android.lib.social.file.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SoundUtility {

	/**
	 * Json データ1件あたりに対する構造体.
	 */
	private class SoundJsonStruct {

		/**
		 * 音声ファイル名.
		 */
		public String mFileName = null; 

		/**
		 * 音楽ファイル(絶対パス).
		 */
		public String mFilePath = null;
		
		/**
		 * ループ再生するかの設定.
		 *  - true  : ループ
		 *  - false : ループ無し
		 */
		public boolean mLoop = false;
	};

	/**
	 * シングルトン インスタンス.
	 */
	private static SoundUtility self = new SoundUtility();

	/**
	 * デバッグログ表示用のタグ.
	 */
	private final String TAG = "SoundUtility";
	
	/**
	 * アプリケーションコンテキスト.
	 */
	private Context mApplicationContext = null;

	/**
	 * SoundUtility取得コンストラクタ.
	 */
	private SoundUtility(){
	};

	/**
	 * SoundUtility初期化関数.
	 * 
	 * @param context 呼び元Activityのアプリケーションコンテキスト
	 */
	public static void initialize(Context context) {
		// All state lives on the one eagerly created instance, so calling initialize again
		// overwrites the context, path, flags and maps.
		getInstance().mApplicationContext = context;
		// The trailing separator lets getSoundFilePath append a bare file name, and this path must
		// be set before updateSoundDataInfo below, which resolves every file through it.
		getInstance().mExternalAppPath = FileUtil.getExternalStoragePackageDataDir(context,true) + File.separator;
		
		getInstance().sPrefs = getInstance().mApplicationContext.getSharedPreferences("sound_setting", Context.MODE_PRIVATE);
		// Both flags default to true when nothing has been saved, so sound and voice start
		// enabled.
		getInstance().mSoundSetting = getInstance().sPrefs.getBoolean(SOUND_SETTING_KEY, true);
		getInstance().mVoiceSetting = getInstance().sPrefs.getBoolean(VOICE_SETTING_KEY, true);
		
		getInstance().updateSoundDataInfo();
	}

	/**
	 * SoundUtility取得関数.
	 * (ここから各種関数を呼び出す) 
	 * 
	 * @return Sound情報管理クラスのインスタンス
	 */
	public static SoundUtility getInstance(){
		return self;
	}

	/**
	 * アプリケーションコンテキスト取得関数.
	 * 
	 * @return アプリケーションコンテキスト
	 */
	public Context getApplicationContext(){
		return mApplicationContext;
	}
	
	/**
	 * サウンドIDからファイルパスを検索する.
	 * @param songId サウンドID
	 * @param loop ループ再生のON/OFF (loop[0] に返す)
	 * @return サウンドID対応のファイルパス（ない場合は"String.Empty"）
	 */
	public String searchFilePathBySoundId(String songId, boolean[] loop) {
		Map<String, SoundJsonStruct> list; 		// GroupSoundIdList
		Map<String, SoundJsonStruct> nolist; 	// nonGroupSoundIdList

		// songId must be a decimal integer string, or parseInt throws NumberFormatException. The
		// maps are null until initialize has run.
		int keyId = Integer.parseInt(songId);

		// IDs of 1000 and above search the voice map first and fall back to the sound map, and
		// lower IDs do the reverse: "1005" tries voice then sound, "12" tries sound then voice.
		if (keyId >= 1000) {
			list = mVoiceIdList;
			nolist = mSoundIdList;
		} else {
			list = mSoundIdList;
			nolist = mVoiceIdList;
		}

		SoundJsonStruct data;
		data = list.get(songId);
		if (data == null) {
			data = nolist.get(songId);
			if (data == null) {
				// Found in neither map: loop[0] keeps whatever the caller put there.
				return "";
			}
		}

		// loop must have at least one element, since it is the only channel for the loop flag.
		loop[0] = data.mLoop;
		return data.mFilePath;
	}

	/**
	 * ファイル名 からファイルパスを検索する.
	 * 
	 * @param songFileName 音声ファイル名
	 * @return ファイルパス
	 */
	public String searchFilePathByFileName(String songFileName){
		// Checks only that the file exists under the external directory, so a file listed in
		// neither JSON map still gets a path.
		return getSoundFilePath(songFileName);
	}

	/**
	 * ファイル名 からサウンドIDを検索する.
	 * 
	 * @param songFileName 音声ファイル名
	 * @return サウンドID
	 */
	public String searchSoundId(String songFileName){
		// Voiceリストから検索
		for( Map.Entry<String, SoundJsonStruct> entry : mVoiceIdList.entrySet() ) {
			// Voice entries win when a name appears in both maps. Within one map, a repeated name
			// returns whichever ID the map yields first. A null name throws NullPointerException.
			if (songFileName.equals(entry.getValue().mFileName)) {
				return entry.getKey();
			}
		}
		// Soundリストから検索
		for( Map.Entry<String, SoundJsonStruct> entry : mSoundIdList.entrySet() ) {
			if (songFileName.equals(entry.getValue().mFileName)) {
				return entry.getKey();
			}
		}
		
		return "";
	}

    /**
     * SoundManager用のユーザー設定設定値
     */
    private boolean mSoundSetting = false;
    
    /**
     * VoiceManager用のユーザー設定設定値
     */
    private boolean mVoiceSetting = false;

    /**
     * ユーザー設定を保存する
     */
	private SharedPreferences sPrefs = null;
    
    /**
     * ユーザー設定を保存するキー
     */
	private static final String SOUND_SETTING_KEY = "sound_setting_key";

    /**
     * ユーザー設定を保存するキー
     */
	private static final String VOICE_SETTING_KEY = "voice_setting_key";

    /**
     * ユーザーがSE設定を行っているかを表す判定フラグ
     *
     * @return SE設定を行っているか 再生するのはtrue、再生しないのはfalse
     */
    public boolean soundSetting() {
        return mSoundSetting;
    }

    /**
     * SE設定の更新
     *
     * @param on_off 設定値
     */
    public void updateSoundSetting(boolean on_off) {
        // An unchanged value returns early, so preferences are written only on a real change, and
        // commit writes synchronously before returning.
        if (on_off == mSoundSetting) {
            return;
        }
        mSoundSetting = on_off;
        sPrefs.edit().putBoolean(SOUND_SETTING_KEY, mSoundSetting).commit();
    }

	/**
	 * ユーザーがVoice設定を行っているかを表す判定フラグ
	 * 
	 * @return Voice設定を行っているか 再生するのはtrue、再生しないのはfalse
	 */
    public boolean voiceSetting() {
    	return mVoiceSetting;
    }
    
    /**
     * Voice設定の更新
     * 
     * @param on_off 設定値
     */
    public void updateVoiceSetting(boolean on_off) {
        // Same early return and synchronous commit as updateSoundSetting, under the voice key.
        if (on_off == mVoiceSetting) {
        	return;
        }

        mVoiceSetting = on_off;
        sPrefs.edit().putBoolean(VOICE_SETTING_KEY, mVoiceSetting).commit();
	}
    
	/** 
	 * SoundIdと紐づくSoundJsonStructリスト.  
	 */
	private Map<String, SoundJsonStruct> mSoundIdList = null;

	/** 
	 * VoiceIdと紐づくSoundJsonStructリスト.  
	 */
	private Map<String, SoundJsonStruct> mVoiceIdList = null;

	/** 
	 * ExternalAppPath.  
	 */
	private String mExternalAppPath = null;
	
	/**
	 * Json からデータを取得し外部ストレージ上のサウンドファイルと照合してフルパスを取得する.
	 */
	public void updateSoundDataInfo() {
		// SoundIdList データ更新
		mSoundIdList = createJsonDataList("sound.json", "sound_id");
		// VoiceIdList データ更新
		mVoiceIdList = createJsonDataList("voice.json", "voice_id");
	}
	
	/**
	 * 暗号化用キーの文字取得
	 */
	public String getEncryptedKey() {
		
		StringBuilder stringBuilder = null;
		InputStream is = null;
		BufferedReader br = null;
		
		try {
			// キーファイル読込準備
			stringBuilder = new StringBuilder();
			AssetManager assets = mApplicationContext.getAssets();
			is = assets.open(SoundConsts.ENCRYPTED_KEY);
			br = new BufferedReader(new InputStreamReader(is));

			String line;
			while ((line = br.readLine()) != null) {
				// A newline is appended after every line, including the last, so a non-empty asset
				// yields text ending in "\n".
				stringBuilder.append(line + "\n");
			}

		} catch (Exception e) {
			// Any failure opening or reading the asset is logged and yields the empty string.
			Consts.saveException(TAG,"oqs.cyh read error.",e);
			return "";

		} finally {
			// Closing the reader also closes the stream under it. A failure while closing returns
			// "" from finally, discarding text already read.
			try {
				if (is != null) {
					is.close();
				}
				if (br != null) {
					br.close();
				}

			} catch (Exception e) {
				Consts.saveException(TAG,"oqs.cyh read error.",e);
				return "";
			}
		}
		
		return stringBuilder.toString();
	}
	
	/**
	 * JSONデータリスト作成関数.
	 * 
	 * @param jsonFile Jsonファイル名
	 * @param keyName IDの固定キー
	 * @return 作成されたリストデータのSoundJsonStructリスト
	 */
	private Map<String, SoundJsonStruct> createJsonDataList(String jsonFile, String keyName){
		// An empty path means the JSON file is missing or is a directory. An empty map is returned
		// rather than null, so later lookups just find nothing.
		String jsonPath = getSoundFilePath(jsonFile);
		
		// JsonFile存在チェック
		if (jsonPath.equals("")) {
			DLog.d(TAG, "Not found json file : " + jsonPath);
			return new HashMap<String, SoundUtility.SoundJsonStruct>();
		}
		
		// Json 読込準備
		String cs = Utils.getFileContents(jsonPath);
		
		try {
			// Expects a top-level JSON array of objects. A parse error, any object without
			// file_name, or a kept object without the ID key or loop_count lands in the catch
			// below and discards the whole list.
			JSONArray jsonDataList = new JSONArray(cs);
			JSONObject jObj;

			final int maxId = jsonDataList.length();
			Map<String, SoundJsonStruct> tmpList = new HashMap<String, SoundJsonStruct>(maxId);

			for (int i = 0; i < maxId; i++) {

				// JSONデータ１件抽出
				jObj = jsonDataList.getJSONObject(i);
			
				// ファイル存在チェック
				String fName = jObj.getString("file_name");
				// Entries whose audio file is absent are skipped before their ID is read, so the
				// map holds only files that exist.
				String fPath = getSoundFilePath(fName);
				if (fPath.equals("")) {
					continue;
				}
				
				SoundJsonStruct songData = new SoundJsonStruct();
				
				// キーの設定
				String ids = jObj.getString(keyName);
				
				// 構造体の中身を設定
				songData.mFileName = fName;
				songData.mFilePath = fPath;
				// Only the string "-1" marks endless looping: "-1" gives true, while "0" or "3"
				// gives false.
				songData.mLoop = jObj.getString("loop_count").equals("-1");
				
				// A repeated ID overwrites the earlier entry.
				tmpList.put(ids, songData); // 更新
			}
			
			return tmpList;
			
		} catch (JSONException e){
			Consts.saveException(e);
			return new HashMap<String, SoundUtility.SoundJsonStruct>();
		}
	}
	
	/**
	 * サウンドファイルのパスを取得する.
	 * （JSONファイルもサウンド用なので同一関数で取得）
	 * 
	 * @param songFileName 音楽ファイル名（JSONファイル名含む）
	 * @return サウンドの絶対ファイルパス文字列
	 */
	private String getSoundFilePath(String songFileName){
		
		//サウンドファイルの絶対ファイルパスを取得
		String fullPath = Utilities.appendStrings(mExternalAppPath, songFileName);
		// A directory path ending in a separator plus "sound.json" gives that file's absolute
		// path.
		File filePath = new File(fullPath);
		
		//存在チェック
		if (filePath.exists() && !filePath.isDirectory() ) {
			// Returns the path only for an existing regular file. A missing file or a directory
			// yields "".
			DLog.d(TAG, "SoundFile path : " + fullPath);
			return fullPath;
		}
		
		return "";
	}
}
