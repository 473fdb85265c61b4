/*
 * Instance-level native entry points that build MediaPlayer or CYDecMediaPlayer objects from a
 * path, with variants taking a key or an OnPreparedListener, plus one removal call; creating an
 * instance loads the native library through CYCryptBase.
 */
package jp.co.obraria.app.android.lib.crypt;

import android.media.MediaPlayer;

public class CYDecrypt extends CYCryptBase {

	public native MediaPlayer CYLoadMediaPlay(String path);
	public native MediaPlayer CYLoadMediaPlayFromEncrypted(String path);
	public native MediaPlayer CYLoadMediaPlayFromEncryptedWithKey(String path, String key);
	public native MediaPlayer CYLoadMediaPlayFromEncryptedWithListener(String path, MediaPlayer.OnPreparedListener listener);
	public native CYDecMediaPlayer CYLoadMediaPlayFromEncryptedWithListenerNrd(String path, MediaPlayer.OnPreparedListener listener);
	public native void CYLoadMediaPlayRemove(String path);
}
