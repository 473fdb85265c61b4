package jp.co.obraria.app.android.lib.crypt;

import android.media.MediaPlayer;

/**
 * MediaPlayer handed out by the native decrypt loader (CYDecrypt#CYLoadMediaPlayFromEncryptedWithListenerNrd).
 */
public class CYDecMediaPlayer extends MediaPlayer {
	
}
