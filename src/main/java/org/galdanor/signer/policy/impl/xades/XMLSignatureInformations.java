package org.galdanor.signer.policy.impl.xades;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.galdanor.signer.timestamp.Timestamp;

/**
 * Resultado da verificação de uma assinatura XAdES: o da XML-DSig (cadeia e certificado do
 * signatário, erros e avisos) e mais a data de assinatura (SigningTime), a política e o carimbo do
 * tempo da assinatura.
 */
public class XMLSignatureInformations extends org.galdanor.signer.xmldsig.XMLSignatureInformations {

    /**
     * Each of these stays null until its setter is called.
     */
    private Date signDate;
    private SignaturePolicyIdentifier signaturePolicy;
    private Timestamp timeStampSigner;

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
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss 'GMT'");
        // The zone is fixed, so the text does not depend on the JVM's default zone.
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
     * Política declarada numa assinatura XAdES: o identificador, por exemplo
     * "urn:oid:2.16.76.1.7.1.6.2.5".
     */
    public static class SignaturePolicyIdentifier {

        /**
         * Kept exactly as read, which may include the "urn:oid:" prefix.
         * PolicyUtils.getPolicyByOid accepts either form.
         */
        private final String identifier;

        public SignaturePolicyIdentifier(String identifier) {
            this.identifier = identifier;
        }

        /** @return o identificador da política, como está na assinatura */
        public String getIdentifier() {
            return identifier;
        }
    }
}
