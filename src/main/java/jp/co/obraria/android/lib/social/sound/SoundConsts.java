package jp.co.obraria.android.lib.social.sound;

/**
 * 音Consts群
 * 音声再生に使うConstsをここに設置します。
 *
 */
public class SoundConsts {

    /**
     * フェードイン時に音量を変更する間隔(ミリ秒)
     */
    public static final int FADE_IN_SOUND_VOLUME_SET_TIMES = 20;

    /**
     * フェードアウト時に音量を変更する間隔(ミリ秒)
     */
    public static final int FADE_OUT_SOUND_VOLUME_SET_TIMES = 80;

    /**
     * 音量が変わる際に変える変化量
     */
    public static final float CHANGE_FADE_VOLUME = 0.02f;

    /**
     * 上限音量
     */
    public static final float MAX_VOLUME = 1.0f;

    /**
     * 下限音量
     */
    public static final float MIN_VOLUME = 0.0f;

    /**
     * 音ON
     */
    public static final String SOUND_ON = "ON";

    /**
     * 音OFF
     */
    public static final String SOUND_OFF = "OFF";

    /**
     * 暗号化用指定キー
     */
    public static final String ENCRYPTED_KEY = "oqs.cyh";

    /**
     * ループ再生時に必要なループフラグ
     */
    public static final String LOOP_FLAG = "loop";
}
