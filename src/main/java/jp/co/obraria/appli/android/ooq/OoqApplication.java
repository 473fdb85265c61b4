package jp.co.obraria.appli.android.ooq;

import com.weltenia.fcm.WelteniaFCMTokenRegisterManager;
import com.weltenia.remotestacktrace.ExceptionHandler;

import jp.co.obraria.android.lib.social.Consts;
import jp.co.obraria.android.lib.social.MessageSender;
import jp.co.obraria.android.lib.social.Utilities;
import jp.co.obraria.android.ls.round.Settings;
import jp.co.obraria.android.minors.MinorSender;
import standin.AdSdkHandler;

/**
 * The app: sets what the social library needs before Consts.onCreate builds its links, then
 * the global menu's image size, which Consts reads from the built menu.
 */
public class OoqApplication extends Consts {

    @Override
    public void onCreate() {
        URL_FQDN = getString(R.string.game_server_fqdn);
        Settings.API_URL = getString(R.string.ls_round_api_url);
        WelteniaFCMTokenRegisterManager.setRegisterUrl(getString(R.string.push_register_url));
        ExceptionHandler.setReportUrl(getString(R.string.crash_report_url));
        setAgreementDialogVersionForPush(1);
        setMinorsDialogVersion(1);
        MinorSender.CY_LAUNCHER_SERVER_URL = getString(R.string.minors_server_url);
        setAppVersionCode("1000000");
        setAppVersionInfo("ver 1.0.0");
        setAppVersionName(Utilities.getVersionName(this));
        setSecretKeyForLsRound(getString(R.string.ls_round_secret_key));
        setParamEncryptKey(getString(R.string.param_encrypt_key));
        setPlaySoundMode(true);
        setPlayedMenuSoundMode(true);
        setGameStartSoundFileName("se_start.ogg");
        setMenuSoundFileName("se_menu.ogg");
        setTitleSoundFileName("title_bgm.ogg");
        setTitleCallVoiceArray(new String[]{"title_voice.ogg"});
        MessageSender.getInstance().registerHandler(new AdSdkHandler());
        MessageSender.getInstance().registerHandler(new FullRecoveryNotificationHandler());
        super.onCreate();
        // Consts.onCreate builds this on a fixed host; the version check goes to the setting
        RES_CHECK_LATEST_VERSION_URL = getString(R.string.res_check_latest_version_url);
        // after super.onCreate, which builds it with "https://" (the stand-in speaks plain http)
        API_SET_URL = getString(R.string.api_set_url);
        setGlobalMenuLImageSize();
    }
}
