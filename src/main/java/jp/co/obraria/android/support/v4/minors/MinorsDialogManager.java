/*
 * Asks once per version whether the user is a minor and, if so, whether a guardian consents, and
 * keeps one int answer per version in SharedPreferences. The manager owns the preferences access
 * and the four listeners; MinorsDialogFragment shows the question and holds a back reference,
 * mManager, that is not saved with the fragment. Answering writes the answer, dismisses the
 * dialog, then calls the agree or decline listener. After activity recreation, a new manager must
 * be constructed on the same FragmentManager so the restored fragment reports to it; otherwise the
 * answer is still saved but no listener fires.
 */
package jp.co.obraria.android.support.v4.minors;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import jp.co.obraria.android.minors.MinorsDialogListener;

/**
 * 未成年確認ダイアログ (support v4 / androidx の FragmentManager で表示する)
 *
 * 未成年かどうか、未成年なら保護者の同意があるかを尋ね、答えをバージョンごとに保存する。
 * 成人、または保護者の同意がある未成年と答えた場合は同意済み (isAgreement() が true)。
 * バージョンを上げると、もう一度尋ねる。
 */
public class MinorsDialogManager {

    /** 答えを保存するプリファレンス */
    public static final String PREFS_NAME = "lib_minors";
    /**
     * Key is the prefix plus the version, e.g. version 3 reads "lib_minors_answer_v3". Older
     * versions' keys stay in the file but are never read, so a new version starts at ANSWER_NONE.
     */
    private static final String KEY_ANSWER_PREFIX = "lib_minors_answer_v";

    /** 未回答 */
    public static final int ANSWER_NONE = 0;
    /** 成人 */
    public static final int ANSWER_ADULT = 1;
    /** 未成年で保護者の同意あり */
    public static final int ANSWER_MINOR_AGREED = 2;
    /** 未成年で保護者の同意なし */
    public static final int ANSWER_MINOR_DECLINED = 3;

    /**
     * The same tag is used to detect a showing dialog in show() and to reattach a restored one in
     * the constructor.
     */
    static final String FRAGMENT_TAG = "jp.co.obraria.android.minors.MinorsDialog";

    private final Context mContext;
    private final int mVersion;
    private final FragmentManager mFragmentManager;

    private MinorsDialogListener.OnAgreeListener mOnAgreeListener;
    private MinorsDialogListener.OnDeclineListener mOnDeclineListener;
    private MinorsDialogListener.OnCancelListener mOnCancelListener;
    private MinorsDialogListener.OnDismissListener mOnDismissListener;

    public MinorsDialogManager(Context context, int version, FragmentManager fragmentManager) {
        // Only the preferences are read through this context, so it falls back to the given
        // context when there is no application context.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mVersion = version;
        mFragmentManager = fragmentManager;

        // 画面の再生成で残ったダイアログがあれば、このマネージャに結果を返させる
        Fragment shown = fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        // instanceof is false for null, so when no dialog is showing nothing is attached.
        if (shown instanceof MinorsDialogFragment) {
            ((MinorsDialogFragment) shown).mManager = this;
        }
    }

    /**
     * 現在のバージョンで同意済みかどうか
     *
     * @return 成人、または保護者の同意がある未成年と答えていれば true
     */
    public boolean isAgreement() {
        // ANSWER_NONE and ANSWER_MINOR_DECLINED both give false.
        int answer = getAnswer();
        return answer == ANSWER_ADULT || answer == ANSWER_MINOR_AGREED;
    }

    /**
     * 現在のバージョンで保存された答え (ANSWER_*)
     */
    public int getAnswer() {
        // Reads the preferences on every call, so an answer committed by the fragment is seen
        // immediately.
        return readAnswer(mContext, mVersion);
    }

    public int getVersion() {
        return mVersion;
    }

    /**
     * ダイアログを表示する。表示中なら何もしない。
     */
    public void show() {
        // Any fragment with the tag, including one restored after recreation, blocks a second
        // dialog. show() does not check for an existing answer; callers decide that with getAnswer
        // or isAgreement.
        Fragment shown = mFragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if (shown != null) {
            return;
        }
        MinorsDialogFragment fragment = MinorsDialogFragment.newInstance(mVersion);
        fragment.mManager = this;
        fragment.show(mFragmentManager, FRAGMENT_TAG);
    }

    public void setOnAgreeListener(MinorsDialogListener.OnAgreeListener listener) {
        mOnAgreeListener = listener;
    }

    public void setOnDeclineListener(MinorsDialogListener.OnDeclineListener listener) {
        mOnDeclineListener = listener;
    }

    public void setOnCancelListener(MinorsDialogListener.OnCancelListener listener) {
        mOnCancelListener = listener;
    }

    public void setOnDismissListener(MinorsDialogListener.OnDismissListener listener) {
        mOnDismissListener = listener;
    }

