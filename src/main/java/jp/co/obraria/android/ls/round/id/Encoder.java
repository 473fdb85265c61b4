/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, using a key given as
 * text. The 16-byte IV is packed in front of the ciphertext and the whole is Base64-encoded. Http
 * uses encrypt for the request token, and AdvertisingIdentify uses decrypt on the stored Android
 * ID. getDummyRandom supplies the random p0 field of the query.
 */
package jp.co.obraria.android.ls.round.id;

import android.util.Base64;

import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.Cipher;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Encoder {

    public static final String CRYPT_SEED = "crypt_seed";
    private final String SECRET_KEY;
    private static final String ALGORITHM = "AES/CBC/PKCS5Padding";
    private static final int RANDOM_LENGTH= 20;

    public Encoder(String key) {
        // The key's getBytes() length must be 16, 24 or 32, or Cipher.init throws
        // InvalidKeyException.
        SECRET_KEY = key;
    }


    public String encrypt(String plain) throws Exception {

        // A new random IV on each call makes the output differ even for the same plaintext.
        byte[] randIV = getRandIv(CRYPT_SEED.getBytes());
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(
                SECRET_KEY.getBytes(), "AES"), new IvParameterSpec(randIV));

        // PKCS5 pads up to the next 16-byte block; for example, 10 plaintext bytes give 16
        // ciphertext bytes, 32 bytes with the IV, and 44 Base64 characters.
        byte[] encoded = cipher.doFinal(plain.getBytes());

        byte[] dataAndIV = new byte[randIV.length + encoded.length];
        System.arraycopy(randIV, 0, dataAndIV, 0, randIV.length);
        System.arraycopy(encoded, 0, dataAndIV, randIV.length, encoded.length);

        // Base64.DEFAULT inserts line breaks, which URLEncoder later encodes as %0A.
        return Base64.encodeToString(dataAndIV, Base64.DEFAULT);
    }

    public String decrypt(String masked) throws Exception {

        byte[] encryptData = Base64.decode(masked.getBytes(), Base64.DEFAULT);
        byte[] iv  = new byte[ 16 ];
        // Input that decodes to fewer than 16 bytes throws here; callers catch Exception.
        byte[] enc = new byte[ encryptData.length - iv.length ];

        System.arraycopy( encryptData, 0, iv, 0, iv.length );
        System.arraycopy( encryptData, iv.length, enc, 0, enc.length );

        IvParameterSpec ivParam = new IvParameterSpec( iv );
        Cipher cipher =  Cipher.getInstance( ALGORITHM );
        cipher.init( Cipher.DECRYPT_MODE, new SecretKeySpec(
                SECRET_KEY.getBytes(), "AES" ), ivParam );

        byte[] decrypt = cipher.doFinal( enc );

        return new String( decrypt );
    }

    private byte[] getRandIv(byte[] seed) throws Exception {

        byte[] iv = new byte[ 16 ];
        SecureRandom random = new SecureRandom();
        random.nextBytes(iv);

        return iv;
    }

    public String getDummyRandom() {
        Random random = new Random();
        int selRandNo = 0;
        String key[] = new String[] {
                "a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m",
                "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z",
                "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
                "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z",
                "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };

        StringBuffer sbRandom = new StringBuffer();
        sbRandom.append("dummyValue-");
        // The result is always 31 characters: the 11-character prefix plus 20 picks from the
        // 62-symbol alphabet.
        for(int i = 0;i < RANDOM_LENGTH; ++i) {
            selRandNo = random.nextInt(key.length);
            sbRandom.append(key[selRandNo]);
        }

        return sbRandom.toString();
    }

}
