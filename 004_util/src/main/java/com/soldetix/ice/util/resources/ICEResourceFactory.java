/*
 * Looks up and formats bundle messages. When the bundle or entry is absent, it logs a warning and
 * returns the key.
 */
package com.soldetix.ice.util.resources;

import com.soldetix.ice.util.log.ICELog;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Message look-ups that never throw: a missing bundle or entry gives the key itself.
 */
public class ICEResourceFactory {

	/** Can't instantiate */
	private ICEResourceFactory() { }

	/**
	 * The message of the key formatted with the arguments ({0}, {1}...).
	 *
	 * @param bundle    the bundle, may be null
	 * @param log       where a missing message is reported, may be null
	 */
	public static String getMessage(ResourceBundle bundle, ICELog log, String key, String[] args) {
		if (key == null) {
			// A null key gives an empty string, with no warning logged.
			return "";
		}
		String value = null;
		try {
			if (bundle != null) {
				value = bundle.getString(key);
			}
		} catch (MissingResourceException e) {
		}
		if (value == null) {
			if (log != null) {
				log.log(ICELog.WARNING, ICEResourceFactory.class, "No message for the key [" + key + "].");
			}
			return key;
		}
		try {
			// bundle is non-null here because value is set only through it. Its locale drives
			// number and date formatting.
			return new MessageFormat(value, bundle.getLocale()).format(args);
		} catch (IllegalArgumentException e) {
			// A pattern or arguments that MessageFormat rejects gives the raw message,
			// unformatted.
			return value;
		}
	}
}
