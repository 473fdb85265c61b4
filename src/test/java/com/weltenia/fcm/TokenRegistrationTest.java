package com.weltenia.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.PushServer;

@RunWith(RobolectricTestRunner.class)
public class TokenRegistrationTest {

    @Test
    public void tokenIsRegisteredWithThePushServer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PushServer server = new PushServer(0).start();
        try {
            WelteniaFCMTokenRegisterManager.setRegisterUrl(server.registerUrl());
            WelteniaFCMUtilities.setUserAgent("ooq-agent");

            // as cylibrary's NotificationUtilities.runFCM calls it
            WelteniaFCMUtilities.runFCM(context, new WelteniaFCMTokenRegisterManager("aid-1", "aid-1", "did-1", false));

            List<PushServer.Received> got = server.awaitReceived(1, 10_000);
            assertEquals(1, got.size());
            assertEquals("POST", got.get(0).method);
            assertEquals(PushServer.REGISTER_PATH, got.get(0).path);
            assertEquals("ooq-agent", got.get(0).userAgent);
            Map<String, String> form = got.get(0).form;
            assertEquals("aid-1", form.get("app_id"));
            assertEquals("did-1", form.get("device_id"));
            assertEquals(context.getPackageName(), form.get("package_name"));
            String token = form.get("registration_id");
            assertFalse(token.isEmpty());

            // the registered token is kept as the local registration id
            long end = System.currentTimeMillis() + 10_000;
            while (!token.equals(WelteniaFCMUtilities.getLocalRegistrationID(context)) && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            assertEquals(token, WelteniaFCMUtilities.getLocalRegistrationID(context));
        } finally {
            server.stop();
            WelteniaFCMTokenRegisterManager.setRegisterUrl(null);
        }
    }
}
