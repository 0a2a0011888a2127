package org.galdanor.signer.policy.impl.xades;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.TimeZone;

import org.galdanor.signer.core.extension.BasicCertificate;
import org.galdanor.signer.timestamp.Timestamp;

/**
 * Resultado da verificação de uma assinatura XAdES: cadeia e certificado do signatário, data de
 * assinatura (SigningTime), política, carimbo do tempo da assinatura, erros e avisos.
 */
public class XMLSignatureInformations {

    private LinkedList<X509Certificate> chain = new LinkedList<>();
    private LinkedList<String> validatorErrors = new LinkedList<>();
    private LinkedList<String> validatorWarnins = new LinkedList<>();
    private boolean invalidSignature;
    private BasicCertificate icpBrasilcertificate;
    private Date signDate;
    private SignaturePolicyIdentifier signaturePolicy;
    private Timestamp timeStampSigner;

    /** @return a cadeia do signatário, o certificado dele primeiro */
    public LinkedList<X509Certificate> getChain() {
        return chain;
    }

    public void setChain(LinkedList<X509Certificate> chain) {
        this.chain = chain;
    }

    public LinkedList<String> getValidatorErrors() {
        return validatorErrors;
    }

    public void setValidatorErrors(LinkedList<String> validatorErrors) {
        this.validatorErrors = validatorErrors;
    }

    public LinkedList<String> getValidatorWarnins() {
        return validatorWarnins;
    }

    public void setValidatorWarnins(LinkedList<String> validatorWarnins) {
        this.validatorWarnins = validatorWarnins;
    }

    /** @return true se o valor da assinatura ou o resumo de uma referência não confere */
    public boolean isInvalidSignature() {
        return invalidSignature;
    }

    public void setInvalidSignature(boolean invalidSignature) {
        this.invalidSignature = invalidSignature;
    }

    /** @return o certificado do signatário com os campos ICP-Brasil */
    public BasicCertificate getIcpBrasilcertificate() {
        return icpBrasilcertificate;
    }

    public void setIcpBrasilcertificate(BasicCertificate icpBrasilcertificate) {
        this.icpBrasilcertificate = icpBrasilcertificate;
    }

    /** @return a data declarada pelo signatário (SigningTime), ou null */
    public Date getSignDate() {
        return signDate;
    }

    public void setSignDate(Date signDate) {
        this.signDate = signDate;
    }

    /** @return a data de assinatura em GMT ("dd/MM/yyyy HH:mm:ss 'GMT'"), ou null */
    public String getSignDateGMT() {
        if (signDate == null) {
            return null;
        }
        SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss 'GMT'");
        fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        return fmt.format(signDate);
    }

    /** @return a política de assinatura declarada (SignaturePolicyIdentifier), ou null */
    public SignaturePolicyIdentifier getSignaturePolicy() {
        return signaturePolicy;
    }

    public void setSignaturePolicy(SignaturePolicyIdentifier signaturePolicy) {
        this.signaturePolicy = signaturePolicy;
    }

    /** @return o carimbo do tempo sobre a assinatura (SignatureTimeStamp), ou null */
    public Timestamp getTimeStampSigner() {
        return timeStampSigner;
    }

    public void setTimeStampSigner(Timestamp timeStampSigner) {
        this.timeStampSigner = timeStampSigner;
    }

    /**
     * Política declarada numa assinatura XAdES: o identificador (por exemplo
     * "urn:oid:2.16.76.1.7.1.6.2.5") e a URI onde é publicada.
     */
    public static class SignaturePolicyIdentifier {

        private final String identifier;
        private final String uri;

        public SignaturePolicyIdentifier(String identifier, String uri) {
            this.identifier = identifier;
            this.uri = uri;
        }

        /** @return o identificador da política, como está na assinatura */
        public String getIdentifier() {
            return identifier;
        }

        /** @return a URI da política (SPURI), ou null */
        public String getUri() {
            return uri;
        }

        @Override
        public String toString() {
            return identifier;
        }
    }
}
