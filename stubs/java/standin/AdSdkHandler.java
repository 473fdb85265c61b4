/*
 * Stand-in for the ad/attribution SDKs that the app registers with MessageSender (none is served
 * here). Like them it answers ON_CREATE (1) with AD_ON_CREATE (9), which the splash waits for;
 * every other message is only logged.
 */
package standin;

import android.content.Context;
import android.util.Log;

import java.util.Map;

import jp.co.obraria.android.lib.social.MessageHandler;
import jp.co.obraria.android.lib.social.MessageSender;

public class AdSdkHandler implements MessageHandler {
    private static final String TAG = "AdSdkStandIn";

    @Override
    public void handleMessage(Context context, int messageType, Map<String, String> params) {
        Log.i(TAG, "message " + messageType + " " + params);
        if (messageType == MessageSender.ON_CREATE) {
            MessageSender.getInstance().notifyHandlers(context, MessageSender.AD_ON_CREATE, null);
        }
    }
}
