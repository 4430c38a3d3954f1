/*
 * Checked exception pairing its message with an integer code, returned unchanged by getCode.
 */
package com.mitavik.bakapp;

/**
 * 卡片接口异常，带错误码
 */
public class BakException extends Exception {
	private final int code;

	public BakException(String message, int code) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
