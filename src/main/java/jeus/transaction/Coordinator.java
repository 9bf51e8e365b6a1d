/*
 * Coordinates one local transaction branch through its life: while the branch is active it
 * collects resources and synchronizations, and an active timer can mark it rollback-only.
 * Completion runs beforeCompletion, then either prepare followed by commit or rollback, or
 * onePhaseCommit, and each of these ends in afterCompletion before destroy releases everything.
 * Every change of phase goes through checkAndSetState under stateLock, which also keeps the
 * javax.transaction.Status value that getStatus reports. Concrete subclasses plug into the flow
 * through the pre/post hooks and the abstract methods, whose byte results prepare, commit and
 * rollback combine. Resources can also be suspended and resumed in stacked batches.
 */
package jeus.transaction;

import static jeus.util.message.JeusMessage_TM1.*;

import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import jeus.transaction.collector.OnePCommitResponseCollector;
import jeus.transaction.info.TransactionInfo;
import jeus.transaction.info.TransactionInfoImpl;
import jeus.transaction.ots.impl.CoordinatorImpl;
import jeus.transaction.profile.CoordinatorProfileStages;
import jeus.transaction.profile.ProfileManager;
import jeus.transaction.resources.LocalResource;
import jeus.transaction.resources.XAResourceWrapper;
import jeus.transaction.util.XidToString;
import jeus.util.JeusRuntimeException;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.util.message.JeusMessage_TM3;
import jeus.util.pool.ScheduledExecutor;
import jeus.util.properties.JeusTMProperties;

/**
 * Byte results flow through prepare as bit flags: bit 1 sends it down the rollback branch and bit
 * 8 down the system-failure branch, as tested by rollbackExceptionInPreparing and
 * systemExceptionInPreparing. In commit, rollback and onePhaseCommit, a final value of 4 marks
 * failure, and commit and rollback then throw TMException.
 */
public abstract class Coordinator

{
	protected static final transient JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.transaction");

	/**
	 * Total timeout in milliseconds, measured from startTime by getRemainingTimeout;
	 * setTransactionTimeout replaces it, and a non-positive value is read as TMConfig.activeTO
	 * wherever it is used.
	 */
	protected long timeout;

	protected final long prepareTO = TMConfig.prepareTO;

	protected final GTID gtid;

	/**
	 * Next branch-qualifier sequence byte handed out by createXID and guarded by bqSync; being a
	 * byte, it wraps from 127 to -128.
	 */
	private byte bqCount;

	public static final int ROLLBACK_ONLY_NO_FLAG = 0;

	public static final int ROLLBACK_ONLY_SET = 0x01;

	public static final int ROLLBACK_ONLY_SYSTEM = 0x08;

	/**
	 * Combination of ROLLBACK_ONLY_SET and ROLLBACK_ONLY_SYSTEM. It is volatile so that
	 * isRollbackOnly sees marks made from the scheduled timer. Example: a user mark gives 1, and a
	 * later activeTimeout adds 8 to make 9, which isRollbackOnlyBySystem reports as true.
	 */
	private volatile int rollbackOnly = ROLLBACK_ONLY_NO_FLAG;

	/**
	 * Thread that constructed the coordinator; getTransactionInfoFromCoordinator reports it.
	 */
	private final Thread beginThread;

	private final Object bqSync = new Object();

	/**
	 * Timer entry bound to this coordinator. The constructor schedules it, setTransactionTimeout
	 * reschedules it, and cancelActiveTimer and destroy cancel it.
	 */
	private final ActiveTimerEntry activeTimer = new ActiveTimerEntry(this);

	/**
	 * Propagation context cached on first use when JeusTMProperties.RECALCULATED_TIMEOUT is off;
	 * it carries the full timeout, not the remaining one.
	 */
	private PropagationContext ctx;

	private TransactionImpl transaction;

	protected Xid externalXid;

	protected final CoordinatorImpl coorImpl;

	/**
	 * Active resources in registration order. prepare and the unprepared rollback path walk this
	 * list, and onePhaseCommit uses only its first element. Copy-on-write lets those loops run
	 * while other threads register or suspend, without ConcurrentModificationException.
	 */
	protected CopyOnWriteArrayList<LocalResource> localResources = new CopyOnWriteArrayList<LocalResource>();

	/**
	 * Stack of suspended batches: suspendResource pushes one list per call, while resumeResource
	 * and getSuspendedLocalResource use the last one, so nested suspends resume in reverse order.
	 */
	protected CopyOnWriteArrayList<CopyOnWriteArrayList<LocalResource>> suspendedLocalResources = new CopyOnWriteArrayList<CopyOnWriteArrayList<LocalResource>>();

	private CopyOnWriteArrayList<Synchronization> localSyncs = new CopyOnWriteArrayList<Synchronization>();

	/**
	 * beforeCompletion calls the regular synchronizations before these interposed ones, and
	 * afterCompletion calls the interposed ones first.
	 */
	private CopyOnWriteArrayList<Synchronization> interposedLocalSyncs = new CopyOnWriteArrayList<Synchronization>();
	private final OnePCommitResponseCollector opcCollector = new OnePCommitResponseCollector();

	/**
	 * Rebuilt by each prepare. It holds resources that voted 0 or 1 and, once the rollback bit is
	 * set, every later resource without asking it to prepare. commit and the prepared rollback
	 * path walk only this list; it is null until prepare reaches its loop.
	 */
	private CopyOnWriteArrayList<LocalResource> localPrepared;

	/**
	 * Resource whose prepare returned 5; it is kept apart from localPrepared and rolled back after
	 * them by rollback. A later such resource replaces an earlier one, and the field is written
	 * under localXAResourceLock.
	 */
	protected LocalResource localXAResource;

	protected final Object localXAResourceLock = new Object();

	/**
	 * Wall-clock begin time in milliseconds, the basis of getRemainingTimeout, getElapseSinceBegin
	 * and the execution time that destroy records.
	 */
	private final long startTime;

	/**
	 * Returned by getRemainingTimeout once elapsed time exceeds the timeout, which keeps it
	 * distinct from a remaining time of exactly 0.
	 */
	public static final int TRANSACTION_ALREADY_TIMEOUT = -1;

	/**
	 * Fine-grained lifecycle; only checkAndSetState changes currentState, and some of its moves
	 * also set the coarser Status value held in status.
	 */
	private enum CoordinatorState
	{
		NONE, ACTIVE, BEFORE_COMPLETING, BEFORE_COMPLETED, AFTER_COMPLETING, AFTER_COMPLETED, PREPARING, PREPARED, ONEPHASE_COMMITTING, COMMITTING, COMMITTED, ROLLING_BACK, ROLLEDBACK, MARKED_ROLLBACK, DESTROYING, DESTROYED
	};

	private CoordinatorState currentState = CoordinatorState.NONE;

	/**
	 * Only some transitions in checkAndSetState update this, so states such as BEFORE_COMPLETING,
	 * AFTER_COMPLETING or DESTROYING leave the previous value in place.
	 */
	private int status = Status.STATUS_NO_TRANSACTION;

	/**
	 * Taken for every change of currentState in checkAndSetState and for the state reads in
	 * checkStateForRegisteringSynchronization, isPrepared and isAfterCompleting.
	 */
	private final Object stateLock = new Object();

	/**
	 * Records the begin thread and time, schedules the active timer for initialTimeout
	 * milliseconds, and then makes the only legal move out of NONE, to ACTIVE, which sets status
	 * to STATUS_ACTIVE. The external Xid read from the gtid is later the global id source for
	 * createXID calls made with it.
	 */
	protected Coordinator(GTID gtid, long initialTimeout)
	{
		this.gtid = gtid;
		timeout = initialTimeout;
		externalXid = gtid.getExternalXid();
		coorImpl = new CoordinatorImpl(gtid, this);
		beginThread = Thread.currentThread();
		startTime = System.currentTimeMillis();

		if (logger.isLoggable(JeusMessage_TM3._5201_LEVEL))
		{
			logger.logp(JeusMessage_TM3._5201_LEVEL, "TimerEntry", "<init>", JeusMessage_TM3._5201, new Object[]
			{
				this, String.valueOf(startTime + initialTimeout)
			});
		}
		ScheduledExecutor.getInstance().schedule(activeTimer, initialTimeout);

		checkAndSetState(CoordinatorState.ACTIVE);
	}

	/**
	 * Accepts a resource only while the state is ACTIVE, MARKED_ROLLBACK or BEFORE_COMPLETING; in
	 * any other state it throws JeusRuntimeException without registering.
	 * registerOwnToRootCoordinator runs before every accepted add, not just the first.
	 */
	public final void registerResource(LocalResource xaResource)
	{
		if (logger.isLoggable(_3605_LEVEL))
			logger.logp(_3605_LEVEL, "Coordinator", "registerResource", _3605, new Object[]
			{xaResource, gtid});

		if (checkStateForRegisteringSynchronization())
		{
			if (logger.isLoggable(_3612_LEVEL))
				logger.logp(_3612_LEVEL, "Coordinator", "registerResource", _3612, new Object[]
				{gtid, currentState});

			throw new JeusRuntimeException(_3612, new String[]
			{gtid.toString(), currentState.toString()});
		}

		registerOwnToRootCoordinator();
		// Duplicates are not filtered, so the same LocalResource added twice is ended and prepared
		// twice.
		localResources.add(xaResource); // COW_OK: List<LocalResource>

		if (logger.isLoggable(_3613_LEVEL))
			logger.logp(_3613_LEVEL, "Coordinator", "registerResource", _3613, new Object[]
			{xaResource, gtid});
	}

