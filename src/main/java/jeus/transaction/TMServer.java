package jeus.transaction;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_TM3;

/**
 * This TM: its identity, the data sources registered for recovery and the live coordinators.
 * There is no transaction log, so recovery presumes abort: a prepared branch of this TM that no
 * live coordinator holds is rolled back.
 */
public final class TMServer {
	private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.transaction");

	private static volatile TMInfo tmInfo;
	private static volatile CountDownLatch recovered = new CountDownLatch(1);
	private static final Map<String, XAResourceFactory> factories = new ConcurrentHashMap<String, XAResourceFactory>();
	private static final Map<GTID, Coordinator> coordinators = new ConcurrentHashMap<GTID, Coordinator>();

	/**
	 * Sets this TM's identity and recovers every registered data source on a thread of its own.
	 */
	public static synchronized void start(TMInfo self) {
		tmInfo = self;
		if (logger.isLoggable(JeusMessage_TM3._5440_LEVEL))
			logger.logp(JeusMessage_TM3._5440_LEVEL, "TMServer", "start", JeusMessage_TM3._5440, self);
		CountDownLatch latch = (recovered.getCount() == 0) ? new CountDownLatch(1) : recovered;
		recovered = latch;
		Thread recovery = new Thread(() -> {
			try {
				for (Map.Entry<String, XAResourceFactory> entry : factories.entrySet())
					recover(entry.getKey(), entry.getValue());
				if (logger.isLoggable(JeusMessage_TM3._5444_LEVEL))
					logger.logp(JeusMessage_TM3._5444_LEVEL, "TMServer", "start", JeusMessage_TM3._5444);
			} finally {
				latch.countDown();
			}
		}, "tm-recovery");
		recovery.setDaemon(true);
		recovery.start();
	}

	public static TMInfo getTMInfo() {
		return tmInfo;
	}

	/**
	 * Keeps the factory for recovery; one registered after start is recovered at once.
	 */
	public static void registerXAResourceReference(XAResourceFactory factory, String name) {
		factories.put(name, factory);
		if (tmInfo != null)
			recover(name, factory);
	}

	/**
	 * Blocks until the recovery of the latest start has run.
	 */
	public static void waitForRecovery() {
		try {
			recovered.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static void associateThread(GTID gtid) {
		ThreadContexts.associateTransactionID(gtid);
	}

	/**
	 * A branch qualifier of this TM's record and the branch number.
	 */
	public static byte[] makeBQ(GTID gtid, byte bq) {
		TMInfo self = tmInfo;
		byte[] qualifier = new byte[self.getByteLength() + 1];
		qualifier[self.toBytes(qualifier, 0)] = bq;
		return qualifier;
	}

	public static Coordinator getCoordinator(GTID gtid) {
		return coordinators.get(gtid);
	}

	static void registerCoordinator(GTID gtid, Coordinator coordinator) {
		coordinators.put(gtid, coordinator);
	}

	static void removeCoordinator(GTID gtid) {
		coordinators.remove(gtid);
	}

	private static void recover(String name, XAResourceFactory factory) {
		Xid[] xids;
		XAResource xaResource;
		try {
			xaResource = factory.getXAResource();
			xids = xaResource.recover(XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN);
		} catch (Throwable e) {
			if (logger.isLoggable(JeusMessage_TM3._5442_LEVEL))
				logger.logp(JeusMessage_TM3._5442_LEVEL, "TMServer", "recover", JeusMessage_TM3._5442, name, e);
			return;
		}
		for (Xid xid : xids) {
			try {
				if (xid.getFormatId() != XidImpl.FORMAT_ID || !TMCommonService.isGeneratedAtThisTM(xid)
						|| getCoordinator(new GTID(xid.getGlobalTransactionId())) != null)
					continue;
				xaResource.rollback(xid);
				if (logger.isLoggable(JeusMessage_TM3._5441_LEVEL))
					logger.logp(JeusMessage_TM3._5441_LEVEL, "TMServer", "recover", JeusMessage_TM3._5441,
							new Object[] { name, new XidImpl(xid) });
			} catch (Throwable e) {
				if (logger.isLoggable(JeusMessage_TM3._5443_LEVEL))
					logger.logp(JeusMessage_TM3._5443_LEVEL, "TMServer", "recover", JeusMessage_TM3._5443,
							new Object[] { name, new XidImpl(xid) }, e);
			}
		}
	}
}
