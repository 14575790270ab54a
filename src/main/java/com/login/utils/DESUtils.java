package com.login.utils;

import android.util.Base64;

import com.login.Logger;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES of the update query, as the update server expects it: DES/ECB/PKCS5Padding under KEY, then
 * Base64 text.
 */
public class DESUtils {

	/**
	 * DESKeySpec uses the first 8 bytes of this key's UTF-8 form, so it must be at least 8 bytes
	 * long.
	 */
	private static final String KEY = "yksg2014";

	public static String encrypt(String data) {
		try {
			SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE,
					factory.generateSecret(new DESKeySpec(KEY.getBytes("UTF-8"))));
			// NO_WRAP keeps the text on one line. A 10-byte query pads to 16 bytes and gives 24
			// Base64 characters. Failure answers null.
			return Base64.encodeToString(cipher.doFinal(data.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			Logger.e(DESUtils.class, e.getMessage());
			return null;
		}
	}
}
