package jp.co.obraria.android.lib.cylibrary.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.weltenia.aid.WelteniaAID;
import com.weltenia.did.WelteniaDID;

import jp.co.obraria.app.android.lib.cybirdid.ObrariaCommonUserId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The per-install ids behind UserId stay the same across calls; the AID is kept encrypted. */
@RunWith(RobolectricTestRunner.class)
public class IdsStableTest {

    @Test
    public void idsStayStableAcrossCalls() throws Exception {
        Context context = RuntimeEnvironment.getApplication();

        // as UserId.getAppId(context) asks for it
        String aid = WelteniaAID.getWelteniaAID(context, new ObrariaCommonUserIdConst());
        assertNotNull(aid);
        assertEquals(aid, WelteniaAID.getWelteniaAID(context, new ObrariaCommonUserIdConst()));
        String stored = context.getSharedPreferences(ObrariaCommonUserIdConst.GCUID, Context.MODE_PRIVATE)
                .getString(ObrariaCommonUserIdConst.GCUID_CHARA, null);
        assertNotNull(stored);
        assertNotEquals(aid, stored);

        // as UserId.getAppId(context, customConst) asks for it: its own prefs, its own id
        ApplicationIDConstructor custom = new ApplicationIDConstructor() {
            @Override protected String getPreferencesName() { return "custom_aid"; }
            @Override protected String getPreferencesKey() { return "aid"; }
            @Override protected String getAIDAesKey() { return "0123456789abcdef"; }
            @Override protected String getAIDAesIv() { return "fedcba9876543210"; }
        };
        String customAid = WelteniaAID.getWelteniaAID(context, custom.getWelteniaAID());
        assertNotEquals(aid, customAid);
        assertEquals(customAid, WelteniaAID.getWelteniaAID(context, custom.getWelteniaAID()));

        // UserId.getDeviceID and getUuid
        assertEquals(WelteniaDID.get(context), WelteniaDID.get(context));
        assertEquals(ObrariaCommonUserId.get(context), ObrariaCommonUserId.getDeprecate(context));
    }
}
