package org.galdanor.signer.serpro.desktop.command.xml.sign;

import java.util.LinkedList;

import org.galdanor.signer.serpro.desktop.command.xmlds.sign.ResponseSignXML;

import com.google.gson.annotations.JsonAdapter;

/**
 * Resposta do comando "unsignedpropertiesxml": os XML com as propriedades não assinadas (XAdES)
 * acrescentadas, na ordem dos conteúdos originais, e os dados do certificado usado. São os campos
 * da resposta da assinatura XML-DSig, com a lista gerada sob o nome "listOfUnsignedProperties".
 */
@JsonAdapter(ResponseUnsignedPropertiesXML.ListNameSerializer.class)
public class ResponseUnsignedPropertiesXML extends ResponseSignXML {

    public ResponseUnsignedPropertiesXML()
    {
        super.setCommand("unsignedpropertiesxml");
    }

    public LinkedList<String> getListOfUnsignedProperties() {
        // Returns the inherited listOfSignatures object. Only its key in the JSON output changes.
        return getListOfSignatures();
    }

    /**
     * Reuses the parent's renaming with a different key. Gson creates this adapter through the
     * no-argument constructor, as the annotation on the class requires.
     */
    static class ListNameSerializer extends ResponseSignedPropertiesXML.ListNameSerializer {

        ListNameSerializer() {
            super("listOfUnsignedProperties");
        }
    }
}
