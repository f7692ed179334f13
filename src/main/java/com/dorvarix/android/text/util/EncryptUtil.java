/*
 * Encrypts and decrypts strings and streams with AES, and also provides an uppercase-hex MD5
 * helper. Every cipher method derives its key from the MD5 digest of the UTF-8 passphrase bytes.
 * The string forms use URL-safe Base64, so encrypt and decryptToByte invert each other when given
 * the same key. getEncryptContent chains MD5 and encrypt using FLIPAPP_KEY.
 */
package com.dorvarix.android.text.util;

import android.annotation.SuppressLint;
import android.util.Base64;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

public final class EncryptUtil {
	static final String ENCODING = "UTF-8";
	static final String ALGORITHM = "AES";
	static final String FLIPAPP_KEY = "FLIPAPP_KEY_PLACEHOLDER";
	static final String ALGORITHM_HASH = "MD5";

	public static String encrypt(String text, String key) throws Exception {
		byte[] b = key.getBytes(ENCODING);
        MessageDigest md = MessageDigest.getInstance(ALGORITHM_HASH);
        // MD5 yields 16 bytes, which SecretKeySpec accepts as a 128-bit AES key.
        byte[] digest = md.digest(b);

        final SecretKeySpec secretKey = new SecretKeySpec(digest, ALGORITHM);
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(Cipher.ENCRYPT_MODE, secretKey);
		byte[] encrypted = cipher.doFinal(text.getBytes(ENCODING));
		// URL_SAFE uses - and _ in place of + and /, so the text can travel in URLs. Without
		// NO_WRAP, the output also contains line breaks.
		String res = Base64.encodeToString(encrypted, Base64.URL_SAFE);  
		return res;
	}
	
	@SuppressLint("TrulyRandom")
	public static void encrypt(InputStream is, OutputStream os, String key) throws Exception {
		byte[] b = key.getBytes(ENCODING);
        MessageDigest md = MessageDigest.getInstance(ALGORITHM_HASH);
        byte[] digest = md.digest(b);

        final SecretKeySpec secretKey = new SecretKeySpec(digest, ALGORITHM);
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(Cipher.ENCRYPT_MODE, secretKey);
		
		// Closing the cipher stream writes the final padded block and also closes os, so the
		// caller must not expect os to stay open.
		CipherOutputStream cos = new CipherOutputStream(os, cipher);
		int length = 1024;
		byte[] d = new byte[length];
		// read returns -1 only at end of stream, and a zero-length read writes nothing.
		while ((length = is.read(d)) >= 0) {
			cos.write(d, 0, length);
		}
		cos.close();
	}
	
	@SuppressLint("TrulyRandom")
	public static void decrypt(InputStream is, OutputStream os, String key) throws Exception {
		byte[] b = key.getBytes(ENCODING);
        MessageDigest md = MessageDigest.getInstance(ALGORITHM_HASH);
        byte[] digest = md.digest(b);

        final SecretKeySpec secretKey = new SecretKeySpec(digest, ALGORITHM);
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(Cipher.DECRYPT_MODE, secretKey);
		
		// Decrypted bytes are written as blocks complete, and padding is stripped only when close
		// finalises the cipher.
		CipherOutputStream cos = new CipherOutputStream(os, cipher);
		int length = 1024;
		byte[] d = new byte[length];
		while ((length = is.read(d)) >= 0) {
			cos.write(d, 0, length);
		}
		cos.close();
	}
	
	public static byte[] decryptToByte(String encrypted, String key) throws Exception {
		byte[] b = key.getBytes(ENCODING);
        MessageDigest md = MessageDigest.getInstance(ALGORITHM_HASH);
        byte[] digest = md.digest(b);
        final SecretKeySpec secretKey = new SecretKeySpec(digest, ALGORITHM);
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(Cipher.DECRYPT_MODE, secretKey);
		// Returns raw bytes, so the caller decodes them to text if needed.
		return cipher.doFinal(Base64.decode(encrypted, Base64.URL_SAFE));
	}
	
	public static String MD5(String s) {
	    char hexDigits[]={'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};  
	        try {
	            // Uses the platform default charset rather than the explicit UTF-8 used for the
	            // cipher keys.
	            byte[] btInput = s.getBytes();
	            MessageDigest mdInst = MessageDigest.getInstance("MD5");
	            mdInst.update(btInput);
	            byte[] md = mdInst.digest();
	            int j = md.length;
	            char str[] = new char[j * 2];
	            int k = 0;
	            for (int i = 0; i < j; i++) {
	                byte b = md[i];
	                // Each byte gives two hex digits, high nibble first, and masking with 0xf
	                // keeps only four bits. For example, byte 0xA7 (-89) yields 'a' then '7'.
	                str[k++] = hexDigits[b >>> 4 & 0xf];
	                str[k++] = hexDigits[b & 0xf];
	            }
	            // The lowercase table is uppercased here, giving 32 uppercase characters. Any
	            // exception returns an empty string.
	            return new String(str).toUpperCase();
	        } catch (Exception e) {
	        	return "";
	        }
	}
	
	public static String getEncryptContent(String content) throws Exception {
		String encrypt = "";
		// The key passed to encrypt is this hex MD5 text, which encrypt then hashes again into the
		// AES key.
		String flipappKey = EncryptUtil.MD5(FLIPAPP_KEY);
		
		// Failures are printed and return an empty string, so callers get no exception from the
		// encryption step.
		try {
			encrypt = EncryptUtil.encrypt(content, flipappKey);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return encrypt;
	}
}
