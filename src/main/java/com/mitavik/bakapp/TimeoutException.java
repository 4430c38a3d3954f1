/*
 * Checked exception carrying only a message, with no code or cause.
 */
package com.mitavik.bakapp;

/**
 * 与卡片通信失败时抛出的异常
 */
public class TimeoutException extends Exception {
	public TimeoutException(String message) {
		super(message);
	}
}
