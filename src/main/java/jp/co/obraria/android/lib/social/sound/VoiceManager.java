/*
 * Singleton SoundManagerBase subclass for voice playback. It gives the base class a full default
 * volume of 1.0, the log tag "VoiceManager" and an on/off check tied to SoundUtility's voice flag
 * rather than the sound flag. Its nested listener interfaces declare callbacks that receive the
 * manager plus the played file name or an error message.
 */
package jp.co.obraria.android.lib.social.sound;

/**
 * Voiceを再生する.
 * 同時に再生する音は1つ. 
 */
public class VoiceManager extends SoundManagerBase {

    /**
     * 音量の規定値
     */
    private static final float DEFAULT_VOLUME = 1.0f;

    /**
     * サウンドファイル再生終了時のリスナ
     */
    public interface PlayedListener extends SoundManagerBase.PlayedListener {
        /**
         * サウンドファイル再生終了時のリスナ
         *
         * @param soundManagerBase
         * @param fName 再生サウンドファイル名
         */
        public void onCompletion(SoundManagerBase soundManagerBase, String fName);
    }

    /**
     * サウンドファイル再生準備完了時のリスナ
     */
    public interface PreparedListener extends SoundManagerBase.PreparedListener {
        /**
         * サウンドファイル再生準備完了時のリスナ
         *
         * @param soundManagerBase
         * @param fName 再生サウンドファイル名
         */
        public void onPrepared(SoundManagerBase soundManagerBase, String fName);
    }

    /**
     * エラー発生時のリスナ
     */
    public interface ErrorListener extends SoundManagerBase.ErrorListener {
        public void onError(SoundManagerBase soundManagerBase, String errorMessage);
    }

    /**
     * 唯一のインスタンス
     */
    private static final VoiceManager self = new VoiceManager();

    /**
     * 唯一のインスタンスを取得
     *
     * @return インスタンス
     */
    public static VoiceManager getInstance(){
        // Created eagerly when the class loads, and the private constructor keeps it the only
        // instance.
        return self;
    }

    private VoiceManager() {
        super();
    }

    /**
     * ユーザーが音を鳴らす設定を行っているかを取得します。
     *
     * @return 音を鳴らすか
     */
    @Override
    public boolean isSetting() {
        // Follows the flag changed by updateVoiceSetting, so voice can be switched off while sound
        // effects stay on. SoundUtility.initialize must have run for the saved value to be loaded.
        return SoundUtility.getInstance().voiceSetting();
    }

    @Override
    protected float defaultVolume() {
        return DEFAULT_VOLUME;
    }

    @Override
    protected String getLogMessageTag() {
        return "VoiceManager";
    }
}
