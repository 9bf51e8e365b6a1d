package jeus.util.properties;

/**
 * The transaction manager's defaults, read once from system properties. Timeouts are in
 * milliseconds.
 */
public final class JeusTMProperties {
	public static long activeTO = Long.getLong("tm.activeTimeout", 600000L);
	public static long prepareTO = Long.getLong("tm.prepareTimeout", 120000L);
	public static long preparedTO = Long.getLong("tm.preparedTimeout", 60000L);
	public static long commitTO = Long.getLong("tm.commitTimeout", 240000L);
	public static long recoveryTO = Long.getLong("tm.recoveryTimeout", 120000L);
	public static long incompleteTO = Long.getLong("tm.incompleteTimeout", 60000L);
	public static String TX_LOG_DIR = System.getProperty("tm.txLogDir", "txlog");
	/**
	 * When true, each propagation context carries the remaining timeout instead of the cached one.
	 */
	public static boolean RECALCULATED_TIMEOUT = Boolean.getBoolean("tm.recalculatedTimeout");
}
