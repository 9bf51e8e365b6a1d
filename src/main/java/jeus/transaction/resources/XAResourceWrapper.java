package jeus.transaction.resources;

import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * An XAResource that knows the Xid of the branch it works in.
 */
public interface XAResourceWrapper extends XAResource {
	Xid getXID();
}