	/**
	 * Uses the same state rule as registerResource. On refusal, a JeusSynchronization is first
	 * told to resetTransaction and then JeusRuntimeException is thrown. Only synchronizations
	 * accepted here receive timeOut notices and flush_subcoordinator calls.
	 */
	public final void registerSynchronization(Synchronization syn)
	{
		if (logger.isLoggable(_3614_LEVEL))
			logger.logp(_3614_LEVEL, "Coordinator", "registerSynchronization", _3614, new Object[]
			{syn, gtid});

		if (checkStateForRegisteringSynchronization())
		{
			if (logger.isLoggable(_3616_LEVEL))
				logger.logp(_3616_LEVEL, "Coordinator", "registerSynchronization", _3616, new Object[]
				{gtid, currentState});

			if (syn instanceof JeusSynchronization)
			{
				if (logger.isLoggable(_3617_LEVEL))
					logger.logp(_3617_LEVEL, "Coordinator", "registerSynchronization", _3617);
				((JeusSynchronization) syn).resetTransaction();
			}
			throw new JeusRuntimeException(_3618, gtid.toString());
		}

		registerOwnToRootCoordinator();
		localSyncs.add(syn); // COW_OK: List<Synchronization>

		if (logger.isLoggable(_3619_LEVEL))
			logger.logp(_3619_LEVEL, "Coordinator", "registerSynchronization", _3619, new Object[]
			{syn, gtid});
	}

	/**
	 * Works like registerSynchronization but stores into interposedLocalSyncs and does no reset on
	 * refusal.
	 */
	public final void registerInterposedSynchronization(Synchronization syn)
	{
		if (logger.isLoggable(_3614_LEVEL))
			logger.logp(_3614_LEVEL, "Coordinator", "registerSynchronization", _3614, new Object[]
			{syn, gtid});

		if (checkStateForRegisteringSynchronization())
		{
			if (logger.isLoggable(_3616_LEVEL))
				logger.logp(_3616_LEVEL, "Coordinator", "registerSynchronization", _3616, new Object[]
				{gtid, currentState});

			throw new JeusRuntimeException(_3618, gtid.toString());
		}

		registerOwnToRootCoordinator();
		interposedLocalSyncs.add(syn); // COW_OK: List<Synchronization>

		if (logger.isLoggable(_3619_LEVEL))
			logger.logp(_3619_LEVEL, "Coordinator", "registerSynchronization", _3619, new Object[]
			{syn, gtid});
	}

	/**
	 * Returns true when registration must be refused. Example: a synchronization that registers
	 * another from inside its own beforeCompletion call sees BEFORE_COMPLETING and is accepted,
	 * but the copy-on-write loop already running does not visit the new one; once the state
	 * reaches BEFORE_COMPLETED, any registration is refused.
	 */
	private boolean checkStateForRegisteringSynchronization()
	{
		boolean needException = true;
		synchronized (stateLock)
		{
			if (currentState == CoordinatorState.ACTIVE || currentState == CoordinatorState.MARKED_ROLLBACK || currentState == CoordinatorState.BEFORE_COMPLETING)
			{
				needException = false;
			}
		}

		return needException;
	}

	/**
	 * Only cancels the timer; the state and rollback flags stay as they are.
	 */
	public final void cancelActiveTimer()
	{
		if (logger.isLoggable(_3626_LEVEL))
			logger.logp(_3626_LEVEL, "Coordinator", "disableActiveTO", _3626, gtid);

		activeTimer.cancel();

		if (logger.isLoggable(_3628_LEVEL))
			logger.logp(_3628_LEVEL, "Coordinator", "disableActiveTO", _3628, gtid);
	}

	/**
	 * Replaces the timeout and restarts the timer; a non-positive request means TMConfig.activeTO.
	 * With acceptSmallerTimeoutOnly, a request not below the current remaining time is ignored:
	 * with 18000 ms remaining, 20000 is dropped and 5000 is applied. Once the transaction has
	 * timed out, the remaining time is -1, so every such request is dropped.
	 */
	public void setTransactionTimeout(long timeoutInMilliseconds, boolean acceptSmallerTimeoutOnly)
	{
		if (timeoutInMilliseconds <= 0)
		{
			timeoutInMilliseconds = TMConfig.activeTO;
		}

		if (acceptSmallerTimeoutOnly && timeoutInMilliseconds >= getRemainingTimeout())
		{
			if (logger.isLoggable(_3950_LEVEL))
			{
				logger.logp(_3950_LEVEL, "Coordinator", "setTransactionTimeout", _3950, gtid, getRemainingTimeout(), timeoutInMilliseconds);
			}

			return;
		}

		if (logger.isLoggable(_3951_LEVEL))
		{
			logger.logp(_3951_LEVEL, "Coordinator", "setTransactionTimeout", _3951, new Object[]
			{gtid, getRemainingTimeout(), timeoutInMilliseconds});
		}

		// The timer is rescheduled to run the full new value from now, while getRemainingTimeout
		// keeps measuring from startTime. Example: 10 s into the transaction, a new 20 s timeout
		// makes the timer fire 30 s after start, and getRemainingTimeout reports 10 s.
		timeout = timeoutInMilliseconds;
		activeTimer.cancel();
		ScheduledExecutor.getInstance().schedule(activeTimer, timeoutInMilliseconds);

		if (logger.isLoggable(_3952_LEVEL))
		{
			logger.logp(_3952_LEVEL, "Coordinator", "setTransactionTimeout", _3952, gtid, getRemainingTimeout(), timeoutInMilliseconds);
		}
	}

	/**
	 * Marks the transaction rollback-only with the system flag, tells the gtid, counts statistics
	 * and notifies synchronizations; it does not roll anything back itself. setRollbackOnly throws
	 * IllegalStateException from states such as BEFORE_COMPLETED or PREPARED, so a timeout
	 * arriving then propagates that exception before anything is counted.
	 */
	public final void activeTimeout() throws IllegalStateException

	{
		if (logger.isLoggable(_3629_LEVEL))
			logger.logp(_3629_LEVEL, "Coordinator", "activeTimeout", _3629, gtid);

		setRollbackOnly(true);

		ProfileManager.getInstance().callListener(CoordinatorProfileStages.BEFORE_ACTIVETIMEOUT, this);

		if (logger.isLoggable(_3632_LEVEL))
			logger.logp(_3632_LEVEL, "Coordinator", "activeTimeout", _3632, gtid);

		gtid.activeTimeOut();

		JTAStatisticsProvider.incrementActiveTimeOutCount();

		handleCommonTimeOut();
		ProfileManager.getInstance().callListener(CoordinatorProfileStages.AFTER_ACTIVETIMEOUT, this);
	}

	/**
	 * Counts the event both as a timeout and as a timeout rollback, then informs synchronizations
	 * through ejbSynchronizationTimeOut.
	 */
	protected final void handleCommonTimeOut()
	{
		JTAStatisticsProvider.incrementTimeOutRolledbackCount();
		JTAStatisticsProvider.incrementTimeOutCount();

		ejbSynchronizationTimeOut();
	}

	// To inform jeusSynchronization of rollback caused by timeOut
	private void ejbSynchronizationTimeOut()
	{
		// Only regular synchronizations that are JeusSynchronization instances are told; their
		// failures are swallowed so the loop reaches every one.
		for (Synchronization synchronization : localSyncs)
		{
			try
			{
				if (synchronization instanceof JeusSynchronization)
				{
					((JeusSynchronization) synchronization).timeOut(8);
				}
			}
			catch (Throwable t)
			{
			}

		}
	}

