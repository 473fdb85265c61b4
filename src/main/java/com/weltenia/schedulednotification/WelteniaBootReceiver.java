/*
 * On any received broadcast, points Utils at the given context, which enables its debug logging if
 * the app is debuggable, and calls WelteniaAlarmStore.getInstance, discarding the result.
 */
package com.weltenia.schedulednotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * ブートリーシーバ
 *
 */
public class WelteniaBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Utils.setContext(context);
        Utils.d("BootReceiver.onReceive");
        WelteniaAlarmStore.getInstance(context);
    }
}
