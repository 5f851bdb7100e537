/*
 * Hashes a string with MD5 and returns the digest as lowercase hex, or an empty string if the MD5
 * algorithm is unavailable.
 */
package com.bridatra.palabre.common;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {

	public static String md5(String s) {
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so the same text can hash differently on
			// platforms with different defaults.
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuilder hexString = new StringBuilder();
			for (byte digestByte : messageDigest) {
				// Masking with 0xFF turns a negative byte such as -1 into "ff" instead of
				// "ffffffff", and the loop below pads 10 to "0a".
				String h = Integer.toHexString(0xFF & digestByte);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}
}
