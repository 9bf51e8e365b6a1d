/*
 * Packs and unpacks 16- and 32-bit values, most significant byte first, at a given offset.
 */
package jeus.util;

/**
 * Big-endian reads and writes of numbers in byte arrays.
 */
public final class ByteUtil {
	public static int convertToUnsignedShort(byte[] b, int offset) {
		// Masking with 0xFF stops sign extension, so the bytes 0xFF 0xFE give 65534 and never a
		// negative value.
		return ((b[offset] & 0xFF) << 8) | (b[offset + 1] & 0xFF);
	}

	public static int convertToInt(byte[] b, int offset) {
		return ((b[offset] & 0xFF) << 24) | ((b[offset + 1] & 0xFF) << 16) | ((b[offset + 2] & 0xFF) << 8)
				| (b[offset + 3] & 0xFF);
	}

	public static void putUnsingedShort(byte[] b, int offset, int value) {
		b[offset] = (byte) (value >>> 8);
		b[offset + 1] = (byte) value;
	}

	public static void putInt(byte[] b, int offset, int value) {
		// Each cast keeps only the low 8 bits of its shift, so a negative int survives a round
		// trip through convertToInt.
		b[offset] = (byte) (value >>> 24);
		b[offset + 1] = (byte) (value >>> 16);
		b[offset + 2] = (byte) (value >>> 8);
		b[offset + 3] = (byte) value;
	}

	public static int getHashCode(byte[] b) {
		return java.util.Arrays.hashCode(b);
	}
}
