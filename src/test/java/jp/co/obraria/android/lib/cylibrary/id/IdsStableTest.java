/*
 * Checks that UserId's per-install ids repeat across calls. The app id equals itself on a second
 * call and differs from the string kept in the GCUID preferences under GCUID_CHARA, so it is
 * stored in a changed form. Its X-CY-IDENTIFY form decodes through Popgate to the id, two
 * underscores and 14 digits. An ApplicationIDConstructor with its own preference name, key, AES
 * key and IV gives a different id that is also stable, and the device id and uuid each repeat.
 */
package jp.co.obraria.android.lib.cylibrary.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import jp.co.obraria.android.lib.cylibrary.codec.Popgate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The per-install ids UserId gives stay the same across calls; the app id is kept encrypted. */
@RunWith(RobolectricTestRunner.class)
public class IdsStableTest {

    @Test
    public void idsStayStableAcrossCalls() {
        Context context = RuntimeEnvironment.getApplication();

        String aid = UserId.getAppId(context);
        assertNotNull(aid);
        assertEquals(aid, UserId.getAppId(context));
        String stored = context.getSharedPreferences(ObrariaCommonUserIdConst.GCUID, Context.MODE_PRIVATE)
                .getString(ObrariaCommonUserIdConst.GCUID_CHARA, null);
        assertNotNull(stored);
        assertNotEquals(aid, stored);
        // the X-CY-IDENTIFY form: the id and a time stamp
        assertTrue(Popgate.decode(UserId.getAppIdWithPopGate(context)).matches(aid + "__\\d{14}"));

        // a custom constructor: its own prefs, its own id
        ApplicationIDConstructor custom = new ApplicationIDConstructor() {
            @Override protected String getPreferencesName() { return "custom_aid"; }
            @Override protected String getPreferencesKey() { return "aid"; }
            // Key and IV are 16 characters each, the 128-bit block length AES takes for both.
            @Override protected String getAIDAesKey() { return "0123456789abcdef"; }
            @Override protected String getAIDAesIv() { return "fedcba9876543210"; }
        };
        String customAid = UserId.getAppId(context, custom);
        assertNotNull(customAid);
        // Stored under "custom_aid"/"aid" and encrypted with its own key, so it is a separate id
        // from the default one.
        assertNotEquals(aid, customAid);
        assertEquals(customAid, UserId.getAppId(context, custom));

        String deviceId = UserId.getDeviceID(context);
        assertNotNull(deviceId);
        assertEquals(deviceId, UserId.getDeviceID(context));
        String uuid = UserId.getUuid(context);
        assertNotNull(uuid);
        assertEquals(uuid, UserId.getUuid(context));
    }
}
