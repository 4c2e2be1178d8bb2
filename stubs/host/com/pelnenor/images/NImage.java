// Stand-in for the host biometric SDK (the com.pelnenor SDK that loads device modules), written for this project.

package com.pelnenor.images;

import com.pelnenor.io.NBuffer;
import com.pelnenor.lang.NObject;

/**
 * An image whose pixels live in an {@link NBuffer}, rows {@code stride} bytes apart.
 */
public class NImage extends NObject {

	private final NPixelFormat pixelFormat;
	private final int width;
	private final int height;
	private final int stride;
	private final NBuffer buffer;
	private volatile float horzResolution;
	private volatile float vertResolution;

	private NImage(NPixelFormat pixelFormat, int width, int height, int stride, NBuffer buffer) {
		this.pixelFormat = pixelFormat;
		this.width = width;
		this.height = height;
		this.stride = stride;
		this.buffer = buffer;
	}

	/**
	 * Makes an image over {@code buffer} without copying it, so later changes to the buffer show in
	 * the image.
	 */
	public static NImage getWrapper(NPixelFormat pixelFormat, int width, int height, int stride, NBuffer buffer) {
		return new NImage(pixelFormat, width, height, stride, buffer);
	}

	public NPixelFormat getPixelFormat() {
		return pixelFormat;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * Gets the distance in bytes between the starts of two rows.
	 */
	public int getStride() {
		return stride;
	}

	/**
	 * Gets the wrapped buffer itself.
	 */
	public NBuffer getBuffer() {
		return buffer;
	}

	/**
	 * Gets the horizontal resolution in pixels per inch; 0 until set.
	 */
	public float getHorzResolution() {
		return horzResolution;
	}

	public void setHorzResolution(float value) {
		horzResolution = value;
	}

	/**
	 * Gets the vertical resolution in pixels per inch; 0 until set.
	 */
	public float getVertResolution() {
		return vertResolution;
	}

	public void setVertResolution(float value) {
		vertResolution = value;
	}

	/**
	 * Copies the pixels out as {@code width * height} bytes, row after row, without the padding
	 * between rows.
	 */
	public byte[] toArray() {
		byte[] source = buffer.getBytes();
		byte[] result = new byte[width * height];
		for (int row = 0; row < height; row++) {
			System.arraycopy(source, row * stride, result, row * width, width);
		}
		return result;
	}
}
