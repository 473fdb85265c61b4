/*
 * Singleton BGM player on SoundManagerBase that supplies its log tag, a default volume of 0.7 and
 * a sound-on check read from SoundUtility. It adds a lookup of the currently playing BGM key,
 * found by scanning the inherited mSoundController map for a controller that is playing or fading
 * in.
 */
package jp.co.obraria.android.lib.social.sound;

import java.util.Map;

/**
 * クライアントBGM再生クラス
 *
 */
public class ClientBgmManager extends SoundManagerBase {

    /**
     * デフォルトの音量
     */
    private static final float DEFAULT_VOLUME = 0.7f;

    /**
     * インスタンス
     */
    private static final ClientBgmManager self = new ClientBgmManager();

    @Override
    protected String getLogMessageTag() {
        return "ClientBgmManager";
    }

    @Override
    protected float defaultVolume() {
        return DEFAULT_VOLUME;
    }

    /** インスタンスを取得 */
    public static ClientBgmManager getInstance() {
        return self;
    }

    /**
     * Private so getInstance() is the only way to reach the single instance.
     */
    private ClientBgmManager() {
    }

    /**
     * These three interfaces re-declare the base listener callbacks under ClientBgmManager's name.
     */
    public interface ErrorListener extends SoundManagerBase.ErrorListener {
        public void onError(SoundManagerBase soundManager, String soundKey);
    }

    public interface PreparedListener extends SoundManagerBase.PreparedListener {
        public void onPrepared(SoundManagerBase soundManager, String soundKey);
    }

    public interface PlayedListener extends SoundManagerBase.PlayedListener {
        public void onCompletion(SoundManagerBase soundManager, String soundKey);
    }

    @Override
    public boolean isSetting() {
        SoundUtility sUtil = SoundUtility.getInstance();

        return sUtil.soundSetting();
    }

    /**
     * 再生中のBGMのキーを取得します。(フェードイン中の場合も含む)
     * @return 再生中のBGMのキー。再生中のBGMがない場合は空文字列。
     */
    public String getPlayingSoundKey() {
        // Returns the first match in the map's iteration order, so if several controllers are
        // playing only one key comes back; paused, prepared or fading-out controllers do not
        // count.
        for (Map.Entry<String, SoundController> pairs : mSoundController.entrySet()) {
            if (pairs.getValue().getStatus() == SoundController.MediaPlayerStatus.STATUS_PLAYING
                || pairs.getValue().getStatus() == SoundController.MediaPlayerStatus.STATUS_FADEIN_PLAY) {
                return pairs.getKey();
            }
        }

        // An empty string, never null, means nothing is playing.
        return "";
    }

}
