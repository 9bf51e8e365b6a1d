package jeus.transaction;

import javax.transaction.xa.XAResource;

/**
 * Implemented by a data source, so that recovery can reach its resource manager.
 */
public interface XAResourceFactory {
	XAResource getXAResource() throws Exception;
}
