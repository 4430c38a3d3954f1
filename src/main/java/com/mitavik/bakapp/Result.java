/*
 * Immutable holder of state, message and times, each stored exactly as the constructor received
 * it, null included.
 */
package com.mitavik.bakapp;

/**
 * 卡片接口的返回实体：状态码、说明及剩余次数等附加值
 */
public class Result {
	private String state;
	private String message;
	private String times;

	public Result(String state, String message, String times) {
		this.state = state;
		this.message = message;
		this.times = times;
	}

	public String getState() {
		return state;
	}

	public String getMessage() {
		return message;
	}

	public String getTimes() {
		return times;
	}
}
