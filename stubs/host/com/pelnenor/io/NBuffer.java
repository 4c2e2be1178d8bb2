// Stand-in for the host biometric SDK (the com.pelnenor SDK that loads device modules), written for this project.

package com.pelnenor.io;

import java.nio.ByteBuffer;

/**
 * A block of memory backed by a byte array.
 */
public class NBuffer {

	private final byte[] data;

	/**
	 * Wraps the array without copying it.
	 */
	public NBuffer(byte[] data) {
		this.data = data;
	}

	/**
	 * Copies the remaining bytes of {@code source} into this buffer, starting at {@code offset}.
	 * The position of {@code source} is not changed.
	 */
	public void copyFrom(ByteBuffer source, int offset) {
		source.duplicate().get(data, offset, source.remaining());
	}

	/**
	 * Gets the wrapped array itself.
	 */
	public byte[] getBytes() {
		return data;
	}

	public int getSize() {
		return data.length;
	}
}
