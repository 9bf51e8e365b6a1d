package jeus.util.logging;

public final class Utility {
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * The bytes as hex text, two digits a byte.
	 */
	public static String getDump(byte[] bytes) {
		if (bytes == null)
			return "null";
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes)
			sb.append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
		return sb.toString();
	}
}
