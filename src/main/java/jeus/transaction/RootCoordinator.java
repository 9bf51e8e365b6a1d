/*
 * Coordinates a transaction begun at this TM, which is therefore its own root. Its prepare and
 * commit hooks return their status unchanged, and flushing reaches only its subcoordinators.
 * Destroying it removes it from TMServer's map, after which a recovery pass no longer sees a live
 * coordinator for its GTID.
 */
package jeus.transaction;

import static jeus.util.message.JeusMessage_TM1._3822;
import static jeus.util.message.JeusMessage_TM1._3822_LEVEL;

import java.util.concurrent.CopyOnWriteArrayList;

import javax.transaction.xa.Xid;

/**
 * The coordinator of a transaction begun at this TM, which is its own root.
 */
public class RootCoordinator extends Coordinator {
	/**
	 * A copy-on-write list, so Xids can be added while other threads iterate over it.
	 */
	private final CopyOnWriteArrayList<Xid> indoubtXids = new CopyOnWriteArrayList<Xid>();

	public RootCoordinator(GTID gtid, long initialTimeout) {
		super(gtid, initialTimeout);
	}

	protected byte postPrepare(byte status) {
		return status;
	}

	protected byte postCommit(byte returnStatus) {
		return returnStatus;
	}

	protected void registerOwnToRootCoordinator() {
	}

	protected byte preRollback() {
		return 0;
	}

	protected void innerFlush() throws TMException {
		flush_subcoordinator();
	}

	protected void innerDestroy() {
		// Once removed, TMServer.getCoordinator returns null for this GTID, so
		// TransactionManagerImpl.getTransaction no longer finds it.
		TMServer.removeCoordinator(gtid);
	}

	protected byte setCommitStatus() {
		return 0;
	}

	protected byte setReadOnlyStatus() {
		// 2 is the vote that TransactionImpl.commit handles as read-only, completing without a
		// commit phase; setCommitStatus returns 0, the commit vote.
		return 2;
	}

	public void addIndoubtXid(Xid recoveredXid) {
		indoubtXids.add(recoveredXid);
		if (logger.isLoggable(_3822_LEVEL))
			logger.logp(_3822_LEVEL, "RootCoordinator", "addIndoubtXid", _3822, new Object[] { recoveredXid, gtid });
	}
}
