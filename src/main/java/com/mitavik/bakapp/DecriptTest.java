/*
 * Returns the uppercase hexadecimal SHA-1 of a string via HashUtils.
 */
package com.mitavik.bakapp;

import com.mitavik.bakapp.utils.HashUtils;

/**
 * 签名前的摘要
 */
public class DecriptTest {

	public static String SHA1(String data) {
		return HashUtils.SHA1(data);
	}
}
