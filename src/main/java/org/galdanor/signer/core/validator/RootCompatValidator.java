package org.galdanor.signer.core.validator;

import java.security.cert.X509Certificate;

import org.galdanor.signer.core.exception.IncompatiblePolicyException;

/**
 * Validador de compatibilidade entre certificados e políticas.
 * 
 * Objetivo: impedir que assinaturas sejam realizadas quando o certificado
 * não é compatível com a versão da política informada, evitando erros na validação.
 * 
 * A verificação é feita sobre o Issuer DN do certificado.
 * Certificados da hierarquia da Raiz v12 não podem usar as versões 1.0 a 1.2
 * nem 2.0 a 2.3 da política; é necessário usar a versão 2.4 ou superior.
 * 
 */
public class RootCompatValidator {
	/**
	 * Método principal: valida compatibilidade entre certificado e política.
	 * Não altera nada, apenas lança uma exceção caso encontre incompatibilidade.
	 *
	 * @param signerCert certificado do assinatário (se nulo, nada é validado)
	 * @param policyName nome da política escolhida (se nulo, nada é validado)
	 * @throws IncompatiblePolicyException se houver incompatibilidade
	 */
    public static void validateRootCompatibility(X509Certificate signerCert, String policyName)
            throws IncompatiblePolicyException {

        // Null for either argument skips the check entirely, so callers without a certificate or
        // policy are never blocked.
        if (signerCert == null || policyName == null) {
            return;
        }

        String issuer = signerCert.getIssuerDN().getName();

        // Only the lower-case and upper-case forms "v12"/"V12" in the issuer DN mark the
        // certificate as v12; any other spelling is not detected.
        boolean certIsV12 = issuer.contains("v12") || issuer.contains("V12");

        // This is a substring match, so any policy name containing one of these fragments counts
        // as old, including names where the fragment appears for another reason.
        boolean policyIsOld = policyName.contains("2_0")
                || policyName.contains("2_1")
                || policyName.contains("2_2")
                || policyName.contains("2_3")
                || policyName.contains("1_0")
                || policyName.contains("1_1")
                || policyName.contains("1_2");

        // Both conditions must hold; a v12 certificate with a policy name that matches none of the
        // fragments passes.
        if (certIsV12 && policyIsOld) {
            throw new IncompatiblePolicyException(
                    "O certificado pertence a uma hierarquia da Raiz v12 da ICP-Brasil. "
                    + "A política solicitada (" + policyName + ") e incompatível. "
                    + "Utilize obrigatoriamente a versao 2.4 ou superior da politica."
            );
        }
    }
}
