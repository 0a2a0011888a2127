package org.galdanor.signer.serpro.desktop.command.xmlds.verify;

/**
 * Requisição do comando "verifyxmldsig" (verificação de assinaturas XML-DSig): os campos da
 * verificação XAdES, dos quais este comando lê type (file, xml ou xmlBase64), inputData (o XML
 * assinado, em texto ou em Base64) e fileName (vazio abre a seleção de arquivo).
 */
public class RequestVerifyXML extends org.galdanor.signer.serpro.desktop.command.xml.verify.RequestVerifyXML {

    public RequestVerifyXML() {
        // This runs after the parent constructor and replaces verifyxml. All fields and defaults
        // stay the same.
        super.setCommand("verifyxmldsig");
    }
}
