/*
 * Subclasses call init to get a dynamic proxy and may set mIns afterwards, since the handler reads
 * the field on every call instead of capturing it.
 */
package com.mitavik.bakapp.simhelper.ref;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * 把一个接口的调用转给目标类中同名、同参数类型的方法，在 mIns 上执行（静态方法不需要 mIns）
 */
public class RefProxy {
	protected Object mIns = null;

	public Object init(Class<?> imp, final Class<?> target, Object ins) {
		mIns = ins;
		return Proxy.newProxyInstance(imp.getClassLoader(), new Class<?>[] { imp }, new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				// Lookup happens per call and needs exact parameter types, so int and Integer
				// don't match. Declared methods of any visibility in the class or a superclass
				// qualify.
				Method targetMethod = findMethod(target, method.getName(), method.getParameterTypes());
				if (targetMethod == null) {
					throw new UnsupportedOperationException(method.getName() + " not found in " + target);
				}
				try {
					return targetMethod.invoke(mIns, args);
				} catch (InvocationTargetException e) {
					// Unwrapped so callers see the target's own exception, not the reflection
					// wrapper.
					throw e.getCause();
				}
			}
		});
	}

	private static Method findMethod(Class<?> cls, String name, Class<?>[] parameterTypes) {
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			try {
				Method method = c.getDeclaredMethod(name, parameterTypes);
				method.setAccessible(true);
				return method;
			} catch (NoSuchMethodException e) {
				// look in the superclass
			}
		}
		return null;
	}
}
