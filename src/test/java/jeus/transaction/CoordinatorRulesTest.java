/*
 * Drives RootCoordinator directly, using anonymous subclasses that fix postPrepare's result or
 * make preCommit throw. It then runs a Transaction against a recording XAResource to compare the
 * exact sequence of XA calls.
 */
package jeus.transaction;

import static javax.transaction.Status.*;
import static javax.transaction.xa.XAResource.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.transaction.Synchronization;
import javax.transaction.SystemException;

import org.junit.Test;

/**
 * The rules the jobs rest on: the coordinator's state table and result codes, and the order of
 * a branch's XA calls.
 */
public class CoordinatorRulesTest extends TMTestSupport {
	/**
	 * Shared counter: each coordinator created here takes the next value, so no two share a GTID.
	 */
	private static long ltid = 1000000;

	/**
	 * postPrepare's return replaces the vote, so a test can feed prepare any status byte.
	 */
	private static RootCoordinator coordinator(byte postPrepare) {
		return new RootCoordinator(new GTID(SELF, ltid++), 60000) {
			protected byte postPrepare(byte status) {
				return postPrepare;
			}
		};
	}

	@Test
	public void illegalMovesThrowAndRepeatedOnesAreNoOps() throws Exception {
		RootCoordinator c = coordinator((byte) 0);
		try {
			c.commit();
			fail();
		} catch (IllegalStateException expected) {
		}
		c.setRollbackOnly();
		assertTrue(c.isRollbackOnly());
		assertFalse(c.isRollbackOnlyBySystem());
		// The system flag is separate: the plain setRollbackOnly call left it false, and only the
		// true argument sets it.
		c.setRollbackOnly(true);
		assertTrue(c.isRollbackOnlyBySystem());
		assertEquals(STATUS_MARKED_ROLLBACK, c.getStatus());
		c.beforeCompletion();
		// Even with postPrepare fixed at 0, the rollback mark makes prepare return 1.
		assertEquals(1, c.prepare());
		c.rollback();
		assertEquals(STATUS_ROLLEDBACK, c.getStatus());
		try {
			c.registerSynchronization(sync("late", new ArrayList<String>(), false));
			fail();
		} catch (jeus.util.JeusRuntimeException expected) {
		}
		c.destroy();
		c.destroy();
	}

	@Test
	public void prepareResultsCheckTheSystemBitBeforeTheRollbackBit() {
		// Each pair is a postPrepare input and the expected prepare result. 9 has both the 8 and 1
		// bits set yet gives 10, just as 8 alone does, so the 8 bit is tested first; 1 stays 1 and
		// 0 becomes 2.
		for (byte[] inOut : new byte[][] { { 9, 10 }, { 8, 10 }, { 1, 1 }, { 0, 2 } }) {
			RootCoordinator c = coordinator(inOut[0]);
			c.beforeCompletion();
			assertEquals(inOut[1], c.prepare());
			assertEquals(STATUS_PREPARED, c.getStatus());
		}
	}

	@Test
	public void aThrowingCommitHookFailsTheCommit() throws Exception {
		RootCoordinator c = new RootCoordinator(new GTID(SELF, ltid++), 60000) {
			protected byte preCommit(byte status) {
				throw new IllegalStateException("preCommit");
			}
		};
		c.beforeCompletion();
		c.prepare();
		try {
			c.commit();
			fail();
		} catch (TMException expected) {
		}
		// Status is COMMITTED even though commit threw TMException.
		assertEquals(STATUS_COMMITTED, c.getStatus());
	}

	@Test
	public void afterCompletionCallsEverySynchronizationInterposedFirstAndFailsOnce() {
		RootCoordinator c = coordinator((byte) 0);
		List<String> calls = new ArrayList<String>();
		c.registerSynchronization(sync("regular", calls, true));
		c.registerSynchronization(sync("regular2", calls, false));
		c.registerInterposedSynchronization(sync("interposed", calls, true));
		c.beforeCompletion();
		c.prepare();
		try {
			c.afterCompletion(STATUS_COMMITTED);
			fail();
		} catch (SystemException expected) {
		}
		// Interposed synchronizations run before regular ones, and a failing one does not stop the
		// rest; the two failures raise a single SystemException.
		assertEquals(Arrays.asList("interposed", "regular", "regular2"), calls);
	}

	private static Synchronization sync(String name, List<String> calls, boolean fails) {
		return new Synchronization() {
			public void beforeCompletion() {
			}

			public void afterCompletion(int status) {
				calls.add(name);
				if (fails)
					throw new IllegalStateException(name);
			}
		};
	}

	@Test
	public void aBranchGetsEachXACallOnceAndInOrder() throws Exception {
		Db db = new Db("xaOrder");
		List<String> calls = new ArrayList<String>();
		javax.transaction.xa.XAResource r = recording(db.res(), calls, Collections.emptyMap());
		Transaction tx = begin(r);
		assertTrue(tx.enlistResource(r));
		assertTrue(tx.delistResource(r, TMSUSPEND));
		// The delist has already suspended the branch, so suspendResource makes no XA call;
		// resumeResource then starts it again with TMRESUME.
		coordinator(tx).suspendResource();
		coordinator(tx).resumeResource();
		assertTrue(tx.delistResource(r, TMSUSPEND));
		// Commit ends the suspended branch with TMSUCCESS and, because there is one branch,
		// commits it in one phase (commit true).
		tx.commit();
		assertEquals(Arrays.asList("start 0", "end " + TMSUSPEND, "start " + TMRESUME, "end " + TMSUSPEND,
				"end " + TMSUCCESS, "commit true"), calls);

		calls.clear();
		tx = begin(r);
		assertTrue(tx.delistResource(r, TMFAIL));
		// After the TMFAIL end, the TMSUCCESS delist makes no call and the transaction is marked
		// rollback-only; commit then throws RollbackException, and the branch gets one rollback.
		assertTrue(tx.delistResource(r, TMSUCCESS));
		assertEquals(STATUS_MARKED_ROLLBACK, tx.getStatus());
		try {
			tx.commit();
			fail();
		} catch (javax.transaction.RollbackException expected) {
		}
		assertEquals(Arrays.asList("start 0", "end " + TMFAIL, "rollback"), calls);
	}
}
