/*
 * Runs whole transactions through TransactionManagerImpl against H2 branches, wrapping some
 * branches in the recording proxy so the exact XA call sequence can be asserted alongside row
 * counts, status and TM statistics. Each test begins on the test thread, enlists resources, writes
 * through each Db's SQL handle, then commits or rolls back. The shared calls list gathers
 * synchronization callbacks and, where a recorder is given it, XA calls. Tests also reach the
 * Coordinator that TMServer keeps for the GTID to suspend, flush, inspect and time out the
 * transaction.
 */
package jeus.transaction;

import static javax.transaction.Status.*;
import static javax.transaction.xa.XAResource.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.transaction.HeuristicMixedException;
import javax.transaction.RollbackException;
import javax.transaction.Synchronization;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.Test;
import org.omg.CosTransactions.SubtransactionsUnavailable;

import jeus.transaction.collector.OnePCommitResponseCollector;
import jeus.transaction.info.TransactionInfo;
import jeus.transaction.profile.CoordinatorProfileStages;
import jeus.transaction.profile.ProfileManager;
import jeus.transaction.resources.XAResourceWrapper;
import jeus.util.properties.JeusTMProperties;

/**
 * Transactions begun with TransactionManagerImpl on real H2 branches, as a container runs them.
 */
public class TransactionTest extends TMTestSupport {
	/**
	 * A copy-on-write list is used because timeOut callbacks are added while the test thread polls
	 * it, and JUnit gives each test method a fresh one.
	 */
	private final List<String> calls = new CopyOnWriteArrayList<String>();

	/**
	 * A JeusSynchronization that records each call under its name, and throws from the calls
	 * named in failing.
	 */
	private JeusSynchronization sync(String name, String... failing) {
		List<String> fails = Arrays.asList(failing);
		return new JeusSynchronization() {
			private void call(String what) {
				// Entries read like "after3 regular": the callback, its status argument if any,
				// then the synchronization's name.
				calls.add(what + " " + name);
				// The call is recorded before throwing, so a failing callback still shows in
				// calls, which the flush test relies on.
				if (fails.contains(what))
					throw new IllegalStateException(what);
			}

			public void beforeCompletion() {
				call("before");
			}

			public void afterCompletion(int status) {
				call("after" + status);
			}

			public void resetTransaction() {
				call("reset");
			}

			public void timeOut(int status) {
				call("timeOut" + status);
			}

			public void flush() {
				call("flush");
			}
		};
	}

	@Test
	public void twoPhaseCommitWritesBothDatabasesAndCallsSynchronizationsInOrder() throws Exception {
		Db a = new Db("commit2a"), b = new Db("commit2b");
		List<String> xa = new ArrayList<String>();
		Transaction tx = begin(recording(a.res(), xa, Collections.emptyMap()), b.res());
		a.update("INSERT INTO T VALUES (1)");
		b.update("INSERT INTO T VALUES (1)");
		tx.registerSynchronization(sync("regular"));
		coordinator(tx).registerInterposedSynchronization(sync("interposed"));
		// Taken before commit, because the coordinator is dropped afterwards.
		GTID gtid = ((TransactionImpl) tx).getGTID();

		tx.commit();

		// start records its flags (0), end records TMSUCCESS, prepare has no second argument, and
		// "commit false" means two-phase.
		assertEquals(Arrays.asList("start 0", "end " + TMSUCCESS, "prepare", "commit false"), xa);
		// Interposed synchronizations run beforeCompletion after the regular ones and
		// afterCompletion before them; 3 is STATUS_COMMITTED.
		assertEquals(Arrays.asList("before regular", "before interposed", "after3 interposed", "after3 regular"), calls);
		assertEquals(STATUS_COMMITTED, tx.getStatus());
		assertEquals(1, a.count());
		assertEquals(1, b.count());
		// After completion the coordinator is gone, the GTID is invalidated and the thread no
		// longer carries the transaction.
		assertNull(TMServer.getCoordinator(gtid));
		assertTrue(gtid.isInvalid());
		assertNull(ThreadContexts.getAssociatedTransactionID());
	}

