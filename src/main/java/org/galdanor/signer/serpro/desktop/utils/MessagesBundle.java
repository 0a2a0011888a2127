package org.galdanor.signer.serpro.desktop.utils;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Textos do Assinador (arquivo messages.properties), com os argumentos {0}, {1}... preenchidos
 * pelo MessageFormat.
 */
public class MessagesBundle {

	private static final String BUNDLE_NAME = "messages";

	/**
	 * Loaded per instance for the default locale.
	 */
	private final ResourceBundle resourceBundle = ResourceBundle.getBundle(BUNDLE_NAME);

	public String getString(String key, Object... params) {
		// MessageFormat treats a single quote as an escape, so a literal apostrophe in
		// messages.properties must be written as ''. A missing key throws
		// MissingResourceException.
		return MessageFormat.format(resourceBundle.getString(key), params);
	}
}
