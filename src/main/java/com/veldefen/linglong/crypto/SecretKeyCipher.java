/*
 * Abstract contract for symmetric encryption under one SecretKey: it encrypts and decrypts both
 * text and raw bytes, creates new keys, and turns a key into text and back so it can be kept as a
 * string.
 */
package com.veldefen.linglong.crypto;

import javax.crypto.SecretKey;

/**
 * Cipher working with a single secret key.
 */
public abstract class SecretKeyCipher {

	public abstract String encryptString(SecretKey key, String plainText);
	public abstract String decryptString(SecretKey key, String encryptedText);
	
	public abstract byte[] encryptBytes(SecretKey key, byte[] plainBytes);
	public abstract byte[] decryptBytes(SecretKey key, byte[] encryptedBytes);
	
	public abstract SecretKey generateKey();
	
	public abstract String encodeKey(SecretKey key);
	public abstract SecretKey decodeKey(String keyAsText);
}
