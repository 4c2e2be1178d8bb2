// Stand-in for the host biometric SDK (the com.pelnenor SDK that loads device modules), written for this project.

package com.pelnenor.lang;

import com.sun.jna.Pointer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Base of host objects: a unique handle, a reference count and named properties.
 * <p>
 * Every object is registered under its handle for the life of the process; nothing is ever
 * released.
 */
public class NObject {

	private static final AtomicLong NEXT_ID = new AtomicLong(1);
	private static final Map<Pointer, NObject> OBJECTS = new ConcurrentHashMap<Pointer, NObject>();

	private final Pointer handle;
	private final AtomicInteger refCount = new AtomicInteger(1);
	private final Map<String, Object> properties = new HashMap<String, Object>();

	public NObject() {
		handle = new Pointer(NEXT_ID.getAndIncrement());
		OBJECTS.put(handle, this);
	}

	/**
	 * Adds a reference to the object with the given handle.
	 */
	public static void ref(Pointer handle) {
		get(handle).refCount.incrementAndGet();
	}

	/**
	 * Gets the object with the given handle, or {@code null} if no object has it.
	 */
	protected static NObject get(Pointer handle) {
		return OBJECTS.get(handle);
	}

	/**
	 * Gets the handle, unique among all objects.
	 */
	public final Pointer getHandle() {
		return handle;
	}

	/**
	 * Gets the reference count, which starts at 1.
	 */
	public int getRefCount() {
		return refCount.get();
	}

	public void setProperty(String name, Object value) {
		synchronized (properties) {
			properties.put(name, value);
		}
	}

	/**
	 * Gets a property, or {@code null} if it was never set.
	 */
	public Object getProperty(String name) {
		synchronized (properties) {
			return properties.get(name);
		}
	}
}