	/**
	 * Returns at once when rollback-only, leaving the state at MARKED_ROLLBACK. Otherwise it moves
	 * ACTIVE to BEFORE_COMPLETING (any other state throws IllegalStateException), associates the
	 * thread with the gtid if needed, and calls every synchronization. A failing synchronization
	 * marks rollback-only, but the rest still run.
	 */
	public final void beforeCompletion() throws IllegalStateException
	{
		if (logger.isLoggable(_3633_LEVEL))
			logger.logp(_3633_LEVEL, "Coordinator", "beforeCompletion", _3633, gtid);

		if (isRollbackOnly())
		{
			if (logger.isLoggable(_3801_LEVEL))
				logger.logp(_3801_LEVEL, "Coordinator", "beforeCompletion", _3801, gtid);
			return;
		}

		if (checkAndSetState(CoordinatorState.BEFORE_COMPLETING) == false)
		{
			throw new IllegalStateException(JeusMessageBundles.getMessage(_3806, new Object[]
			{gtid.toString(), currentState.toString(), CoordinatorState.BEFORE_COMPLETING.toString()}));
		}

		boolean alreadyAssociated = false;

		try
		{
			alreadyAssociated = ensureTransactionContext();

			preBeforeCompletion();

			if (logger.isLoggable(_3637_LEVEL))
				logger.logp(_3637_LEVEL, "Coordinator", "beforeCompletion", _3637, gtid);

			for (Synchronization sync : localSyncs)
			{
				try
				{
					if (logger.isLoggable(_3638_LEVEL))
						logger.logp(_3638_LEVEL, "Coordinator", "beforeCompletion", _3638, new Object[]
						{sync, gtid});

					sync.beforeCompletion();
				}
				catch (Throwable ex)
				{
					if (logger.isLoggable(_3639_LEVEL))
						logger.logp(_3639_LEVEL, "Coordinator", "beforeCompletion", _3639, new Object[]
						{sync, gtid}, ex);

					try
					{
						// This moves BEFORE_COMPLETING to MARKED_ROLLBACK, and the finally block
						// then leaves that state in place.
						setRollbackOnly(true);
					}
					catch (IllegalStateException ise)
					{
						if (logger.isLoggable(_3804_LEVEL))
							logger.logp(_3804_LEVEL, "Coordinator", "beforeCompletion", _3639, new String[]
							{gtid.toString(), currentState.toString()}, ise);
					}

				}
			}

			for (Synchronization sync : interposedLocalSyncs)
			{
				try
				{
					if (logger.isLoggable(_3638_LEVEL))
						logger.logp(_3638_LEVEL, "Coordinator", "beforeCompletion", _3638, new Object[]
						{sync, gtid});

					sync.beforeCompletion();
				}
				catch (Throwable ex)
				{
					if (logger.isLoggable(_3639_LEVEL))
						logger.logp(_3639_LEVEL, "Coordinator", "beforeCompletion", _3639, new Object[]
						{sync, gtid}, ex);

					try
					{
						setRollbackOnly(true);
					}
					catch (IllegalStateException ise)
					{
						if (logger.isLoggable(_3804_LEVEL))
							logger.logp(_3804_LEVEL, "Coordinator", "beforeCompletion", _3639, new String[]
							{gtid.toString(), currentState.toString()}, ise);
					}

				}
			}

			postBeforeCompletion();

			if (logger.isLoggable(_3644_LEVEL))
				logger.logp(_3644_LEVEL, "Coordinator", "beforeCompletion", _3644, gtid);
		}
		finally
		{
			try
			{
				// Refused without an exception when a synchronization marked rollback. Example:
				// one failing synchronization yields ACTIVE, BEFORE_COMPLETING, MARKED_ROLLBACK
				// and stops there, so a later prepare fails its PREPARING check and returns 1.
				checkAndSetState(CoordinatorState.BEFORE_COMPLETED);
			}
			catch (IllegalStateException e)
			{
				// ignore
			}

			// Undoes only an association that ensureTransactionContext made, so a caller's own
			// context stays on the thread.
			if (!alreadyAssociated)
			{
				ThreadContexts.dissociateTransactionID();
			}
		}
	}

	// Associates this coordinator's gtid with the current thread unless one is
	// already associated; returns whether one was already associated.
	private boolean ensureTransactionContext()
	{
		GTID gtid = ThreadContexts.getAssociatedTransactionID();
		if (gtid != null)
		{
			// already associated.
			return true;
		}

		if (this.gtid == null)
		{
			throw new IllegalStateException("current coordinator has not a valid gtid.");
		}

		ThreadContexts.associateTransactionID(this.gtid);

		return false;
	}

	/**
	 * Runs after all synchronizations, while the state is still BEFORE_COMPLETING or
	 * MARKED_ROLLBACK; empty here.
	 */
	protected void postBeforeCompletion()
	{

	}

	/**
	 * Runs after thread association and before any synchronization; empty here.
	 */
	protected void preBeforeCompletion()
	{

	}

	/**
	 * Moves BEFORE_COMPLETED to PREPARING, ends and prepares each registered resource, combines
	 * the votes with prePrepare and postPrepare, records a global decision through
	 * setGlobalDecision and returns a byte vote. The finally block always enters PREPARED on this
	 * path.
	 */
	public byte prepare() 

	{
		if (logger.isLoggable(_3645_LEVEL))
			logger.logp(_3645_LEVEL, "Coordinator", "prepare", _3645, new String[]
			{gtid.toString(), TxStatus.getState(status)});

		try
		{
			// Returns false only on a repeated call while already PREPARING, which answers with
			// setReadOnlyStatus without preparing again. Any state but BEFORE_COMPLETED throws,
			// and the catch below turns that into 1 with no state change.
			if (checkAndSetState(CoordinatorState.PREPARING) == false)
			{
				try
				{
					setGlobalDecision((byte) 2);
				}
				catch (TMException ex)
				{
				}
				byte requestStatus = setReadOnlyStatus();
				if (logger.isLoggable(_3672_LEVEL))
					logger.logp(_3672_LEVEL, "Coordinator", "prepare", _3672, new Object[]
					{gtid, currentState});
				return requestStatus;
			}
		}
		catch (IllegalStateException ex)
		{
			return 1;
		}

		if (logger.isLoggable(_3807_LEVEL))
			logger.logp(_3807_LEVEL, "Coordinator", "prepare", _3807, new String[]
			{gtid.toString(), TxStatus.getState(status)});

		ProfileManager.getInstance().callListener(CoordinatorProfileStages.BEFORE_PREPARE, this);

		try
		{
			// prePrepare seeds the result bits; the base version returns 0.
			byte result = prePrepare();
			if (logger.isLoggable(_3649_LEVEL))
				logger.logp(_3649_LEVEL, "Coordinator", "prepare", _3649, gtid);

			localPrepared = new CopyOnWriteArrayList<LocalResource>(); // COW_OK:
																		// List<LocalResource>
			for (LocalResource rsc : localResources)
			{
				try
				{
					// Every resource is forced to end its association before it votes. A failure
					// sets the rollback bit for this resource and for every later one.
					forcelyEndResource(rsc);
				}
				catch (XAException xae)
				{
					if (logger.isLoggable(_3811_LEVEL))
						logger.logp(_3811_LEVEL, "Coordinator", "prepare", _3811, new String[]
						{gtid.toString(), rsc.toString(), XidToString.getXAErrorCode(xae.errorCode)}, xae);
					if (logger.isLoggable(_3653_LEVEL))
						logger.logp(_3653_LEVEL, "Coordinator", "prepare", _3653, new Object[]
						{rsc, gtid});
					result |= 1;
				}

				// Once the rollback bit is set, the remaining resources still get enforceEnd but
				// are only recorded in localPrepared so rollback can reach them; they are not
				// asked to prepare.
				if (rollbackExceptionInPreparing(result))
				{
					localPrepared.add(rsc); // COW_OK: List<LocalResource>
					continue;
				}

				if (logger.isLoggable(_3651_LEVEL))
					logger.logp(_3651_LEVEL, "Coordinator", "prepare", _3651, new Object[]
					{rsc, gtid});
				// Vote 2 keeps the resource out of localPrepared, so neither commit nor the
				// prepared rollback touches it. Votes 0 and 1 are recorded, and 1 also sets the
				// rollback bit. Vote 5 is parked in localXAResource, and any other value is
				// ignored.
				switch (rsc.prepare())
				{
				case 2:
					if (logger.isLoggable(_3654_LEVEL))
						logger.logp(_3654_LEVEL, "Coordinator", "prepare", _3654, new Object[]
						{rsc, gtid});
					break;
				case 0:
					localPrepared.add(rsc); // COW_OK: List<LocalResource>
					if (logger.isLoggable(_3652_LEVEL))
						logger.logp(_3652_LEVEL, "Coordinator", "prepare", _3652, new Object[]
						{rsc, gtid});
					break;
				case 1:
					localPrepared.add(rsc); // COW_OK: List<LocalResource>
					if (logger.isLoggable(_3653_LEVEL))
						logger.logp(_3653_LEVEL, "Coordinator", "prepare", _3653, new Object[]
						{rsc, gtid});
					result |= 1;
					break;
				case 5:
					synchronized (localXAResourceLock)
					{
						localXAResource = rsc;
					}
					if (logger.isLoggable(_3655_LEVEL))
						logger.logp(_3655_LEVEL, "Coordinator", "prepare", _3655, new Object[]
						{rsc, gtid});
					break;
				default:
					break;
				}
			}

			// postPrepare sees the locally combined bits, and only its return value decides the
			// branch below.
			result = postPrepare(result);

			// The system bit is checked first: a result of 9 has both bits set and returns 10, not
			// 1.
			if (systemExceptionInPreparing(result))
			{
				if (logger.isLoggable(_3671_LEVEL))
					logger.logp(_3671_LEVEL, "Coordinator", "prepare", _3671, gtid);

				setGlobalDecision((byte) 1);

				return 10;
			}
			else if (rollbackExceptionInPreparing(result) || isRollbackOnly())
			{
				if (logger.isLoggable(_3671_LEVEL))
					logger.logp(_3671_LEVEL, "Coordinator", "prepare", _3671, gtid);

				setGlobalDecision((byte) 1);

				return 1;
			}
			else if (isNoPreparedResource())
			{
				setGlobalDecision((byte) 2);
				byte requestStatus = setReadOnlyStatus();
				if (logger.isLoggable(_3672_LEVEL))
					logger.logp(_3672_LEVEL, "Coordinator", "prepare", _3672, new Object[]
					{gtid, TxStatus.getState(requestStatus)});

				return requestStatus;
			}
			else
			{
				// Decision 0 is recorded only on this path, after no failure bit was found and at
				// least one resource was prepared.
				setGlobalDecision((byte) 0);
				byte requestStatus = setCommitStatus();
				if (logger.isLoggable(_3672_LEVEL))
					logger.logp(_3672_LEVEL, "Coordinator", "prepare", _3672, new Object[]
					{gtid, TxStatus.getState(requestStatus)});

				return requestStatus;
			}
		}
		catch (Throwable ex)
		{
			if (logger.isLoggable(_3676_LEVEL))
				logger.logp(_3676_LEVEL, "Coordinator", "prepare", _3676, gtid, ex);

			try
			{
				setGlobalDecision((byte) 1);
			}
			catch (TMException e)
			{
				e.printStackTrace();
			}

			return 1;
		}
		finally
		{
			try
			{
				// PREPARED is entered whatever the outcome, so a failed prepare can still be
				// followed by commit or rollback, and both walk localPrepared.
				checkAndSetState(CoordinatorState.PREPARED);
			}
			catch (IllegalStateException e)
			{
				// ignore
			}

			if (logger.isLoggable(_3800_LEVEL))
				logger.logp(_3800_LEVEL, "Coordinator", "prepare", _3800, new String[]
				{gtid.toString(), TxStatus.getState(getStatus())});

			ProfileManager.getInstance().callListener(CoordinatorProfileStages.AFTER_PREPARE, this);
		}
	}

