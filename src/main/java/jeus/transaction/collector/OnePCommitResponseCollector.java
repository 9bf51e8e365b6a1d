package jeus.transaction.collector;

/**
 * Holds the response to a one-phase commit and wakes whoever waits for it.
 */
public final class OnePCommitResponseCollector {
	private Byte response;

	public synchronized void received(byte status) {
		response = status;
		notifyAll();
	}

	/**
	 * The response, waiting up to the given milliseconds for it; null if none came.
	 */
	public synchronized Byte waitForResponse(long millis) throws InterruptedException {
		long deadline = System.currentTimeMillis() + millis;
		while (response == null && System.currentTimeMillis() < deadline)
			wait(Math.max(1, deadline - System.currentTimeMillis()));
		return response;
	}
}
