/*
 * Receives the agreement dialog's close, except closes caused by onPause.
 */
package com.weltenia.fcm;

/**
 * 同意ダイアログが閉じられたことを受け取るフック
 */
public interface WelteniaDismissHooker {
	void handleDismiss();
}