	/**
	 * Null entries are skipped; an XAException from enforceEnd propagates, so each caller decides
	 * what it means.
	 */
	private void forcelyEndResource(LocalResource rsc) throws XAException
	{
		if (rsc == null)
			return;

		if (logger.isLoggable(_3650_LEVEL))
			logger.logp(_3650_LEVEL, "Coordinator", "prepare", _3650, new Object[]
			{rsc, gtid});
		rsc.enforceEnd();
	}

	/**
	 * prepare calls it with 0, 1 or 2; empty here. A TMException thrown from the main body of
	 * prepare is caught there, and decision 1 is then attempted.
	 */
	protected void setGlobalDecision(byte globalDecision) throws TMException
	{
	}

	/**
	 * Also true before prepare has built the list, when localPrepared is still null.
	 */
	protected boolean isNoPreparedResource()
	{
		return localPrepared == null || localPrepared.size() == 0;
	}

	private boolean isNoRegisteredResource()
	{
		return localResources == null || localResources.isEmpty();
	}

	private boolean isNoRegisteredSync()
	{
		return localSyncs == null || localSyncs.isEmpty();
	}

	private boolean isNoRegisteredInterposedSync()
	{
		return interposedLocalSyncs == null || interposedLocalSyncs.isEmpty();
	}

	/**
	 * True only when no resource and no synchronization of either kind is registered; suspended
	 * resources are not counted because suspendResource removes them from localResources.
	 */
	public boolean isNullCoordinator()
	{
		return isNoRegisteredResource() && isNoRegisteredSync() && isNoRegisteredInterposedSync();
	}

	protected byte prePrepare()
	{
		return 0;
	}

	/**
	 * Runs only from PREPARED, and a repeated call while COMMITTING returns silently. Every
	 * resource in localPrepared is committed even after another fails, and
	 * afterCompletion(STATUS_COMMITTED) runs in the finally block whatever happened.
	 */
	public final void commit() throws IllegalStateException, TMException

	{
		if (logger.isLoggable(_3696_LEVEL))
			logger.logp(_3696_LEVEL, "Coordinator", "commit", _3696, new String[]
			{gtid.toString(), TxStatus.getState(status)});

		if (checkAndSetState(CoordinatorState.COMMITTING) == false)
		{
			return;
		}

		if (logger.isLoggable(_3808_LEVEL))
			logger.logp(_3808_LEVEL, "Coordinator", "commit", _3808, new String[]
			{gtid.toString(), TxStatus.getState(status)});

		ProfileManager.getInstance().callListener(CoordinatorProfileStages.BEFORE_COMMIT, this);

		// 3 is the starting status. A resource commit or postCommit returning 4, anything thrown
		// here, or a SystemException from afterCompletion, turns it into a TMException at the end.
		byte returnStatus = 3;
		try
		{
			// preCommit may replace the starting value; the base version returns it unchanged.
			returnStatus = preCommit(returnStatus);

			if (logger.isLoggable(_3700_LEVEL))
				logger.logp(_3700_LEVEL, "Coordinator", "commit", _3700, gtid);

			for (LocalResource rsc : localPrepared)
			{
				if (logger.isLoggable(_3701_LEVEL))
					logger.logp(_3701_LEVEL, "Coordinator", "commit", _3701, new Object[]
					{rsc, gtid});
				// A resource that throws counts as failed, and the others are still committed.
				byte commitStatus = 4;
				try
				{
					commitStatus = rsc.commit();
				}
				catch (Throwable ex)
				{
					if (logger.isLoggable(_3710_LEVEL))
						logger.logp(_3710_LEVEL, "Coordinator", "commit", _3710, gtid, ex);
				}
				// Only 4 changes the outcome; any other value from rsc.commit leaves returnStatus
				// as preCommit set it.
				if (commitStatus == 4)
				{
					returnStatus = 4;
					if (logger.isLoggable(_3702_LEVEL))
						logger.logp(_3702_LEVEL, "Coordinator", "commit", _3702, new Object[]
						{rsc, gtid});
				}
			}

			if (logger.isLoggable(_3703_LEVEL))
				logger.logp(_3703_LEVEL, "Coordinator", "commit", _3703, gtid);
			// postCommit has the final say: returning something other than 4 clears an earlier
			// resource failure, and returning 4 forces one.
			returnStatus = postCommit(returnStatus);
		}
		catch (Throwable ex)
		{
			if (logger.isLoggable(_3710_LEVEL))
				logger.logp(_3710_LEVEL, "Coordinator", "commit", _3710, gtid, ex);
			returnStatus = 4;
		}
		finally
		{
			try
			{
				// COMMITTED is entered even after failures, which lets afterCompletion go on to
				// AFTER_COMPLETING.
				checkAndSetState(CoordinatorState.COMMITTED);
			}
			catch (IllegalStateException e)
			{
				// ignore
			}

			if (logger.isLoggable(_3712_LEVEL))
				logger.logp(_3712_LEVEL, "Coordinator", "commit", _3712, new Object[]
				{gtid, TxStatus.getState(status)});

			ProfileManager.getInstance().callListener(CoordinatorProfileStages.AFTER_COMMIT, this);

			try
			{
				afterCompletion(Status.STATUS_COMMITTED);
			}
			catch (IllegalStateException e)
			{
				// ignore
			}
			catch (SystemException ex)
			{
				returnStatus = 4;
			}
		}

		// The exception carries an empty message; the causes appear only in the log.
		if (returnStatus == 4)
			throw new TMException("");
	}

	protected byte preCommit(byte status) throws TMException
	{
		return status;
	}

	/**
	 * Allowed from ACTIVE, PREPARED or MARKED_ROLLBACK. From BEFORE_COMPLETED or a completed
	 * state, the IllegalStateException from checkAndSetState reaches the caller, and a repeated
	 * call returns silently. A prepared coordinator rolls back localPrepared and then
	 * localXAResource; otherwise every registered resource is ended and rolled back.
	 */
	public final void rollback() throws IllegalStateException, TMException

	{
		if (logger.isLoggable(_3715_LEVEL))
			logger.logp(_3715_LEVEL, "Coordinator", "rollback", _3715, new String[]
			{gtid.toString(), TxStatus.getState(status)});

		if (checkAndSetState(CoordinatorState.ROLLING_BACK) == false)
		{
			return;
		}

		if (logger.isLoggable(_3809_LEVEL))
			logger.logp(_3809_LEVEL, "Coordinator", "rollback", _3809, new String[]
			{gtid.toString(), TxStatus.getState(status)});

		ProfileManager.getInstance().callListener(CoordinatorProfileStages.BEFORE_ROLLBACK, this);

		byte returnStatus = 0;
		try
		{
			// preRollback's value is threaded through the rollbacks: each rsc.rollback receives
			// the previous result and returns the next one.
			returnStatus = preRollback();

			boolean prepared = isPrepared();
			if (logger.isLoggable(_3719_LEVEL) && !prepared)
				logger.logp(_3719_LEVEL, "Coordinator", "rollback", _3719, new Object[]
				{gtid});

			if (prepared)
			{
				// Failures here are logged and skipped so every prepared resource is tried.
				for (LocalResource rsc : localPrepared)
				{
					try
					{
						if (logger.isLoggable(_3720_LEVEL))
							logger.logp(_3720_LEVEL, "Coordinator", "rollback", _3720, new Object[]
							{rsc, gtid});
						returnStatus = rsc.rollback(returnStatus);
					}
					catch (Throwable ex)
					{
						if (logger.isLoggable(_3794_LEVEL))
							logger.log(_3794_LEVEL, _3794);
					}
				}

				if (localXAResource != null)
				{
					synchronized (localXAResourceLock)
					{
						// Checked again under the lock because destroy can clear the field between
						// the first check and taking the lock.
						if (localXAResource != null)
						{
							if (logger.isLoggable(_3721_LEVEL))
								logger.logp(_3721_LEVEL, "Coordinator", "rollback", _3721, new Object[]
								{localXAResource, gtid});

							returnStatus = localXAResource.rollback(returnStatus);

							// we don't need to use these instance anymore
							localXAResource = null;
						}
					}

				}

			}
			else
			{
				// On this path an XAException from ending is only logged, but a throwing rollback
				// leaves the loop, skipping later resources, and the outer catch sets 4.
				for (LocalResource rsc : localResources)
				{
					try
					{
						forcelyEndResource(rsc);
					}
					catch (XAException xae)
					{
						if (logger.isLoggable(_3811_LEVEL))
							logger.logp(_3811_LEVEL, "Coordinator", "rollback", _3811, new String[]
							{gtid.toString(), rsc.toString(), XidToString.getXAErrorCode(xae.errorCode)}, xae);
					}

					if (logger.isLoggable(_3723_LEVEL))
						logger.logp(_3723_LEVEL, "Coordinator", "rollback", _3723, new Object[]
						{rsc, gtid});
					returnStatus = rsc.rollback(returnStatus);
				}
			}
		}
		catch (Throwable ex)
		{
			if (logger.isLoggable(_3724_LEVEL))
				logger.logp(_3724_LEVEL, "Coordinator", "rollback", _3724, gtid, ex);
			returnStatus = 4;
		}
		finally
		{
			try
			{
				checkAndSetState(CoordinatorState.ROLLEDBACK);
			}
			catch (IllegalStateException e)
			{
				// ignore
			}

			if (logger.isLoggable(_3726_LEVEL))
				logger.logp(_3726_LEVEL, "Coordinator", "rollback", _3726, new String[]
				{gtid.toString(), TxStatus.getState(status)});

			ProfileManager.getInstance().callListener(CoordinatorProfileStages.AFTER_ROLLBACK, this);

			try
			{
				afterCompletion(Status.STATUS_ROLLEDBACK);
			}
			catch (IllegalStateException e)
			{
				// ignore
			}
			catch (SystemException ex)
			{
				returnStatus = 4;
			}
		}

		if (returnStatus == 4)
			throw new TMException("");
	}

