/*
 * Singleton sound-effect player on SoundPoolManager with a default volume of 0.5 and the same
 * SoundUtility sound-on check as the BGM manager. initSoundPoolForAssets builds a new pool sized
 * to the number of file names, loads each asset into it, and records the returned pool id in
 * mIdList under that asset's file name, which later lookups use as the sound key.
 */
package jp.co.obraria.android.lib.social.sound;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

import jp.co.obraria.android.lib.cylibrary.log.DLog;

/**
 * クライアントSE再生クラス
 *
 */
public class ClientSeManager extends SoundPoolManager {

    private final String TAG = "ClientSeManager";

    /**
     * デフォルトの音量
     */
    private static final float DEFAULT_VOLUME = 0.5f;

    /**
     * インスタンス
     */
    private static final ClientSeManager self = new ClientSeManager();

    @Override
    protected float defaultVolume() {
        return DEFAULT_VOLUME;
    }

    /** インスタンスを取得 */
    public static ClientSeManager getInstance() {
        return self;
    }

    /** デフォルトコンストラクタ。 外部からの作成に対するアクセス許可制限符 private */
    private ClientSeManager() {
    }

    @Override
    public boolean isSetting() {
        SoundUtility sUtil = SoundUtility.getInstance();

        return sUtil.soundSetting();
    }

    /**
     * Assetsにあるファイルをキャッシュに読み込む
     * @param filename ファイルリスト
     */
    public void initSoundPoolForAssets (String[] filename) {

        // サウンドプールを生成
        mSoundPool = createSoundPool(filename.length);
        // The stored setting volume is applied to the new pool right after creation, before any
        // sound is loaded.
        mSoundPool.setVolume(mSettingVolume);

        for (String name : filename) {
            try {
                // Assets are opened from the application context held by SoundUtility, so
                // SoundUtility must be set up before this runs.
                AssetFileDescriptor afd = SoundUtility.getInstance().getApplicationContext().getAssets().openFd(name);
                // サウンドをサウンドプールに読み込む
                int id;
                id = mSoundPool.load(afd);
                SoundDataInfo info = new SoundDataInfo();
                info.mSoundPoolId = id;
                mIdList.put(name, info);
                // The descriptor is closed only after load has used it.
                afd.close();
            } catch (IOException e) {
                // A file that fails to open is logged and skipped; the loop continues, so mIdList
                // holds only the names that loaded.
                DLog.e(TAG, "file not found : " + name);
            }
        }
    }

}
