/*
 * Static reflection and logging helpers: tryClass and classGetMethod report absence as null rather
 * than throwing, and exception causes are flattened to the innermost one before logging.
 */
package com.mitavik.bakapp.simhelper.ref;

import com.mitavik.bakapp.utils.MitavikLog;

import java.lang.reflect.Method;

/**
 * 反射调用的辅助方法
 */
public class RefUtil {

	/** 按名称加载类，找不到时返回 null */
	public static Class<?> tryClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	public static boolean classHasMethod(Class<?> cls, String name) {
		return classGetMethod(cls, name) != null;
	}

	/** 类或其父类中第一个名为 name 的方法，没有时返回 null */
	public static Method classGetMethod(Class<?> cls, String name) {
		// Subclass methods are found before superclass ones. Among overloads of one name, the
		// first in getDeclaredMethods order wins, and that order is not specified.
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			for (Method method : c.getDeclaredMethods()) {
				if (method.getName().equals(name)) {
					return method;
				}
			}
		}
		return null;
	}

	/** 取值为 null 时抛出异常 */
	public static void assertNotNull(String name, Object value) {
		if (value == null) {
			throw new NullPointerException(name + " returned null");
		}
	}

	public static void printfException(Throwable e) {
		MitavikLog.e(getExceptionCause(e));
	}

	/** 最内层原因的类名与说明 */
	public static String getExceptionCause(Throwable e) {
		while (e.getCause() != null) {
			e = e.getCause();
		}
		return e.getClass().getName() + ": " + e.getMessage();
	}

	public static void d(String msg) {
		MitavikLog.d(msg);
	}
}
