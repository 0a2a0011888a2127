package org.galdanor.signer.serpro.desktop.command.xml.sign;

import java.util.Date;
import java.util.LinkedList;

import org.galdanor.signer.serpro.desktop.command.cert.Certificate;
import org.galdanor.signer.serpro.desktop.web.requestResponse.Response;

/**
 * Resposta do comando "unsignedpropertiesxml": os XML com as propriedades não assinadas (XAdES)
 * acrescentadas, na ordem dos conteúdos originais, e os dados do certificado usado.
 */
public class ResponseUnsignedPropertiesXML extends Response {

    /**
     * Both lists start empty rather than null, and stay non-null unless a setter is given null.
     */
    private LinkedList<String> listOfOriginalContents = new LinkedList<String>();
    private LinkedList<String> listOfUnsignedProperties = new LinkedList<String>();
    private String publicKey;
    private Certificate by;
    private Date notAfterDateCertificate;

    public ResponseUnsignedPropertiesXML()
    {
        super.setCommand("unsignedpropertiesxml");
    }

    /**
     * Returns the stored list itself, so changes made by the caller alter this response.
     */
    public LinkedList<String> getListOfOriginalContents() {
        return listOfOriginalContents;
    }

    /**
     * Keeps the given list without copying it.
     */
    public void setListOfOriginalContents(LinkedList<String> listOfOriginalContents) {
        this.listOfOriginalContents = listOfOriginalContents;
    }

    public LinkedList<String> getListOfUnsignedProperties() {
        return listOfUnsignedProperties;
    }

    public void setListOfUnsignedProperties(LinkedList<String> listOfUnsignedProperties) {
        this.listOfUnsignedProperties = listOfUnsignedProperties;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public Certificate getBy() {
        return by;
    }

    public void setBy(Certificate by) {
        this.by = by;
    }

    public Date getNotAfterDateCertificate() {
        return notAfterDateCertificate;
    }

    public void setNotAfterDateCertificate(Date notAfterDateCertificate) {
        this.notAfterDateCertificate = notAfterDateCertificate;
    }
}
