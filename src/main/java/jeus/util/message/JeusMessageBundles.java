package jeus.util.message;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Properties;

/**
 * The texts of the message ids, read once from the properties file beside each message class.
 */
public final class JeusMessageBundles {
	private static final Properties texts = new Properties();

	static {
		load(JeusMessage_TM1.class);
		load(JeusMessage_TM3.class);
	}

	private static void load(Class<?> messageClass) {
		try (InputStream in = messageClass.getResourceAsStream(messageClass.getSimpleName() + ".properties")) {
			texts.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static String getMessage(int id) {
		return getMessage(id, null);
	}

	/**
	 * The text of the id with {n} filled from params; an unknown id gives the id and params.
	 */
	public static String getMessage(int id, Object[] params) {
		String text = texts.getProperty(String.valueOf(id));
		if (text == null)
			return id + (params == null ? "" : " " + Arrays.toString(params));
		return (params == null || params.length == 0) ? text : MessageFormat.format(text, params);
	}
}
