package org.galdanor.signer.serpro.desktop.utils;

/**
 * Leitura de variáveis de ambiente; uma propriedade de sistema de mesmo nome tem precedência.
 */
public final class EnvUtil {

	private EnvUtil() {
	}

	public static String get(String name) {
		String value = System.getProperty(name);
		return value != null ? value : System.getenv(name);
	}
}
