/*
 * Groups the TimeStampPAdESSigner timestamp checks under this package and adds no methods.
 */
package org.galdanor.signer.policy.impl.pades.pkcs7;

import org.galdanor.signer.policy.impl.pades.TimeStampPAdESSigner;

public interface PKCS7TimeStampSigner extends TimeStampPAdESSigner {

}
