/*
 * Singleton SoundManagerBase subclass for background music driven from the WebView. It gives the
 * base class a default volume of 0.7, the log tag "WebViewBgmManager" and an on/off check tied to
 * SoundUtility's sound flag. It also adds a lookup of which controller in the inherited
 * mSoundController map is currently audible.
 */
package jp.co.obraria.android.lib.social.sound;

import java.util.Map;

/**
 * WebViewから操作するBGMの再生を制御する.
 *
 */
public class WebViewBgmManager extends SoundManagerBase {

    /**
     * 音量の規定値
     */
    private static final float DEFAULT_VOLUME = 0.7f;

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
    private static final WebViewBgmManager self = new WebViewBgmManager();
    /**
     * 唯一のインスタンスを取得
     *
     * @return インスタンス
     */
    public static WebViewBgmManager getInstance(){
        return self;
    }
    private WebViewBgmManager() {
        super();
    }

    /**
     * ユーザーが音を鳴らす設定を行っているかを取得します。
     *
     * @return 音を鳴らすか
     */
    @Override
    public boolean isSetting() {
        // Shares the sound flag with WebViewSeManager, so one call to updateSoundSetting switches
        // both music and effects.
        return SoundUtility.getInstance().soundSetting();
    }

    @Override
    protected float defaultVolume() {
        return DEFAULT_VOLUME;
    }

    @Override
    protected String getLogMessageTag() {
        return "WebViewBgmManager";
    }

    /**
     * 現在鳴っているBGMのキーを取得します。
     *
     * @return 再生中のBGMのキー（再生中のものが無ければ空文字）
     */
    public String getPlayingSoundKey() {
        // Returns the first key, in the map's iteration order, whose controller is playing or
        // fading in. Any other status is passed over, and with several audible tracks the
        // iteration order decides which key comes back.
        for (Map.Entry<String, SoundController> entry : mSoundController.entrySet()) {
            if (entry.getValue().getStatus() == SoundController.MediaPlayerStatus.STATUS_PLAYING || entry.getValue().getStatus() == SoundController.MediaPlayerStatus.STATUS_FADEIN_PLAY) {
                return entry.getKey();
            }
        }
        // An empty map, or no audible track, gives the empty string.
        return "";
    }
}
