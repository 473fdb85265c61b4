/*
 * Carries sound commands, given as strings, to singleton managers for BGM, web sound effects,
 * client sound effects and voices, and ties them to the activity lifecycle through isResume. While
 * the activity is paused, new sound effects and voices are dropped. A BGM that finishes preparing
 * during the pause is remembered and faded in by resumeActivity in place of the paused track.
 * Starting a voice ducks the BGM to BGM_VOLUME_ON_PLAYING_VOICE, and the level saved in
 * mCurrentBgmVolume comes back once no voice is playing.
 */
package jp.co.obraria.android.lib.social;

import android.text.TextUtils;

import jp.co.obraria.android.lib.social.sound.ClientSeManager;
import jp.co.obraria.android.lib.social.sound.SoundConsts;
import jp.co.obraria.android.lib.social.sound.SoundManagerBase;
import jp.co.obraria.android.lib.social.sound.SoundUtility;
import jp.co.obraria.android.lib.social.sound.VoiceManager;
import jp.co.obraria.android.lib.social.sound.WebViewBgmManager;
import jp.co.obraria.android.lib.social.sound.WebViewSeManager;

public class MainActivitySoundManager {

    /**
     * Starts false, so sound effects and voices are ignored until resumeActivity is first called.
     */
    private boolean isResume = false;
    /**
     * Key of a BGM prepared while paused; empty means none is waiting.
     */
    private String mOnPausingRequestBgm = "";
    /**
     * BGM volume from before a voice started, or the one set since. It is restored when the last
     * voice ends, on stop, and on a pause that stops a playing voice.
     */
    private float mCurrentBgmVolume = 1f; 

    /**
     * Absolute BGM volume while a voice plays; it replaces the current level rather than scaling
     * it.
     */
    private final float BGM_VOLUME_ON_PLAYING_VOICE = 0.4f;

    public MainActivitySoundManager() {}

    public synchronized void resumeActivity() {
        isResume = true;
        // A waiting BGM is faded in instead of resuming the paused one. The key is then cleared so
        // a later resume won't start it again.
        if(!TextUtils.isEmpty(mOnPausingRequestBgm)) {
            //ここでstopはなし
            WebViewBgmManager.getInstance().fadeinPlay(mOnPausingRequestBgm);
            mOnPausingRequestBgm = "";
        } else {
            WebViewBgmManager.getInstance().resume();
        }
        WebViewSeManager.getInstance().resume();
        ClientSeManager.getInstance().resume();
    }

    public synchronized void pauseActivity() {
        isResume = false;
        WebViewBgmManager.getInstance().pause();
        WebViewSeManager.getInstance().pause();
        ClientSeManager.getInstance().pause();
        // Only a playing voice ducked the BGM, so only then is its volume put back.
        boolean isDucked = !VoiceManager.getInstance().getPlayingSoundKeyList().isEmpty();
        VoiceManager.getInstance().stopAllSound();
        if (isDucked) {
            WebViewBgmManager.getInstance().setVolume(mCurrentBgmVolume);
        }
    }

    public void soundSetting(String setting) {
        if(TextUtils.isEmpty(setting)) {
            return;
        }

        // setting　= [ON / OFF]
        boolean isOn = false;
        // Anything but SOUND_ON counts as off, which stops all BGM and releases the web sound
        // effect pool; client sound effects are left alone.
        if(setting.equals(SoundConsts.SOUND_ON)) {
            isOn = true;
        } else {
            WebViewBgmManager.getInstance().stopAllSound();
            releaseSE();

        }

        SoundUtility.getInstance().updateSoundSetting(isOn);
    }

    public void voiceSetting(String setting) {
        if(TextUtils.isEmpty(setting)) {
            return;
        }

        // setting　= [ON / OFF]
        boolean isOn = false;
        // As in soundSetting, any other value counts as off and stops every voice.
        if(setting.equals(SoundConsts.SOUND_ON)) {
            isOn = true;
        } else {
            VoiceManager.getInstance().stopAllSound();
        }

        SoundUtility.getInstance().updateVoiceSetting(isOn);
    }

    public void playBgmForFileName(String fileName, String loopType, boolean encrypted) {
        if(TextUtils.isEmpty(fileName)) {
            return;
        }

        boolean isLoop = false;
        // With the constant on the left, a null loopType simply means no loop.
        if(SoundConsts.LOOP_FLAG.equals(loopType)) {
            isLoop = true;
        }

        WebViewBgmManager.getInstance().prepareAsync(fileName, isLoop, encrypted, new WebViewBgmManager.PreparedListener() {
            @Override
            public void onPrepared(SoundManagerBase object, String key) {
                // Prepared while paused: keep only the key for resumeActivity, and leave the track
                // that was playing before the pause untouched here.
                if (!isResume) {
                    //ここにきたらBGMだけは再生させる
                    mOnPausingRequestBgm = key;
                    return;
                }

                // When resumed, the current track fades out as the new one fades in; the playing
                // key is passed on as returned, even when it is empty.
                String playingKey = WebViewBgmManager.getInstance().getPlayingSoundKey();
                WebViewBgmManager.getInstance().fadeoutStop(playingKey);
                WebViewBgmManager.getInstance().fadeinPlay(key);
            }
        });
    }

