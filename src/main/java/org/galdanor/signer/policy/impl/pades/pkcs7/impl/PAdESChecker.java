package org.galdanor.signer.policy.impl.pades.pkcs7.impl;

import org.galdanor.signer.policy.impl.cades.pkcs7.impl.CAdESChecker;
import org.galdanor.signer.policy.impl.pades.pkcs7.PKCS7Checker;

/**
 * Verificador de assinaturas PAdES: a assinatura CMS do /Contents (com o preenchimento de zeros
 * do PDF) é conferida como destacada sobre os bytes do ByteRange.
 */
public class PAdESChecker extends CAdESChecker implements PKCS7Checker {
}
