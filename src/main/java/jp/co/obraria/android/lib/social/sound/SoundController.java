/*
 * Wraps one MediaPlayer for one sound, loaded from an asset descriptor or from a file path that
 * may be encrypted, and tracks its lifecycle in a volatile status field other classes poll.
 * Callers construct it, may set a listener and key, prepare it synchronously or asynchronously,
 * then play, fade in, pause, resume, stop or fade out, and finally release. MediaPlayer callbacks
 * and two fade worker threads update the status and forward events with the sound key to the
 * SoundControlListener. The target volume mMaxVolume is shared by play, setVolume and both fade
 * threads.
 */
package jp.co.obraria.android.lib.social.sound;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;

import jp.co.obraria.android.lib.social.Consts;
import jp.co.obraria.app.android.lib.crypt.CYDecrypt;

/**
 * 音の制御を行うクラス。
 *
 */
public class SoundController implements android.media.MediaPlayer.OnPreparedListener,
        android.media.MediaPlayer.OnCompletionListener,
        android.media.MediaPlayer.OnErrorListener {
    /**
     * Tag
     */
    private String TAG = "SoundController";

    /**
     * 音量の設定
     */
    private float mMaxVolume = SoundConsts.MAX_VOLUME;

    /**
     * Listner
     */
    SoundControlListener mListner = null;

    /**
     * 再生させているサウンド名
     */
    private String mSoundKey = null;

    /**
     * MediaPlayer
     */
    private MediaPlayer mMediaPlayer = null;

    /**
     * 再生状態
     */
    private volatile MediaPlayerStatus mStatus = MediaPlayerStatus.STATUS_INIT;

    /**
     * フェードインクラス
     */
    private FadeinSound mFadeInSound = null;

    /**
     * フェードアウトクラス
     */
    private FadeoutSound mFadeOutSound = null;

    /**
     * 暗号化されたファイルかどうか。
     */
    private boolean mIsEncrypted = false;

    /**
     * ループさせるかのフラグ
     */
    private boolean mIsLooping = false;

    /**
     * 再生状態ステータス
     */
    public enum MediaPlayerStatus {
        /**
         * STATUS_INIT marks both a new controller and a released one; the fade-in thread stops on
         * INIT, PAUSING, FADEOUT_STOP or STOPPED.
         */
        STATUS_INIT,           /** クラス初期化時 */
        STATUS_PREPARING,      /** 準備前(nonblock) */
        STATUS_PREPARED,       /** 準備完了時 */
        STATUS_FADEIN_PLAY,    /** フェードイン再生時 */
        STATUS_PLAYING,        /** 再生時 */
        STATUS_PAUSING,        /** ポーズ時 */
        STATUS_PLAYBACK,       /** 再生終了時 */
        STATUS_FADEOUT_STOP,   /** フェードアウトで停止時 */
        STATUS_STOPPED,        /** ストップ命令時 */
        STATUS_FAIL;           /** 読み込み・再生に失敗 */
    }

    /**
     * コンストラクタ
     * @param file  音源ファイル AssetFileDescriptor形式
     * @param volume 再生する音声の音量
     * @param isloop ループの有無
     */
    public SoundController(AssetFileDescriptor file, float volume, boolean isloop) {

        // A failed load does not throw; the status becomes STATUS_FAIL, which callers need to
        // check before preparing or playing.
        initMediaPlayer(file, volume, isloop);
    }

    /**
     * コンストラクタ
     * @param file  音源ファイル パス形式
     * @param volume 再生する音声の音量
     * @param isloop ループの有無
     * @param isEncrypted 対象が暗号化されているかのフラグ
     */
    public SoundController(String file, float volume, boolean isloop, boolean isEncrypted) {

        // With an encrypted empty path, or when decryption yields null, a new MediaPlayer with no
        // data source is stored and the status is STATUS_FAIL.
        initMediaPlayer(file, volume, isloop, isEncrypted);
    }

    /**
     * SoundControllerListnerをセットします。
     * @param listner
     */
    public void setSoundControlListener(SoundControlListener listner) {
        // The listener may stay null; each callback checks for null before forwarding.
        mListner = listner;
    }

    /**
     * 設定しているSoundKeyをセットします。
     * @param key
     */
    public void setSoundKey(String key) {
        // The key is only passed back unchanged in listener calls; it is null until set.
        mSoundKey = key;
    }

    /**
     * 再生ステータスを取得します。
     * @return 再生状態ステータス
     */
    public MediaPlayerStatus getStatus() {
        return mStatus;
    }


    /**
     * 非同期に準備を開始します。
     */
    public void prepareAsync() {
        // Both branches finish in onPrepared running later through a looper, so the status is
        // PREPARING when this returns and PREPARED once the callback runs.
        if (!mIsEncrypted) {
            mMediaPlayer.prepareAsync();
        } else {
            // Handler() with no argument binds to the calling thread's Looper, so for encrypted
            // audio this method must be called on a thread that has one.
            Handler handler = new Handler() {
                // 暗号化された音声は読み込み済みのため、準備完了を通知します
                @Override
                public void handleMessage(Message msg) {
                    SoundController.this.onPrepared(SoundController.this.mMediaPlayer);
                }
            };
            handler.sendEmptyMessage(0);
        }
        mStatus = MediaPlayerStatus.STATUS_PREPARING;
    }

    /**
     * 同期に準備を開始します。
     * @return 準備完了されたかの真偽
     */
    public boolean prepare() {

        // On IOException the status is left unchanged and false is returned; other exceptions from
        // MediaPlayer.prepare are not caught here.
        try {
            if (!mIsEncrypted) {
                mMediaPlayer.prepare();
            }
        } catch (IOException e) {
            Consts.saveException(TAG, "Prepare Fail.", e);
            return false;
        }
        // Encrypted players skip MediaPlayer.prepare but are still marked PREPARED here.
        mStatus = MediaPlayerStatus.STATUS_PREPARED;
        return true;
    }

    /**
     * 音を再生します
     */
    public void play() {
        // The full target volume is set first, since an earlier fade may have left the player
        // quieter.
        mMediaPlayer.setVolume(mMaxVolume, mMaxVolume);
        mMediaPlayer.start();
        mStatus = MediaPlayerStatus.STATUS_PLAYING;
    }

    /**
     * フェードイン再生を開始します
     */
    public void fadeinPlay() {
        // Playback starts silent and FadeinSound raises it to mMaxVolume. The status is set before
        // the thread starts so a stale PAUSING or STOPPED status does not end the fade at its
        // first step.
        mMediaPlayer.setVolume(SoundConsts.MIN_VOLUME, SoundConsts.MIN_VOLUME);
        mMediaPlayer.start();
        mStatus = MediaPlayerStatus.STATUS_FADEIN_PLAY;
        mFadeInSound = new FadeinSound(this);
        mFadeInSound.start();
    }

    /**
     * 音を一時停止します
     */
    public void pause() {
        // Setting PAUSING makes a running fade-in thread return at its next step, leaving the
        // volume where it was.
        mMediaPlayer.pause();
        mStatus = MediaPlayerStatus.STATUS_PAUSING;
    }

    /**
     * 音を再開します
     */
    public void resume() {
        // The volume is not reset here, so playback resumes at the level it had when paused,
        // including a partial fade-in level.
        mMediaPlayer.start();
        mStatus = MediaPlayerStatus.STATUS_PLAYING;
    }

    /**
     * 音を停止します。
     */
    public void stop() {
        // STOPPED also ends a running fade-in at its next step; under MediaPlayer's state rules
        // the player must be prepared again before another start.
        mMediaPlayer.stop();
        mStatus = MediaPlayerStatus.STATUS_STOPPED;
    }

    /**
     * 音をフェードアウトし停止します。
     */
    public void fadeoutStop() {
        // The status is set first so a running fade-in sees FADEOUT_STOP and stops raising the
        // volume. The fade-out starts from mMaxVolume, not the current level: for a target of 0.7
        // interrupted at 0.3, its first step sets 0.68.
        mStatus = MediaPlayerStatus.STATUS_FADEOUT_STOP;
        mFadeOutSound = new FadeoutSound(this);
        mFadeOutSound.start();
    }

    /**
     * 音量を設定します。
     * @param volume 音量
     */
    public void setVolume(float volume) {
        // Values are clamped, so 1.5 becomes 1.0 and -0.2 becomes 0.0. mMaxVolume is updated too,
        // so later play() calls use it, and a running fade-in, which reads mMaxVolume each step,
        // takes it as its new target.
        if (volume < SoundConsts.MIN_VOLUME) {
            volume = SoundConsts.MIN_VOLUME;
        } else if (volume > SoundConsts.MAX_VOLUME) {
            volume = SoundConsts.MAX_VOLUME;
        }
        mMediaPlayer.setVolume(volume, volume);
        mMaxVolume = volume;
    }

    /**
     * 再生リソースの開放を行います。
     */
    public synchronized void release() {
        // synchronized shares the lock the fade-in thread holds while it checks the status and
        // sets the volume, so release cannot fall between those two steps; the INIT status then
        // stops that thread.
        mMediaPlayer.release();
        mStatus = MediaPlayerStatus.STATUS_INIT;
    }

    /**
     * Assetsの音声の初期化です。
     * @param file 音源ファイルのAssetFileDescriptor
     * @param volume フェード先音量
     * @param isloop ループの有無
     */
    private void initMediaPlayer(AssetFileDescriptor file, float volume, boolean isloop) {

        try {
            mMediaPlayer = new MediaPlayer();
            // ヴォリュームボタンが機能してるストリームを変更
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // The offset and length select this asset's slice of the shared descriptor; the
            // descriptor alone would read from the start of the underlying file.
            mMediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        } catch (IOException e) {
            // Each failure logs through Consts.saveException and returns early, skipping volume,
            // looping and listener setup, so the player's callbacks never reach this controller.
            Consts.saveException(TAG, "MediaPlayer Can not be read.", e);
            mStatus = MediaPlayerStatus.STATUS_FAIL;
            return;
        } catch (java.lang.IllegalArgumentException e) {
            Consts.saveException(TAG, "MediaPlayer Not Valid FileDescriptor.", e);
            mStatus = MediaPlayerStatus.STATUS_FAIL;
            return;
        } catch (java.lang.IllegalStateException e) {
            Consts.saveException(TAG, "MediaPlayer Invalid State", e);
            mStatus = MediaPlayerStatus.STATUS_FAIL;
            return;
        } catch (Exception e) {
            Consts.saveException(TAG, "MediaPlayer fail.", e);
            mStatus = MediaPlayerStatus.STATUS_FAIL;
            return;
        }

        // Only the target is stored; the player's volume is applied later by play(), fadeinPlay()
        // or setVolume().
        mMaxVolume = volume;

        mMediaPlayer.setLooping(isloop);

        // onCompletion reads this flag to ignore completions while looping.
        mIsLooping = isloop;
        // Registering this object routes the MediaPlayer's prepared, completion and error
        // callbacks to the methods below, which update mStatus.
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
    }

    /**
     * 音声の初期化です。
     * @param file 音源ファイルのファイルパス
     * @param volume フェード先音量
     * @param isloop ループの有無
     * @param isEncrypted 暗号化されているかファイルかの真偽
     */
    private void initMediaPlayer(String file, float volume, boolean isloop, boolean isEncrypted) {

        try {
            // 暗号化ファイル以外は通常通り読み込む
            if (!isEncrypted) {
                mMediaPlayer = new MediaPlayer();
                // ヴォリュームボタンが機能してるストリームを変更
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mMediaPlayer.setDataSource(file);
                // 暗号化ファイルの場合は暗号化の方法で生成
            } else {
                CYDecrypt decrypt = new CYDecrypt();
                // mIsEncrypted is set only on this branch, which makes prepareAsync and prepare
                // skip the MediaPlayer's own preparation.
                if (!file.isEmpty()) {
                    mMediaPlayer = decrypt.CYLoadMediaPlayFromEncryptedWithKey(file, SoundUtility.getInstance().getEncryptedKey());
                    mIsEncrypted = true;
                }
                // Both an empty path and a null result from decryption land here; the empty
                // MediaPlayer gives later calls an object while STATUS_FAIL marks the failure.
                if (mMediaPlayer == null) {
                    mMediaPlayer  = new MediaPlayer();
                    mStatus = MediaPlayerStatus.STATUS_FAIL;
                    return;
                }
            }
        } catch (IOException e) {
            Consts.saveException(TAG, "MediaPlayer Can not be read.", e);
            mStatus = MediaPlayerStatus.STATUS_FAIL;
            return;
        } catch (java.lang.IllegalStateException e) {
            Consts.saveException(TAG, "MediaPlayer Invalid State", e);
            mStatus = MediaPlayerStatus.STATUS_FAIL;
            return;
        } catch (Exception e) {
            Consts.saveException(TAG, "MediaPlayer fail.", e);
            mStatus = MediaPlayerStatus.STATUS_FAIL;
            return;
        }

        mMaxVolume = volume;

        mMediaPlayer.setLooping(isloop);
        mIsLooping = isloop;
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
    }

    /*
     *  MediaPlayer Callback
     */
    /**
     * 音声の準備完了時のコールバック
     */
    @Override
    public void onPrepared(MediaPlayer player) {
        // Runs for a real MediaPlayer preparation and for the message prepareAsync posts for
        // encrypted audio; the status is set before the listener so the listener sees PREPARED.
        mStatus = MediaPlayerStatus.STATUS_PREPARED;
        if (mListner == null) {
            return;
        }
        mListner.onPrepared(this, mSoundKey);
    }

    /**
     * 音声の再生完了時のコールバック
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        // For a looping sound the status is left unchanged and the listener is not called.
        if (mIsLooping) {
            return;
        }
        mStatus = MediaPlayerStatus.STATUS_PLAYBACK;
        if (mListner == null) {
            return;
        }
        mListner.onCompletion(this, mSoundKey);
    }

    /**
     * 音声のエラー時のコールバック
     */
    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        // With no listener the status is left unchanged and false is returned, which under
        // MediaPlayer's contract also triggers onCompletion; with a listener, true marks the error
        // handled.
        if (mListner ==  null) {
        } else {
            mStatus = MediaPlayerStatus.STATUS_FAIL;
            mListner.onError(this, mSoundKey);
            return true;
        }
        return false;
    }

    /*
     *  フェードイン
     */
    /**
     * フェードイン用スレッド
     *
     */
    private class FadeinSound extends Thread {

        /**
         * フェードイン先クラス
         */
        private SoundController mController = null;

        /**
         * コンストラクター
         * @param controller フェードイン先
         */
        public FadeinSound(SoundController controller) {
            // The loop itself reads the outer controller's fields directly rather than
            // mController.
            mController = controller;
        }

        /**
         * フェードインスレッド
         */
        @Override
        public void run() {
            // For a target of 0.7 the volume rises by 0.02 every 20 ms, about 35 steps or 700 ms;
            // the last step is clamped to exactly mMaxVolume so the loop ends.
            float volume = 0.0f;

            do {
                volume += SoundConsts.CHANGE_FADE_VOLUME;
                if (volume > mMaxVolume) {
                    volume = mMaxVolume;
                }

                // フェードイン中に他に変更されたら止める
                // Checked and set under the lock release() takes, so a player is never set after
                // its release.
                synchronized (SoundController.this) {
                    if (mStatus == MediaPlayerStatus.STATUS_INIT
                        || mStatus == MediaPlayerStatus.STATUS_PAUSING
                        || mStatus == MediaPlayerStatus.STATUS_FADEOUT_STOP
                        || mStatus == MediaPlayerStatus.STATUS_STOPPED
                    ) {
                        return;
                    }

                    mMediaPlayer.setVolume(volume, volume);
                }

                try {
                    // The sleep runs outside the lock so release() is not blocked for each
                    // interval; an interrupt is logged and the fade carries on.
                    Thread.sleep(SoundConsts.FADE_IN_SOUND_VOLUME_SET_TIMES);
                } catch (InterruptedException e) {
                    Consts.saveException(TAG, "fade in sleep error.", e);
                }
            } while (volume < mMaxVolume);

            // PLAYING is reached only once the target volume is hit. Until then the status reads
            // FADEIN_PLAY, and a status set during the last sleep stays.
            if (mStatus == MediaPlayerStatus.STATUS_FADEIN_PLAY) {
                mStatus = MediaPlayerStatus.STATUS_PLAYING;
            }
        }
    }
    
    /*
     *  フェードアウト
     */
    /**
     * フェードアウト用スレッド
     *
     */
    private class FadeoutSound extends Thread {

        /**
         * フェードアウト先クラス
         */
        private SoundController mController = null;

        /**
         * コンストラクター
         * @param controller フェードアウト先
         */
        public FadeoutSound(SoundController controller) {
            mController = controller;
        }

        /**
         * フェードアウトスレッド
         */
        @Override
        public void run() {
            // From 0.7 the volume falls by 0.02 every 80 ms, about 35 steps or 2.8 s; it is
            // clamped at 0.0 so the loop ends.
            float volume = mMaxVolume;

            do {
                volume -= SoundConsts.CHANGE_FADE_VOLUME;
                if (SoundConsts.MIN_VOLUME > volume) {
                    volume = SoundConsts.MIN_VOLUME;
                }

                // mMaxVolume itself is not lowered, so a later play() starts again at the full
                // target volume.
                mMediaPlayer.setVolume(volume, volume);

                try {
                    Thread.sleep(SoundConsts.FADE_OUT_SOUND_VOLUME_SET_TIMES);
                } catch (InterruptedException e) {
                    Consts.saveException(TAG, "fade out sleep error.", e);
                }
            } while (volume > SoundConsts.MIN_VOLUME);

            // stop() replaces FADEOUT_STOP with STOPPED before the listener is told;
            // onFadeoutCompletion then runs on this worker thread, not the UI thread.
            mController.stop();

            if (mListner != null) {
                mListner.onFadeoutCompletion(mController, mSoundKey);
            }
        }
    }

}
