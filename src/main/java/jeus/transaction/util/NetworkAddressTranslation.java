package jeus.transaction.util;

/**
 * The address translation configured in the system property tm.nat, a comma-separated list of
 * orig=mapped pairs, for example "10.0.0.5=192.168.1.5,10.0.0.6=::1".
 */
public final class NetworkAddressTranslation {
	public static final String PROPERTY = "tm.nat";

	/**
	 * The mapped address of orig, or null where none is configured.
	 */
	public static String getTranslation(String orig) {
		String pairs = System.getProperty(PROPERTY);
		if (pairs == null)
			return null;
		for (String pair : pairs.split(",")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && pair.substring(0, eq).trim().equals(orig))
				return pair.substring(eq + 1).trim();
		}
		return null;
	}
}
