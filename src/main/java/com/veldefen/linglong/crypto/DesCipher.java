package com.veldefen.linglong.crypto;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Wraps the DES algorithm of Java.
 *
 */
public class DesCipher extends SecretKeyCipher {
	private static final String ALGORITHM = "DES";
	
	private KeyGenerator keyGenerator;
	private Cipher cipher;

	public DesCipher() {
		try {
			keyGenerator = KeyGenerator.getInstance(ALGORITHM);
			cipher = Cipher.getInstance(ALGORITHM);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public SecretKey generateKey() {
		return keyGenerator.generateKey();
	}

	@Override
	public String encryptString(SecretKey key, String plainText) {
		// since the algorithm always return encrypt result in byte array,
		// so we need a commonly agreed charset between encryption and decryption
		// to transform between byte array and string. GB18030 writes GB2312's characters with
		// GB2312's bytes and has bytes for every other character, emoji included.
		String commonlyUsedCharset = "GB18030";
        String encryptedText = null;
		try {
			byte[] encryptedBytes = encryptBytes(key, plainText.getBytes(commonlyUsedCharset));
			if (encryptedBytes != null) {
				encryptedText = Base64.encodeToString(encryptedBytes, Base64.DEFAULT);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        return encryptedText;
	}

	@Override
	public String decryptString(SecretKey key, String encryptedText) {
		// since the algorithm always return encrypt result in byte array,
		// so we need a commonly agreed charset between encryption and decryption
		// to transform between byte array and string.
		String commonlyUsedCharset = "GB18030";
		String plainText = null;
		try {
			byte encryptedBytes[] = Base64.decode(encryptedText, Base64.DEFAULT);
			byte decryptedBytes[] = decryptBytes(key, encryptedBytes);
			if (decryptedBytes != null) {
				plainText = new String(decryptedBytes, commonlyUsedCharset);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return plainText;
	}
	
	@Override
	public byte[] encryptBytes(SecretKey key, byte[] bytesPlainText)
	{
		try {
			// Set secret key
			cipher.init(Cipher.ENCRYPT_MODE, key);
			// Calc result
			byte cipherText[] = cipher.doFinal(bytesPlainText);
		
			return cipherText;
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	@Override
	public byte[] decryptBytes(SecretKey key, byte[] encryptedBytes)
	{
		try {
			// Set secret key
			cipher.init(Cipher.DECRYPT_MODE, key);
			// Calc result
			byte plainText[] = cipher.doFinal(encryptedBytes);
		
			return plainText;
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	@Override
	public String encodeKey(SecretKey key) {
        return key != null ? Base64.encodeToString(key.getEncoded(), Base64.DEFAULT) : null;
	}

	@Override
	public SecretKey decodeKey(String keyAsText) {
         byte[] keyBytes = Base64.decode(keyAsText, Base64.DEFAULT);
         return new SecretKeySpec(keyBytes, 0, keyBytes.length, ALGORITHM);
	}
}