    public void playBgmForSoundId(String soundId, boolean encrypted) {
        if(TextUtils.isEmpty(soundId)) {
            return;
        }

        // Same flow as playBgmForFileName, but the track is looked up by sound id and there is no
        // loop argument.
        WebViewBgmManager.getInstance().prepareAsync(soundId, encrypted, new WebViewBgmManager.PreparedListener() {
            @Override
            public void onPrepared(SoundManagerBase object, String key) {
                if (!isResume) {
                    //ここにきたらBGMだけは再生させる
                    mOnPausingRequestBgm = key;
                    return;
                }
                String playingKey = WebViewBgmManager.getInstance().getPlayingSoundKey();
                WebViewBgmManager.getInstance().fadeoutStop(playingKey);
                WebViewBgmManager.getInstance().fadeinPlay(key);
            }
        });
    }

    public void stopBgm(String id) {
        if(TextUtils.isEmpty(id)) {
        	// An empty id falls back to the playing track; with none playing, there is nothing to
        	// stop.
        	id = WebViewBgmManager.getInstance().getPlayingSoundKey();
            if(TextUtils.isEmpty(id)) {
                return;
            }
        }
        WebViewBgmManager.getInstance().fadeoutStop(id);

    }

    public void stopBgm() {
        // Unlike stopBgm(String), this acts on every BGM through stopAllSound rather than fading
        // out one key.
        WebViewBgmManager.getInstance().stopAllSound();

    }

    public void setBgmVolume(String volume) {
        if(TextUtils.isEmpty(volume)) {
            return;
        }

        float vol = getVolume(volume);
        WebViewBgmManager.getInstance().setVolume(vol);
        // Saved so the end of a voice returns to this level. For example, setBgmVolume("0.7")
        // while a voice plays raises the BGM to 0.7 at once, and 0.7 is restored when the voice
        // ends.
        mCurrentBgmVolume = vol;
    }

    public void releaseSE() {
        WebViewSeManager.getInstance().releaseSoundPool();
    }

    public void initSEForFileName(String[] sound_files){
        if(sound_files == null) {
            return;
        }

        WebViewSeManager.getInstance().initSoundPoolForFileName(sound_files);
    }

    public void initSEForSoundId(String sound_ids){
        if(TextUtils.isEmpty(sound_ids)) {
            return;
        }

        // Splits on commas with no trimming, so "a, b" yields "a" and " b".
        String[] sound_key_list = sound_ids.split(",");
        WebViewSeManager.getInstance().initSoundPoolForSoundId(sound_key_list);
    }

    public void playSE(String sound_key, String loopType){
        if(TextUtils.isEmpty(sound_key)) {
            return;
        }

        // Sound effects requested while paused are dropped, not kept for later as a BGM is.
        if (!isResume) {
            //LifeCycle上止めていたら何もしない
            return;
        }

        boolean isLoop = false;
        if(SoundConsts.LOOP_FLAG.equals(loopType)) {
            isLoop = true;
        }

        WebViewSeManager.getInstance().play(sound_key, isLoop);
    }

    public void playSE(String sound_key){
        if(TextUtils.isEmpty(sound_key)) {
            return;
        }

        if (!isResume) {
            //LifeCycle上止めていたら何もしない
            return;
        }

        WebViewSeManager.getInstance().play(sound_key);
    }

    public void pauseSE(String sound_key) {
        if(TextUtils.isEmpty(sound_key)) {
            return;
        }

        WebViewSeManager.getInstance().pause(sound_key);
    }

    public void resumeSE(String sound_key) {
        if(TextUtils.isEmpty(sound_key)) {
            return;
        }

        WebViewSeManager.getInstance().resume(sound_key);
    }

    public void resumeAllSE() {
        WebViewSeManager.getInstance().resume();
    }

    public void stopSE(String sound_key){
        // An empty key stops every web sound effect instead of returning.
        if(TextUtils.isEmpty(sound_key)) {
            WebViewSeManager.getInstance().stop();
            return;
        }

        WebViewSeManager.getInstance().stop(sound_key);
    }

    public void setSELoopFlag(String sound_key, String loopType){
        if(TextUtils.isEmpty(sound_key)) {
            return;
        }

        boolean isLoop = false;
        if(SoundConsts.LOOP_FLAG.equals(loopType)) {
            isLoop = true;
        }

        WebViewSeManager.getInstance().setLoop(sound_key, isLoop);
    }

