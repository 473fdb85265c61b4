/*
 * Wraps a WelteniaAgreementDialog built from a Context, an agreement value and a URL, registers
 * itself as that dialog's dismiss hooker and relays each dismiss to the caller's DismissHooker.
 * Callers forward Activity onPause and onResume to it. isAgreeToTerm reads consent from the
 * lib_fcm preferences that NotificationUtilities fills when migrating from GCM.
 */
package jp.co.obraria.android.lib.cylibrary.notification;

import android.content.Context;
import android.content.SharedPreferences;

import com.weltenia.fcm.WelteniaAgreementDialog;
import com.weltenia.fcm.WelteniaDismissHooker;

public class PushAgreementDialog implements WelteniaDismissHooker {

    private WelteniaAgreementDialog mDialog = null;
    private DismissHooker mHandler = null;

    private PushAgreementDialog() {
    }

    /**
     * Pushの同意ダイアログを制御するクラス
     *
     * @param ctx
     * @param agreement
     * @param url
     * @param handler
     */
    public PushAgreementDialog(Context ctx, int agreement, String url, DismissHooker handler) {
        mDialog = new WelteniaAgreementDialog(ctx, agreement, url);
        mDialog.setDismissHooker(this);
        // handler must be non-null, since handleDismiss calls it without a check.
        mHandler = handler;
    }

    /**
     * 同意ダイアログを表示
     *
     * @return 表示した場合はtrue、表示しなかった場合はfalse
     */
    public boolean showAgreement() {
        // Shows the dialog only when the wrapped dialog's shouldShow returns true; the return
        // value tells the caller which case happened.
        if (mDialog.shouldShow()) {
            mDialog.showAgreement();
            return true;
        }

        return false;
    }

    /**
     * 同意済みかどうか
     *
     * @param context
     * @return 同意済みの場合はtrue
     */
    public boolean isAgreeToTerm(Context context) {
        // Reads the preferences directly, without using the dialog; returns false when the key was
        // never stored.
        SharedPreferences sharedPreferences = context.getSharedPreferences("lib_fcm", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("lib_fcm_willSendNotification", false);
    }

    /**
     * Activityのライフサイクルを検知して同意ダイアログの状態を維持する
     * 利用者はActivity#onPause()でこのメソッドを呼び出してください。
     */
    public void onPause() {
        mDialog.onPause();
    }

    /**
     * Activityのライフサイクルを検知して同意ダイアログの状態を維持する
     * 利用者はActivity#onResume()でこのメソッドを呼び出してください。
     */
    public void onResume() {
        mDialog.onResume();
    }


    /**
     * 同意ダイアログのフック
     */
    @Override
    public void handleDismiss() {
        mHandler.handleDismiss();
    }


    /**
     * このクラスを利用するクラスが実装しなくてはいけないフック
     */
    public interface DismissHooker {
        /**
         * 同意ダイアログが閉じられたことを通知する。
         */
        void handleDismiss();
    }
}
