package org.galdanor.signer.policy.impl.cades;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import org.galdanor.signer.core.extension.BasicCertificate;
import org.galdanor.signer.policy.engine.asn1.SignaturePolicy;
import org.galdanor.signer.timestamp.Timestamp;

/**
 * O que a verificação encontrou sobre uma assinatura (um assinante): o certificado do assinante e
 * a sua cadeia, a data de assinatura, a política, os carimbos do tempo, os erros e avisos e se a
 * assinatura é válida.
 */
public class SignatureInformations {

    /**
     * Signer first, root last. setChain may replace the chain with null, which the getters below
     * treat as no signer.
     */
    private LinkedList<X509Certificate> chain = new LinkedList<>();
    private Date signDate;
    private SignaturePolicy signaturePolicy;
    private Timestamp timeStampSigner;
    /**
     * Final and never replaced: timestamps are added through the list that getTimeStamps returns.
     */
    private final List<Timestamp> timeStamps = new LinkedList<>();
    private LinkedList<String> validatorErrors = new LinkedList<>();
    /**
     * Has no setter, so warnings are added through the list the getter returns.
     */
    private LinkedList<String> validatorWarnins = new LinkedList<>();
    /**
     * Stays false until a checker sets it.
     */
    private boolean invalidSignature;
    private BasicCertificate icpBrasilcertificate;

    /**
     * @return cadeia do assinante; o primeiro é o certificado do assinante e o último a raiz
     */
    public LinkedList<X509Certificate> getChain() {
        return chain;
    }

    public void setChain(LinkedList<X509Certificate> chain) {
        this.chain = chain;
    }

    /**
     * @return certificado do assinante, ou null
     */
    public X509Certificate getSignerCertificate() {
        // Null both for a null chain and for an empty one.
        return chain == null || chain.isEmpty() ? null : chain.getFirst();
    }

    /**
     * @return dados ICP-Brasil do certificado do assinante, ou null
     */
    public BasicCertificate getIcpBrasilcertificate() {
        return icpBrasilcertificate;
    }

    public void setIcpBrasilcertificate(BasicCertificate icpBrasilcertificate) {
        this.icpBrasilcertificate = icpBrasilcertificate;
    }

    /**
     * @return data de assinatura (atributo signing-time, ou a data do carimbo do tempo)
     */
    public Date getSignDate() {
        return signDate;
    }

    public void setSignDate(Date signDate) {
        this.signDate = signDate;
    }

    /**
     * @return data de assinatura em GMT, "dd/MM/yyyy HH:mm:ss z", ou null
     */
    public String getSignDateGMT() {
        if (signDate == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss z");
        // The zone is printed as GMT whatever the JVM default is. A new formatter is built per
        // call because SimpleDateFormat is not thread-safe.
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(signDate);
    }

    /**
     * @return fim da validade do certificado do assinante, ou null
     */
    public Date getNotAfter() {
        X509Certificate cert = getSignerCertificate();
        // Null when no signer certificate is known.
        return cert == null ? null : cert.getNotAfter();
    }

    public SignaturePolicy getSignaturePolicy() {
        return signaturePolicy;
    }

    public void setSignaturePolicy(SignaturePolicy signaturePolicy) {
        this.signaturePolicy = signaturePolicy;
    }

    /**
     * @return o carimbo do tempo da assinatura (signature-time-stamp), ou null
     */
    public Timestamp getTimeStampSigner() {
        return timeStampSigner;
    }

    public void setTimeStampSigner(Timestamp timeStampSigner) {
        this.timeStampSigner = timeStampSigner;
    }

    /**
     * @return todos os carimbos do tempo conferidos nesta assinatura (da assinatura, das
     *         referências e de arquivamento)
     */
    public List<Timestamp> getTimeStamps() {
        return timeStamps;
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

    /**
     * @return true se o valor da assinatura ou o resumo do conteúdo não conferem
     */
    public boolean isInvalidSignature() {
        return invalidSignature;
    }

    public void setInvalidSignature(boolean invalidSignature) {
        this.invalidSignature = invalidSignature;
    }
}