	/**
	 * Commits through the first registered resource alone, from BEFORE_COMPLETED or PREPARED;
	 * other states and a repeated call return 4 without doing anything. If ending that resource
	 * fails, it is rolled back instead. Any throwable, including the index error from an empty
	 * localResources, yields 4.
	 */
	public final byte onePhaseCommit() throws IllegalStateException
	{
		if (logger.isLoggable(_3727_LEVEL))
			logger.logp(_3727_LEVEL, "Coordinator", "onePhaseCommit", _3727, new String[]
			{gtid.toString(), TxStatus.getState(status)});

		try
		{
			if (checkAndSetState(CoordinatorState.ONEPHASE_COMMITTING) == false)
			{
				return 4;
			}
		}
		catch (IllegalStateException e)
		{
			return 4;
		}

		if (logger.isLoggable(_3810_LEVEL))
			logger.logp(_3810_LEVEL, "Coordinator", "onePhaseCommit", _3810, new String[]
			{gtid.toString(), TxStatus.getState(status)});

		ProfileManager.getInstance().callListener(CoordinatorProfileStages.BEFORE_ONEPHASECOMMIT, this);

		byte returnStatus = 0;

		try
		{
			// Any further entries in localResources are not touched by this method.
			LocalResource rsc = localResources.get(0);
			try
			{
				forcelyEndResource(rsc);
			}
			catch (XAException xae)
			{
				if (logger.isLoggable(_3811_LEVEL))
					logger.logp(_3811_LEVEL, "Coordinator", "onePhaseCommit", _3811, new String[]
					{gtid.toString(), rsc.toString(), XidToString.getXAErrorCode(xae.errorCode)}, xae);
				returnStatus = 1;
			}

			if (returnStatus == 0)
				returnStatus = rsc.onePhaseCommit();
			else
				returnStatus = rsc.rollback(returnStatus);
		}
		catch (Throwable ex)
		{
			if (logger.isLoggable(_3730_LEVEL))
				logger.logp(_3730_LEVEL, "Coordinator", "onePhaseCommit", _3730, gtid, ex);
			returnStatus = 4;
		}
		finally
		{
			// 0 leads to COMMITTED, while 1, 4 and any other value lead to ROLLEDBACK; both moves
			// also set the status field.
			switch (returnStatus)
			{
			case 0:
				if (logger.isLoggable(_3731_LEVEL))
					logger.logp(_3731_LEVEL, "Coordinator", "onePhaseCommit", _3731, gtid);
				try
				{
					checkAndSetState(CoordinatorState.COMMITTED);
				}
				catch (IllegalStateException e)
				{
					// ignore
				}
				break;

			case 1:
				if (logger.isLoggable(_3732_LEVEL))
					logger.logp(_3732_LEVEL, "Coordinator", "onePhaseCommit", _3732, gtid);
				try
				{
					checkAndSetState(CoordinatorState.ROLLEDBACK);
				}
				catch (IllegalStateException e)
				{
					// ignore
				}
				break;

			case 4:
				if (logger.isLoggable(_3733_LEVEL))
					logger.logp(_3733_LEVEL, "Coordinator", "onePhaseCommit", _3733, gtid);
				try
				{
					checkAndSetState(CoordinatorState.ROLLEDBACK);
				}
				catch (IllegalStateException e)
				{
					// ignore
				}
				break;

			default:
				try
				{
					checkAndSetState(CoordinatorState.ROLLEDBACK);
				}
				catch (IllegalStateException e)
				{
					// ignore
				}
				break;
			}

			if (logger.isLoggable(_3734_LEVEL))
				logger.logp(_3734_LEVEL, "Coordinator", "onePhaseCommit", _3734, new String[]
				{gtid.toString(), TxStatus.getState(status)});

			ProfileManager.getInstance().callListener(CoordinatorProfileStages.AFTER_ONEPHASECOMMIT, this);

			try
			{
				// This is the status field that the switch just set, STATUS_COMMITTED or
				// STATUS_ROLLEDBACK.
				afterCompletion(status);
			}
			catch (IllegalStateException e)
			{
				// ignore
			}
			catch (SystemException ex)
			{
				returnStatus = 4;
			}
		}

		return returnStatus;
	}

	/**
	 * Only forwards the status to opcCollector; the coordinator state is left unchanged.
	 */
	public final void onePhaseCommitResponse(byte status)
	{
		if (logger.isLoggable(_3735_LEVEL))
			logger.logp(_3735_LEVEL, "Coordinator", "onePhaseCommitResponse", _3735, new Object[]
			{TxStatus.getState(status), gtid});

		opcCollector.received(status);
	}

	/**
	 * Allowed after COMMITTED, ROLLEDBACK, PREPARED or BEFORE_COMPLETED. A second call while
	 * AFTER_COMPLETING returns at once, and any other state throws IllegalStateException. Every
	 * synchronization is called even if earlier ones throw, and a single SystemException is raised
	 * at the end if any did.
	 */
	public final void afterCompletion(int status) throws IllegalStateException, SystemException

	{
		if (logger.isLoggable(_3736_LEVEL))
			logger.logp(_3736_LEVEL, "Coordinator", "afterCompletion", _3736, new Object[]
			{gtid, TxStatus.getState(status)});

		if (checkAndSetState(CoordinatorState.AFTER_COMPLETING) == false)
		{
			return;
		}

		boolean systemException = false;

		// statistics
		if (status == Status.STATUS_COMMITTED)
		{
			JTAStatisticsProvider.incrementCommittedCount();
		}
		else
		{
			// Any status other than STATUS_COMMITTED, including STATUS_PREPARED, is counted as a
			// rollback.
			JTAStatisticsProvider.incrementRolledbackCount();
		}

		// interposed synchronizations are notified before the regular ones
		for (Synchronization sync : interposedLocalSyncs)
		{
			try
			{
				if (logger.isLoggable(_3737_LEVEL))
					logger.logp(_3737_LEVEL, "Coordinator", "afterCompletion", _3737, new Object[]
					{sync, gtid, TxStatus.getState(status)});
				sync.afterCompletion(status);
			}
			catch (Throwable ex)
			{
				if (logger.isLoggable(_3738_LEVEL))
					logger.logp(_3738_LEVEL, "Coordinator", "afterCompletion", _3738, new Object[]
					{sync, gtid, TxStatus.getState(status)}, ex);
				systemException = true;
			}
		}

		for (Synchronization sync : localSyncs)
		{
			try
			{
				if (logger.isLoggable(_3737_LEVEL))
					logger.logp(_3737_LEVEL, "Coordinator", "afterCompletion", _3737, new Object[]
					{sync, gtid, TxStatus.getState(status)});
				sync.afterCompletion(status);
			}
			catch (Throwable ex)
			{
				if (logger.isLoggable(_3738_LEVEL))
					logger.logp(_3738_LEVEL, "Coordinator", "afterCompletion", _3738, new Object[]
					{sync, gtid, TxStatus.getState(status)}, ex);
				systemException = true;
			}
		}

		if (logger.isLoggable(_3740_LEVEL))
			logger.logp(_3740_LEVEL, "Coordinator", "afterCompletion", _3740, gtid);

		try
		{
			// AFTER_COMPLETED accepts any predecessor with only a log, so this move is refused
			// only when the state is already AFTER_COMPLETED.
			checkAndSetState(CoordinatorState.AFTER_COMPLETED);
		}
		catch (IllegalStateException e)
		{
			// ignore
		}

		if (systemException)
			throw new SystemException();
	}

	public final void setRollbackOnly() throws IllegalStateException
	{
		setRollbackOnly(false);
	}

	/**
	 * From ACTIVE or BEFORE_COMPLETING, it moves to MARKED_ROLLBACK and resets the flags to
	 * ROLLBACK_ONLY_SET, adding ROLLBACK_ONLY_SYSTEM when system is true. When the state is
	 * already MARKED_ROLLBACK, only the system bit can be added; any other state throws
	 * IllegalStateException and leaves the flags unchanged.
	 */
	public final void setRollbackOnly(boolean system) throws IllegalStateException

