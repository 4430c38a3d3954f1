package com.mitavik.bakapp.utils;

import android.util.Log;

/**
 * 日志调用类
 *
 */
public class MitavikLog {

	private static final String TAG = "mitavik";
	/**
	 * A compile-time constant; false silences all four methods, which log under the tag mitavik.
	 */
	private static final boolean isLog = true;

	/**
	 * 日志
	 * @param msg
	 */
	public static void d(String msg) {
		if (isLog) {
			Log.d(TAG, msg);
		}
	}

	/**
	 * 错误日志
	 * @param msg
	 */
	public static void e(String msg) {
		if (isLog) {
			Log.e(TAG, msg);
		}
	}

	/**
	 * 日志
	 * @param msg
	 */
	public static void v(String msg) {
		if (isLog) {
			Log.v(TAG, msg);
		}
	}

	/**
	 * 警告日志
	 * @param msg
	 */
	public static void w(String msg) {
		if (isLog) {
			Log.w(TAG, msg);
		}
	}


}
