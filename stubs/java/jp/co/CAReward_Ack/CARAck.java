/*
 * Stand-in for the CAReward SDK's acknowledgement service (no jar to be had): started with the
 * app's reward settings (appkey, cid, pid, mcwait, nor, tks, cpi, i4sa) to tell the reward server
 * of the install. Here nothing is sent: the settings are written to the Android log (tag
 * "CAReward") and the service stops.
 */
package jp.co.CAReward_Ack;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

public class CARAck extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras != null) {
            StringBuilder settings = new StringBuilder();
            for (String key : extras.keySet()) {
                settings.append(' ').append(key).append('=').append(extras.get(key));
            }
            Log.i("CAReward", "ack" + settings);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
