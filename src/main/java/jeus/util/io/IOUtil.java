package jeus.util.io;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class IOUtil {
	/**
	 * The address as InetAddress.getHostAddress writes it. A length other than 4 or 16 throws
	 * IllegalArgumentException.
	 */
	public static String getIPAddrString(byte[] addr) {
		try {
			return InetAddress.getByAddress(addr).getHostAddress();
		} catch (UnknownHostException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
