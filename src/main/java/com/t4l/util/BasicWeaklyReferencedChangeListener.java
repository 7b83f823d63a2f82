/*
 * Forwards Swing change events by reflection to a method of a target that is reachable only
 * through a WeakReference, so the listener never keeps the target alive. The constructor finds and
 * opens the method once. On each event, stateChanged looks the target up again and stops calling
 * it once it has been collected. A null target fails at getClass with a NullPointerException.
 */
package com.t4l.util;

import com.t4l.error.ErrorManager;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A change listener that calls a method of an object it holds weakly, so that listening does not
 * keep the object alive. The method, found by name in the object's class or a superclass, takes
 * no argument or one <code>ChangeEvent</code>. Once the object was garbage collected, changes are
 * ignored.
 */
public class BasicWeaklyReferencedChangeListener<T> implements ChangeListener {

	private final WeakReference<T> reference;
	private final Method method;

	/**
	 * @param object the object to call.
	 * @param methodName the name of its method to call on each change.
	 * @throws IllegalArgumentException if it has no such method.
	 */
	public BasicWeaklyReferencedChangeListener(T object, String methodName) {
		reference = new WeakReference<T>(object);
		method = findMethod(object.getClass(), methodName);
		// setAccessible lets private or package-level methods be invoked, since getDeclaredMethods
		// also returns those.
		method.setAccessible(true);
	}

	private static Method findMethod(Class<?> c, String name) {
		// Climbs from the target's own class through each superclass and returns the first method
		// that matches the name and one of the two allowed signatures.
		for (; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				Class<?>[] p = m.getParameterTypes();
				if (m.getName().equals(name) && (p.length == 0 || (p.length == 1 && p[0] == ChangeEvent.class)))
					return m;
			}
		}
		throw new IllegalArgumentException("No method " + name + "() or " + name + "(ChangeEvent)");
	}

	public void stateChanged(ChangeEvent e) {
		T object = reference.get();
		if (object == null)
			return;
		try {
			if (method.getParameterTypes().length == 0)
				method.invoke(object);
			else
				method.invoke(object, e);
		} catch (Exception ex) {
			// Any failure, including an exception thrown inside the target method, is logged and
			// not rethrown, so the code firing the event carries on.
			ErrorManager.println(ex);
		}
	}
}
