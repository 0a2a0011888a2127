package org.galdanor.signer.serpro.desktop.command.xml.sign;

import java.lang.reflect.Type;
import java.util.LinkedList;
import java.util.Map;

import org.galdanor.signer.serpro.desktop.command.xmlds.sign.ResponseSignXML;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.JsonAdapter;

/**
 * Resposta do comando "signedpropertiesxml": os XML com as propriedades assinadas (XAdES) geradas,
 * na ordem dos conteúdos originais, e os dados do certificado usado. São os campos da resposta da
 * assinatura XML-DSig, com a lista gerada sob o nome "listOfSignedProperties".
 */
@JsonAdapter(ResponseSignedPropertiesXML.ListNameSerializer.class)
public class ResponseSignedPropertiesXML extends ResponseSignXML {

    public ResponseSignedPropertiesXML()
    {
        super.setCommand("signedpropertiesxml");
    }

    public LinkedList<String> getListOfSignedProperties() {
        // Returns the same list object as listOfSignatures. Only the JSON key differs; the list is
        // not stored twice.
        return getListOfSignatures();
    }

    /**
     * Grava a resposta como a da assinatura XML-DSig, com a lista "listOfSignatures" renomeada (no
     * mesmo lugar) para o nome que o comando responde.
     */
    static class ListNameSerializer implements JsonSerializer<ResponseSignXML> {

        private final String listName;

        /**
         * Gson builds the adapter named in the annotation through this no-argument constructor.
         * The constructor that takes a name is for subclasses.
         */
        ListNameSerializer() {
            this("listOfSignedProperties");
        }

        ListNameSerializer(String listName) {
            this.listName = listName;
        }

        @Override
        public JsonElement serialize(ResponseSignXML response, Type type, JsonSerializationContext context) {
            JsonObject json = new JsonObject();
            // The object is serialized as ResponseSignXML rather than as its runtime type. This
            // keeps Gson from choosing this adapter again and recursing without end.
            for (Map.Entry<String, JsonElement> field : context.serialize(response, ResponseSignXML.class).getAsJsonObject().entrySet()) {
                // Copying the fields into a new JsonObject keeps their order, so the renamed key
                // sits where the old one was. For example, {"a":1,"listOfSignatures":[],"b":2}
                // becomes {"a":1,"listOfSignedProperties":[],"b":2}.
                json.add(field.getKey().equals("listOfSignatures") ? listName : field.getKey(), field.getValue());
            }
            return json;
        }
    }
}
