package jeus.transaction.resources;

import static jeus.util.message.JeusMessage_TM1._3820;
import static jeus.util.message.JeusMessage_TM1._3820_LEVEL;
import static jeus.util.message.JeusMessage_TM1._3821;
import static jeus.util.message.JeusMessage_TM1._3821_LEVEL;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import jeus.transaction.Transaction;
import jeus.transaction.util.XidToString;
import jeus.util.logging.JeusLogger;

/**
 * One XA branch of a transaction: an XAResource and the Xid of its branch. It keeps the branch's
 * state, so each XA call is made once and in XA order whatever the coordinator and the
 * application ask in turn. The bytes returned are the coordinator's codes: prepare 0 prepared,
 * 1 rollback, 2 read-only; commit 3, or 4 on failure; onePhaseCommit 0 committed, 1 rolled back,
 * 4 otherwise; rollback the status given, or 4 on failure.
 */
public class LocalResource {
	private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.transaction");

	private enum BranchState {
		IDLE, ACTIVE, SUSPENDED, ENDED, PREPARED, DONE
	}

	private final XAResource xaResource;
	private final Xid xid;
	private BranchState state = BranchState.IDLE;

	public LocalResource(XAResource xaResource, Xid xid) {
		this.xaResource = xaResource;
		this.xid = xid;
	}

	public XAResource getXAResource() {
		return xaResource;
	}

	public Xid getXid() {
		return xid;
	}

	public String getName() {
		return xaResource.toString();
	}

	public synchronized void start() throws XAException {
		if (state == BranchState.IDLE) {
			trace("start");
			xaResource.start(xid, XAResource.TMNOFLAGS);
			state = BranchState.ACTIVE;
		}
	}

	public synchronized void suspend() throws XAException {
		if (state == BranchState.ACTIVE) {
			trace("suspend");
			xaResource.end(xid, XAResource.TMSUSPEND);
			state = BranchState.SUSPENDED;
		}
	}

	public synchronized void resume(Transaction tx) throws XAException {
		if (state == BranchState.SUSPENDED) {
			trace("resume");
			xaResource.start(xid, XAResource.TMRESUME);
			state = BranchState.ACTIVE;
		}
	}

	/**
	 * Ends the branch with the flag a delist gives; TMSUSPEND suspends it.
	 */
	public synchronized void end(int flag) throws XAException {
		if (flag == XAResource.TMSUSPEND) {
			suspend();
		} else if (state == BranchState.ACTIVE || state == BranchState.SUSPENDED) {
			trace("end");
			// a failed end still leaves the branch to be rolled back
			state = BranchState.ENDED;
			xaResource.end(xid, flag);
		}
	}

	public synchronized void enforceEnd() throws XAException {
		end(XAResource.TMSUCCESS);
	}

	public synchronized byte prepare() {
		if (state != BranchState.ENDED)
			return 1;
		try {
			trace("prepare");
			if (xaResource.prepare(xid) == XAResource.XA_RDONLY) {
				state = BranchState.DONE;
				return 2;
			}
			state = BranchState.PREPARED;
			return 0;
		} catch (XAException e) {
			failed("prepare", e);
			// a rollback vote means the resource manager has already rolled the branch back
			if (isRollback(e))
				state = BranchState.DONE;
			return 1;
		}
	}

	public synchronized byte commit() {
		if (state != BranchState.PREPARED)
			return (state == BranchState.DONE) ? (byte) 3 : (byte) 4;
		state = BranchState.DONE;
		try {
			trace("commit");
			xaResource.commit(xid, false);
			return 3;
		} catch (XAException e) {
			failed("commit", e);
			return 4;
		}
	}

	public synchronized byte onePhaseCommit() {
		if (state != BranchState.ENDED)
			return 4;
		state = BranchState.DONE;
		try {
			trace("onePhaseCommit");
			xaResource.commit(xid, true);
			return 0;
		} catch (XAException e) {
			failed("onePhaseCommit", e);
			return isRollback(e) ? (byte) 1 : (byte) 4;
		}
	}

	public synchronized byte rollback(byte status) {
		if (state == BranchState.DONE || state == BranchState.IDLE)
			return status;
		state = BranchState.DONE;
		try {
			trace("rollback");
			xaResource.rollback(xid);
			return status;
		} catch (XAException e) {
			failed("rollback", e);
			return 4;
		}
	}

	/**
	 * An XA_RB* code: the resource manager has rolled the branch back.
	 */
	private static boolean isRollback(XAException e) {
		return e.errorCode >= XAException.XA_RBBASE && e.errorCode <= XAException.XA_RBEND;
	}

	private void trace(String call) {
		if (logger.isLoggable(_3821_LEVEL))
			logger.logp(_3821_LEVEL, "LocalResource", call, _3821, new Object[] { call, xid, xaResource });
	}

	private void failed(String call, XAException e) {
		if (logger.isLoggable(_3820_LEVEL))
			logger.logp(_3820_LEVEL, "LocalResource", call, _3820,
					new Object[] { call, xid, xaResource, XidToString.getXAErrorCode(e.errorCode) }, e);
	}

	public String toString() {
		return "LocalResource(" + xaResource + ", " + xid + ")";
	}
}
