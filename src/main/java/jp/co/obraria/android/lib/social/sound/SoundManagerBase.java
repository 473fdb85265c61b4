package jp.co.obraria.android.lib.social.sound;

import android.content.res.AssetFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import jp.co.obraria.android.lib.social.Consts;

/**
 * サウンド再生を行うクラス
 */
@SuppressWarnings("deprecation")
public abstract class SoundManagerBase  implements SoundControlListener {

	/**
	 * Delivered through onError below, but only while a listener is set; without one, errors are
	 * ignored.
	 */
	protected interface ErrorListener {
		/**
		 * エラー時のコールバック<br>
		 * 
		 * @param	soundManager	再生を行っているManager
		 * @param	soundKey		キー名
		 */
		public void onError(SoundManagerBase soundManager, String soundKey);
	}

	public interface PreparedListener {
		/**
		 * 再生準備完了時のコールバック<br>
		 * 
		 * @param	soundManager	再生を行っているManager
		 * @param	soundKey		キー名
		 */
		 void onPrepared(SoundManagerBase soundManager, String soundKey);
	}

	public interface PlayedListener {
		/**
		 * 再生完了時のコールバック<br>
		 * 
		 * @param	soundManager	再生を行っているManager
		 * @param	soundKey		キー名
		 */
		void onCompletion(SoundManagerBase soundManager, String soundKey);
	}
	

	// SoundPlayer管理クラス.
	protected Map<String, SoundController> mSoundController = new HashMap<String, SoundController>();
	/**
	 * One shared listener for every key: each successful prepareAsync replaces it, so a prepare
	 * callback for any key goes to the most recent caller.
	 */
	private PreparedListener mPrepareListener = null;
	/**
	 * Replaced on each successful play or fadeinPlay; passing null means completions of every key
	 * are no longer reported.
	 */
	private PlayedListener mPlayedListener = null;
	private ErrorListener mErrorListenr = null;
	private float mSettingVolume = 1.0f;

	/**
	 * defaultVolume() runs during construction, before the subclass's own field initializers, so
	 * its result can depend only on state that needs no initializer.
	 */
	protected SoundManagerBase() {
		mSettingVolume = defaultVolume();
	}
	protected abstract float defaultVolume();

	/**
	 * リスナー設定<br>
	 * 
	 * @param	listner	設定するリスナー
	 */
	public void setErrorListener(ErrorListener listner) {
		mErrorListenr = listner;
	}

	/**
	 * 再生中かチェック<br>
	 * 
	 * @param	soundKey		キー名
	 * @return	true:再生中 false:それ以外
	 */
	public boolean isPlayingSound(String soundKey) {
		SoundController player = mSoundController.get(soundKey);

		// Only active playback counts; a prepared, paused or stopped controller returns false, as
		// does an unknown key.
		if ((player != null) && ((player.getStatus() == SoundController.MediaPlayerStatus.STATUS_FADEIN_PLAY)
				|| (player.getStatus() == SoundController.MediaPlayerStatus.STATUS_PLAYING))) {
			return true;
		}

		return false;
	}

	/**
	 * 再生中のキーリスト取得<br>
	 * 
	 * @return	再生中のキーリスト
	 */
	public Set<String> getPlayingSoundKeyList() {
		Set<String> soundList = new HashSet<String>();

		Iterator<Entry<String, SoundController>> it = mSoundController.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, SoundController> entry = it.next();
			if (entry.getValue().getStatus() == SoundController.MediaPlayerStatus.STATUS_PLAYING
					|| entry.getValue().getStatus() == SoundController.MediaPlayerStatus.STATUS_FADEIN_PLAY) {
				soundList.add(entry.getKey());
			}
		}

