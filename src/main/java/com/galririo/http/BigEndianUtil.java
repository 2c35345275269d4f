package com.galririo.http;

/**
 * Basic byte array utilities for writing/reading 4-byte values at a
 * prescribed position.
 */
public final class BigEndianUtil {

	/**
	 * Write a 4-byte value at a specific location within a byte array.
	 * Note that the implementation of this method assumes Big-Endian ordering
	 * of the 4 bytes.
	 * This implementation is written to be fast (no method calls or loop).
	 *
	 * @param value
	 *            The value whose low 4 bytes are written
	 * @param buf
	 *            The byte array to write into
	 * @param insertPoint
	 *            The array index where the first byte will be written
	 */
	public static final void writeLong(long value, byte[] buf, int insertPoint) {
		// Only the low 32 bits are written. For example, 0x100000001L writes 00 00 00 01.
		// insertPoint+3 must be within buf.
		buf[insertPoint] = (byte) (value >>> 24);
		buf[insertPoint + 1] = (byte) (value >>> 16);
		buf[insertPoint+2] = (byte) (value >>> 8);
		buf[insertPoint + 3] = (byte) (value);
	}

	/**
	 * Read a long value from a 4-byte representation in an array.
	 * This implementation is written to be fast (no method calls or loop).
	 *
	 * @param buf
	 *            The byte array where data is read
	 * @param readPoint
	 *            Index of the array where the reading begins
	 * @return The long integer value of the 4 bytes being read
	 */
	public static final long readLong(byte[] buf, int readPoint) {
		// Masking with 255 keeps bytes unsigned, so the result lies in 0..4294967295. FF FF FF FF
		// reads as 4294967295, not -1.
		return ((long) (buf[readPoint++] & 255) << 24)
				| ((long) (buf[readPoint++] & 255) << 16)
				| ((long) (buf[readPoint++] & 255) << 8)
				| ((long) (buf[readPoint] & 255));
	}
}