	{
		if (checkAndSetState(CoordinatorState.MARKED_ROLLBACK) == false)
		{
			if (system)
			{
				rollbackOnly |= ROLLBACK_ONLY_SYSTEM;
			}
			return;
		}

		if (logger.isLoggable(_3758_LEVEL))
			logger.logp(_3758_LEVEL, "Coordinator", "setRollbackOnly", _3758, gtid);

		rollbackOnly = ROLLBACK_ONLY_SET;
		if (system)
		{

			rollbackOnly |= ROLLBACK_ONLY_SYSTEM;
		}
	}

	/**
	 * Tests only the SET bit; the system bit on its own never makes this true.
	 */
	public final boolean isRollbackOnly()
	{
		boolean isRollbackOnly = ((rollbackOnly & ROLLBACK_ONLY_SET) != 0);
		if (logger.isLoggable(_3759_LEVEL))
		{
			if (isRollbackOnly)
				logger.logp(_3759_LEVEL, "Coordinator", "isRollbackOnly", _3759, new Object[]
				{gtid});
		}
		return isRollbackOnly;
	}

	/**
	 * Needs both bits: 9 gives true, 1 gives false.
	 */
	public final boolean isRollbackOnlyBySystem()
	{
		return (((rollbackOnly & ROLLBACK_ONLY_SET) != 0) && ((rollbackOnly & ROLLBACK_ONLY_SYSTEM) != 0));
	}

	public final int getStatus()
	{
		return status;
	}

	/**
	 * Created lazily and then reused; destroy clears the field, so a call after destroy builds a
	 * new TransactionImpl.
	 */
	public final TransactionImpl getTransaction()
	{
		if (logger.isLoggable(_3761_LEVEL))
			logger.logp(_3761_LEVEL, "Coordinator", "getTransaction", _3761, gtid);

		if (transaction == null)
		{
			transaction = new TransactionImpl(this, gtid);
		}
		return transaction;
	}

	public final GTID getGTID()
	{
		if (logger.isLoggable(_3763_LEVEL))
			logger.logp(_3763_LEVEL, "Coordinator", "getGTID", _3763, gtid);

		return gtid;
	}

	public Xid getExternalXid()
	{
		if (logger.isLoggable(_3791_LEVEL))
			logger.logp(_3791_LEVEL, "Coordinator", "getExternalXid", _3791, externalXid);

		return externalXid;
	}

	/**
	 * Returns the OTS object of the CoordinatorImpl created for this coordinator in the
	 * constructor.
	 */
	public org.omg.CosTransactions.Coordinator getOTSCoordinator()
	{
		return coorImpl.object();
	}

	/**
	 * Builds a branch Xid. The global id comes from the given external Xid when it is non-null,
	 * otherwise from gtid.toBytes(), and the branch qualifier comes from TMServer.makeBQ with the
	 * next sequence byte. Example: the first call uses bq 0 and leaves bqCount at 1.
	 */
	protected final Xid createXID(Xid externalXid)
	{
		byte bq;
		synchronized (bqSync)
		{
			// Post-increment under bqSync gives concurrent callers distinct values, which repeat
			// after 256 calls.
			bq = bqCount++;
		}

		byte[] branchQualifier = TMServer.makeBQ(gtid, bq);
		if (logger.isLoggable(_3764_LEVEL))
			logger.logp(_3764_LEVEL, "Coordinator", "createXID", _3764, new Object[]
			{new Byte(bqCount), gtid});

		if (externalXid != null)
		{
			return new XidImpl(externalXid.getGlobalTransactionId(), branchQualifier);
		}
		else
		{
			return new XidImpl(gtid.toBytes(), branchQualifier);
		}
	}

	/**
	 * Looks only at active resources, not suspended ones, and returns null when none matches.
	 */
	public final LocalResource getLocalResource(XAResource xaResource)
	{
		if (logger.isLoggable(_3765_LEVEL))
			logger.logp(_3765_LEVEL, "Coordinator", "getLocalResource", _3765, new Object[]
			{xaResource, gtid});

		for (LocalResource localResource : localResources)
		{
			// We have to use == operator instead of equals method of the
			// XAResource.
			if (localResource.getXAResource() == xaResource)
			{
				return localResource;
			}
		}

		return null;
	}

	/**
	 * Searches only the most recent suspended batch and throws TMException when the resource is
	 * not there; with no batch at all, the get fails with IndexOutOfBoundsException.
	 */
	public final LocalResource getSuspendedLocalResource(XAResource xaResource) throws TMException
	{
		if (logger.isLoggable(_3910_LEVEL))
			logger.logp(_3910_LEVEL, "Coordinator", "getSuspendedLocalResource", _3910, new Object[]
			{xaResource, gtid});

		CopyOnWriteArrayList<LocalResource> suspendedLocalResourcesForTheLatestTime = suspendedLocalResources.get(suspendedLocalResources.size() - 1);

		for (LocalResource localResource : suspendedLocalResourcesForTheLatestTime)
		{
			// We have to use == operator instead of equals method of the
			// XAResource.
			if (localResource.getXAResource() == xaResource)
			{
				return localResource;
			}
		}

		if (logger.isLoggable(_3911_LEVEL))
			logger.logp(_3911_LEVEL, "Coordinator", "getSuspendedLocalResource", _3911, new Object[]
			{xaResource, gtid});

		throw new TMException(_3911, new String[]
		{xaResource.toString(), gtid.toString()});
	}

	/**
	 * Returns the active resources copied into a new Vector, empty when there are none.
	 */
	private Vector<LocalResource> getLocalResources()
	{
		Vector<LocalResource> resources = new Vector<LocalResource>();
		if (localResources != null)
		{
			resources.addAll(localResources);
		}

		return resources;
	}

	/**
	 * With RECALCULATED_TIMEOUT on, each call builds a fresh context carrying the remaining
	 * timeout reported by getTransaction(). Otherwise the first call's context, built with the
	 * full timeout and the first contextMap, is cached and returned on every later call.
	 */
	public final PropagationContext getPropagationContext(HashMap<String, Object> contextMap)
	{
		PropagationContext propagationCtx;

		if (JeusTMProperties.RECALCULATED_TIMEOUT)
		{
			propagationCtx = new PropagationContext(gtid, getTransaction().getRemainingTimeout(), contextMap);

		}
		else
		{
			if (ctx == null)
			{
				ctx = new PropagationContext(gtid, timeout, contextMap);
			}

			propagationCtx = ctx;
		}

		if (logger.isLoggable(_3766_LEVEL))
			logger.logp(_3766_LEVEL, "Coordinator", "getPropagationContext", _3766, new Object[]
			{ctx, gtid});

		return propagationCtx;
	}

	/**
	 * Works only from AFTER_COMPLETED; from any other state, or on a second call, it returns
	 * silently. It invalidates the gtid before innerDestroy, cancels the timer, empties every
	 * list, clears localXAResource, records statistics and ends in DESTROYED.
	 */
	public final void destroy()
	{
		if (logger.isLoggable(_3767_LEVEL))
			logger.logp(_3767_LEVEL, "Coordinator", "destroy", _3767, gtid);

		try
		{
			if (checkAndSetState(CoordinatorState.DESTROYING) == false)
			{
				return;
			}
		}
		catch (IllegalStateException ise)
		{
			return;
		}

		ProfileManager.getInstance().callListener(CoordinatorProfileStages.BEFORE_DESTROY, this);

		if (logger.isLoggable(_3768_LEVEL))
			logger.logp(_3768_LEVEL, "Coordinator", "destroy", _3768);

		gtid.invalidate();

		innerDestroy();

		transaction = null;

		activeTimer.cancel();

		if (logger.isLoggable(_3770_LEVEL))
			logger.logp(_3770_LEVEL, "Coordinator", "destroy", _3770);

		if (localResources != null)
		{
			localResources.clear();
		}

		if (suspendedLocalResources != null)
		{
			suspendedLocalResources.clear();
		}

		if (localSyncs != null)
		{
			localSyncs.clear();
		}

		if (interposedLocalSyncs != null)
		{
			interposedLocalSyncs.clear();
		}

		if (logger.isLoggable(_3771_LEVEL))
			logger.logp(_3771_LEVEL, "Coordinator", "destroy", _3771);

		if (localPrepared != null)
		{
			localPrepared.clear();
		}

		synchronized (localXAResourceLock)
		{
			if (localXAResource != null)
			{

				localXAResource = null;
			}
		}

		JTAStatisticsProvider.decrementActiveCount();
		// Execution time runs from construction to this call.
		JTAStatisticsProvider.addExecutionTime(System.currentTimeMillis() - startTime);

		try
		{
			checkAndSetState(CoordinatorState.DESTROYED);
		}
		catch (IllegalStateException e)
		{
			// ignore
		}

		if (logger.isLoggable(_3772_LEVEL))
			logger.logp(_3772_LEVEL, "Coordinator", "destroy", _3772, gtid);

		ProfileManager.getInstance().callListener(CoordinatorProfileStages.AFTER_DESTROY, this);
	}

