/*
 * Hands out one random ID per installation and keeps it encrypted in SharedPreferences.
 * getWelteniaAID reads the stored Base64 value and decrypts it with a Cipher from cipher(). When
 * nothing is stored, it makes a UUID, encrypts it and saves it. Both directions use the key and IV
 * strings from the same WelteniaAIDConst, so these must not change between calls.
 */
package com.weltenia.aid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * アプリケーション共通ID(AID)
 * 初回にUUIDを生成し、AESで暗号化してWelteniaAIDConstが指定するPreferencesに保存する。
 * 2回目以降は保存値を復号して返すので、インストール中は同じIDが返る。
 */
public class WelteniaAID {

	/**
	 * A UUID string is 36 ASCII bytes, so PKCS5 padding takes it to 48 bytes (three AES blocks)
	 * before Base64.
	 */
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final String CHARSET = "UTF-8";

	/**
	 * Synchronized so that two threads on a first call cannot each store a different UUID.
	 */
	public static synchronized String getWelteniaAID(Context context, WelteniaAIDConst aidConst)
			throws NoSuchPaddingException, InvalidAlgorithmParameterException, NoSuchAlgorithmException,
			IllegalBlockSizeException, BadPaddingException, InvalidKeyException, UnsupportedEncodingException {
		SharedPreferences sp = context.getSharedPreferences(aidConst.AID, Context.MODE_PRIVATE);
		String stored = sp.getString(aidConst.AID_CHARA, null);
		if (stored != null) {
			// NO_WRAP here must match the flag used when the value was encoded.
			byte[] plain = cipher(Cipher.DECRYPT_MODE, aidConst).doFinal(Base64.decode(stored, Base64.NO_WRAP));
			return new String(plain, CHARSET);
		}
		String aid = UUID.randomUUID().toString();
		byte[] crypted = cipher(Cipher.ENCRYPT_MODE, aidConst).doFinal(aid.getBytes(CHARSET));
		// commit: the id must be on disk before anyone sends it
		sp.edit().putString(aidConst.AID_CHARA, Base64.encodeToString(crypted, Base64.NO_WRAP)).commit();
		return aid;
	}

	private static Cipher cipher(int mode, WelteniaAIDConst aidConst)
			throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException,
			InvalidAlgorithmParameterException, UnsupportedEncodingException {
		// A fresh Cipher is built per call because the mode differs and Cipher instances hold
		// state.
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		// AES needs the key bytes to be 16, 24 or 32 long and the IV 16, else init throws
		// InvalidKeyException or InvalidAlgorithmParameterException.
		cipher.init(mode, new SecretKeySpec(aidConst.AID_AES_KEY.getBytes(CHARSET), "AES"),
				new IvParameterSpec(aidConst.AID_AES_IV.getBytes(CHARSET)));
		return cipher;
	}
}
