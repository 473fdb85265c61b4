/*
 * Receiver contract for MessageSender broadcasts, each carrying a type code and string parameters.
 */
package jp.co.obraria.android.lib.social;

import android.content.Context;

import java.util.Map;

public interface MessageHandler {
	public void handleMessage(Context context, int messageType, Map<String, String> params);
}