	/**
	 * Moves every active resource into a new batch: each is suspended and then delisted from the
	 * transaction with TMSUSPEND. The batch is pushed onto suspendedLocalResources before the gtid
	 * is suspended. A failure is logged for its resource and does not stop the loop.
	 */
	public void suspendResource()
	{
		if (logger.isLoggable(_3900_LEVEL))
			logger.log(_3900_LEVEL, _3900, localResources.size(), this);

		CopyOnWriteArrayList<LocalResource> suspendedLocalResourcesForTheLatestTime = new CopyOnWriteArrayList<LocalResource>(); // COW_OK:
																																	// List<LocalResource>

		for (LocalResource localResource : localResources)
		{
			Transaction transaction = getTransaction();
			XAResource xaResource = localResource.getXAResource();
			try
			{
				if (logger.isLoggable(_3904_LEVEL))
					logger.log(_3904_LEVEL, _3904, xaResource, getXidFromXAResource(xaResource));

				localResource.suspend();

				// The resource joins the batch before delisting, so one whose delist fails still
				// leaves localResources, while one whose suspend fails stays active.
				suspendedLocalResourcesForTheLatestTime.add(localResource);
				transaction.delistResource(xaResource, XAResource.TMSUSPEND);

				if (logger.isLoggable(_3905_LEVEL))
					logger.log(_3905_LEVEL, _3905, xaResource, getXidFromXAResource(xaResource));
			}
			catch (Exception e)
			{
				if (logger.isLoggable(_3906_LEVEL))
					logger.log(_3906_LEVEL, _3906, xaResource, getXidFromXAResource(xaResource), e);
			}
		}

		// The batch is pushed even when it is empty, so each suspend pairs with one resume.
		suspendedLocalResources.add(suspendedLocalResourcesForTheLatestTime); // COW_OK:
																				// List<CopyOnWriteArrayList<LocalResource>>
		localResources.removeAll(suspendedLocalResourcesForTheLatestTime);

		gtid.suspend();

		if (logger.isLoggable(_3901_LEVEL))
			logger.log(_3901_LEVEL, _3901, suspendedLocalResources.size(), this);
	}

	/**
	 * Pops the latest batch, resumes and re-enlists each resource in it, then resumes the gtid.
	 * With nothing suspended, the get below throws IndexOutOfBoundsException before the gtid is
	 * touched.
	 */
	public void resumeResource()
	{
		if (logger.isLoggable(_3902_LEVEL))
			logger.log(_3902_LEVEL, _3902, suspendedLocalResources.size(), this);

		int originalLocalResourceSize = localResources.size();
		CopyOnWriteArrayList<LocalResource> suspendedLocalResourcesForTheLatestTime = suspendedLocalResources.get(suspendedLocalResources.size() - 1);

		for (LocalResource localResource : suspendedLocalResourcesForTheLatestTime)
		{
			Transaction transaction = getTransaction();
			XAResource xaResource = localResource.getXAResource();
			try
			{
				if (logger.isLoggable(_3907_LEVEL))
					logger.log(_3907_LEVEL, _3907, xaResource, getXidFromXAResource(xaResource), getTransaction());

				localResource.resume(transaction);

				// A failure in enlistResource leaves the resource already back in localResources,
				// while a failure in resume leaves it out.
				localResources.add(localResource); // COW_OK:
													// List<LocalResource>
				transaction.enlistResource(xaResource);

				if (logger.isLoggable(_3908_LEVEL))
					logger.log(_3908_LEVEL, _3908, xaResource, getXidFromXAResource(xaResource), getTransaction());
			}
			catch (Exception e)
			{
				if (logger.isLoggable(_3909_LEVEL))
					logger.log(_3909_LEVEL, _3909, xaResource, getXidFromXAResource(xaResource), getTransaction(), e);
			}
		}

		// The batch is dropped whether or not every resource came back.
		suspendedLocalResources.remove(suspendedLocalResourcesForTheLatestTime);

		gtid.resume();

		if (logger.isLoggable(_3903_LEVEL))
			logger.log(_3903_LEVEL, _3903, localResources.size() - originalLocalResourceSize, this);
	}

	/**
	 * Associates the gtid with the calling thread and leaves it associated after innerFlush
	 * returns or throws.
	 */
	public final void flush() throws TMException
	{
		if (logger.isLoggable(_3773_LEVEL))
			logger.logp(_3773_LEVEL, "Coordinator", "flush", _3773, gtid);

		ThreadContexts.associateTransactionID(gtid);

		innerFlush();
	}

	/**
	 * Flushes only the regular synchronizations that are JeusSynchronization instances, in order.
	 * The first failure stops the loop and is rethrown as TMException, so later ones are not
	 * flushed.
	 */
	public final void flush_subcoordinator() throws TMException
	{
		if (logger.isLoggable(_3784_LEVEL))
			logger.logp(_3784_LEVEL, "Coordinator", "flush_subcoordinator", _3784, gtid);

		for (Synchronization sync : localSyncs)
		{
			try
			{
				if (logger.isLoggable(_3785_LEVEL))
					logger.logp(_3785_LEVEL, "Coordinator", "flush_subcoordinator", _3785, new Object[]
					{sync, gtid});
				if (sync instanceof JeusSynchronization)
				{
					((JeusSynchronization) sync).flush();
				}
			}
			catch (Throwable ex)
			{
				throw new TMException(_3786, new String[]
				{sync.toString(), gtid.toString()}, ex);
			}
		}

		if (logger.isLoggable(_3787_LEVEL))
			logger.logp(_3787_LEVEL, "Coordinator", "flush_subcoordinator", _3787, gtid);
	}

	/**
	 * Delegates to the gtid, so log messages that print the coordinator show its transaction id.
	 */
	@Override
	public final String toString()
	{
		return gtid.toString();
	}

	public final long getTimeout()
	{
		return timeout;
	}

	/**
	 * Truncates to whole seconds and caps at Integer.MAX_VALUE: 90500 ms gives 90.
	 */
	public final int getTimeoutInSeconds()
	{
		return (timeout / 1000 < Integer.MAX_VALUE) ? (int) (timeout / 1000) : Integer.MAX_VALUE;
	}

	/**
	 * Unlike getRemainingTimeout, this does not clamp the result, so it can be negative if the
	 * clock moves back.
	 */
	public final long getElapseSinceBegin()
	{
		if (startTime <= 0)
		{
			throw new IllegalStateException("transaction is not begun");
		}

		return System.currentTimeMillis() - startTime;
	}

	/**
	 * Example: with a 30000 ms timeout, 12000 ms elapsed gives 18000, 30000 ms gives 0, and 31000
	 * ms gives TRANSACTION_ALREADY_TIMEOUT.
	 */
	public final long getRemainingTimeout()
	{
		long timeout = this.timeout;

		// a non-positive timeout falls back to the default active timeout
		if (timeout <= 0)
		{
			timeout = TMConfig.activeTO;
		}

		long elapse = System.currentTimeMillis() - startTime;

		// java.lang.System.currentTimeMillis may jump backward;
		// make sure elapse time is not minus
		if (elapse < 0)
			elapse = 0;

		if (timeout >= elapse)
			return timeout - elapse;
		else
			return TRANSACTION_ALREADY_TIMEOUT;
	}

	/**
	 * Empty here, so the base keeps the external Xid read from the gtid at construction.
	 */
	public void setExternalXid(Xid xid)
	{
	}

	/**
	 * A wrapper reports its own Xid; any other resource is matched by identity against the active
	 * resources, giving null when absent or when xarc is null.
	 */
	public final Xid getXidFromXAResource(XAResource xarc)
	{
		Xid xid = null;

		if (xarc == null)
			return null;

		if (xarc instanceof XAResourceWrapper)
		{
			xid = ((XAResourceWrapper) xarc).getXID();
		}
		else
		{
			LocalResource localResource = this.getLocalResource(xarc);
			xid = localResource == null ? null : localResource.getXid();
		}

		return xid;
	}

	/**
	 * Builds a monitoring snapshot: an Xid from the gtid with an empty branch qualifier, the
	 * coordinator address when the gtid has TM info, the external Xid, timeout, elapsed time,
	 * status name, begin thread and the names of active resources. It returns null only when
	 * getGTID gives null, and leaves the resource names unset when the list is empty.
	 */
	public final TransactionInfo getTransactionInfoFromCoordinator()
	{
		TransactionInfoImpl transactionInfo = null;

		GTID factoryGTID = this.getGTID();
		if (factoryGTID != null)
		{
			transactionInfo = new TransactionInfoImpl(new XidImpl(factoryGTID.toBytes(), new byte[0], XidImpl.FORMAT_ID));
			TMInfo tminfo = factoryGTID.getTMInfo();
			if (tminfo != null)
			{
				transactionInfo.setCoordinator(tminfo.getIPString() + ":" + tminfo.getPort());
			}

			Xid factoryExternalXid = factoryGTID.getExternalXid();
			if (factoryExternalXid != null)
			{
				transactionInfo.setExternalXid(new XidImpl(factoryExternalXid));
			}

			transactionInfo.setTimeout(getTimeout());

			transactionInfo.setElapseSinceBegin(getElapseSinceBegin());
			transactionInfo.setStatus(TxStatus.getState(getStatus()));

			transactionInfo.setBeginThread(beginThread);

			Vector<String> stringResources = new Vector<String>();
			Vector<LocalResource> localResources = getLocalResources();
			for (LocalResource resource : localResources)
			{
				stringResources.add(resource.getName());
			}

			if (stringResources.isEmpty() == false)
			{
				transactionInfo.setXaResources(stringResources.toArray(new String[stringResources.size()]));
			}
		}

		return transactionInfo;
	}

