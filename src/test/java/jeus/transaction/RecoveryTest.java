/*
 * Checks startup recovery against H2 databases. Branches are prepared by hand with raw XA calls
 * before the transaction manager starts, then each database's in-doubt Xids are read to see which
 * ones recovery rolled back.
 */
package jeus.transaction;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.Test;


public class RecoveryTest extends TMTestSupport {
	/** The connections of the earlier run, kept open so H2 keeps their branches prepared. */
	private final List<XAConnection> earlierRun = new ArrayList<XAConnection>();

	private Xid prepare(Db db, Xid xid) throws Exception {
		XAConnection xa = db.ds.getXAConnection();
		earlierRun.add(xa);
		xa.getXAResource().start(xid, XAResource.TMNOFLAGS);
		xa.getConnection().createStatement().executeUpdate("INSERT INTO T VALUES (1)");
		xa.getXAResource().end(xid, XAResource.TMSUCCESS);
		xa.getXAResource().prepare(xid);
		return xid;
	}

	/**
	 * A branch Xid whose global id is the GTID of tm and ltid, with a one-byte branch qualifier.
	 */
	private static Xid xid(TMInfo tm, long ltid, int formatId) {
		return new XidImpl(new GTID(tm, ltid).toBytes(), new byte[] { 1 }, formatId);
	}

	private static List<Xid> inDoubt(Db db) throws Exception {
		List<Xid> xids = new ArrayList<Xid>();
		// One scan with both start and end flags returns the whole in-doubt list at once.
		for (Xid x : db.res().recover(XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN))
			xids.add(new XidImpl(x));
		return xids;
	}

	/**
	 * Each branch is prepared in a database of its own: H2 rolls back only the first in-doubt
	 * branch of a recovery scan.
	 */
	@Test
	public void startRollsBackOnlyThisTMsUnknownPreparedBranches() throws Exception {
		TMCommonService.registerDataSource(null, "ignored");
		TMInfo self = TMServer.getTMInfo();
		// Same address and port but an earlier start time, standing for a previous run of this TM;
		// foreign differs in address.
		TMInfo earlier = new TMInfo(self.getIPAddress(), self.getPort(), self.getTime() - 1, self.getVirtualPort());
		TMInfo foreign = new TMInfo(new byte[] { 127, 0, 0, 2 }, self.getPort(), 1, self.getVirtualPort());
		Transaction live = begin();
		// Only the first Xid is this TM's, uses the standard format and is unknown; the foreign
		// one, the other format id and the live transaction's branch must all survive.
		Xid[] xids = { xid(earlier, 1, XidImpl.FORMAT_ID), xid(foreign, 1, XidImpl.FORMAT_ID), xid(earlier, 2, 77),
				new XidImpl(live.getGlobalTransactionId(), new byte[] { 1 }) };
		Db[] dbs = new Db[xids.length];
		for (int i = 0; i < xids.length; i++) {
			Db db = dbs[i] = new Db("recovery" + i);
			TMCommonService.registerDataSource(db::res, "recovery" + i);
			prepare(db, xids[i]);
		}

		TMServer.start(self);
		TMCommonService.waitForRecovery();

		assertFalse(inDoubt(dbs[0]).contains(xids[0]));
		for (int i = 1; i < xids.length; i++)
			assertTrue(inDoubt(dbs[i]).contains(xids[i]));
		live.rollback();

		// A data source registered after startup is recovered too: its earlier-run branch is gone
		// right after registration.
		Db late = new Db("recoveryLate");
		Xid lateOurs = prepare(late, xid(earlier, 3, XidImpl.FORMAT_ID));
		TMCommonService.registerDataSource(late::res, "recoveryLate");
		assertFalse(inDoubt(late).contains(lateOurs));
	}
}
