/*
 * Encrypts bytes with AES in CBC mode with PKCS7 padding and returns unwrapped Base64 text, or
 * Base64-decodes, decrypts and reads the result as UTF-8. Each static call builds its key and IV
 * from the default-charset bytes of the given strings and gets a fresh Cipher, so the two methods
 * share no state. Caught crypto exceptions are logged through DLog and become a null return.
 */
package jp.co.obraria.android.lib.cylibrary.codec;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.co.obraria.android.lib.cylibrary.log.DLog;

/**
 * AES クラス
 * 
 * AES/CBC/PKCS7Padding による暗号化・復号化を提供します。
 */
public class Aes {

	/** ログ出力TAG */
	private static final String TAG = "CYLibrary.Aes";

	/**
	 * バイト列を暗号化し、Base64文字列で返します。
	 * 
	 * @param src 暗号化対象のバイト列
	 * @param key AESの鍵文字列
	 * @param iv 初期化ベクトル(IV)文字列
	 * @return Base64文字列。失敗時は null
	 */
	public static String encryptToBase64String(byte[] src, String key, String iv) {

		SecretKeySpec keySpec = null;
		IvParameterSpec ivSpec = null;
		
		// The key string's bytes must total 16, 24 or 32 for AES; any other length makes init
		// throw InvalidKeyException and the method return null.
		keySpec = new SecretKeySpec(key.getBytes(), "AES");
		// CBC needs a 16-byte IV; any other length makes init throw
		// InvalidAlgorithmParameterException.
		ivSpec = new IvParameterSpec(iv.getBytes());
		
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding"); 
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
			// PKCS7 adds 1 to 16 bytes, so output rounds up to the next whole block: a 20-byte src
			// becomes 32 bytes, which is 44 Base64 characters, and a 16-byte src also becomes 32.
			byte[] crypto = cipher.doFinal(src);
			// NO_WRAP keeps the Base64 text on a single line.
			return Base64.encodeToString(crypto, Base64.NO_WRAP);
		} catch (NoSuchAlgorithmException e) {
			DLog.e(TAG, "fail encrypt by NoSuchAlgorithmException", e);
		} catch (NoSuchPaddingException e) {
			DLog.e(TAG, "fail encrypt by NoSuchPaddingException", e);
		} catch (InvalidKeyException e) {
			DLog.e(TAG, "fail encrypt by InvalidKeyException", e);
		} catch (InvalidAlgorithmParameterException e) {
			DLog.e(TAG, "fail encrypt by InvalidAlgorithmParameterException", e);
		} catch (IllegalBlockSizeException e) {
			DLog.e(TAG, "fail encrypt by IllegalBlockSizeException", e);
		} catch (BadPaddingException e) {
			DLog.e(TAG, "fail encrypt by BadPaddingException", e);
		}

		return null;
	}

	/**
	 * Base64形式の暗号化済みデータを復号化します。
	 * 
	 * @param src Base64形式の暗号化済みデータ
	 * @param key AESの鍵文字列
	 * @param iv 初期化ベクトル(IV)文字列
	 * @return 復号化したUTF-8文字列。失敗時は null
	 */
	public static String decryptFromBase64String(byte[] src, String key, String iv) {

		// src holds Base64 characters as bytes; decoding runs before the try, so malformed Base64
		// throws IllegalArgumentException to the caller instead of returning null.
		byte[] b = Base64.decode(src, Base64.NO_WRAP);
		SecretKeySpec keySpec = null;
		IvParameterSpec ivSpec = null;

		keySpec = new SecretKeySpec(key.getBytes(), "AES");
		ivSpec = new IvParameterSpec(iv.getBytes());
		
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding"); 
			cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
			// Input whose length is not a multiple of 16 throws IllegalBlockSizeException; a wrong
			// key or IV usually surfaces as BadPaddingException.
			byte[] crypto = cipher.doFinal(b);

			// The plaintext is read as UTF-8, while key and IV use the default charset.
			return new String(crypto, "UTF-8");
		} catch (NoSuchAlgorithmException e) {
			DLog.e(TAG, "fail encrypt by NoSuchAlgorithmException", e);
		} catch (NoSuchPaddingException e) {
			DLog.e(TAG, "fail encrypt by NoSuchPaddingException", e);
		} catch (InvalidKeyException e) {
			DLog.e(TAG, "fail encrypt by InvalidKeyException", e);
		} catch (InvalidAlgorithmParameterException e) {
			DLog.e(TAG, "fail encrypt by InvalidAlgorithmParameterException", e);
		} catch (IllegalBlockSizeException e) {
			DLog.e(TAG, "fail encrypt by IllegalBlockSizeException", e);
		} catch (BadPaddingException e) {
			DLog.e(TAG, "fail encrypt by BadPaddingException", e);
		} catch (UnsupportedEncodingException e) {
			DLog.e(TAG, "fail encrypt by UnsupportedEncodingException", e);
		}

		return null;
	}
}
