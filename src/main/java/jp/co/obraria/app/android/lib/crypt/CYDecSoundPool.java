package jp.co.obraria.app.android.lib.crypt;

import android.media.SoundPool;

/**
 * Holds one sound id, the pool it was loaded into and the stream of its last play. Each action
 * does nothing while no pool is set.
 */
public class CYDecSoundPool {
	protected String mFileName;
	protected int mSoundId;
	protected int mStreamId;
	protected SoundPool mSoundPool;
	
	public void play(float leftVolume, float rightVolume, int priority, int loop, float rate){
		if(null != mSoundPool){
			mStreamId = mSoundPool.play(mSoundId, leftVolume, rightVolume, priority, loop, rate);
		}
	}
	
	public void stop(){
		if(null != mSoundPool){
			// autoPause pauses every active stream of the pool, not only this sound.
			mSoundPool.autoPause();
			mSoundPool.stop(mStreamId);
		}
	}
	
	public void release(){
		if(null != mSoundPool){
			mSoundPool.unload(mSoundId);
			mSoundPool.release();
		}
	}
	
	public void setOnLoadCompleteListener(SoundPool.OnLoadCompleteListener listener){
		if(null != mSoundPool){
			mSoundPool.setOnLoadCompleteListener(listener);
		}
	}

	protected SoundPool getSoundPool() {
		return mSoundPool;
	}

	public void setSoundPool(SoundPool mSoundPool) {
		this.mSoundPool = mSoundPool;
	}

	public int getSoundId() {
		return mSoundId;
	}

	public void setSoundId(int mSoundId) {
		this.mSoundId = mSoundId;
	}

	public String getFileName() {
		return mFileName;
	}

	public void setFileName(String mFileName) {
		this.mFileName = mFileName;
	}
	
}
