/*
 * Declares what a public/private key cipher must supply: encrypting and decrypting strings and
 * bytes with a given key, generating a key pair, and converting each half of a key pair to text
 * and back.
 */
package com.veldefen.linglong.crypto;

import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * Cipher working with a public/private key pair.
 */
public abstract class KeyCipher {

	public abstract String encryptString(Key key, String plainText);
	public abstract String decryptString(Key key, String encryptedText);
	
	public abstract byte[] encryptBytes(Key key, byte[] plainBytes);
	public abstract byte[] decryptBytes(Key key, byte[] encryptedBytes);
	
	public abstract KeyPair generateKeyPair();
	
	public abstract String encodePrivateKey(Key privateKey);
	public abstract String encodePublicKey(Key publicKey);
	
	public abstract PrivateKey decodePrivateKey(String privateKeyAsText);
	public abstract PublicKey decodePublicKey(String publicKeyAsText);
}
