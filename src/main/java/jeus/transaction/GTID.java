package jeus.transaction;

import java.io.Serializable;
import java.nio.ByteBuffer;

import javax.transaction.xa.Xid;

/**
 * A global transaction id: the TMInfo of the TM that began the transaction and a local id
 * unique in that TM's run. Its bytes are the TMInfo record followed by the local id.
 */
public final class GTID implements Serializable {
	private static final long serialVersionUID = 1L;

	private final TMInfo tmInfo;
	private final long ltid;
	private transient byte[] bytes;
	private volatile boolean invalid;
	private volatile boolean activeTimedOut;
	private volatile boolean suspended;

	public GTID(TMInfo tmInfo, long ltid) {
		this.tmInfo = tmInfo;
		this.ltid = ltid;
	}

	/**
	 * Parses toBytes(). The local id follows the record of the type the first byte names.
	 */
	public GTID(byte[] gtid) {
		tmInfo = new TMInfo(gtid, 0);
		int length = (gtid[0] == TMInfo.TYPE_IPv4) ? TMInfo.SIZE_TMINFO_IPv4 : TMInfo.SIZE_TMINFO_IPv6;
		ltid = ByteBuffer.wrap(gtid, length, Long.BYTES).getLong();
	}

	public byte[] toBytes() {
		if (bytes == null) {
			byte[] b = new byte[tmInfo.getByteLength() + Long.BYTES];
			ByteBuffer.wrap(b).putLong(tmInfo.toBytes(b, 0), ltid);
			bytes = b;
		}
		return bytes;
	}

	public TMInfo getTMInfo() {
		return tmInfo;
	}

	public int getPort() {
		return tmInfo.getPort();
	}

	public byte[] getIPAddress() {
		return tmInfo.getIPAddress();
	}

	public int getVPort() {
		return tmInfo.getVirtualPort();
	}

	/**
	 * Null: no transaction is imported from outside.
	 */
	public Xid getExternalXid() {
		return null;
	}

	public void invalidate() {
		invalid = true;
	}

	public boolean isInvalid() {
		return invalid;
	}

	public void activeTimeOut() {
		activeTimedOut = true;
	}

	public boolean isActiveTimedOut() {
		return activeTimedOut;
	}

	public void suspend() {
		suspended = true;
	}

	public void resume() {
		suspended = false;
	}

	public boolean equals(Object obj) {
		return obj instanceof GTID && ((GTID) obj).ltid == ltid && ((GTID) obj).tmInfo.equals(tmInfo);
	}

	public int hashCode() {
		return tmInfo.hashCode() + Long.hashCode(ltid);
	}

	public String toString() {
		return tmInfo.getGTID(ltid);
	}
}
