/*
 * Stand-in for the CAReward SDK's install-referrer receiver (no jar to be had): keeps the
 * "referrer" of the Play store's INSTALL_REFERRER broadcast for the reward acknowledgement, in the
 * prefs file "CAReward" under "referrer". Nothing is sent.
 */
package jp.co.CAReward_Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CARReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (!"com.android.vending.INSTALL_REFERRER".equals(intent.getAction()) || referrer == null) {
            return;
        }
        context.getSharedPreferences("CAReward", Context.MODE_PRIVATE).edit().putString("referrer", referrer).commit();
        Log.i("CAReward", "install referrer " + referrer);
    }
}
