/*
 * Base64 helpers backed by Apache Commons Codec, and AES encryption that turns a key string
 * directly into key bytes and uses the provider's default transformation for "AES". The public
 * encrypt and decrypt catch every exception and return null instead.
 */
package net.calrizo.randomchat.android.util;

import android.annotation.SuppressLint;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesCrypto {

	private static String ALGORITHM = "AES";

	public static String base64Encode(byte[] bytes) throws Exception {
		byte[] base64bytes = org.apache.commons.codec.binary.Base64.encodeBase64(bytes);
		return new String(base64bytes);
	}

	private static Key makeKey(String key) throws Exception {
		// getBytes uses the platform default charset, and AES only accepts keys of 16, 24 or 32
		// bytes, so other lengths make cipher init fail and the public wrappers return null.
		return new SecretKeySpec(key.getBytes(), ALGORITHM);
	}

	public static byte[] encrypt(byte[] b, String key) {
		byte[] result = null;
		try {
			result = encryptBytes(b, key);
		} catch (Exception e) {
		}
		return result;
	}

	public static byte[] base64Decode(byte[] b) throws Exception {
		return org.apache.commons.codec.binary.Base64.decodeBase64(b);
	}

	public static byte[] decrypt(byte[] b, String key) {
		byte[] result = null;
		try {
			result = decryptBytes(b, key);
		} catch (Exception e) {
		}
		return result;
	}

	@SuppressLint("TrulyRandom")
	private static byte[] encryptBytes(byte[] bytes, String key)
			throws Exception {
		Key aesKey = makeKey(key);
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(Cipher.ENCRYPT_MODE, aesKey);
		return cipher.doFinal(bytes);
	}

	private static byte[] decryptBytes(byte[] bytes, String key)
			throws Exception {
		Key aesKey = makeKey(key);
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(Cipher.DECRYPT_MODE, aesKey);
		return cipher.doFinal(bytes);
	}
}
