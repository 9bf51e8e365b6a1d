/*
 * Holds the settings for TMConfig.configure as immutable values set once in the constructor, with
 * no checks on their ranges. Each timeout is in milliseconds: Example passes 30000 as the active
 * timeout, which is 30 seconds.
 */
package jeus.transaction;

/**
 * The settings a caller hands to TMConfig.configure: six timeouts in milliseconds and the
 * transaction log directory.
 */
public class TransactionManagerDescriptor {
	/**
	 * TransactionManagerImpl.begin gives each new coordinator TMConfig.activeTO, which
	 * TMConfig.configure takes from this descriptor.
	 */
	private final long activeTO;
	private final long prepareTO;
	private final long preparedTO;
	private final long commitTO;
	private final long recoveryTO;
	private final long incompleteTO;
	/**
	 * The path is kept exactly as given; nothing in this class resolves it or checks that it
	 * exists.
	 */
	private final String txLogDir;

	public TransactionManagerDescriptor(long activeTO, long prepareTO, long preparedTO, long commitTO,
			long recoveryTO, long incompleteTO, String txLogDir) {
		this.activeTO = activeTO;
		this.prepareTO = prepareTO;
		this.preparedTO = preparedTO;
		this.commitTO = commitTO;
		this.recoveryTO = recoveryTO;
		this.incompleteTO = incompleteTO;
		this.txLogDir = txLogDir;
	}

	public long getTMActiveTO() {
		return activeTO;
	}

	public long getTMPrepareTO() {
		return prepareTO;
	}

	public long getTMPreparedTO() {
		return preparedTO;
	}

	public long getTMCommitTO() {
		return commitTO;
	}

	public long getTMRecoveryTO() {
		return recoveryTO;
	}

	public long getTMIncompleteTO() {
		return incompleteTO;
	}

	public String getTxLogDir() {
		return txLogDir;
	}
}
