/*
 * Loads a fixed set of sounds into one SoundPoolController and plays them by string key. One of
 * the init methods must run first: it checks isSetting, replaces any earlier pool, sizes the new
 * one to the number of names, and stores a SoundDataInfo for each file it finds. play saves the
 * returned stream ID in that entry, and pause, resume and stop for a key act on it. Entries never
 * played keep DEFAULT_STREAM_ID and are skipped.
 */
package jp.co.obraria.android.lib.social.sound;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.co.obraria.android.lib.cylibrary.log.DLog;

/**
 * サウンド再生を行うクラス
 */
public abstract class SoundPoolManager {

	
	/**
	 * Holds, for each key, the sound ID from load, the last stream ID from play (0 until played),
	 * and the loop flag used by play(String).
	 */
	protected class SoundDataInfo {
		public int mSoundPoolId = DEFAULT_SOUND_ID; 
		public int mSoundStreamId = DEFAULT_STREAM_ID; 
		public boolean mLoop = false; 
	}
	private final int DEFAULT_SOUND_ID = -1;
	private final int DEFAULT_STREAM_ID = 0;
	
	private final String TAG = "SoundPoolManager";
	protected Map<String, SoundDataInfo> mIdList = new HashMap<String, SoundDataInfo>();
	
	protected SoundPoolController mSoundPool = null;
	protected float mSettingVolume = 1.0f;

	protected SoundPoolManager() {
		// defaultVolume runs before the subclass's own field initializers, so an override cannot
		// rely on them.
		mSettingVolume = defaultVolume();
	}

	protected abstract float defaultVolume();

	public void initSoundPoolForFileName(String[] fileNames) {
		boolean isSettingProc = isSetting();
		if (isSettingProc == false) {
			return;
		}

		// SoundPool作成
		mSoundPool = createSoundPool(fileNames.length);
		// The new pool starts at the stored volume; e.g. 5 names give a pool of at most 5
		// simultaneous streams.
		mSoundPool.setVolume(mSettingVolume);

		// ファッイルリスト
		for (String name : fileNames) {
			String localSoundName = SoundUtility.getInstance()
					.searchFilePathByFileName(name);
			// Names with no resolved path are logged and left out of mIdList, so later calls with
			// that key log "not found".
			if (TextUtils.isEmpty(localSoundName)) {
				DLog.e(TAG, "file not found : " + name);
				continue;
			}
			SoundDataInfo infoData = new SoundDataInfo();
			infoData.mSoundPoolId  = mSoundPool.load(localSoundName);
			mIdList.put(name, infoData);
		}
	}

	public void initSoundPoolForSoundId(String[] soundIds) {
		boolean isSettingProc = isSetting();
		if (isSettingProc == false) {
			return;
		}

		// SoundPool作成
		mSoundPool = createSoundPool(soundIds.length);
		mSoundPool.setVolume(mSettingVolume);

		// ファッイルリスト
		for (String name : soundIds) {
			// The one-element array lets the lookup hand back the catalogue's loop flag together
			// with the path.
			boolean[] loop = {false};
			String localSoundName = SoundUtility.getInstance()
					.searchFilePathBySoundId(name, loop);
			if (TextUtils.isEmpty(localSoundName)) {
				DLog.e(TAG, "file not found : " + name);
				continue;
			}
			SoundDataInfo infoData = new SoundDataInfo();
			infoData.mSoundPoolId  = mSoundPool.load(localSoundName);
			infoData.mLoop = loop[0];
			mIdList.put(name, infoData);
		}
	}

	/**
	 * 再生する <br>
	 * 
	 * @param	SEKey		キー名
	 */
	public void play(String SEKey, boolean loop) {
		// 登録されていない
		boolean isSettingProc = isSetting();
		if (isSettingProc == false) {
			return;
		}
		SoundDataInfo infoData = mIdList.get(SEKey);


		// Also covers calls before any init, since mIdList is then empty.
		if (infoData == null) {
			DLog.e(TAG, "Play, not found id : " + SEKey);
			return;
		}

		// プレーヤー取得
		infoData.mSoundStreamId = mSoundPool.play(infoData.mSoundPoolId, loop);
	}

