package org.galdanor.signer.serpro.desktop.utils;

/**
 * Formatação de documentos (CPF, CNPJ) e testes de texto usados nas telas e no carimbo.
 */
public final class StringUtil {

	private StringUtil() {
	}

	public static boolean isBlank(String value) {
		// A text with only whitespace also counts as blank.
		return value == null || value.trim().isEmpty();
	}

	/**
	 * 12345678901 dá 123.456.789-01. Um valor que não tem 11 dígitos volta como veio.
	 */
	public static String formatCpf(String cpf) {
		String digits = onlyDigits(cpf);
		// The digits are counted after removing every non-digit, so "123.456.789-01" is
		// reformatted to the same text. A null value returns null.
		if (digits.length() != 11) {
			return cpf;
		}
		return digits.substring(0, 3) + "." + digits.substring(3, 6) + "." + digits.substring(6, 9) + "-"
				+ digits.substring(9);
	}

	/**
	 * Esconde os cinco dígitos dos extremos: 12345678901 dá ***.456.789-**.
	 */
	public static String maskCpf(String cpf) {
		String formatted = formatCpf(cpf);
		// Length 14 happens only when formatCpf found 11 digits. Any other value comes back
		// unmasked, exactly as formatCpf returned it.
		if (formatted == null || formatted.length() != 14) {
			return formatted;
		}
		return "***" + formatted.substring(3, 12) + "**";
	}

	/**
	 * 12345678000199 dá 12.345.678/0001-99. Um valor que não tem 14 dígitos volta como veio.
	 */
	public static String formatCnpj(String cnpj) {
		String digits = onlyDigits(cnpj);
		if (digits.length() != 14) {
			return cnpj;
		}
		return digits.substring(0, 2) + "." + digits.substring(2, 5) + "." + digits.substring(5, 8) + "/"
				+ digits.substring(8, 12) + "-" + digits.substring(12);
	}

	private static String onlyDigits(String value) {
		// Null becomes "", which fails the length checks, so the formatters return the original
		// null.
		return value == null ? "" : value.replaceAll("\\D", "");
	}
}
