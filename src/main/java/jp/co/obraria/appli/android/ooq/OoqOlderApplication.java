package jp.co.obraria.appli.android.ooq;

import com.weltenia.fcm.WelteniaFCMTokenRegisterManager;

import java.util.HashMap;

import jp.co.obraria.appli.android.social.library.Consts;

/**
 * The start of the older social library (jp.co.obraria.appli.android.social.library), a second
 * program in this tree: sets what its Consts needs before onCreate builds the links. The
 * manifest names OoqApplication; this one is used by the older start command and its tests.
 */
public class OoqOlderApplication extends Consts {

    @Override
    public void onCreate() {
        URL_FQDN = getString(R.string.older_game_server_fqdn);
        // where the push token is registered (the older GCMUtilities.sendRegistrationInfo's job)
        WelteniaFCMTokenRegisterManager.setRegisterUrl(getString(R.string.push_register_url));
        // the billing public key, from the raw JSON
        setConfiguration(this, R.raw.lib_social_iab_config);
        // point SKUs and their prices (yen), read by the purchase flow and its tracking
        itemIdPrice = new HashMap<String, Integer>();
        itemIdPrice.put("point_100", 100);
        itemIdPrice.put("point_500", 500);
        super.onCreate();
    }
}
