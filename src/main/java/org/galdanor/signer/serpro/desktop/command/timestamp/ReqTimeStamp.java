package org.galdanor.signer.serpro.desktop.command.timestamp;

import org.galdanor.signer.serpro.desktop.web.requestResponse.Request;

/**
 * <pre>
 *      Classe que encapsula os parâmetros para requisição de um carimbo do tempo.
 *      Esta classe é utilizada pelas operações de timestamp.
 * 
 *      Ela conterá o conteúdo que receberá o carimbo do tempo, tipo de conteúdo,
 *      política de assinatura e codificação de texto.
 * </pre>
 */
public class ReqTimeStamp extends Request {

    /**
     * These defaults keep the getters non-null on a fresh request. TimeStamp calls methods on
     * inputData and type and switches on signaturePolicy without null checks, so setting any of
     * them to null makes it throw NullPointerException.
     */
    private String inputData = "";
    /**
     * RT is also the policy TimeStamp falls back to for any value it does not recognise.
     */
    private String signaturePolicy = "RT";
    /**
     * With the default "raw", TimeStamp decodes inputData from Base64.
     */
    private String type = "raw";
    /**
     * TimeStamp consults this only when type is "text". Every other type is decoded from Base64
     * regardless of encoding.
     */
    private String textEncoding = "UTF-8"; // Padrão UTF8 se não houver no request
    /**
     * This is a boxed Boolean, so the setter can store null. Unboxing that value would throw.
     */
    private Boolean mscapiOff = false;

    public ReqTimeStamp() {
        super();
        // The command is fixed to "timestamp" at construction.
        super.setCommand("timestamp");
    }

    /**
     * Método de leitura do campo "inputData"
     * 
     * @return o campo "inputData". Pode ser nulo.
     */
    public String getInputData() {
        return inputData;
    }

    /**
     * Método de escrita no campo "inputData"
     * 
     * @param inputData conteúdo que receberá o carimbo do tempo
     */
    public void setInputData(String inputData) {
        this.inputData = inputData;
    }

    /**
     * Método de leitura do campo "signaturePolicy"
     * 
     * @return o campo "signaturePolicy". Pode ser nulo.
     */
    public String getSignaturePolicy() {
        return signaturePolicy;
    }

    /**
     * Método de escrita no campo "signaturePolicy"
     * 
     * @param signaturePolicy parâmetro de entrada baseado na classe
     *                        {@link org.galdanor.signer.policy.engine.factory.PolicyFactory.Policies}.
     *                        Pode ser: RB(não pode ser utilizado para timestamp),
     *                        RT, RV, RC ou RA
     */
    public void setSignaturePolicy(String signaturePolicy) {
        this.signaturePolicy = signaturePolicy;
    }

    /**
     * Método de leitura do campo "type"
     * 
     * @return o campo "type". Pode ser nulo.
     */
    public String getType() {
        return type;
    }

    /**
     * Método de escrita no campo "type"
     * 
     * @param type parâmetro de entrada que define o tipo de timestamp sendo
     *             executado. Recebe como valor raw, signature, hash, base64 ou text
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * Método de leitura do campo "textEncoding"
     * 
     * @return o campo "textEncoding". Por padrão se não informado é UTF-8.
     */
    public String getTextEncoding() {
        return textEncoding;
    }

    /**
     * Método de escrita no campo "textEncoding"
     * 
     * @param textEncoding parâmetro de entrada que define o padrão de codificação
     *                     do conteúdo informado no inputData caso o tipo seja text
     */
    public void setTextEncoding(String textEncoding) {
        this.textEncoding = textEncoding;
    }

    /**
     * Método de leitura do campo "mscapiOff"
     * 
     * @return o campo "mscapiOff". Por padrão do request é (false). Para um valor
     *         true, o mscapi será desligado.
     */
    public Boolean getMscapiOff() {
        return mscapiOff;
    }

    /**
     * Método de escrita no campo "mscapiOff".
     * 
     * @param mscapiOff parâmetro valor booleano de entrada que define se irá ou não
     *                  desligar o provedor mscapi.
     */
    public void setMscapiOff(Boolean mscapiOff) {
        this.mscapiOff = mscapiOff;
    }

}
