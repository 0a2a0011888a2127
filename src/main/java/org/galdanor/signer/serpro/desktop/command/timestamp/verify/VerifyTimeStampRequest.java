package org.galdanor.signer.serpro.desktop.command.timestamp.verify;

import org.galdanor.signer.serpro.desktop.web.requestResponse.Request;

/**
 * Requisição do comando "verifytimestamp". Cada campo tem um padrão, então o cliente informa só
 * o que difere.
 * <ul>
 * <li>type: base64, hash, text ou signature (padrão base64);</li>
 * <li>inputData: o conteúdo carimbado (Base64, ou texto com type text) ou o resumo (hash) em
 * Base64;</li>
 * <li>inputTimeStamp: o carimbo do tempo em Base64; com type signature, a assinatura que traz os
 * carimbos;</li>
 * <li>textEncoding: a codificação do texto com type text (padrão UTF-8).</li>
 * </ul>
 */
public class VerifyTimeStampRequest extends Request {

    /**
     * These defaults are what the command sees for any field the client leaves out. An omitted
     * inputData or inputTimeStamp is the empty string, not null.
     */
    private String type = "base64";
    private String inputData = "";
    private String inputTimeStamp = "";
    private String textEncoding = "UTF-8";

    public VerifyTimeStampRequest() {
        // The command name is fixed when the object is built. No setter in this class changes it.
        super.setCommand("verifytimestamp");
    }

    public String getType() {
        return type;
    }

    public String getInputData() {
        return inputData;
    }

    public String getInputTimeStamp() {
        return inputTimeStamp;
    }

    public String getTextEncoding() {
        return textEncoding;
    }
}