		return soundList;
	}

	/**
	 * 再生準備<br>
	 * 
	 * @param	soundKey		キー名
	 * @param	loop			ループ再生か
	 * @param	encrypted		暗号化されたファイルか
	 * @return	準備可否. true:準備可能 false:準備不可
	 */
	public boolean prepare(String soundKey, boolean loop, boolean encrypted) {
		// Checked before any controller is created, so nothing is added to the map when setup has
		// not been done.
		boolean isSettingProc = isSetting();
		if (isSettingProc == false) {
			// 登録されていない
			return false;
		}

		// プレーヤー取得
		SoundController player = getSoundController(soundKey, loop, encrypted);
		// Only a controller in INIT or STOPPED may be prepared again. A key that is playing or
		// paused returns false and is left as it is.
		boolean flag = checkStatusForPrepare(player);
		if (flag == false) {
			// 制御できないの破棄します.
			return false;
		}

		// 初期化
		player.prepare();

		return true;
	}

	/**
	 * 再生準備 <br>
	 * 
	 * @param	soundKey		キー名
	 * @param	encrypted		暗号化されたファイルか (ループは sound.json / voice.json の loop_count)
	 * @return	準備可否. true:準備可能 false:準備不可
	 */
	public boolean prepare(String soundKey, boolean encrypted ) {
		boolean isSettingProc = isSetting();
		if (isSettingProc == false) {
			// 登録されていない
			return false;
		}

		// プレーヤー取得
		SoundController player = getSoundController(soundKey, encrypted);
		boolean flag = checkStatusForPrepare(player);
		if (flag == false) {
			// 制御できないの破棄します.
			return false;
		}

		// 初期化
		player.prepare();
		return true;
	}

	
	/**
	 * Same steps as prepare, but the sound comes from the asset file at assetKey/soundKey, for
	 * example "se" and "click.ogg" give "se/click.ogg".
	 */
	public boolean prepareForAssetsFile(String soundKey, String assetKey, boolean loop ){
		boolean isSettingProc = isSetting();
		if (isSettingProc == false) {
			// 登録されていない
			return false;
		}

		// プレーヤー取得
		SoundController player = getSoundController(soundKey, assetKey, loop);
		// getSoundController returns null when the asset cannot be opened; the null check then
		// returns false.
		boolean flag = checkStatusForPrepare(player);
		if (flag == false) {
			// 制御できないの破棄します.
			return false;
		}

		// 初期化
		player.prepare();
		return true;
		
	}
	
	/**
	 * 再生準備(非同期)<br>
	 * 
	 * @param	soundKey		キー名
	 * @param	loop			ループ再生か
	 * @param	encrypted		暗号化されたファイルか
	 * @param 	listener 	 	リスナー
	 * @return	準備可否. true:準備可能 false:準備不可
	 */
	public boolean prepareAsync(String soundKey, boolean loop, boolean encrypted,
			PreparedListener listener) {
		boolean isSettingProc = isSetting();
		if (isSettingProc == false) {
			// 登録されていない
			return false;
		}

		// プレーヤー取得
		SoundController player = getSoundController(soundKey, loop, encrypted);
		boolean flag = checkStatusForPrepare(player);
		if (flag == false) {
			// 制御できないの破棄します.
			return false;
		}

		// リスナー設定
		mPrepareListener = listener;
		// 初期化
		player.prepareAsync();
		return true;
	}

	/**
	 * 再生準備(非同期)<br>
	 * 
	 * @param	soundKey		キー名
	 * @param	encrypted		暗号化されたファイルか (ループは sound.json / voice.json の loop_count)
	 * @param 	listener 	 	リスナー
	 * @return	準備可否. true:準備可能 false:準備不可
	 */
	public boolean prepareAsync(String soundKey, boolean encrypted,
			PreparedListener listener) {
		boolean isSettingProc = isSetting();
		if (isSettingProc == false) {
			// 登録されていない
			return false;
		}

		// プレーヤー取得
		SoundController player = getSoundController(soundKey, encrypted);
		boolean flag = checkStatusForPrepare(player);
		if (flag == false) {
			// 制御できないの破棄します.
			return false;
		}

		// リスナー設定
		mPrepareListener = listener;
		// 初期化
		player.prepareAsync();
		return true;
	}

	/**
	 * 再生 <br>
	 * 
	 * @param	soundKey		キー名
	 */
	public void play(String soundKey) {
		play(soundKey, null);
	}

	/**
	 * 再生 <br>
	 * 
	 * @param	soundKey		キー名
	 * @param	listener 再生完了を受け取るリスナー
	 */
	public void play(String soundKey, PlayedListener listener) {
		
		// プレーヤー取得
		SoundController player = mSoundController.get(soundKey);
		// Playback needs a prior prepare: only PREPARED, PAUSING or PLAYBACK are accepted, and an
		// unknown key is ignored.
		boolean flag = checkStatusForPlay(player);
		if (flag == false) {
			// 制御できないの破棄します.
			return;
		}
		// リスナー設定
		mPlayedListener = listener;

		player.play();
	}

	/**
	 * 再生 <br>
	 * 
	 * @param	soundKey		キー名
	 */
	public void fadeinPlay(String soundKey) {
		fadeinPlay(soundKey, null);
	}

	/**
	 * 再生 <br>
	 * 
	 * @param	soundKey		キー名
	 * @param	listener 再生完了を受け取るリスナー
	 */
	public void fadeinPlay(String soundKey, PlayedListener listener) {

		// プレーヤー取得
		SoundController player = mSoundController.get(soundKey);
		boolean flag = checkStatusForPlay(player);
		if (flag == false) {
			// 制御できないの破棄します.
			return;
		}
		// リスナー設定
		mPlayedListener = listener;
		player.fadeinPlay();
	}

	/**
	 * 一時停止 <br>
	 *
	 * @param	soundKey		キー名
	 */
	public void pause(String soundKey) {
		// プレーヤー取得
		SoundController player = mSoundController.get(soundKey);
		// Only a playing or fading-in controller can be paused; other states are ignored.
		boolean flag = checkStatusForPause(player);
		if (flag == false) {
			// 制御できないの破棄します.
			return;
		}
		player.pause();

	}

	/**
	 * 一時停止 <br>
	 * 
	 */
	public void pause() {
		Iterator<Entry<String, SoundController>> it = mSoundController.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, SoundController> entry = it.next();

			boolean flag = checkStatusForPause(entry.getValue());
			if (flag) {
				entry.getValue().pause();
			}
		}

	}

	/**
	 * 再開<br>
	 * 
	 * @param	soundKey		キー名
	 */
	public void resume(String soundKey) {
		// プレーヤー取得
		SoundController player = mSoundController.get(soundKey);
		boolean flag = checkStatusForResume(player);
		if (flag) {
			player.play();
		}

	}

	/**
	 * 再開<br>
	 * 
	 */
	public void resume() {
		Iterator<SoundController> it = mSoundController.values().iterator();
		while (it.hasNext()) {
			SoundController player = it.next();
			boolean flag = checkStatusForResume(player);
			if (flag) {
				player.resume();
			}
		}

	}

	/**
	 * 停止<br>
	 * 
	 * @param	key		キー名
	 */
	public void stop(String key) {
		// プレーヤー取得
		SoundController player = mSoundController.get(key);
		// An unknown key is ignored.
		if (player == null) {
			return;
		}

		// 制御できないの破棄します.
		boolean flag = checkStatusForStop(player);
		if (flag) {
			player.stop();
		}
		// The entry is removed and released even when stop() was not allowed, so the next prepare
		// for this key builds a new controller.
		mSoundController.remove(key);
		player.release();

	}

	/**
	 * 0volumeまで下げ、止める<br>
	 * 
	 * @param	key		キー名
	 */
	public void fadeoutStop(String key) {
		// プレーヤー取得
		SoundController player = mSoundController.get(key);
		if (player == null) {
			return;
		}
		// 制御できないの破棄します.
		boolean flag = checkStatusForStop(player);
		// When a fade can run, release is left to onFadeoutCompletion. The entry is removed at
		// once, so a new prepare for the key creates a fresh controller while the old one fades.
		if (flag) {
			player.fadeoutStop();
		} else {
			player.release();
		}
		mSoundController.remove(key);

	}

	/**
	 * 全ての 停止 <br>
	 * 
	 */
	public void stopAllSound() {
		// Stop and release every controller first, then clear the map. Removing entries inside
		// this loop would break the iterator.
		Iterator<SoundController> it = mSoundController.values().iterator();
		while (it.hasNext()) {
			SoundController player = it.next();
			// 制御できないの破棄します.
			boolean flag = checkStatusForStop(player);
			if (flag) {
				player.stop();
			} 
			player.release();
		}
		mSoundController.clear();

	}



	/**
	 * 再生準備かどうかチェック<br>
	 * 
	 * @param	player	制御用コントローラー
	 * @return	true:再生準備を行って良い false:それ以外
	 */
	protected boolean checkStatusForPrepare(SoundController player) {
		if (player == null) {
			return false;
		}

		SoundController.MediaPlayerStatus status = player.getStatus();
		if ((status == SoundController.MediaPlayerStatus.STATUS_INIT)
				|| (status == SoundController.MediaPlayerStatus.STATUS_STOPPED)) {
			return true;
		}

		return false;
	}

	/**
	 * 再生かどうかチェック<br>
	 * 
	 * @param	player	制御用コントローラー
	 * @return	true:再生を行って良い false:それ以外
	 */
	protected boolean checkStatusForPlay(SoundController player) {
		if (player == null) {
			return false;
		}

		SoundController.MediaPlayerStatus status = player.getStatus();
		if ((status == SoundController.MediaPlayerStatus.STATUS_PREPARED)
				|| (status == SoundController.MediaPlayerStatus.STATUS_PAUSING)
				|| (status == SoundController.MediaPlayerStatus.STATUS_PLAYBACK)) {
			return true;
		}

		return false;
	}

	/**
	 * 一時停止かどうかチェック<br>
	 * 
	 * @param	player	制御用コントローラー
	 * @return	true:一時停止を行って良い false:それ以外
	 */
	protected boolean checkStatusForPause(SoundController player) {
		if (player == null) {
			return false;
		}

		SoundController.MediaPlayerStatus status = player.getStatus();
		if ((status == SoundController.MediaPlayerStatus.STATUS_PLAYING)
				|| (status == SoundController.MediaPlayerStatus.STATUS_FADEIN_PLAY)) {
			return true;
		}

		return false;
	}

	/**
	 * 再開可能かどうかチェック<br>
	 * 
	 * @param	player	制御用コントローラー
	 * @return	true:再開可能 false:それ以外
	 */
	protected boolean checkStatusForResume(SoundController player) {
		if (player == null) {
			return false;
		}

		SoundController.MediaPlayerStatus status = player.getStatus();
		if (status == SoundController.MediaPlayerStatus.STATUS_PAUSING) {
			return true;
		}

		return false;
	}

	/**
	 * Stop可能かどうかチェック<br>
	 * 
	 * @param	player	制御用コントローラー
	 * @return	true:良い false:それ以外
	 */
	protected boolean checkStatusForStop(SoundController player) {
		// Unlike the other checks, null is not handled; callers must pass a non-null controller.
		SoundController.MediaPlayerStatus status = player.getStatus();
		if ((status == SoundController.MediaPlayerStatus.STATUS_INIT)
				|| (status == SoundController.MediaPlayerStatus.STATUS_FADEOUT_STOP)
				|| (status == SoundController.MediaPlayerStatus.STATUS_STOPPED)
				|| (status == SoundController.MediaPlayerStatus.STATUS_FAIL)) {
			return false;
		} else
			return true;
	}

	protected SoundController getSoundController(String soundKey, boolean loop,
			boolean encrypted) {
		// プレーヤー取得
		SoundController player = mSoundController.get(soundKey);
		if (player == null) {
			// This overload resolves the key as a file name; the two-argument overload resolves it
			// as a sound id.
			String filePath = SoundUtility.getInstance()
					.searchFilePathByFileName(soundKey);
			// 作成
			player = new SoundController(filePath, mSettingVolume, loop,
					encrypted);
			
			// リスナー設定
			player.setSoundControlListener(this);
			player.setSoundKey(soundKey);
			mSoundController.put(soundKey, player);
		} 

		return player;
	}

	protected SoundController getSoundController(String soundKey, boolean encrypted) {
		// プレーヤー取得
		SoundController player = mSoundController.get(soundKey);
		if (player == null) {
			// The loop comes from the catalogue; the caller's flag says the file is encrypted.
			boolean[] catalogueLoop = {false};
			String filePath = SoundUtility.getInstance()
					.searchFilePathBySoundId(soundKey, catalogueLoop);

			// 作成
			player = new SoundController(filePath, mSettingVolume, catalogueLoop[0], encrypted);
			// リスナー設定
			player.setSoundControlListener(this);
			player.setSoundKey(soundKey);
			
			mSoundController.put(soundKey, player);
		} 

		return player;
	}
	protected SoundController getSoundController(String soundKey,
			String assetKey, boolean loop) {
		// プレーヤー取得
		SoundController player = mSoundController.get(soundKey);
		if (player == null) {
			// On IOException the failure is logged and null is returned with nothing put in the
			// map.
			AssetFileDescriptor fd = null;
			try {
				fd = SoundUtility.getInstance().getApplicationContext()
						.getAssets()
						.openFd(assetKey + File.separator + soundKey);
				// 作成
				player = new SoundController(fd, mSettingVolume, loop);
				// The descriptor is closed after the controller has been built from it.
				fd.close();
			} catch (IOException e) {
				Consts.saveException(getLogMessageTag(),
						"prepare fail by assets file.", e);
				return null;
			}
			// リスナー設定
			player.setSoundControlListener(this);
			player.setSoundKey(soundKey);
			mSoundController.put(soundKey, player);
		} 

		return player;
	}

	/**
	 * 再生準備完了通知<br>
	 * 
	 * @param player 	準備完了した時のプレーヤー
	 * @param soundKey	アプリのキー
	 */
	@Override
	public void onPrepared(SoundController player, String soundKey) {
		if (mPrepareListener == null) {
			return;
		}

		mPrepareListener.onPrepared(this, soundKey);
	}

	/**
	 * 再生完了通知<br>
	 * 
	 * @param player	再生完了した時のプレーヤー
	 * @param soundKey	アプリのキー
	 */
	@Override
	public void onCompletion(SoundController player, String soundKey) {
		// プレーヤーを停止
		player.stop();
		if (mPlayedListener == null) {
			return;
		}

		mPlayedListener.onCompletion(this, soundKey);
	}

	/**
	 * フェードアウトNo完了通知<br>
	 * 
	 * @param player	フェードアウトが完了した時のプレーヤー
	 * @param soundKey	アプリのキー
	 */
	@Override
	public void onFadeoutCompletion(SoundController player, String soundKey) {
		// プレーヤーを解放
		player.release();
	}

	/**
	 * エラー発生通知<br>
	 * 
	 * @param player	エラーが発生した時のプレーヤー
	 * @param soundKey	アプリのキー
	 */
	@Override
	public void onError(SoundController player, String soundKey) {
		if (mErrorListenr == null) {
			return;
		}

		mErrorListenr.onError(this, soundKey);
	}



	public abstract boolean isSetting();

	protected abstract String getLogMessageTag();

	/**
	 * No range check here; the value goes to every existing controller and is stored for
	 * controllers created later.
	 */
	public void setVolume(float volume) {

		// 現在の設定を更新
		Iterator<SoundController> it = mSoundController.values().iterator();
		while (it.hasNext()) {
			SoundController player = it.next();
			// 音量更新
			player.setVolume(volume);
		}

		// 設定の更新
		mSettingVolume = volume;
	}
	public float getVolume() {
		return mSettingVolume;
	};

}
