package org.galdanor.signer.serpro.desktop.command.verifier;

import java.util.LinkedList;
import java.util.List;

/**
 * Resultado da verificação de uma assinatura: o assinante (nome e CPF ou CNPJ do certificado
 * ICP-Brasil), a data da assinatura, a política, o carimbo do tempo, os nomes das autoridades
 * certificadoras da cadeia e os erros e avisos do validador.
 * <p>
 * Usado pelas respostas dos comandos verify, verifyxml e verifyxmldsig.
 */
public class VerifySignerResponse {

    /**
     * The flags do not follow the lists. Adding to validatorErrors leaves hasError false, so a
     * caller must set both.
     */
    private boolean hasError = false;
    private boolean hasWarning = false;
    /**
     * Both lists start empty, not null. The setters replace them with the caller's own list
     * object, which is null if null is passed.
     */
    private List<String> validatorErrors = new LinkedList<>();
    private List<String> validatorWarnings = new LinkedList<>();
    private String timeStampSigner;
    /**
     * The date is kept as text that is already formatted. No format is checked here.
     */
    private String signDate;
    private String signaturePolicy;
    private String assinante;
    private boolean PF;
    private String valCPF_CNPJ;
    /**
     * This list starts empty and is filled through its getter, which returns this same list.
     */
    private LinkedList<String> cadeiaCertificado = new LinkedList<>();

    public void setHasError(boolean hasError) {
        this.hasError = hasError;
    }

    public boolean isHasWarning() {
        return hasWarning;
    }

    public void setHasWarning(boolean hasWarning) {
        this.hasWarning = hasWarning;
    }

    public List<String> getValidatorErrors() {
        return validatorErrors;
    }

    public void setValidatorErrors(List<String> validatorErrors) {
        this.validatorErrors = validatorErrors;
    }

    public List<String> getValidatorWarnings() {
        return validatorWarnings;
    }

    public void setValidatorWarnings(List<String> validatorWarnings) {
        this.validatorWarnings = validatorWarnings;
    }

    /**
     * Texto com a data, a autoridade e o número de série do carimbo do tempo da assinatura; nulo
     * quando a assinatura não tem carimbo.
     */
    public void setTimeStampSigner(String timeStampSigner) {
        this.timeStampSigner = timeStampSigner;
    }

    public String getSignDate() {
        return signDate;
    }

    public void setSignDate(String signDate) {
        this.signDate = signDate;
    }

    public String getSignaturePolicy() {
        return signaturePolicy;
    }

    public void setSignaturePolicy(String signaturePolicy) {
        this.signaturePolicy = signaturePolicy;
    }

    public String getAssinante() {
        return assinante;
    }

    public void setAssinante(String assinante) {
        this.assinante = assinante;
    }

    /**
     * Verdadeiro quando o certificado do assinante é de pessoa física (CPF); falso para pessoa
     * jurídica ou equipamento (CNPJ).
     */
    public void setPF(boolean PF) {
        this.PF = PF;
    }

    public String getValCPF_CNPJ() {
        return valCPF_CNPJ;
    }

    public void setValCPF_CNPJ(String valCPF_CNPJ) {
        this.valCPF_CNPJ = valCPF_CNPJ;
    }

    /**
     * Nomes das autoridades certificadoras da cadeia. Devolve a própria lista guardada.
     */
    public LinkedList<String> getCadeiaCertificado() {
        return cadeiaCertificado;
    }
}
