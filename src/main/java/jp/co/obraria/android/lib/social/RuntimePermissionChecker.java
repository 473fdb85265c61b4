/*
 * Helpers that report or request run-time permissions and treat devices before Android M as
 * already granted.
 */
package jp.co.obraria.android.lib.social;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Run-time permission helpers. The answer to requestPermission comes back through the
 * activity's onRequestPermissionsResult.
 */
public class RuntimePermissionChecker {

    public static boolean hasSelfPermission(Context context, String permission) {
        // Before M, permissions are granted at install time, so any permission counts as held.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(Activity activity, int requestCode, String... permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // A new int array is all zeros, and 0 is PERMISSION_GRANTED, so the callback reports
            // every permission as granted, synchronously, before this method returns.
            int[] granted = new int[permissions.length];
            activity.onRequestPermissionsResult(requestCode, permissions, granted);
            return;
        }
        activity.requestPermissions(permissions, requestCode);
    }
}
