package jp.co.obraria.android.lib.cylibrary.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.google.firebase.messaging.RemoteMessage;
import com.weltenia.fcm.WelteniaFCMSettingActivity;
import com.weltenia.fcm.WelteniaFCMUtilities;

import jp.co.obraria.android.lib.social.CustomFcmListenerService;
import jp.co.obraria.android.lib.social.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    private static RemoteMessage message() {
        return new RemoteMessage.Builder("ooq").addData("message", "Stamina is full").addData("event", "12").build();
    }

    @Test
    public void consentedMessageIsNotifiedUntilTurnedOffInSettings() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        CustomFcmListenerService service = Robolectric.setupService(CustomFcmListenerService.class);

        // no consent yet: nothing is posted
        service.onMessageReceived(message());
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

        // the agreement dialog shows the EULA page, stores the consent and calls the hooker
        final boolean[] dismissed = {false};
        PushAgreementDialog agreement = new PushAgreementDialog(activity, 2, "file:///android_asset/eula.html",
                () -> dismissed[0] = true);
        assertTrue(agreement.showAgreement());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("file:///android_asset/eula.html",
                shadowOf((WebView) shadowOf(dialog).getView()).getLastLoadedUrl());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dismissed[0]);
        assertTrue(agreement.isAgreeToTerm(activity));
        assertFalse(agreement.showAgreement());
        // a new agreement version asks again
        assertTrue(new PushAgreementDialog(activity, 3, "file:///android_asset/eula.html", () -> { }).showAgreement());

        // a message is posted with the app's icon; its tap intent carries push=true and the parameters
        service.onMessageReceived(message());
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Stamina is full", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_push, n.getSmallIcon().getResId());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("?event=12", WelteniaFCMUtilities.parseParametersString(tap));
        // read once: a later resume with the same intent, or a plain launch, gives no parameters
        assertEquals("", WelteniaFCMUtilities.parseParametersString(tap));
        assertEquals("", WelteniaFCMUtilities.parseParametersString(new Intent()));

        // notifications turned off in the settings screen: nothing more is posted
        nm.cancelAll();
        WelteniaFCMUtilities.launchPerfActivity(activity);
        Intent settingsIntent = shadowOf(activity).getNextStartedActivity();
        Activity settings = Robolectric.buildActivity(WelteniaFCMSettingActivity.class, settingsIntent).setup().get();
        CheckBox notify = settings.getWindow().getDecorView().findViewWithTag("lib_fcm_willSendNotification");
        assertTrue(notify.isChecked());
        notify.performClick();
        service.onMessageReceived(message());
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }
}
