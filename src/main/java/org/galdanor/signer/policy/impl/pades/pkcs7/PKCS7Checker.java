/*
 * Extends Checker with a getter that returns the information for each signature as a list of
 * SignatureInformations.
 */
package org.galdanor.signer.policy.impl.pades.pkcs7;

import java.util.List;

import org.galdanor.signer.policy.impl.cades.Checker;
import org.galdanor.signer.policy.impl.cades.SignatureInformations;

public interface PKCS7Checker extends Checker {

	public abstract List<SignatureInformations> getSignaturesInfo();

}
