/*
 * Pairs each message id with the java.util.logging level it is logged at, so a caller tests
 * isLoggable with the _LEVEL field before building parameters and then passes the id to
 * JeusLogger. The int value is the key of the id's text in the bundle that JeusMessageBundles
 * loads. An id that is missing from that file still logs, as the number followed by its
 * parameters.
 */
package jeus.util.message;

import java.util.logging.Level;

/**
 * Message ids of the transaction manager, part 3, with the level each is logged at; the texts are in
 * JeusMessage_TM3.properties beside this class.
 */
public final class JeusMessage_TM3 {
	/**
	 * Each id constant equals its own number, so the field name and the bundle key always agree.
	 */
	public static final int _5201 = 5201;
	public static final Level _5201_LEVEL = Level.FINE;
	public static final int _5301 = 5301;
	public static final Level _5301_LEVEL = Level.FINE;
	public static final int _5302 = 5302;
	public static final Level _5302_LEVEL = Level.FINE;
	public static final int _5304 = 5304;
	/**
	 * FINER ids are written only when the logger is set finer than FINE, so they stay silent at
	 * the FINE setting that shows the ids above.
	 */
	public static final Level _5304_LEVEL = Level.FINER;
	public static final int _5305 = 5305;
	public static final Level _5305_LEVEL = Level.FINER;
	public static final int _5307 = 5307;
	public static final Level _5307_LEVEL = Level.FINER;
	public static final int _5308 = 5308;
	public static final Level _5308_LEVEL = Level.FINER;
	public static final int _5432 = 5432;
	/**
	 * CONFIG lies between INFO and FINE, so these ids appear at CONFIG or any finer setting but
	 * not at the JDK's default INFO level.
	 */
	public static final Level _5432_LEVEL = Level.CONFIG;
	public static final int _5433 = 5433;
	public static final Level _5433_LEVEL = Level.CONFIG;
	public static final int _5434 = 5434;
	public static final Level _5434_LEVEL = Level.CONFIG;
	public static final int _5435 = 5435;
	public static final Level _5435_LEVEL = Level.CONFIG;
	public static final int _5436 = 5436;
	public static final Level _5436_LEVEL = Level.CONFIG;
	public static final int _5437 = 5437;
	public static final Level _5437_LEVEL = Level.CONFIG;
	public static final int _5439 = 5439;
	public static final Level _5439_LEVEL = Level.CONFIG;
	public static final int _5440 = 5440;
	public static final Level _5440_LEVEL = Level.INFO;
	public static final int _5441 = 5441;
	public static final Level _5441_LEVEL = Level.INFO;
	public static final int _5442 = 5442;
	/**
	 * WARNING ids pass the default INFO threshold, as the two INFO ids above do.
	 */
	public static final Level _5442_LEVEL = Level.WARNING;
	public static final int _5443 = 5443;
	public static final Level _5443_LEVEL = Level.WARNING;
	public static final int _5444 = 5444;
	public static final Level _5444_LEVEL = Level.FINE;
	public static final int _5705 = 5705;
	public static final Level _5705_LEVEL = Level.FINE;
	public static final int _5706 = 5706;
	public static final Level _5706_LEVEL = Level.FINE;
	public static final int _5707 = 5707;
	public static final Level _5707_LEVEL = Level.FINE;
	public static final int _5708 = 5708;
	public static final Level _5708_LEVEL = Level.FINE;
	public static final int _5709 = 5709;
	public static final Level _5709_LEVEL = Level.FINE;
	public static final int _5710 = 5710;
	public static final Level _5710_LEVEL = Level.FINE;
	public static final int _5711 = 5711;
	public static final Level _5711_LEVEL = Level.FINER;
	public static final int _5828 = 5828;
	public static final Level _5828_LEVEL = Level.WARNING;
	public static final int _5829 = 5829;
	public static final Level _5829_LEVEL = Level.FINE;
	public static final int _5830 = 5830;
	public static final Level _5830_LEVEL = Level.FINE;
}
