/*
 * Encrypts request payloads: one shared instance takes a string, encrypts its UTF-8 bytes with a
 * fixed key and IV, and returns single-line Base64 text that fits in a form field.
 */
package com.solletia.kuaiwan.suanming.personal;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The request protocol's encoding: AES/CBC/PKCS5Padding, Base64 without line breaks
 */
public class AESOperator {

	/**
	 * Sixteen ASCII characters give a 16-byte key, which selects AES-128; the IV is also 16 bytes,
	 * the AES block size.
	 */
	private static final String KEY = "suanmingkuaiwan1";
	private static final String IV = "1234567890abcdef";
	private static final AESOperator instance = new AESOperator();

	public static AESOperator getInstance() {
		return instance;
	}

	public String encrypt(String data) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes("US-ASCII"), "AES"),
					new IvParameterSpec(IV.getBytes("US-ASCII")));
			return Base64.encodeToString(cipher.doFinal(data.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			// Any cipher or encoding failure surfaces as an unchecked RuntimeException; the
			// callers here catch Exception around it.
			throw new RuntimeException(e);
		}
	}
}
