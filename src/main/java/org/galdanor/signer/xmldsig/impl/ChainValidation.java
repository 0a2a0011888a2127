package org.galdanor.signer.xmldsig.impl;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.galdanor.signer.core.ca.manager.CAManager;
import org.galdanor.signer.core.repository.ConfigurationRepo;
import org.galdanor.signer.core.validator.CRLValidator;

/**
 * Validação da cadeia do signatário de uma assinatura XML pelo core: a cadeia até uma raiz
 * confiável, validada na data de referência, e as LCR quando a validação de LCR está ligada.
 */
public final class ChainValidation {

    private ChainValidation() {
    }

    /**
     * @param certificates certificados da assinatura, o do signatário primeiro
     * @param at           data de referência (a do carimbo do tempo, se houver); null: agora
     * @param errors       recebe os erros
     * @return a cadeia validada até a raiz, ou os certificados da assinatura se a validação falhou
     */
    public static LinkedList<X509Certificate> validate(List<X509Certificate> certificates, Date at,
            List<String> errors) {
        try {
            // The signer's certificate must come first. An empty list throws
            // IndexOutOfBoundsException, which the catch below reports as a chain error. A null
            // date is passed on unchanged.
            return new LinkedList<>(CAManager.getInstance().validateCertificate(certificates.get(0), certificates, at));
        } catch (RuntimeException e) {
            // Errors are collected, not thrown. Callers must read the list to learn that
            // validation failed.
            errors.add("Cadeia do certificado do signatário inválida: " + e.getMessage());
            // The fallback is a copy of the input, so the return value alone does not show whether
            // validation succeeded.
            return new LinkedList<>(certificates);
        }
    }

    /**
     * Verificação feita antes de assinar: com a validação de LCR ligada
     * ({@link ConfigurationRepo#isValidateLCR()}), nenhum certificado da cadeia pode estar revogado.
     *
     * @param chain cadeia do signatário, o certificado dele primeiro
     * @throws org.galdanor.signer.core.exception.CertificateValidatorCRLException se uma LCR não
     *         pôde ser obtida ou um certificado está revogado
     */
    public static void checkBeforeSigning(List<X509Certificate> chain) {
        if (!ConfigurationRepo.getInstance().isValidateLCR()) {
            return;
        }
        CRLValidator validator = new CRLValidator();
        // Each certificate is checked against the next one as its issuer, so the chain must run
        // from the signer up to the root.
        for (int i = 0; i < chain.size(); i++) {
            X509Certificate cert = chain.get(i);
            if (i + 1 < chain.size()) {
                validator.validate(cert, chain.get(i + 1));
            } else if (!cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
                validator.validate(cert);
            }
        }
    }
}
