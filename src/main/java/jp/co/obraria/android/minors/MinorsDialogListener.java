/*
 * Namespace for four single-method callbacks that MinorsDialogManager's dialog fires; each is set
 * separately and any may be left null.
 */
package jp.co.obraria.android.minors;

/**
 * 未成年確認ダイアログの結果を受け取るリスナー
 */
public class MinorsDialogListener {

    /**
     * 成人、または保護者の同意がある未成年と答えたとき
     */
    public interface OnAgreeListener {
        void onAgree();
    }

    /**
     * 未成年で保護者の同意がないと答えたとき
     */
    public interface OnDeclineListener {
        void onDecline();
    }

    /**
     * 答えずにダイアログを閉じたとき (バックキーなど)
     */
    public interface OnCancelListener {
        void onCancel();
    }

    /**
     * ダイアログが閉じたとき (答えの有無にかかわらず)
     */
    public interface OnDismissListener {
        void onDismiss();
    }
}