	@Test
	public void oneResourceCommitsInOnePhase() throws Exception {
		Db a = new Db("commit1");
		List<String> xa = new ArrayList<String>();
		Transaction tx = begin(recording(a.res(), xa, Collections.emptyMap()));
		a.update("INSERT INTO T VALUES (1)");
		tx.commit();
		// With one branch there is no prepare, and commit gets onePhase true.
		assertEquals(Arrays.asList("start 0", "end " + TMSUCCESS, "commit true"), xa);
		assertEquals(1, a.count());
	}

	@Test
	public void rollbacksLeaveNothingInEitherDatabase() throws Exception {
		Db a = new Db("rollbackA"), b = new Db("rollbackB");
		// XA_RBROLLBACK is at least XA_RBBASE, so the recorder rolls a's real branch back before
		// throwing at prepare.
		Map<String, Integer> voteNo = Collections.singletonMap("prepare", XAException.XA_RBROLLBACK);
		// The same two databases serve all four ways, so the zero total after each also shows that
		// no earlier way left a row.
		for (String way : new String[] { "explicit", "rollbackOnly", "voteNo", "failingSync" }) {
			Transaction tx = begin(way.equals("voteNo") ? recording(a.res(), calls, voteNo) : a.res(), b.res());
			a.update("INSERT INTO T VALUES (1)");
			b.update("INSERT INTO T VALUES (1)");
			if (way.equals("explicit")) {
				tx.rollback();
			} else {
				if (way.equals("rollbackOnly"))
					tx.setRollbackOnly();
				if (way.equals("failingSync"))
					tx.registerSynchronization(sync("s", "before"));
				try {
					tx.commit();
					fail(way);
				} catch (RollbackException expected) {
				}
			}
			assertEquals(way, STATUS_ROLLEDBACK, tx.getStatus());
			assertEquals(way, 0, a.count() + b.count());
		}
	}

