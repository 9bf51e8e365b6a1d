package jeus.util.logging;

import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import jeus.util.message.JeusMessageBundles;

/**
 * A <code>Logger</code> whose records are written from message ids. The text of an id comes
 * from <code>JeusMessageBundles</code>, and the id leads the text.
 */
public class JeusLogger extends Logger {
	protected JeusLogger(String name) {
		super(name, null);
	}

	/**
	 * Returns the <code>JeusLogger</code> registered under the name, registering one first.
	 */
	public static synchronized Logger getLogger(String name) {
		LogManager manager = LogManager.getLogManager();
		Logger logger = manager.getLogger(name);
		if (logger == null) {
			logger = new JeusLogger(name);
			manager.addLogger(logger);
		}
		return logger;
	}

	public void logp(Level level, String sourceClass, String sourceMethod, int id) {
		logp(level, sourceClass, sourceMethod, id, (Object[]) null);
	}

	/**
	 * An <code>Object[]</code> param is the parameter list.
	 */
	public void logp(Level level, String sourceClass, String sourceMethod, int id, Object param) {
		logp(level, sourceClass, sourceMethod, id, param, null);
	}

	public void logp(Level level, String sourceClass, String sourceMethod, int id, Object param, Throwable thrown) {
		Object[] params = (param instanceof Object[]) ? (Object[]) param : new Object[] { param };
		write(level, sourceClass, sourceMethod, id, params, thrown);
	}

	public void logp(Level level, String sourceClass, String sourceMethod, int id, Object... params) {
		write(level, sourceClass, sourceMethod, id, params, null);
	}

	/**
	 * A trailing <code>Throwable</code> is logged as the thrown, not as a parameter.
	 */
	public void log(Level level, int id, Object... params) {
		Throwable thrown = null;
		if (params.length > 0 && params[params.length - 1] instanceof Throwable) {
			thrown = (Throwable) params[params.length - 1];
			Object[] rest = new Object[params.length - 1];
			System.arraycopy(params, 0, rest, 0, rest.length);
			params = rest;
		}
		write(level, null, null, id, params, thrown);
	}

	private void write(Level level, String sourceClass, String sourceMethod, int id, Object[] params, Throwable thrown) {
		if (!isLoggable(level))
			return;
		LogRecord record = new LogRecord(level, "[" + id + "] " + JeusMessageBundles.getMessage(id, params));
		record.setLoggerName(getName());
		record.setSourceClassName(sourceClass);
		record.setSourceMethodName(sourceMethod);
		record.setThrown(thrown);
		log(record);
	}
}
