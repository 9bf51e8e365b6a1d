/*
 * Represents one XA branch id made of a format id, a global transaction id and a branch qualifier.
 * The two-argument constructor stamps this TM's FORMAT_ID, and the Xid constructor copies the
 * three values out of any other Xid. Equality compares the format id and the contents of both
 * arrays against any Xid implementation.
 */
package jeus.transaction;

import java.io.Serializable;
import java.util.Arrays;

import javax.transaction.xa.Xid;

import jeus.util.logging.Utility;

/**
 * A branch Xid: a global transaction id, a branch qualifier and a format id.
 */
public final class XidImpl implements Xid, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The format id of the Xids this TM makes.
	 */
	public static final int FORMAT_ID = 303077;

	private final int formatId;
	private final byte[] gtid;
	private final byte[] bq;

	public XidImpl(byte[] gtid, byte[] bq) {
		this(gtid, bq, FORMAT_ID);
	}

	public XidImpl(byte[] gtid, byte[] bq, int formatId) {
		this.gtid = gtid;
		this.bq = bq;
		this.formatId = formatId;
	}

	public XidImpl(Xid xid) {
		// TMServer's recovery uses this to wrap the resource manager's Xids for log messages.
		this(xid.getGlobalTransactionId(), xid.getBranchQualifier(), xid.getFormatId());
	}

	public int getFormatId() {
		return formatId;
	}

	public byte[] getGlobalTransactionId() {
		return gtid;
	}

	public byte[] getBranchQualifier() {
		return bq;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof Xid))
			return false;
		Xid xid = (Xid) obj;
		// Arrays.equals compares contents, so two Xids built from separate arrays with the same
		// bytes are equal.
		return xid.getFormatId() == formatId && Arrays.equals(xid.getGlobalTransactionId(), gtid)
				&& Arrays.equals(xid.getBranchQualifier(), bq);
	}

	public int hashCode() {
		// Combines the format id with content hashes of both arrays, so equal XidImpl instances
		// always hash alike.
		return formatId + 31 * Arrays.hashCode(gtid) + Arrays.hashCode(bq);
	}

	public String toString() {
		// The output is the format id, then dumps of the global id and the qualifier, joined by
		// colons.
		return formatId + ":" + Utility.getDump(gtid) + ":" + Utility.getDump(bq);
	}
}