	@Test
	public void theCurrentTransactionsTimeoutsCanBeReadAndSet() throws Exception {
		begin();
		assertEquals(TMConfig.activeTO, TMCommonService.getTimeout());
		assertTrue(TMCommonService.getRemainingTimeout() <= TMConfig.activeTO);
		assertTrue(TMCommonService.getElapseSinceBegin() >= 0);
		TMCommonService.setTransactionTimeout(100);
		// Seconds in, milliseconds out: 100 reads back as 100000.
		assertEquals(100000, TMCommonService.getTimeout());
		// With the second argument true, 200 leaves 100000 in place while 50 lowers it to 50000.
		TMCommonService.setTransactionTimeout(200, true);
		assertEquals(100000, TMCommonService.getTimeout());
		TMCommonService.setTransactionTimeout(50, true);
		assertEquals(50000, TMCommonService.getTimeout());
		TransactionManagerImpl.getTransactionManager().getTransaction().rollback();
		// No transaction is current after the rollback; this call does not throw, but getTimeout
		// then throws IllegalStateException.
		TMCommonService.setTransactionTimeout(10);
		try {
			TMCommonService.getTimeout();
			fail();
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void activeTimeoutMarksRollbackOnlyAndCommitRollsBack() throws Exception {
		Db a = new Db("timeout");
		Transaction tx = begin(a.res());
		a.update("INSERT INTO T VALUES (1)");
		tx.registerSynchronization(sync("s"));
		long timeouts = JTAStatisticsProvider.getActiveTimeOutCount();
		coordinator(tx).setTransactionTimeout(50, false);
		// Polls up to 500 times at 10 ms, about five seconds, because the timeout arrives while
		// the test thread sleeps.
		for (int i = 0; i < 500 && !calls.contains("timeOut8 s"); i++)
			Thread.sleep(10);

		assertTrue(calls.contains("timeOut8 s"));
		assertTrue(TMCommonService.isTxTimeout());
		assertTrue(TMCommonService.isTxTimeout(tx));
		assertTrue(TMCommonService.isTxTimeout(((TransactionImpl) tx).getGTID()));
		assertTrue(TMCommonService.getAfterTxTimeout(tx) >= 0);
		// The timeout only marks the transaction rollback-only and counts one active timeout, so
		// the later commit fails and the insert is undone.
		assertEquals(STATUS_MARKED_ROLLBACK, tx.getStatus());
		assertEquals(timeouts + 1, JTAStatisticsProvider.getActiveTimeOutCount());
		try {
			tx.commit();
			fail();
		} catch (RollbackException expected) {
		}
		assertEquals(0, a.count());
	}

	@Test
	public void suspendedResourcesResumeAndCommit() throws Exception {
		Db a = new Db("suspendA"), b = new Db("suspendB");
		XAResource ra = recording(a.res(), calls, Collections.emptyMap());
		Transaction tx = begin(ra, b.res());
		a.update("INSERT INTO T VALUES (1)");
		Coordinator c = coordinator(tx);
		// suspendResource ends the recorded branch with TMSUSPEND and moves it to the suspended
		// list, so getLocalResource finds nothing until resumeResource starts it with TMRESUME.
		c.suspendResource();
		assertSame(ra, c.getSuspendedLocalResource(ra).getXAResource());
		assertNull(c.getLocalResource(ra));
		c.resumeResource();
		b.update("INSERT INTO T VALUES (1)");
		tx.commit();
		assertEquals(Arrays.asList("start 0", "end " + TMSUSPEND, "start " + TMRESUME, "end " + TMSUCCESS, "prepare",
				"commit false"), calls);
		assertEquals(2, a.count() + b.count());
	}

	@Test
	public void flushReachesEachJeusSynchronizationUntilOneFails() throws Exception {
		Transaction tx = begin();
		tx.registerSynchronization(sync("one"));
		// Because two fails in flush, three must never be flushed.
		tx.registerSynchronization(sync("two", "flush"));
		tx.registerSynchronization(sync("three"));
		Coordinator c = coordinator(tx);
		// Unbinding first shows that flush binds the coordinator's GTID to the thread itself and
		// leaves it bound after failing.
		ThreadContexts.dissociateTransactionID();
		try {
			c.flush();
			fail();
		} catch (TMException expected) {
		}
		assertEquals(Arrays.asList("flush one", "flush two"), calls);
		assertEquals(c.getGTID(), ThreadContexts.getAssociatedTransactionID());
		tx.rollback();
	}

	@Test
	public void aTransactionCanBeInspected() throws Exception {
		Db a = new Db("inspect");
		Transaction tx = begin(a.res());
		Coordinator c = coordinator(tx);
		GTID gtid = c.getGTID();

		TransactionInfo info = c.getTransactionInfoFromCoordinator();
		assertArrayEquals(gtid.toBytes(), info.getXid().getGlobalTransactionId());
		// The coordinator is reported as SELF's address and port.
		assertEquals("127.0.0.1:9736", info.getCoordinator());
		assertEquals("STATUS_ACTIVE", info.getStatus());
		assertEquals(1, info.getXaResources().length);
		assertSame(Thread.currentThread(), info.getBeginThread());

		HashMap<String, Object> map = new HashMap<String, Object>();
		// The first call builds the context around the map and caches it, and later calls with
		// null return that cached context.
		PropagationContext cached = c.getPropagationContext(map);
		assertSame(cached, c.getPropagationContext(null));
		assertSame(map, cached.getContextMap());
		// This is a static switch, so it is restored in finally. While it is set, each call builds
		// a fresh context whose timeout is no more than the coordinator's.
		JeusTMProperties.RECALCULATED_TIMEOUT = true;
		try {
			PropagationContext fresh = c.getPropagationContext(null);
			assertNotSame(fresh, c.getPropagationContext(null));
			assertTrue(fresh.getTimeout() <= c.getTimeout());
		} finally {
			JeusTMProperties.RECALCULATED_TIMEOUT = false;
		}

		Xid xid = c.getXidFromXAResource(a.res());
		assertArrayEquals(gtid.toBytes(), xid.getGlobalTransactionId());
		// A branch from a database not enlisted here yields null.
		assertNull(c.getXidFromXAResource(new Db("other").res()));
		// Every method of this proxy answers xid, so getting the same xid back shows a wrapper's
		// Xid is read from the wrapper rather than looked up among the enlisted branches.
		XAResourceWrapper wrapper = (XAResourceWrapper) java.lang.reflect.Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { XAResourceWrapper.class }, (p, m, args) -> xid);
		assertSame(xid, c.getXidFromXAResource(wrapper));

		// The OTS view of the same coordinator reports active status, hashes as the GTID, refuses
		// subtransactions, and its rollback_only marks the JTA transaction.
		org.omg.CosTransactions.Coordinator ots = c.getOTSCoordinator();
		assertEquals(org.omg.CosTransactions.Status.StatusActive, ots.get_status());
		assertTrue(ots.is_same_transaction(ots));
		assertEquals(gtid.hashCode(), ots.hash_transaction());
		try {
			ots.create_subtransaction();
			fail();
		} catch (SubtransactionsUnavailable expected) {
		}
		ots.rollback_only();
		assertEquals(STATUS_MARKED_ROLLBACK, tx.getStatus());
		tx.rollback();
	}

	@Test
	public void statisticsProfileListenersAndTheOnePhaseCollectorWatchTheTM() throws Exception {
		List<CoordinatorProfileStages> stages = new CopyOnWriteArrayList<CoordinatorProfileStages>();
		Transaction tx = begin(new Db("watchA").res(), new Db("watchB").res());
		Coordinator c = coordinator(tx);
		// ProfileManager's listeners are shared, so stages from other coordinators are filtered
		// out by identity.
		ProfileManager.getInstance().addListener((stage, coordinator) -> {
			if (coordinator == c)
				stages.add(stage);
		});
		long active = JTAStatisticsProvider.getActiveCount(), committed = JTAStatisticsProvider.getCommittedCount(),
				rolledback = JTAStatisticsProvider.getRolledbackCount();

		tx.commit();
		begin().rollback();

		// Committing tx and rolling back a second, empty transaction leaves one fewer active than
		// counted and adds one commit and one rollback.
		assertEquals(active - 1, JTAStatisticsProvider.getActiveCount());
		assertEquals(committed + 1, JTAStatisticsProvider.getCommittedCount());
		assertEquals(rolledback + 1, JTAStatisticsProvider.getRolledbackCount());
		assertEquals(Arrays.asList(CoordinatorProfileStages.BEFORE_PREPARE, CoordinatorProfileStages.AFTER_PREPARE,
				CoordinatorProfileStages.BEFORE_COMMIT, CoordinatorProfileStages.AFTER_COMMIT,
				CoordinatorProfileStages.BEFORE_DESTROY, CoordinatorProfileStages.AFTER_DESTROY), stages);

		// Called after commit. The private opcCollector is read by reflection to show that the 0
		// reply was stored and is returned by waitForResponse.
		c.onePhaseCommitResponse((byte) 0);
		java.lang.reflect.Field field = Coordinator.class.getDeclaredField("opcCollector");
		field.setAccessible(true);
		assertEquals(Byte.valueOf((byte) 0), ((OnePCommitResponseCollector) field.get(c)).waitForResponse(1000));
	}

	@Test
	public void aFailedOrThrowingCommitIsHeuristicAndTheOtherBranchesStillCommit() throws Exception {
		Db b = new Db("heuristicB");
		// XAER_RMERR is below XA_RBBASE, so the recorder throws it without touching the real
		// branch, and 0 makes it throw IllegalStateException instead.
		for (int code : new int[] { XAException.XAER_RMERR, 0 }) {
			Transaction tx = begin(recording(new Db("heuristicA" + code).res(), calls, Collections.singletonMap("commit", code)),
					b.res());
			b.update("INSERT INTO T VALUES (1)");
			try {
				tx.commit();
				fail();
			} catch (HeuristicMixedException expected) {
			}
			// Every branch was prepared before the failing commit, so the status stays committed
			// and b keeps its row, giving two rows over both loops.
			assertEquals(STATUS_COMMITTED, tx.getStatus());
		}
		assertEquals(2, b.count());

		// With a single branch the failing call is the one-phase commit, so the outcome is rolled
		// back yet still reported as HeuristicMixedException.
		Transaction tx = begin(recording(new Db("heuristicOnePhase").res(), calls, Collections.singletonMap("commit", 0)));
		try {
			tx.commit();
			fail();
		} catch (HeuristicMixedException expected) {
		}
		assertEquals(STATUS_ROLLEDBACK, tx.getStatus());
	}
}
