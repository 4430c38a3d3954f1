/*
 * Static conversions between ints, bytes and uppercase hexadecimal text, plus single-line Base64;
 * MakePackage and the hashing and packaging utilities build on them.
 */
package com.mitavik.bakapp;

import android.util.Base64;

import java.util.Locale;

/**
 * 十六进制字符串、整数与字节之间的转换工具
 */
public class FileManager {

	/**
	 * 一个字节的十六进制文本，如 6 得到 "06"
	 */
	public static String IntToByteOneHex(int value) {
		// Only the low eight bits are kept, so 300 gives "2C".
		return String.format(Locale.US, "%02X", value & 0xff);
	}

	/**
	 * 四个字节的十六进制文本，如 6 得到 "00000006"
	 */
	public static String IntToByteHex(int value) {
		// Negative values print as two's complement, so -1 gives "FFFFFFFF".
		return String.format(Locale.US, "%08X", value);
	}

	public static String bytesToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(String.format(Locale.US, "%02X", b & 0xff));
		}
		return sb.toString();
	}

	public static byte[] hexToBytes(String hex) {
		// An odd trailing digit is dropped by the integer division, and a non-hex digit throws
		// NumberFormatException.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	/**
	 * 从 offset 处起读取十六进制数
	 */
	public static int hexToInt(String hex, int offset) {
		return Integer.parseInt(hex.substring(offset), 16);
	}

	/**
	 * p7 包的 Base64 文本
	 */
	public static String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}