    static int readAnswer(Context context, int version) {
        return prefs(context).getInt(KEY_ANSWER_PREFIX + version, ANSWER_NONE);
    }

    /**
     * commit writes synchronously, so a getAnswer from a listener called right after sees the new
     * value.
     */
    static void writeAnswer(Context context, int version, int answer) {
        prefs(context).edit().putInt(KEY_ANSWER_PREFIX + version, answer).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 年齢と保護者の同意を尋ねるダイアログ
     */
    public static class MinorsDialogFragment extends DialogFragment {

        /**
         * The version travels in the arguments so it survives recreation, unlike mManager.
         */
        private static final String ARG_VERSION = "version";
        private static final String STATE_STEP = "step";

        static final String TITLE = "Age confirmation";
        static final String MESSAGE_AGE = "Are you under 18 years old?";
        static final String BUTTON_ADULT = "No, 18 or over";
        static final String BUTTON_MINOR = "Yes, under 18";
        static final String MESSAGE_GUARDIAN = "Purchases by minors need the consent of a parent or guardian. Do you have it?";
        static final String BUTTON_GUARDIAN_AGREED = "Yes, I have consent";
        static final String BUTTON_GUARDIAN_DECLINED = "No";

        private static final int STEP_AGE = 0;
        private static final int STEP_GUARDIAN = 1;

        /**
         * Not saved with the fragment: after recreation it is null until a new manager's
         * constructor sets it.
         */
        MinorsDialogManager mManager;
        /**
         * Saved in onSaveInstanceState and restored in onCreateDialog, so a rotation during the
         * guardian question reopens on that question.
         */
        private int mStep = STEP_AGE;

        static MinorsDialogFragment newInstance(int version) {
            MinorsDialogFragment fragment = new MinorsDialogFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_VERSION, version);
            fragment.setArguments(args);
            return fragment;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (savedInstanceState != null) {
                mStep = savedInstanceState.getInt(STATE_STEP, STEP_AGE);
            }
            // Message and button labels are chosen from mStep, so a restored dialog can open
            // directly on the guardian question.
            final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(TITLE)
                    .setMessage(mStep == STEP_AGE ? MESSAGE_AGE : MESSAGE_GUARDIAN)
                    .setPositiveButton(mStep == STEP_AGE ? BUTTON_ADULT : BUTTON_GUARDIAN_AGREED, null)
                    .setNegativeButton(mStep == STEP_AGE ? BUTTON_MINOR : BUTTON_GUARDIAN_DECLINED, null)
                    .create();
            // Touching outside does nothing, but the back key still cancels, which reaches
            // onCancel and then onDismiss.
            dialog.setCanceledOnTouchOutside(false);
            // ボタンで閉じずに二問目へ進めるよう、表示後にクリック処理を差し替える
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    // Positive means adult on the first question and consent on the second; mStep
                    // is read at click time, not when the listener is set.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            answer(mStep == STEP_AGE ? ANSWER_ADULT : ANSWER_MINOR_AGREED);
                        }
                    });
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The first "minor" reply only switches the text in place and saves
                            // nothing. Cancelling at the guardian question therefore leaves
                            // ANSWER_NONE.
                            if (mStep == STEP_AGE) {
                                mStep = STEP_GUARDIAN;
                                dialog.setMessage(MESSAGE_GUARDIAN);
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(BUTTON_GUARDIAN_AGREED);
                                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText(BUTTON_GUARDIAN_DECLINED);
                            } else {
                                answer(ANSWER_MINOR_DECLINED);
                            }
                        }
                    });
                }
            });
            return dialog;
        }

        @Override
        public void onSaveInstanceState(@NonNull Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putInt(STATE_STEP, mStep);
        }

        /**
         * The answer is saved before dismissing, so it is stored even when no manager is attached.
         * ADULT and MINOR_AGREED both go to onAgree.
         */
        private void answer(int answer) {
            // The version comes from the arguments rather than the manager, so it is the one the
            // dialog was created for.
            writeAnswer(getActivity(), getArguments().getInt(ARG_VERSION), answer);
            MinorsDialogManager manager = mManager;
            dismiss();
            if (manager == null) {
                return;
            }
            if (answer == ANSWER_MINOR_DECLINED) {
                if (manager.mOnDeclineListener != null) {
                    manager.mOnDeclineListener.onDecline();
                }
            } else if (manager.mOnAgreeListener != null) {
                manager.mOnAgreeListener.onAgree();
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Fires only for cancellation such as the back key. The onDismiss below fires for
            // every close, including answered ones.
            super.onCancel(dialog);
            if (mManager != null && mManager.mOnCancelListener != null) {
                mManager.mOnCancelListener.onCancel();
            }
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            if (mManager != null && mManager.mOnDismissListener != null) {
                mManager.mOnDismissListener.onDismiss();
            }
        }
    }
}
