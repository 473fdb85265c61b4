/*
 * Static Java entry points for a native crypto library: each public method forwards its arguments
 * to a private native method of matching name and returns the native result unchanged. The two
 * public-key methods first resolve a key file name to a local path through
 * CYCryptBase.checkLocalDir, copying the file from assets when needed. They return null instead of
 * calling native code when no path results. AESh results travel as CYEncParam objects, which the
 * decryptByAESh methods take back.
 */
package jp.co.obraria.app.android.lib.crypt;

import android.content.Context;

import jp.co.obraria.app.android.lib.crypt.exception.CYCryptException;

public class CYCrypt extends CYCryptBase {

	private static native String nCreateRandamString(int length);
	public static String createRandamString(int length) {
		return nCreateRandamString(length);
	}

	private static native byte[] nEncryptByAES(String salt, String iv, byte[] inData) throws CYCryptException;
	/**
	 * Public argument order is (data, salt, iv) while the native order is (salt, iv, data); salt
	 * and iv are both Strings, so swapping them by mistake still compiles.
	 */
	public static byte[] encryptByAES(byte[] inData, String salt, String iv) throws CYCryptException {
		return nEncryptByAES(salt, iv, inData);
	}

	private static native String nEncryptToBase64ByAES(String salt, String iv, byte[] inData) throws CYCryptException;
	public static String encryptToBase64StringByAES(byte[] inData, String salt, String iv) throws CYCryptException {
		return nEncryptToBase64ByAES(salt, iv, inData);
	}

	private static native CYEncParam nEncryptByAESh(byte[] inData, int keyLength) throws CYCryptException;
	public static CYEncParam encryptByAESh(String inData, int keyLength) throws CYCryptException {
		// getBytes() encodes with the platform default charset and throws NullPointerException
		// when inData is null.
		return nEncryptByAESh(inData.getBytes(), keyLength);
	}

	private static native CYEncParam nEncryptByAEShWithPublicKey(String keyPath, byte[] inData, int keyLength) throws CYCryptException;
	/**
	 * keyPath is a file name under the app's files directory; for example "pub.der" becomes
	 * "<filesDir>/pub.der" if present or copyable from assets/pk, otherwise the method returns
	 * null and nothing is encrypted.
	 */
	public static CYEncParam encryptStringByAEShtWithPublicKey(Context context, String keyPath, String inData, int keyLength) throws CYCryptException {
		String path = CYCryptBase.checkLocalDir(context, keyPath);
		CYEncParam param = null;
		if (path != null && !path.equals(""))
			param = nEncryptByAEShWithPublicKey(path, inData.getBytes(), keyLength);
		return param;
	}

	private static native String nEncryptByRSA(byte[] inData) throws CYCryptException;
	public static String encryptByRSA(byte[] inData) throws CYCryptException {
		return nEncryptByRSA(inData);
	}

	private static native String nEncryptByRSAWithPublicKey(String keyPath, byte[] inData) throws CYCryptException;
	/**
	 * A null result here means the key file was neither local nor copied from assets, not that
	 * encryption failed, which would surface as CYCryptException instead.
	 */
	public static String encryptByRSAtWithPublicKey(Context context, String keyPath, byte[] inData) throws CYCryptException {
		String path = CYCryptBase.checkLocalDir(context, keyPath);
		String encData = null;
		if (path != null && !path.equals(""))
			encData = nEncryptByRSAWithPublicKey(path, inData);
		return encData;
	}

	private static native String nDecryptToStringByAES(String salt, String iv, byte[] encryptedData) throws CYCryptException;
	public static String decryptToStringByAES(byte[] encryptedData, String salt, String iv) throws CYCryptException {
		return nDecryptToStringByAES(salt, iv, encryptedData);
	}

	private static native byte[] nDecryptByAES(String salt, String iv, byte[] encryptedData) throws CYCryptException;
	/**
	 * Delegates with a null iv, so the native code receives null for that argument.
	 */
	public static byte[] decryptByAES(byte[] encryptedData, String salt) throws CYCryptException {
		return decryptByAES(encryptedData, salt, null);
	}

	public static byte[] decryptByAES(byte[] encryptedData, String salt, String iv) throws CYCryptException {
		return nDecryptByAES(salt, iv, encryptedData);
	}

	private static native byte[] nDecryptFromBase64ByAES(String salt, String iv, byte[] encryptedData) throws CYCryptException;
	public static byte[] decryptFromBase64ByAES(byte[] encryptedData, String salt, String iv) throws CYCryptException {
		return nDecryptFromBase64ByAES(salt, iv, encryptedData);
	}

	private static native byte[] nDecryptFromFileByAES(String salt, String iv, String filePath) throws CYCryptException;
	public static byte[] decryptFromFileByAES(String filePath, String salt, String iv) throws CYCryptException {
		return nDecryptFromFileByAES(salt, iv, filePath);
	}

	private static native String nDecryptToStringByAESh(CYEncParam param) throws CYCryptException;
	/**
	 * Takes a CYEncParam as returned by encryptByAESh or its public-key variant and returns the
	 * decrypted text.
	 */
	public static String decryptToStringByAESh(CYEncParam param) throws CYCryptException {
		return nDecryptToStringByAESh(param);
	}

	private static native byte[] nDecryptByAESh(CYEncParam param) throws CYCryptException;
	public static byte[] decryptByAESh(CYEncParam param) throws CYCryptException {
		return nDecryptByAESh(param);
	}

	private static native byte[] nDecryptByRSA(String inData) throws CYCryptException;
	public static byte[] decryptByRSA(String inData) throws CYCryptException {
		return nDecryptByRSA(inData);
	}

	private static native byte[] nDecryptByRSAWithPublicKey(String keyPath, String inData) throws CYCryptException;
}
