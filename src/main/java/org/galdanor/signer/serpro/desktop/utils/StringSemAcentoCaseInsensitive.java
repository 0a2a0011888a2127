package org.galdanor.signer.serpro.desktop.utils;

import java.text.Normalizer;
import java.util.Locale;

/**
 * Compares strings ignoring accents, case and repeated whitespace while keeping the original text
 * for display.
 */
public final class StringSemAcentoCaseInsensitive {

	private final String original;

	private final String normalizada;

	public StringSemAcentoCaseInsensitive(String s) {
		this.original = s;
		this.normalizada = normalizar(s);
	}

	private static String normalizar(String s) {
		if (s == null)
			return null;

		// 1) Remove acentos (NFD + remoção dos marks)
		String semAcento = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");

		// 2) Colapsa espaços múltiplos e faz trim
		String colapsado = semAcento.replaceAll("\\s+", " ").trim();

		// 3) Lower-case independente de locale
		return colapsado.toLowerCase(Locale.ROOT);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// Equality with a raw String is one-way: String.equals never returns true for this type,
		// so it is not symmetric.
		if (o instanceof StringSemAcentoCaseInsensitive) {
			StringSemAcentoCaseInsensitive other = (StringSemAcentoCaseInsensitive) o;
			if (this.normalizada == null) {
				return other.normalizada == null;
			}
			return this.normalizada.equals(other.normalizada);
		}
		// Permite comparar com String “crua” (normaliza o outro lado)
		if (o instanceof String) {
			String other = (String) o;
			String normOther = normalizar(other);
			if (this.normalizada == null) {
				return normOther == null;
			}
			return this.normalizada.equals(normOther);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Hash uses the normalized form so values equal by equals share a hash; null normalizes to
		// 0.
		return (normalizada == null) ? 0 : normalizada.hashCode();
	}

	@Override
	public String toString() {
		// Mantém a string original, para displays “bonitos”
		return original;
	}

	/** Contains case/acentos/espacos-insensitivo (usa substring sobre normalizada). */
	public boolean contains(String s) {
		if (s == null)
			return false;
		if (this.normalizada == null)
			return false;
		String norm = normalizar(s);
		if (norm == null)
			return false;
		return this.normalizada.contains(norm);
	}

}
