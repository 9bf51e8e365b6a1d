/*
 * Exercises TMCommonService's static thread-association calls on transactions begun through
 * TMTestSupport, and its checks on Transaction proxies whose getter results the test chooses.
 */
package jeus.transaction;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;

import javax.transaction.Status;

import org.junit.Test;

public class TMCommonServiceTest extends TMTestSupport {
	@Test
	public void threadsAreBoundSuspendedAndResumed() throws Exception {
		Transaction tx = begin();
		GTID gtid = ((TransactionImpl) tx).getGTID();
		assertTrue(TMCommonService.isAssociatedWithTransaction());
		assertTrue(TMCommonService.isAssociatedWithTransaction(tx));
		assertTrue(TMCommonService.isTxAlive(gtid));

		// Suspending returns the transaction's GTID and leaves the thread with a null association;
		// a second suspend returns null.
		assertSame(gtid, TMCommonService.suspendCurrentTransaction());
		assertTrue(TMCommonService.isAssociatedWithNullTransaction());
		assertFalse(TMCommonService.isAssociatedWithTransaction(tx));
		assertNull(TMCommonService.suspendCurrentTransaction());

		TMCommonService.resumeCurrentTransaction(gtid);
		assertSame(tx, TransactionManagerImpl.getTransactionManager().getTransaction());
		// associateNullTransaction clears the thread's transaction; associateTransactionContext
		// then binds the transaction object directly.
		TMCommonService.associateNullTransaction();
		assertFalse(TMCommonService.isAssociatedWithTransaction());
		TMCommonService.associateTransactionContext(tx);
		assertTrue(TMCommonService.isAssociatedWithTransaction(tx));

		tx.rollback();
		// Resuming the GTID of a rolled-back transaction leaves the thread with a null association
		// and no transaction.
		TMCommonService.resumeCurrentTransaction(gtid);
		assertTrue(TMCommonService.isAssociatedWithNullTransaction());
		assertFalse(TMCommonService.isAssociatedWithTransaction());
		assertFalse(TMCommonService.isAssociatedWithTransaction(tx));
		assertFalse(TMCommonService.isTxAlive(gtid));
		assertFalse(TMCommonService.isTxAlive(null));
		assertNull(TransactionManagerImpl.getTransactionManager().getTransaction());
	}

	@Test
	public void anotherTransactionTypeIsMatchedByItsGlobalIdAndUnknownTypesNever() throws Exception {
		Transaction tx = begin();
		// A proxy of another implementation is matched by its global id; a proxy with a null id
		// never matches.
		assertTrue(TMCommonService.isAssociatedWithTransaction(foreign(tx.getGlobalTransactionId(), 0, 0)));
		assertFalse(TMCommonService.isAssociatedWithTransaction(foreign(null, 0, 0)));
		assertFalse(TMCommonService.isAssociatedWithTransaction(null));
		assertFalse(TMCommonService.isTxTimeout((javax.transaction.Transaction) null));
		assertFalse(TMCommonService.isTxTimeout((GTID) null));
		tx.rollback();
	}

	@Test
	public void beginRefusesASecondTransactionOnTheThread() throws Exception {
		Transaction tx = begin();
		try {
			TransactionManagerImpl.getTransactionManager().begin();
			fail();
		} catch (javax.transaction.NotSupportedException expected) {
		}
		assertEquals(Status.STATUS_ACTIVE, tx.getStatus());
		tx.rollback();
	}

	@Test
	public void afterTimeoutIsZeroExactlyAtTheTimeoutAndMinusOneBefore() {
		// getAfterTxTimeout gives elapsed minus timeout once elapsed reaches the timeout: 30000
		// against 30000 gives 0 and 35000 gives 5000, while 29999 and a null transaction give -1.
		assertEquals(0, TMCommonService.getAfterTxTimeout(foreign(null, 30000, 30000)));
		assertEquals(5000, TMCommonService.getAfterTxTimeout(foreign(null, 35000, 30000)));
		assertEquals(-1, TMCommonService.getAfterTxTimeout(foreign(null, 29999, 30000)));
		assertEquals(-1, TMCommonService.getAfterTxTimeout(null));
	}

	@Test
	public void xidsOfThisTMAreRecognisedWhateverTheStartTime() {
		// Same address, port and virtual port as SELF but start time 7, and it still counts as
		// this TM's, so Xids from an earlier run are claimed; a different port is not.
		TMInfo earlierRun = new TMInfo(SELF.getIPAddress(), SELF.getPort(), 7,
				SELF.getVirtualPort());
		assertTrue(TMCommonService.isGeneratedAtThisTM(new XidImpl(new GTID(earlierRun, 3).toBytes(), new byte[1])));
		TMInfo otherPort = new TMInfo(SELF.getIPAddress(), 1, 7, SELF.getVirtualPort());
		assertFalse(TMCommonService.isGeneratedAtThisTM(new XidImpl(new GTID(otherPort, 3).toBytes(), new byte[1])));
		assertFalse(TMCommonService.isGeneratedAtThisTM(new XidImpl(null, new byte[1])));
		assertFalse(TMCommonService.isGeneratedAtThisTM(null));
	}

	/**
	 * A jeus.transaction.Transaction of another implementation.
	 */
	private static Transaction foreign(byte[] gtid, long elapsed, long timeout) {
		// Methods are answered by name: getGlobalTransactionId gives gtid, getElapseSinceBegin
		// gives elapsed, and any other method gives timeout.
		return (Transaction) Proxy.newProxyInstance(Transaction.class.getClassLoader(), new Class<?>[] { Transaction.class },
				(p, m, args) -> m.getName().equals("getGlobalTransactionId") ? gtid
						: m.getName().equals("getElapseSinceBegin") ? elapsed : timeout);
	}
}
