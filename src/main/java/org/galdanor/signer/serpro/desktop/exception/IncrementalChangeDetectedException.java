/*
 * Wraps a list of detected incremental PDF changes in a validation exception whose message joins
 * them. The constructor copies the list, and getChanges returns a read-only view of that copy.
 */
package org.galdanor.signer.serpro.desktop.exception;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Exceção lançada quando é detectado que o PDF contém alterações incrementais.
 * 
 */
public class IncrementalChangeDetectedException extends ValidationException {

	private static final long serialVersionUID = 1L;

	private final List<String> changes;

	public IncrementalChangeDetectedException(List<String> changes) {
		super(buildMessage(changes));
		this.changes = new ArrayList<String>(changes);
	}

	public List<String> getChanges() {
		return Collections.unmodifiableList(changes);
	}

	private static String buildMessage(List<String> changes) {
		if (changes == null || changes.isEmpty()) {
			return "Alterações incrementais detectadas no PDF";
		}
		StringBuilder sb = new StringBuilder("Alterações incrementais detectadas: ");
		for (int i = 0; i < changes.size(); i++) {
			// The separator goes only before the second and later entries, so [A, B] yields
			// "Alterações incrementais detectadas: A; B".
			if (i > 0) {
				sb.append("; ");
			}
			sb.append(changes.get(i));
		}
		return sb.toString();
	}
}