	/**
	 * Sole writer of currentState, always under stateLock. It returns false when already in
	 * newState, throws IllegalStateException for a move that is not allowed, and otherwise
	 * switches state, setting status for some targets, and returns true. Public callers treat
	 * false as a repeated call and return early.
	 */
	private final boolean checkAndSetState(CoordinatorState newState) throws IllegalStateException
	{
		synchronized (stateLock)
		{
			if (currentState == newState)
			{
				if (logger.isLoggable(_3803_LEVEL))
					logger.logp(_3803_LEVEL, "Coordinator", "checkAndSetState", _3803, new String[]
					{gtid.toString(), currentState.toString(), newState.toString()});
				return false;
			}

			boolean illegalTransition = false;

			if (newState == CoordinatorState.NONE)
			{
				illegalTransition = true;
			}
			else if (newState == CoordinatorState.ACTIVE)
			{
				if (currentState == CoordinatorState.NONE)
				{
					status = Status.STATUS_ACTIVE;
				}
				else
				{
					illegalTransition = true;
				}
			}
			else if (newState == CoordinatorState.BEFORE_COMPLETING)
			{
				if (currentState == CoordinatorState.ACTIVE)
				{
				}
				else
				{
					illegalTransition = true;
				}
			}
			else if (newState == CoordinatorState.BEFORE_COMPLETED)
			{
				if (currentState == CoordinatorState.MARKED_ROLLBACK)
				{
					// Returning false keeps MARKED_ROLLBACK in place when the finally block of
					// beforeCompletion runs after a synchronization failed.
					return false;
				}

				// For this target and for AFTER_COMPLETED, PREPARED, COMMITTED, ROLLEDBACK and
				// DESTROYED, an unexpected predecessor is only logged and the move goes ahead.
				if (currentState != CoordinatorState.BEFORE_COMPLETING)
				{
					if (logger.isLoggable(_3802_LEVEL))
						logger.logp(_3802_LEVEL, "Coordinator", "checkAndSetState", _3802, new String[]
						{gtid.toString(), currentState.toString(), newState.toString()});
				}
			}
			else if (newState == CoordinatorState.AFTER_COMPLETING)
			{
				if (currentState == CoordinatorState.COMMITTED || currentState == CoordinatorState.ROLLEDBACK || currentState == CoordinatorState.PREPARED || currentState == CoordinatorState.BEFORE_COMPLETED)
				{
				}
				else
				{
					illegalTransition = true;
				}
			}
			else if (newState == CoordinatorState.AFTER_COMPLETED)
			{
				if (currentState != CoordinatorState.AFTER_COMPLETING)
				{
					if (logger.isLoggable(_3802_LEVEL))
						logger.logp(_3802_LEVEL, "Coordinator", "checkAndSetState", _3802, new String[]
						{gtid.toString(), currentState.toString(), newState.toString()});
				}
			}
			else if (newState == CoordinatorState.PREPARING)
			{
				if (currentState == CoordinatorState.BEFORE_COMPLETED)
				{
					status = Status.STATUS_PREPARING;
				}
				else
				{
					illegalTransition = true;
				}
			}
			else if (newState == CoordinatorState.PREPARED)
			{
				if (currentState != CoordinatorState.PREPARING)
				{
					if (logger.isLoggable(_3802_LEVEL))
						logger.logp(_3802_LEVEL, "Coordinator", "checkAndSetState", _3802, new String[]
						{gtid.toString(), currentState.toString(), newState.toString()});
				}
				status = Status.STATUS_PREPARED;
			}
			else if (newState == CoordinatorState.ONEPHASE_COMMITTING)
			{
				// Accepts BEFORE_COMPLETED as well as PREPARED, so onePhaseCommit can run with or
				// without a prior prepare.
				if (currentState == CoordinatorState.BEFORE_COMPLETED || currentState == CoordinatorState.PREPARED)
				{
					status = Status.STATUS_COMMITTING;
				}
				else
				{
					illegalTransition = true;
				}
			}
			else if (newState == CoordinatorState.COMMITTING)
			{
				if (currentState == CoordinatorState.PREPARED)
				{
					status = Status.STATUS_COMMITTING;
				}
				else
				{
					illegalTransition = true;
				}
			}
			else if (newState == CoordinatorState.COMMITTED)
			{
				if (currentState != CoordinatorState.ONEPHASE_COMMITTING && currentState != CoordinatorState.COMMITTING)
				{
					if (logger.isLoggable(_3802_LEVEL))
						logger.logp(_3802_LEVEL, "Coordinator", "checkAndSetState", _3802, new String[]
						{gtid.toString(), currentState.toString(), newState.toString()});
				}
				status = Status.STATUS_COMMITTED;
			}
			else if (newState == CoordinatorState.ROLLING_BACK)
			{
				// Rollback can start before completion begins or after prepare, but not from
				// BEFORE_COMPLETED.
				if (currentState == CoordinatorState.ACTIVE || currentState == CoordinatorState.PREPARED || currentState == CoordinatorState.MARKED_ROLLBACK)
				{
					status = Status.STATUS_ROLLING_BACK;
				}
				else
				{
					illegalTransition = true;
				}
			}
			else if (newState == CoordinatorState.ROLLEDBACK)
			{
				if (currentState != CoordinatorState.ROLLING_BACK && currentState != CoordinatorState.ONEPHASE_COMMITTING)
				{
					if (logger.isLoggable(_3802_LEVEL))
						logger.logp(_3802_LEVEL, "Coordinator", "checkAndSetState", _3802, new String[]
						{gtid.toString(), currentState.toString(), newState.toString()});
				}
				status = Status.STATUS_ROLLEDBACK;
			}
			else if (newState == CoordinatorState.MARKED_ROLLBACK)
			{
				// Marking works only before BEFORE_COMPLETED; any later state throws.
				if (currentState == CoordinatorState.ACTIVE || currentState == CoordinatorState.BEFORE_COMPLETING)
				{
					status = Status.STATUS_MARKED_ROLLBACK;
				}
				else
				{
					illegalTransition = true;
				}
			}
			else if (newState == CoordinatorState.DESTROYING)
			{
				if (currentState == CoordinatorState.AFTER_COMPLETED)
				{
				}
				else
				{
					illegalTransition = true;
				}
			}
			else if (newState == CoordinatorState.DESTROYED)
			{
				if (currentState != CoordinatorState.DESTROYING)
				{
					if (logger.isLoggable(_3802_LEVEL))
						logger.logp(_3802_LEVEL, "Coordinator", "checkAndSetState", _3802, new String[]
						{gtid.toString(), currentState.toString(), newState.toString()});
				}
			}
			else
			{
				illegalTransition = true;
			}

			// A rejected move leaves both currentState and status unchanged, because status is
			// written only on allowed paths.
			if (illegalTransition)
			{
				if (logger.isLoggable(_3806_LEVEL))
					logger.logp(_3806_LEVEL, "Coordinator", "checkAndSetState", _3806, new String[]
					{gtid.toString(), currentState.toString(), newState.toString()});

				throw new IllegalStateException(JeusMessageBundles.getMessage(_3806, new Object[]
				{gtid.toString(), currentState.toString(), newState.toString()}));
			}

			if (logger.isLoggable(_3805_LEVEL))
				logger.logp(_3805_LEVEL, "Coordinator", "checkAndSetState", _3805, new String[]
				{currentState.toString(), newState.toString(), gtid.toString()});

			currentState = newState;
		}

		return true;
	}

	public final boolean isPrepared()
	{
		boolean result = false;
		synchronized (stateLock)
		{
			if (currentState == CoordinatorState.PREPARED)
				result = true;
		}

		return result;
	}

	public boolean isAfterCompleting()
	{
		boolean result = false;
		synchronized (stateLock)
		{
			if (currentState == CoordinatorState.AFTER_COMPLETING)
				result = true;
		}

		return result;
	}

	/**
	 * Bit tests on prepare's result: bit 1 for the rollback branch and bit 8 for the system
	 * branch. A result of 9 passes both, and noExceptionInPreparing accepts only 0.
	 */
	protected final static boolean rollbackExceptionInPreparing(byte result)
	{
		return (result & 1) != 0;
	}

	protected final static boolean systemExceptionInPreparing(byte result)
	{
		return (result & 8) != 0;
	}

	protected final static boolean noExceptionInPreparing(byte result)
	{
		return result == 0;
	}

	/**
	 * Receives the locally combined bits, and prepare branches on the value it returns.
	 */
	protected abstract byte postPrepare(byte status);

	/**
	 * Receives the commit outcome gathered so far and returns the final one; 4 makes commit throw.
	 */
	protected abstract byte postCommit(byte returnStatus);

	/**
	 * Called before each accepted registration of a resource or synchronization.
	 */
	protected abstract void registerOwnToRootCoordinator();

	/**
	 * Its value seeds the status passed to every resource's rollback. A TMException from it skips
	 * all resources, and rollback then throws TMException after afterCompletion.
	 */
	protected abstract byte preRollback() throws TMException;

	/**
	 * Runs after flush has associated the gtid with the calling thread.
	 */
	protected abstract void innerFlush() throws TMException;

	/**
	 * Runs in destroy after gtid.invalidate and before the timer is cancelled and the lists are
	 * cleared.
	 */
	protected abstract void innerDestroy();

	/**
	 * Supplies prepare's return value when the decision is 0.
	 */
	protected abstract byte setCommitStatus();

	/**
	 * Supplies prepare's return value when nothing was prepared or prepare is called again while
	 * PREPARING.
	 */
	protected abstract byte setReadOnlyStatus();

	public abstract void addIndoubtXid(Xid recoveredXid);

}