    public void playVoiceForFileName(final String fileName, boolean encrypted) {
        if(TextUtils.isEmpty(fileName)) {
            return;
        }

        if (!isResume) {
            //LifeCycle上止めていたら何もしない

            return;
        }

        // Save the BGM level only when no voice is playing. With one playing, the BGM is already
        // at 0.4, and saving now would make 0.4 the level to restore.
        if (VoiceManager.getInstance().getPlayingSoundKeyList().isEmpty()) {
            mCurrentBgmVolume = WebViewBgmManager.getInstance().getVolume();
        }

        // Earlier voices are stopped before the new one is prepared.
        VoiceManager.getInstance().stopAllSound();
        boolean ret = VoiceManager.getInstance().prepareAsync(fileName, false, encrypted, new VoiceManager.PreparedListener() {
            @Override
            public void onPrepared(SoundManagerBase object, String key) {
                // Preparation can finish after the activity paused, which stopped every voice.
                if (!isResume) {
                    return;
                }
                // The BGM is ducked only once the voice is ready to play, not when it is
                // requested.
                WebViewBgmManager.getInstance().setVolume(BGM_VOLUME_ON_PLAYING_VOICE);
                VoiceManager.getInstance().play(key, new VoiceManager.PlayedListener() {

                    @Override
                    public void onCompletion(SoundManagerBase object, String key) {
                        // Restore only when the voice that finished was the last one playing.
                        if (VoiceManager.getInstance().getPlayingSoundKeyList().isEmpty()) {
                            WebViewBgmManager.getInstance().setVolume(mCurrentBgmVolume);
                        }
                    }
                });
            }
        });

        // When prepareAsync reports false, the BGM level is put back if no voice remains, since
        // this call has already stopped the others.
        if (!ret) {
            if (VoiceManager.getInstance().getPlayingSoundKeyList().isEmpty()) {
                WebViewBgmManager.getInstance().setVolume(mCurrentBgmVolume);
            }
            return;
        }
    }

    /**
     * Same steps as playVoiceForFileName, with the voice looked up by sound id.
     */
    public void playVoiceForSoundId(final String soundId, boolean encrypted) {
        if(TextUtils.isEmpty(soundId)) {
            return;
        }

        if (!isResume) {
            //LifeCycle上止めていたら何もしない
            return;
        }

        if (VoiceManager.getInstance().getPlayingSoundKeyList().isEmpty()) {
            mCurrentBgmVolume = WebViewBgmManager.getInstance().getVolume();
        }

        VoiceManager.getInstance().stopAllSound();
        boolean ret = VoiceManager.getInstance().prepareAsync(soundId, encrypted, new VoiceManager.PreparedListener() {
            @Override
            public void onPrepared(SoundManagerBase object, String key) {
                // As in playVoiceForFileName, a voice that finishes preparing after a pause is not
                // played.
                if (!isResume) {
                    return;
                }
                WebViewBgmManager.getInstance().setVolume(BGM_VOLUME_ON_PLAYING_VOICE);
                VoiceManager.getInstance().play(key, new VoiceManager.PlayedListener() {

                    @Override
                    public void onCompletion(SoundManagerBase object, String key) {
                        if (VoiceManager.getInstance().getPlayingSoundKeyList().isEmpty()) {
                            WebViewBgmManager.getInstance().setVolume(mCurrentBgmVolume);
                        }
                    }
                });
            }
        });

        if (!ret) {
            if (VoiceManager.getInstance().getPlayingSoundKeyList().isEmpty()) {
                WebViewBgmManager.getInstance().setVolume(mCurrentBgmVolume);
            }
            return;
        }
    }

    public void stopVoice(String sound_key){
        if(TextUtils.isEmpty(sound_key)) {
            return;
        }

        // Stopping one voice restores the BGM only if it was the last one playing.
        VoiceManager.getInstance().stop(sound_key);
        if (VoiceManager.getInstance().getPlayingSoundKeyList().isEmpty()) {
            WebViewBgmManager.getInstance().setVolume(mCurrentBgmVolume);
        }
    }

    public void stopVoice(){
        // After every voice is stopped, the BGM returns to mCurrentBgmVolume once the playing list
        // is empty.
        VoiceManager.getInstance().stopAllSound();
        if (VoiceManager.getInstance().getPlayingSoundKeyList().isEmpty()) {
            WebViewBgmManager.getInstance().setVolume(mCurrentBgmVolume);
        }
    }

    
    private float getVolume(String volume) {
    	// Float.valueOf throws NumberFormatException on non-numeric text, and it is not caught
    	// here. Out-of-range values are clamped: "1.5" gives 1 and "-0.2" gives 0.
    	float vol = Float.valueOf(volume);
    	if(vol > 1f){
    		vol = 1f;
    	}else if(vol < 0f){
    		vol = 0f;
    	}
    	return vol;
    }
}
