/*
 * Follows push notifications through the app: the token registered with the push server when the
 * game screen starts, consent carried over from the GCM preferences with the old registration ID
 * dropped, the consent dialog that gates posting, a received message turned into a notification
 * whose tap reopens the game screen on the push link, and the settings switch that stops posting.
 * Registration is checked on the requests GameServer received, read as form bodies; the token is
 * read from the lib_fcm preferences. Messages are fed straight into
 * CustomFcmListenerService.onMessageReceived, with the same two data fields each time.
 */
package jp.co.obraria.android.lib.social;

import static jp.co.obraria.android.lib.social.GameScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.google.firebase.messaging.RemoteMessage;
import com.weltenia.fcm.WelteniaFCMSettingActivity;

import java.util.List;

import jp.co.obraria.android.lib.cylibrary.id.UserId;
import jp.co.obraria.android.lib.cylibrary.notification.NotificationUtilities;
import jp.co.obraria.android.lib.cylibrary.notification.PushAgreementDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.GameServer;

/** Push notifications as the app joins them: token at the game screen's start, message, tap, settings. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    /**
     * A local asset URL the agreement dialog shows in its WebView; the test only checks that it is
     * the page loaded.
     */
    private static final String EULA = "file:///android_asset/eula.html";

    private static RemoteMessage message() {
        // message is the notification text; event comes back as the push link's query parameter
        // when the notification is tapped.
        return new RemoteMessage.Builder("ooq").addData("message", "Stamina is full").addData("event", "12").build();
    }

    private static List<Notification> posted(Context context) {
        // Robolectric's NotificationManager shadow keeps every posted notification, so an empty
        // list means nothing was posted.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The registration the push server (set in settings.xml) received with this token, or null. */
    private static Uri registered(String token) throws Exception {
        for (GameServer.Request r : GameScreen.server().received()) {
            // The body is a form-encoded string; prefixing ? lets Uri.parse read it as a query, so
            // getQueryParameter decodes each field.
            Uri form = Uri.parse("?" + r.body);
            // A request counts only if it went to the register path and carries this exact token.
            if ("/api/fcm/register.php".equals(r.path) && token.equals(form.getQueryParameter("registration_id"))) {
                return form;
            }
        }
        // Callers either assertNotNull the result or read from it directly, where null fails the
        // test with an exception.
        return null;
    }

    private static String localToken(Context context) {
        // Empty until a token is stored, which the tests wait on before looking for its
        // registration.
        return context.getSharedPreferences("lib_fcm", Context.MODE_PRIVATE).getString("lib_fcm_registration_ID", "");
    }

    @Test
    public void gameScreenStartRegistersTheToken() throws Exception {
        // A bare Intent with no extras or data: registration is expected on a plain start of the
        // game screen.
        MainActivity main = GameScreen.launch(new Intent()).get();
        waitFor(() -> !localToken(main).isEmpty());

        Uri form = registered(localToken(main));
        assertEquals(UserId.getAppId(main), form.getQueryParameter("app_id"));
        // Both app_id and uuid carry the app id from UserId; device_id carries the device id.
        assertEquals(UserId.getAppId(main), form.getQueryParameter("uuid"));
        assertEquals(UserId.getDeviceID(main), form.getQueryParameter("device_id"));
        assertEquals(main.getPackageName(), form.getQueryParameter("package_name"));
    }

    @Test
    public void appComingFromGcmKeepsItsConsentAndDropsTheOldRegistration() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Seeds the old lib_gcm preferences: agreement version 1, notifications on, and a
        // registration ID.
        context.getSharedPreferences("lib_gcm", Context.MODE_PRIVATE).edit()
                .putInt("lib_gcm_agreement_version", 1).putBoolean("lib_gcm_willSendNotification", true)
                .putString("lib_gcm_registration_ID", "old-gcm-id").commit();
        // as Consts.onCreate does at the app's start
        NotificationUtilities.takeOverSettingsFromGcmToFcm(context);
        // takeOverSettingsFromGcmToFcm copies the notifications-on flag into lib_fcm.
        assertTrue(context.getSharedPreferences("lib_fcm", Context.MODE_PRIVATE).getBoolean("lib_fcm_willSendNotification", false));

        MainActivity main = GameScreen.launch(new Intent()).get();
        waitFor(() -> !localToken(main).isEmpty());
        // Once the new token is stored, the old registration ID is gone from lib_gcm and the new
        // token has been registered with the server.
        assertFalse(context.getSharedPreferences("lib_gcm", Context.MODE_PRIVATE).contains("lib_gcm_registration_ID"));
        assertNotNull(registered(localToken(main)));
    }

    @Test
    public void oldRegistrationIsDroppedWithAnApplicationContextToo() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The result is discarded; the server is obtained ahead of the registration it must
        // receive.
        GameScreen.server();
        context.getSharedPreferences("lib_gcm", Context.MODE_PRIVATE).edit()
                .putString("lib_gcm_registration_ID", "old-gcm-id").commit();
        // Here the notification setup runs on the Application context instead of an activity, and
        // a token must still be stored and registered.
        NotificationUtilities.initAndRunNotification(context);
        waitFor(() -> !localToken(context).isEmpty());
        assertNotNull(registered(localToken(context)));
    }

    @Test
    public void messageIsNotifiedAndItsTapLoadsThePushLink() throws Exception {
        MainActivity main = GameScreen.launch(new Intent()).get();
        CustomFcmListenerService service = Robolectric.setupService(CustomFcmListenerService.class);

        // no consent yet: nothing is posted
        service.onMessageReceived(message());
        // Without consent the service posts nothing for the message.
        assertTrue(posted(main).isEmpty());

        // the agreement dialog shows the EULA page, stores the consent and calls the hooker
        final boolean[] dismissed = {false};
        // Agreement version 2; the last argument runs after the user accepts and is recorded in a
        // one-element array so the lambda can write it.
        PushAgreementDialog agreement = new PushAgreementDialog(main, 2, EULA, () -> dismissed[0] = true);
        assertTrue(agreement.showAgreement());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(EULA, shadowOf((WebView) shadowOf(dialog).getView()).getLastLoadedUrl());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs anything the click posted to the main looper before the callback and the
        // stored consent are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dismissed[0]);
        // With version 2 accepted, showAgreement returns false and shows nothing.
        assertFalse(agreement.showAgreement());
        // a new agreement version asks again
        assertTrue(new PushAgreementDialog(main, 3, EULA, () -> { }).showAgreement());

        service.onMessageReceived(message());
        Notification n = posted(main).get(0);
        assertEquals("Stamina is full", n.extras.getString(Notification.EXTRA_TEXT));
        // The small icon must be the app's ic_push drawable.
        assertEquals(R.drawable.ic_push, n.getSmallIcon().getResId());

        // the tap opens the game screen, which loads the push link with the message's parameters
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        // The content intent is a PendingIntent whose saved intent targets MainActivity.
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        ActivityController<MainActivity> opened = GameScreen.launch(tap);
        WebView web = GameScreen.webView(opened.get());
        // The event data field becomes the query, so event=12 is appended to Consts.PUSH_LINK.
        assertEquals(Consts.PUSH_LINK + "?event=12", shadowOf(web).getLastLoadedUrl());

        // read once: coming back to the screen does not load it again
        web.loadUrl("about:blank");
        // Pausing and resuming runs the screen's resume path again; the push link must not load a
        // second time, so about:blank stays last.
        opened.pause().resume();
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void notificationsTurnedOffInTheSettingsFromTheGameScreenPostNothing() throws Exception {
        MainActivity main = GameScreen.launch(new Intent()).get();
        // Notifications start switched on, so the checkbox opens checked.
        main.getSharedPreferences("lib_fcm", Context.MODE_PRIVATE).edit()
                .putBoolean("lib_fcm_willSendNotification", true).commit();

        // the game page's push-settings link
        WebView web = GameScreen.webView(main);
        // func=push is claimed by the client and opens the FCM settings activity.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "application://?func=push"));
        Intent settingsIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(WelteniaFCMSettingActivity.class.getName(), settingsIntent.getComponent().getClassName());
        Activity settings = Robolectric.buildActivity(WelteniaFCMSettingActivity.class, settingsIntent).setup().get();
        // The checkbox carries the preference key as its tag, and its checked state matches the
        // stored true value.
        CheckBox notify = settings.getWindow().getDecorView().findViewWithTag("lib_fcm_willSendNotification");
        assertTrue(notify.isChecked());
        // Clicking unchecks it and switches notifications off, so the message that follows posts
        // nothing.
        notify.performClick();

        Robolectric.setupService(CustomFcmListenerService.class).onMessageReceived(message());
        assertTrue(posted(main).isEmpty());
    }
}
