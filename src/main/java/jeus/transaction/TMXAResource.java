package jeus.transaction;

/**
 * The TM's own transaction timeout, which TMConfig.configure resets to the default.
 */
public final class TMXAResource {
	private static final TMXAResource instance = new TMXAResource();

	private long timeout = TMConfig.activeTO;

	public static TMXAResource getTMXAResource() {
		return instance;
	}

	/**
	 * 0 restores the default, TMConfig.activeTO.
	 */
	public void setTransactionTimeout(int seconds) {
		timeout = (seconds == 0) ? TMConfig.activeTO : seconds * 1000L;
	}

	public int getTransactionTimeout() {
		return (int) (timeout / 1000);
	}
}
