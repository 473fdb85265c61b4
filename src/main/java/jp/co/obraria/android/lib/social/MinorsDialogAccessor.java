/*
 * Singleton that keeps one MinorsDialogManager for the activity last passed to getInstance, and
 * exposes its agreement state, its dialog and its report to the launcher server. A different
 * activity replaces the manager with a new one built from that activity's support fragment manager
 * and the configured dialog version. The showMinorDialog overloads chain from four listeners down
 * to one. Each overload sets its own listener when it is non-null before delegating, and the last
 * one calls show.
 */
package jp.co.obraria.android.lib.social;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import jp.co.obraria.android.lib.cylibrary.id.UserId;
import jp.co.obraria.android.minors.MinorSender;
import jp.co.obraria.android.minors.MinorsDialogListener;
import jp.co.obraria.android.support.v4.minors.MinorsDialogManager;
import jp.co.obraria.android.utils.AsyncHttpTask;

public class MinorsDialogAccessor {

    private static MinorsDialogAccessor self = new MinorsDialogAccessor();
    private MinorsDialogManager mMinorsDialog = null;
    private Context mContext = null;

    private MinorsDialogAccessor() {
    }
    
    public static MinorsDialogAccessor getInstance(FragmentActivity context) {
        // Identity comparison: the same activity keeps the current manager, and mContext keeps a
        // reference to the activity until another one replaces it.
        if(self.mContext != context) {
        	self.mMinorsDialog =  new MinorsDialogManager(context, Consts.getMinorsDialogVersion(),context.getSupportFragmentManager());
        	self.mContext = context;
        }
        return self;
    }

    public Boolean isAgreed() {
    	// Reads the agreement state from the manager built for the last activity given to
    	// getInstance.
    	return this.mMinorsDialog.isAgreement();
    }
    
    public void showMinorDialog(MinorsDialogListener.OnAgreeListener onAgreeListener) {
        // A null listener leaves whatever listener the manager already holds.
        if (onAgreeListener != null) {
            mMinorsDialog.setOnAgreeListener(onAgreeListener);
        }
        mMinorsDialog.show();
    }
    
    public void showMinorDialog(MinorsDialogListener.OnAgreeListener onAgreeListener, MinorsDialogListener.OnDeclineListener onDeclineListener) {
        if (onDeclineListener != null) {
            mMinorsDialog.setOnDeclineListener(onDeclineListener);
        }
        showMinorDialog(onAgreeListener);
    }
    
    public void showMinorDialog(MinorsDialogListener.OnAgreeListener onAgreeListener, MinorsDialogListener.OnDeclineListener onDeclineListener, MinorsDialogListener.OnCancelListener onCancelListener) {
        if (onCancelListener != null) {
            mMinorsDialog.setOnCancelListener(onCancelListener);
        }
        showMinorDialog(onAgreeListener, onDeclineListener);
    }
    
    public void showMinorDialog(MinorsDialogListener.OnAgreeListener onAgreeListener, MinorsDialogListener.OnDeclineListener onDeclineListener, MinorsDialogListener.OnCancelListener onCancelListener, MinorsDialogListener.OnDismissListener onDismissListener) {
        if (onDismissListener != null) {
            mMinorsDialog.setOnDismissListener(onDismissListener);
        }
        showMinorDialog(onAgreeListener, onDeclineListener, onCancelListener);
    }
    public void sendToCYLauncherServer() {
    	// Reports without a response callback.
    	sendToCYLauncherServer(null);
    }
    
    public void sendToCYLauncherServer(AsyncHttpTask.OnResponseReceive responseReceive) {
    	// Sends the current manager's state together with the app id of the stored context.
    	MinorSender.sendToCYLauncherServer(mContext, mMinorsDialog, UserId.getAppId(mContext), responseReceive);
    }

}
