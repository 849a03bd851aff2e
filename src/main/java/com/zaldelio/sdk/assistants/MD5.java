/*
 * Hashes the UTF-8 bytes of a string with MD5 and returns the digest as hex text.
 */
package com.zaldelio.sdk.assistants;

import java.security.MessageDigest;

/**
 * <b>简要描述：</br></b>MD5摘要，返回32位小写十六进制字符串
 */
public class MD5 {

	public static String encode(String source) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(
					source.getBytes("utf-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff turns a signed byte into 0–255, so -1 prints as "ff" and every
				// byte gives two digits.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any failure, including a null source, ends here and gives an empty string.
		return "";
	}
}
