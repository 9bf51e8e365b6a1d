/*
 * Unchecked exception whose message is the bundle text of a message id, filled with its
 * parameters.
 */
package jeus.util;

import jeus.util.message.JeusMessageBundles;

public class JeusRuntimeException extends RuntimeException {
	public JeusRuntimeException(int id, String[] params) {
		super(JeusMessageBundles.getMessage(id, params));
	}

	public JeusRuntimeException(int id, String param) {
		this(id, new String[] { param });
	}
}
