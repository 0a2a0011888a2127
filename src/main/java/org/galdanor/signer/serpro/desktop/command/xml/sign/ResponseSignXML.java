package org.galdanor.signer.serpro.desktop.command.xml.sign;

/**
 * Resposta do comando "signxml" (XAdES): os mesmos dados da resposta da assinatura XML-DSig (as
 * assinaturas geradas, na ordem dos conteúdos originais, e os dados do certificado usado).
 */
public class ResponseSignXML extends org.galdanor.signer.serpro.desktop.command.xmlds.sign.ResponseSignXML {

    public ResponseSignXML() {
        // Replaces the command name set by the XML-DSig parent constructor, which runs first.
        super.setCommand("signxml");
    }
}
