/*
 * Drives a push through WelteniaFirebaseMessagingService to a posted notification, then opens
 * WelteniaFCMUnityProxyActivity with that notification's saved intent. It checks that the proxy
 * records the push in the package-named preferences and hands over to UnityPlayerNativeActivity
 * before finishing. A second, plain launch of the proxy shows that the push data is cleared while
 * the hand-over to Unity still happens. The lib_fcm flag is written before the message arrives,
 * and the test then expects a notification to exist.
 */
package com.weltenia.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayerNativeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UnityProxyTest {

    @Test
    public void pushLaunchStoresParametersAndStartsUnity() {
        Context context = RuntimeEnvironment.getApplication();
        // Written with commit before the service runs. Notification 0 is read right after, so
        // get(0) would throw if none had been posted.
        context.getSharedPreferences("lib_fcm", Context.MODE_PRIVATE).edit()
                .putBoolean("lib_fcm_willSendNotification", true).commit();
        // The message carries "message" and "stage", but only the stage comes back below, as the
        // stored query "?stage=3".
        Robolectric.setupService(WelteniaFirebaseMessagingService.class).onMessageReceived(
                new RemoteMessage.Builder("ooq").addData("message", "New stage").addData("stage", "3").build());
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // in a Unity app the proxy is the activity the notification opens
        Intent tap = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent()
                .setClass(context, WelteniaFCMUnityProxyActivity.class);

        Activity proxy = Robolectric.buildActivity(WelteniaFCMUnityProxyActivity.class, tap).create().get();
        // Runs whatever the proxy posted to the main looper before the preferences and the started
        // activity are checked.
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // The expected 1 marks a push launch; the default 0 would mean nothing was written.
        assertEquals(1, sp.getInt("cylib_fcm_ispush", 0));
        assertEquals("?stage=3", sp.getString("cylib_fcm_data", null));
        assertEquals(UnityPlayerNativeActivity.class.getName(),
                shadowOf(proxy).getNextStartedActivity().getComponent().getClassName());
        assertTrue(proxy.isFinishing());

        // a plain launch clears the push data and still goes on to Unity (WelteniaFCMTransfer)
        Activity plain = Robolectric.buildActivity(WelteniaFCMUnityProxyActivity.class).create().get();
        // The same SharedPreferences object is reread, so this shows that the plain launch removed
        // the key rather than leaving the old "?stage=3".
        assertFalse(sp.contains("cylib_fcm_data"));
        assertEquals(UnityPlayerNativeActivity.class.getName(),
                shadowOf(plain).getNextStartedActivity().getComponent().getClassName());
        assertTrue(plain.isFinishing());
    }
}
