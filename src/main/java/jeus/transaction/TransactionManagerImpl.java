/*
 * Begins transactions on the calling thread through one shared instance and looks up the thread's
 * transaction again later. begin needs TMServer to have started and the thread to hold no
 * transaction. It then makes a GTID from this TM's identity and the next local id, creates a
 * RootCoordinator with TMConfig.activeTO, registers the coordinator with TMServer, counts it as
 * active and binds the GTID to the thread. getTransaction reverses that chain: from the thread's
 * GTID to the registered coordinator to its Transaction.
 */
package jeus.transaction;

import static jeus.util.message.JeusMessage_TM1._3823;
import static jeus.util.message.JeusMessage_TM1._3823_LEVEL;
import static jeus.util.message.JeusMessage_TM1._3824;
import static jeus.util.message.JeusMessage_TM1._3825;

import java.util.concurrent.atomic.AtomicLong;

import javax.transaction.NotSupportedException;

import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

/**
 * Begins transactions on the current thread and finds the thread's transaction.
 */
public final class TransactionManagerImpl {
	private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.transaction");

	private static final TransactionManagerImpl instance = new TransactionManagerImpl();

	/**
	 * incrementAndGet from 0 makes the first local id 1; ids are unique only within this process
	 * run, since the counter is not stored anywhere.
	 */
	private final AtomicLong lastLocalId = new AtomicLong();

	public static TransactionManagerImpl getTransactionManager() {
		return instance;
	}

	public void begin() throws NotSupportedException {
		TMInfo self = TMServer.getTMInfo();
		// Before TMServer.start the identity is null, so begin fails with IllegalStateException.
		if (self == null)
			throw new IllegalStateException(JeusMessageBundles.getMessage(_3824));
		// One transaction per thread: a second begin before commit or rollback throws
		// NotSupportedException naming the current GTID.
		if (TMCommonService.isAssociatedWithTransaction())
			throw new NotSupportedException(JeusMessageBundles.getMessage(_3825,
					new Object[] { ThreadContexts.getAssociatedTransactionID() }));

		GTID gtid = new GTID(self, lastLocalId.incrementAndGet());
		RootCoordinator coordinator = new RootCoordinator(gtid, TMConfig.activeTO);
		// The coordinator is registered before the GTID is bound, so getTransaction on this thread
		// finds it as soon as begin returns.
		TMServer.registerCoordinator(gtid, coordinator);
		JTAStatisticsProvider.incrementActiveCount();
		TMServer.associateThread(gtid);

		if (logger.isLoggable(_3823_LEVEL))
			logger.logp(_3823_LEVEL, "TransactionManagerImpl", "begin", _3823,
					new Object[] { gtid, String.valueOf(TMConfig.activeTO) });
	}

	/**
	 * The current thread's transaction, or null.
	 */
	public Transaction getTransaction() {
		GTID gtid = ThreadContexts.getAssociatedTransactionID();
		// The result is null when no GTID is bound or when the coordinator has been removed, as
		// RootCoordinator does on destroy after commit or rollback.
		Coordinator coordinator = (gtid == null) ? null : TMServer.getCoordinator(gtid);
		return (coordinator == null) ? null : coordinator.getTransaction();
	}
}
