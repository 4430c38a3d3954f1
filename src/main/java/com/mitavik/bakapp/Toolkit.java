/*
 * Decodes hex via FileManager, then turns the bytes into text with the default charset.
 */
package com.mitavik.bakapp;

/**
 * 文本工具
 */
public class Toolkit {

	/**
	 * 十六进制文本还原为字符串，如 "342e31" 得到 "4.1"
	 */
	public static String hexStr2Str(String hex) {
		return new String(FileManager.hexToBytes(hex));
	}
}
