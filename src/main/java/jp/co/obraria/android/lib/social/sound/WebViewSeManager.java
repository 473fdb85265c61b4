/*
 * Singleton SoundPoolManager subclass for WebView sound effects. It supplies a default volume of
 * 0.5 and an on/off check tied to SoundUtility's sound flag, the same flag WebViewBgmManager uses.
 */
package jp.co.obraria.android.lib.social.sound;

/**
 * WebViewから操作するSEの再生を制御する.
 *
 */
public class WebViewSeManager extends SoundPoolManager {

    /**
     * 音量の規定値
     */
    private static final float DEFAULT_VOLUME = 0.5f;

    /**
     * 唯一のインスタンス
     */
    private static final WebViewSeManager self = new WebViewSeManager();
    /**
     * 唯一のインスタンスを取得
     *
     * @return インスタンス
     */
    public static WebViewSeManager getInstance(){
        return self;
    }
    private WebViewSeManager() {
        super();
    }

    /**
     * ユーザーが音を鳴らす設定を行っているかを取得します。
     *
     * @return 音を鳴らすか
     */
    @Override
    public boolean isSetting() {
        return SoundUtility.getInstance().soundSetting();
    }

    @Override
    protected float defaultVolume() {
        return DEFAULT_VOLUME;
    }
}
