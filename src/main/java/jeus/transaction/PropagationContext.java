package jeus.transaction;

import java.io.Serializable;
import java.util.HashMap;

/**
 * What goes with a transaction to another TM: its GTID, its timeout in milliseconds and the
 * caller's context map.
 */
public final class PropagationContext implements Serializable {
	private static final long serialVersionUID = 1L;

	private final GTID gtid;
	private final long timeout;
	private final HashMap<String, Object> contextMap;

	public PropagationContext(GTID gtid, long timeout, HashMap<String, Object> contextMap) {
		this.gtid = gtid;
		this.timeout = timeout;
		this.contextMap = contextMap;
	}

	public GTID getGTID() {
		return gtid;
	}

	public long getTimeout() {
		return timeout;
	}

	public HashMap<String, Object> getContextMap() {
		return contextMap;
	}

	public String toString() {
		return "PropagationContext(" + gtid + ", " + timeout + ")";
	}
}
