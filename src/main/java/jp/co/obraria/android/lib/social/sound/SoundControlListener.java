package jp.co.obraria.android.lib.social.sound;

/**
 * SoundControllerのイベントリスナー
 *
 */
public interface SoundControlListener {
    
    /**
     * 準備完了時に呼び出されます。
     * @param controller
     * @param soundKey
     */
    public void onPrepared(SoundController controller, String soundKey);
    /**
     * 音源が最後まで再生された際に呼び出されます。
     * @param controller
     * @param soundKey
     */
    public void onCompletion(SoundController controller, String soundKey);
    /**
     * 何らかの要因で再生でエラーが起きた際に呼び出されます。
     * @param controller
     * @param soundKey
     */
    public void onError(SoundController controller, String soundKey);
    /**
     * フェードアウト完了時に呼び出されます。
     * @param controller
     * @param soundKey
     */
    public void onFadeoutCompletion(SoundController controller, String soundKey);
}
