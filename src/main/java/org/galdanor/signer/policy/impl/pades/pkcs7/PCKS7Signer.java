/*
 * Extends Signer with setters for the signing certificates, the signature policy chosen from
 * PolicyFactory.Policies, and the certificates used for timestamping.
 */
package org.galdanor.signer.policy.impl.pades.pkcs7;

import java.security.cert.Certificate;

import org.galdanor.signer.policy.engine.factory.PolicyFactory;
import org.galdanor.signer.policy.impl.cades.Signer;

public interface PCKS7Signer extends Signer {

	public abstract void setCertificates(Certificate[] certificates);

	public void setSignaturePolicy(PolicyFactory.Policies policy);

	public void setCertificatesForTimeStamp(Certificate[] certificates);
}
