package org.galdanor.signer.policy.impl.xades.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.file.Files;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Leitura de documentos XML para DOM, com suporte a namespaces (exigido pelas assinaturas XML) e
 * sem DTD nem entidades externas.
 */
public final class DocumentUtils {

    private DocumentUtils() {
    }

    /**
     * @param fileName caminho do arquivo XML
     * @return o documento lido
     * @throws IllegalArgumentException se o arquivo não existe ou não é um XML bem formado
     */
    public static Document loadXMLDocument(String fileName) {
        File file = new File(fileName);
        // A directory fails this check just like a missing path, and both are reported as not
        // found.
        if (!file.isFile()) {
            throw new IllegalArgumentException("Arquivo XML não encontrado: " + fileName);
        }
        // Read failures become IllegalArgumentException here, and parse errors become
        // IllegalArgumentException in parse.
        try (InputStream in = Files.newInputStream(file.toPath())) {
            return parse(new InputSource(in), fileName);
        } catch (IOException e) {
            throw new IllegalArgumentException("Erro ao ler o arquivo XML " + fileName + ": " + e.getMessage(), e);
        }
    }

    /**
     * @param content bytes do XML (a codificação vem da declaração XML)
     * @return o documento lido
     * @throws IllegalArgumentException se o conteúdo não é um XML bem formado
     */
    public static Document loadXMLDocument(byte[] content) {
        if (content == null || content.length == 0) {
            throw new IllegalArgumentException("Conteúdo XML vazio");
        }
        // Bytes are handed over undecoded so that the parser takes the encoding from the XML
        // declaration.
        return parse(new InputSource(new ByteArrayInputStream(content)), "conteúdo");
    }

    /**
     * @param xml texto do XML
     * @return o documento lido
     * @throws IllegalArgumentException se o texto não é um XML bem formado
     */
    public static Document loadXMLDocumentFromString(String xml) {
        if (xml == null || xml.isEmpty()) {
            throw new IllegalArgumentException("Conteúdo XML vazio");
        }
        // The text is already decoded, so any encoding in its XML declaration has no effect.
        return parse(new InputSource(new StringReader(xml)), "texto");
    }

    /**
     * @return um DocumentBuilder com namespaces, sem DTD e sem entidades externas
     */
    public static DocumentBuilder newDocumentBuilder() {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Needed because signature elements are created and looked up by namespace URI.
            dbf.setNamespaceAware(true);
            dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            // Any DOCTYPE becomes a fatal parse error. A parser that lacks this feature fails here
            // with an IllegalStateException.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setXIncludeAware(false);
            dbf.setExpandEntityReferences(false);
            return dbf.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            // A configuration failure is a setup problem, not bad input, so it is not reported as
            // IllegalArgumentException.
            throw new IllegalStateException(e);
        }
    }

    private static Document parse(InputSource source, String what) {
        try {
            // A new builder for each parse, since DocumentBuilder is not thread-safe.
            DocumentBuilder builder = newDocumentBuilder();
            // DefaultHandler ignores warnings and recoverable errors, and throws on fatal errors.
            builder.setErrorHandler(new DefaultHandler());
            return builder.parse(source);
        } catch (SAXException | IOException e) {
            throw new IllegalArgumentException("XML inválido (" + what + "): " + e.getMessage(), e);
        }
    }
}
