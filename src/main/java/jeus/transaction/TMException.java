/*
 * Reports a failure inside the TM as a checked exception, with a message given directly or looked
 * up in the message bundles by id and parameters, optionally with a cause.
 */
package jeus.transaction;

import jeus.util.message.JeusMessageBundles;

public class TMException extends Exception {
	public TMException(String message) {
		super(message);
	}

	public TMException(int id, String[] params) {
		super(JeusMessageBundles.getMessage(id, params));
	}

	public TMException(int id, String[] params, Throwable cause) {
		super(JeusMessageBundles.getMessage(id, params), cause);
	}
}
