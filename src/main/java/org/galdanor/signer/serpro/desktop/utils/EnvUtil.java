package org.galdanor.signer.serpro.desktop.utils;

/**
 * Leitura de variáveis de ambiente.
 */
public final class EnvUtil {

	private EnvUtil() {
	}

	public static String get(String name) {
		// Returns null when the variable is not defined.
		return System.getenv(name);
	}
}
