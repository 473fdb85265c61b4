/*
 * Wraps a single Android SoundPool on the music stream. load returns a sound ID, play turns a
 * sound ID into a stream ID, and pause, resume, stop and the volume calls act on stream IDs.
 * mMaxVolume is kept within 0 to 1 and is used for both channels on every later play.
 */
package jp.co.obraria.android.lib.social.sound;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;

/**
 * サウンドを再生するクラス
 */
public class SoundPoolController {

	private SoundPool mSoundPool = null;
	
	private float mMaxVolume = 1.0f;
	
	public SoundPoolController(int maxStreams) {
		mSoundPool = new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 0);
	}
	
	/**
	 * サウンドをロードする<br>
	 * 
	 * @param fileName
	 *            ロードするサウンドファイル
	 */
	public int load(String fileName) {
		// Priority 1; the returned sound ID is what play expects.
		return mSoundPool.load(fileName, 1);
	}

	public int load(AssetFileDescriptor afd) {
		return mSoundPool.load(afd.getFileDescriptor(), afd.getStartOffset(),
				afd.getLength(), 1);
	}

	/**
	 * SE鳴らす<br>
	 * 
	 * @param SoundID
	 *            鳴らすSEのID
	 */
	public int play(int SoundID, boolean islooping) {
		// SoundPool treats -1 as loop forever and 0 as play once.
		int executeloop = islooping == true ? -1 : 0;
		int streamID = mSoundPool.play(SoundID, mMaxVolume,
				mMaxVolume, 1, executeloop, 1.0f);
		return streamID;
	}

	/**
	 * 一時停止<br>
	 * 
	 * @param streamID
	 *            一時停止するサウンドID
	 */
	public void pause(int streamID) {
		mSoundPool.pause(streamID);
	}

	/**
	 * 再開<br>
	 * 
	 * @param streamID
	 *            再開するサウンドID
	 */
	public void resume(int streamID) {
		mSoundPool.resume(streamID);
	}

	/**
	 * 一時停止<br>
	 * 
	 */
	public void autoPause() {
		mSoundPool.autoPause();
	}

	/**
	 * 再開<br>
	 * 
	 */
	public void autoResume() {
		mSoundPool.autoResume();
	}

	/**
	 * 停止<br>
	 * 
	 * @param streamID
	 *            停止するサウンドID
	 */
	public void stop(int streamID) {
		mSoundPool.stop(streamID);
	}

	public void setVolume(float volume) {
		// Clamps to 0..1, e.g. 1.5 becomes 1.0 and -0.2 becomes 0.
		if (volume < 0) {
			volume = 0;
		} else if (volume > 1.0f) {
			volume = 1.0f;
		}
		mMaxVolume = volume;
	}

	/**
	 * 再生中ならば音量を変更する.<br>
	 * 
	 * @param streamID
	 *            音量を変更するサウンドID
	 */
	public void changePlayingVolume(int streamID, float volume) {
		if (volume < 0) {
			volume = 0;
		} else if (volume > 1.0f) {
			volume = 1.0f;
		}
		mSoundPool.setVolume(streamID, volume, volume);
		// Also changes the volume that later play calls start at, not only this stream's.
		mMaxVolume = volume;

	}

	// ループ設定
	public void setLoop(int streamID, boolean loop) {
		int looping = loop == true ? -1 : 0;
		mSoundPool.setLoop(streamID, looping);
	}

	public void release() {
		mSoundPool.release();
	}

}
