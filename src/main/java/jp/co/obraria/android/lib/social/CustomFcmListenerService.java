/*
 * Supplies two drawables from this app's resources, a push icon and the launcher icon, through the
 * two icon hooks of NotificationListenerService.
 */
package jp.co.obraria.android.lib.social;

import jp.co.obraria.android.lib.cylibrary.notification.NotificationListenerService;

public class CustomFcmListenerService extends NotificationListenerService {

    @Override
    protected int getSmallIcon() {
        return R.drawable.ic_push;
    }

    @Override
    protected int getLargeIcon() {
        return R.drawable.ic_launcher;
    }
}