	/**
	 * 再生する <br>
	 * 
	 * @param	SEKey		キー名
	 */
	public void play(String SEKey) {
		// 登録されていない
		boolean isSettingProc = isSetting();
		if (isSettingProc == false) {
			return;
		}
		// Uses the loop flag stored at init or by setLoop, not a caller argument.
		SoundDataInfo infoData = mIdList.get(SEKey);

		if (infoData == null) {
			DLog.e(TAG, "Play, not found id : " + SEKey);
			return;
		}

		// プレーヤー取得
		infoData.mSoundStreamId = mSoundPool.play(infoData.mSoundPoolId, infoData.mLoop);
	}

	/**
	 * 一時停止 <br>
	 *
	 * @param	key		キー名
	 */
	public void pause(String key) {
		SoundDataInfo infoData = mIdList.get(key);
		if (infoData == null) {
			DLog.e(TAG, "Pause, not found id : " + key);
			return;
		}

		// SoundPool.play returns 0 on failure, so a failed or never-made play also ends here.
		if (infoData.mSoundStreamId == DEFAULT_STREAM_ID)
			return;

		mSoundPool.pause(infoData.mSoundStreamId);
	}

	/**
	 * 全て一時停止 <br>
	 *
	 *
	 */
	public void pause() {
		// The null check covers calls before init or after releaseSoundPool.
		if (mSoundPool != null) {
		mSoundPool.autoPause();
		}
	}

	/**
	 * 再開<br>
	 * 
	 * @param	key		キー名
	 */
	public void resume(String key) {
		SoundDataInfo infoData = mIdList.get(key);
		if (infoData == null) {
			DLog.e(TAG, "Resume, not found id : " + key);
			return;
		}

		if (infoData.mSoundStreamId == DEFAULT_STREAM_ID)
			return;

		mSoundPool.resume(infoData.mSoundStreamId);
	}

	/**
	 * 再開<br>
	 * 
	 */
	public void resume() {
		if (mSoundPool != null) {
			
			mSoundPool.autoResume();
			
		}
	}

	/**
	 * 停止<br>
	 * 
	 * @param	key		キー名
	 */
	public void stop(String key) {
		SoundDataInfo infoData = mIdList.get(key);
		if (infoData == null) {
			DLog.e(TAG, "Stop, not found id : " + key);
			return;
		}

		if (infoData.mSoundStreamId == DEFAULT_STREAM_ID)
			return;

		mSoundPool.stop(infoData.mSoundStreamId);
	}

	/**
	 * 全ての 停止 <br>
	 * 
	 */
	public void stop() {
		Iterator<SoundDataInfo> it = mIdList.values().iterator();
		while (it.hasNext()) {
			SoundDataInfo infoData = it.next();

			// Stream IDs are not reset after stop, so stopped streams are stopped again here.
			if (infoData.mSoundStreamId == DEFAULT_STREAM_ID)
				continue;

			mSoundPool.stop(infoData.mSoundStreamId);
		}
	}

	/**
	 * ループ設定<br>
	 * 
	 *
	 * @param	SEKey		キー名
	 * @param	loop		ループ再生か
	 */
	public void setLoop(String SEKey, boolean loop) {
		SoundDataInfo infoData = mIdList.get(SEKey);
		if (infoData == null) {
			DLog.e(TAG, "SetLoop, not found id : " + SEKey);
			return;
		}
		// Only the next play(String) sees this; a stream already playing keeps its loop mode.
		infoData.mLoop = loop;
		
	}

	public void setVolume( float volume ) {

		
		// Sets the volume for later plays first, then applies it to each stream that has been
		// played.
		mSoundPool.setVolume( volume);

		// 現在の設定を更新
		Iterator<SoundDataInfo> it = mIdList.values().iterator();
		while (it.hasNext()) {
			SoundDataInfo infoData = it.next();
			if( infoData.mSoundStreamId == DEFAULT_STREAM_ID ) continue ;

			// 音量更新
			mSoundPool.changePlayingVolume(infoData.mSoundStreamId, volume);
		}

	}

	public abstract boolean isSetting();

	public void releaseSoundPool() {
		// Clearing mIdList with the pool means later calls for any key log "not found" until init
		// runs again.
		if (mSoundPool != null) {
			mSoundPool.release();
			mSoundPool = null;
			mIdList.clear();
		}
	}

	protected SoundPoolController createSoundPool(int maxSound) {
		// Releasing first means a second init discards all sounds loaded by the earlier one.
		releaseSoundPool();
		SoundPoolController soundPool = new SoundPoolController(maxSound);
		return soundPool;
	}

}
