/*
 * Hashes a string's default-charset bytes and returns uppercase hex: 40 digits for SHA-1 and 64
 * for SHA-256.
 */
package com.mitavik.bakapp.utils;

import com.mitavik.bakapp.FileManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 字符串摘要，结果为十六进制文本
 */
public class HashUtils {

	public static String SHA1(String data) {
		return digest("SHA-1", data);
	}

	public static String SHA256(String data) {
		return digest("SHA-256", data);
	}

	private static String digest(String algorithm, String data) {
		try {
			return FileManager.bytesToHex(MessageDigest.getInstance(algorithm).digest(data.getBytes()));
		} catch (NoSuchAlgorithmException e) {
			// A missing algorithm becomes an unchecked IllegalStateException.
			throw new IllegalStateException(e);
		}
	}
}
