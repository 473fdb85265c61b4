/*
 * Encrypts and decrypts byte arrays with AES in CBC mode. Before each call, the caller's key and
 * IV strings are turned into byte arrays through AESUtility. Each method builds its own Cipher, so
 * no cipher state is shared between calls or threads.
 */
package com.weltenia.track.aes;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES
{
  /**
   * Length passed to AESUtility when building the key bytes; a 32-byte AES key selects AES-256.
   */
  private static final int KEY_SIZE = 32;
  /**
   * Matches the 16-byte AES block size, which CBC requires for the IV.
   */
  private static final int IV_SIZE = 16;

  public static byte[] encrypt(byte[] body, String secretKey, String iv) throws NoSuchAlgorithmException, 
                                                                                NoSuchPaddingException, 
                                                                                InvalidKeyException, 
                                                                                InvalidAlgorithmParameterException, 
                                                                                IllegalBlockSizeException, 
                                                                                BadPaddingException 
  {
    Cipher cipher = null;

    SecretKeySpec secretKeySpec = new SecretKeySpec(AESUtility.paddingStringWithZerotoByte (secretKey, KEY_SIZE), "AES");
    IvParameterSpec ivSpec = new IvParameterSpec(AESUtility.paddingStringWithZerotoByte(iv, IV_SIZE));

    cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
    cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivSpec);
    // With PKCS#7 padding the output is always a whole number of 16-byte blocks: a 20-byte body
    // gives 32 bytes, and a 16-byte body also gives 32 because a full padding block is added.
    byte[] cipheredBytes = cipher.doFinal(body);
    
    return cipheredBytes;
  }
  
  public static byte[] decrypt(byte[] ciphertext, String secretKey, String iv) throws NoSuchAlgorithmException, 
                                                                                      NoSuchPaddingException, 
                                                                                      InvalidKeyException, 
                                                                                      InvalidAlgorithmParameterException, 
                                                                                      IllegalBlockSizeException,
                                                                                      BadPaddingException 
  {
    Cipher cipher = null;
    
    // The key and IV must come from the same strings used to encrypt, or the padding check in
    // doFinal will normally fail.
    SecretKeySpec secretKeySpec = new SecretKeySpec(AESUtility.paddingStringWithZerotoByte (secretKey, KEY_SIZE), "AES");
    IvParameterSpec ivSpec = new IvParameterSpec(AESUtility.paddingStringWithZerotoByte(iv, IV_SIZE));
    
    cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
    cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivSpec);
    // Throws IllegalBlockSizeException when the ciphertext length is not a multiple of 16, and
    // BadPaddingException when the trailing padding bytes are invalid.
    byte[] decryptedBytes = cipher.doFinal(ciphertext);
    
    return decryptedBytes;
  }
}
