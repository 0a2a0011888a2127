package org.galdanor.signer.xmldsig.impl;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMURIReference;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Apoio comum às assinaturas XML (XML-DSig e XAdES) feitas com a API javax.xml.crypto.dsig do
 * JDK: algoritmos, KeyInfo com a cadeia, atributos Id, canonicalização de elementos e a
 * validação de cada elemento Signature.
 */
public final class XMLDsigUtils {

    /** Namespace XML-DSig. */
    public static final String DS_NS = XMLSignature.XMLNS;

    /** Algoritmo usado quando nenhum é informado. */
    public static final String DEFAULT_ALGORITHM = "SHA256withRSA";

    /** Propriedade do JDK que liga a validação segura (recusa SHA-1, URIs externas...). */
    private static final String SECURE_VALIDATION = "org.jcp.xml.dsig.secureValidation";

    /**
     * While canonicalize runs, this Id resolves to the element being canonicalized. A document
     * element carrying the same Id is shadowed for that call.
     */
    private static final String C14N_TARGET = "c14n-target";

    private XMLDsigUtils() {
    }

    /** @return a fábrica DOM de assinaturas XML do JDK */
    public static XMLSignatureFactory factory() {
        // Each call gets a new factory from the JDK provider.
        return XMLSignatureFactory.getInstance("DOM");
    }

    /**
     * Normaliza o nome do algoritmo de assinatura ("SHA256withRSA", "sha256", "SHA-256withRSA"...).
     *
     * @param name nome pedido
     * @return nome JCA: SHA1/SHA256/SHA384/SHA512 with RSA ou ECDSA
     * @throws IllegalArgumentException se o algoritmo não é suportado
     */
    public static String normalizeAlgorithm(String name) {
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("Algoritmo de assinatura não informado");
        }
        // Example: " sha-256withrsa " becomes "SHA256WITHRSA", with hash "SHA256" and rest
        // "WITHRSA", which gives "SHA256withRSA". Only the hash prefix and the rest are compared.
        String n = name.trim().toUpperCase(Locale.ROOT).replace("-", "");
        String hash;
        if (n.startsWith("SHA512")) {
            hash = "SHA512";
        } else if (n.startsWith("SHA384")) {
            hash = "SHA384";
        } else if (n.startsWith("SHA256")) {
            hash = "SHA256";
        } else if (n.startsWith("SHA1")) {
            hash = "SHA1";
        } else {
            throw new IllegalArgumentException("Algoritmo de assinatura não suportado: " + name);
        }
        String rest = n.substring(hash.length());
        // A bare hash defaults to RSA: "sha512" gives "SHA512withRSA".
        if (rest.isEmpty() || rest.equals("WITHRSA")) {
            return hash + "withRSA";
        }
        if (rest.equals("WITHECDSA")) {
            return hash + "withECDSA";
        }
        throw new IllegalArgumentException("Algoritmo de assinatura não suportado: " + name);
    }

    /**
     * @param algorithm nome normalizado ({@link #normalizeAlgorithm(String)})
     * @param key       chave de assinatura; uma chave EC usa ECDSA com o mesmo hash
     * @return URI do SignatureMethod
     */
    public static String signatureMethodUri(String algorithm, Key key) {
        // A normalized name containing "with" is required. Without it, indexOf returns -1 and
        // substring throws.
        String hash = algorithm.substring(0, algorithm.indexOf("with"));
        // An EC key forces ECDSA even when the name says RSA: "SHA256withRSA" with an EC key gives
        // ECDSA_SHA256.
        boolean ec = algorithm.endsWith("ECDSA") || (key != null && "EC".equalsIgnoreCase(key.getAlgorithm()));
        switch (hash) {
        case "SHA1":
            // SignatureMethod has no constant for ECDSA with SHA-1, so the URI is written out.
            return ec ? "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha1" : SignatureMethod.RSA_SHA1;
        case "SHA384":
            return ec ? SignatureMethod.ECDSA_SHA384 : SignatureMethod.RSA_SHA384;
        case "SHA512":
            return ec ? SignatureMethod.ECDSA_SHA512 : SignatureMethod.RSA_SHA512;
        // SHA256 and any other prefix both end up here.
        default:
            return ec ? SignatureMethod.ECDSA_SHA256 : SignatureMethod.RSA_SHA256;
        }
    }

    /**
     * @param algorithm nome normalizado do algoritmo de assinatura
     * @return URI do DigestMethod com o mesmo hash
     */
    public static String digestMethodUri(String algorithm) {
        String hash = algorithm.substring(0, algorithm.indexOf("with"));
        switch (hash) {
        case "SHA1":
            return DigestMethod.SHA1;
        case "SHA384":
            return DigestMethod.SHA384;
        case "SHA512":
            return DigestMethod.SHA512;
        default:
            return DigestMethod.SHA256;
        }
    }

    /**
     * @param length tamanho de um resumo em bytes
     * @return URI do DigestMethod que produz resumos desse tamanho
     */
    public static String digestMethodUriForLength(int length) {
        // Lengths are in bytes and match each hash's output size: 20 for SHA-1, 32 for SHA-256, 48
        // for SHA-384, 64 for SHA-512.
        switch (length) {
        case 20:
            return DigestMethod.SHA1;
        case 32:
            return DigestMethod.SHA256;
        case 48:
            return DigestMethod.SHA384;
        case 64:
            return DigestMethod.SHA512;
        default:
            throw new IllegalArgumentException("Resumo (hash) com tamanho inválido: " + length + " bytes");
        }
    }

    /**
     * @param digestUri URI de um DigestMethod
     * @return nome JCA do algoritmo de resumo
     */
    private static String jcaDigestName(String digestUri) {
        // Only these four URIs are accepted. Any other throws IllegalArgumentException, even
        // before MessageDigest is asked.
        if (DigestMethod.SHA1.equals(digestUri)) {
            return "SHA-1";
        } else if (DigestMethod.SHA256.equals(digestUri)) {
            return "SHA-256";
        } else if (DigestMethod.SHA384.equals(digestUri)) {
            return "SHA-384";
        } else if (DigestMethod.SHA512.equals(digestUri)) {
            return "SHA-512";
        }
        throw new IllegalArgumentException("Algoritmo de resumo não suportado: " + digestUri);
    }

    /**
     * @param digestUri URI do DigestMethod
     * @param data      dados
     * @return o resumo dos dados
     */
    public static byte[] digest(String digestUri, byte[] data) {
        try {
            return MessageDigest.getInstance(jcaDigestName(digestUri)).digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** @return DigestMethod do URI dado */
    public static DigestMethod newDigestMethod(XMLSignatureFactory fac, String digestUri) {
        try {
            return fac.newDigestMethod(digestUri, null);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** @return C14N inclusivo (sem comentários) */
    public static CanonicalizationMethod newC14N(XMLSignatureFactory fac) {
        try {
            // The cast picks the newCanonicalizationMethod overload that takes a parameter spec.
            // Null means no parameters.
            return fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** @return transformação do URI dado, sem parâmetros */
    public static Transform newTransform(XMLSignatureFactory fac, String uri) {
        try {
            return fac.newTransform(uri, (TransformParameterSpec) null);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @param chain cadeia vinda do KeyStore
     * @return a cadeia como certificados X.509, o do signatário primeiro
     */
    public static List<X509Certificate> toX509List(Certificate[] chain) {
        if (chain == null || chain.length == 0) {
            throw new IllegalArgumentException("Cadeia de certificados não informada");
        }
        List<X509Certificate> list = new ArrayList<>();
        for (Certificate c : chain) {
            // Non-X.509 entries throw ClassCastException. The list keeps the given order.
            list.add((X509Certificate) c);
        }
        return list;
    }

    /** @return KeyInfo com um X509Data contendo a cadeia */
    public static KeyInfo newKeyInfo(XMLSignatureFactory fac, List<X509Certificate> chain) {
        KeyInfoFactory kif = fac.getKeyInfoFactory();
        // X509Data keeps the chain order. The signer must be first, because x509KeySelector takes
        // the key of the first certificate.
        X509Data data = kif.newX509Data(new ArrayList<Object>(chain));
        return kif.newKeyInfo(Collections.singletonList(data));
    }

    /**
     * Marca como atributo ID todo atributo "Id", "ID" ou "id" sem namespace, para que as
     * referências "#id" sejam encontradas.
     */
    public static void markIds(Document doc) {
        markIds(doc.getDocumentElement());
    }

    private static void markIds(Element element) {
        NamedNodeMap attrs = element.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr a = (Attr) attrs.item(i);
            // Attributes from a parse that is not namespace-aware have no local name, so the
            // qualified name is used instead.
            String name = a.getLocalName() != null ? a.getLocalName() : a.getName();
            // Only unprefixed attributes are marked. A namespaced one such as wsu:Id is not.
            if (a.getNamespaceURI() == null && ("Id".equals(name) || "ID".equals(name) || "id".equals(name))) {
                // getElementById finds only attributes declared as IDs. Without a DTD or schema
                // nothing is declared, so "#id" would not resolve.
                element.setIdAttributeNode(a, true);
            }
        }
        // The recursion goes as deep as the document's element nesting.
        for (Node c = element.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c.getNodeType() == Node.ELEMENT_NODE) {
                markIds((Element) c);
            }
        }
    }

    /**
     * @param doc documento
     * @param id  valor do atributo Id/ID/id (com ou sem "#")
     * @return o elemento, ou null
     */
    public static Element findById(Document doc, String id) {
        // Each lookup walks the whole document again to mark Ids.
        String value = id.startsWith("#") ? id.substring(1) : id;
        markIds(doc);
        return doc.getElementById(value);
    }

    /** @return os elementos ds:Signature do documento, em ordem */
    public static List<Element> signatureElements(Document doc) {
        // The live NodeList is copied, in document order, and nested signatures are included.
        // Later changes to the DOM do not affect the returned list.
        NodeList list = doc.getElementsByTagNameNS(DS_NS, "Signature");
        List<Element> result = new ArrayList<>();
        for (int i = 0; i < list.getLength(); i++) {
            result.add((Element) list.item(i));
        }
        return result;
    }

    /** @return o primeiro filho elemento com o namespace e nome dados, ou null */
    public static Element child(Element parent, String ns, String localName) {
        if (parent == null) {
            return null;
        }
        for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling()) {
            // Nodes without a local name (non-namespace-aware parse) never match.
            if (c.getNodeType() == Node.ELEMENT_NODE && localName.equals(c.getLocalName())
                    && ns.equals(c.getNamespaceURI())) {
                return (Element) c;
            }
        }
        return null;
    }

    /** @return os filhos elemento com o namespace e nome dados */
    public static List<Element> children(Element parent, String ns, String localName) {
        List<Element> result = new ArrayList<>();
        if (parent == null) {
            return result;
        }
        for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c.getNodeType() == Node.ELEMENT_NODE && localName.equals(c.getLocalName())
                    && ns.equals(c.getNamespaceURI())) {
                result.add((Element) c);
            }
        }
        return result;
    }

    /**
     * Forma canônica (C14N 1.0 inclusivo, sem comentários) de um elemento no seu documento, com os
     * namespaces herdados.
     *
     * @param element elemento
     * @param c14nUri URI do método de canonicalização (null ou C14N 1.0 inclusivo)
     * @return os bytes canônicos
     * @throws IllegalArgumentException se outro método de canonicalização é pedido
     */
    public static byte[] canonicalize(Element element, String c14nUri) {
        // A null or empty URI is treated as C14N 1.0 inclusive.
        if (c14nUri != null && !c14nUri.isEmpty() && !CanonicalizationMethod.INCLUSIVE.equals(c14nUri)) {
            throw new IllegalArgumentException("Método de canonicalização não suportado: " + c14nUri);
        }
        XMLSignatureFactory fac = factory();
        try {
            // uma referência sem transformações a um elemento é canonicalizada com C14N 1.0
            Reference ref = fac.newReference("#" + C14N_TARGET, newDigestMethod(fac, DigestMethod.SHA256), null, null,
                    null, new byte[32]);
            // NoKey only satisfies the constructor. Only the reference is validated, never a
            // signature value, so the key is not used.
            DOMValidateContext ctx = new DOMValidateContext(KeySelector.singletonKeySelector(new NoKey()), element) {
                @Override
                public Element getElementById(String idValue) {
                    // The Id resolves without adding any attribute to the document.
                    return C14N_TARGET.equals(idValue) ? element : super.getElementById(idValue);
                }
            };
            ctx.setProperty(SECURE_VALIDATION, Boolean.FALSE);
            // Without reference caching, getDigestInputStream returns null after validate.
            ctx.setProperty("javax.xml.crypto.dsig.cacheReference", Boolean.TRUE);
            // the JDK dereferencer wants the URI attribute of the reference: give it one
            Attr here = element.getOwnerDocument().createAttributeNS(null, "URI");
            here.setValue("#" + C14N_TARGET);
            URIDereferencer jdk = fac.getURIDereferencer();
            ctx.setURIDereferencer((uriRef, context) -> jdk.dereference(new DOMURIReference() {
                @Override
                public Node getHere() {
                    return here;
                }

                @Override
                public String getURI() {
                    return uriRef.getURI();
                }

                @Override
                public String getType() {
                    return uriRef.getType();
                }
            }, context));
            // The result is ignored, since comparing against the zero placeholder always fails.
            // The call is made only so the digested bytes are cached.
            ref.validate(ctx);
            try (InputStream in = ref.getDigestInputStream()) {
                // These are exactly the bytes that were digested, that is, the canonical form.
                return in.readAllBytes();
            }
        } catch (XMLSignatureException | IOException e) {
            throw new IllegalStateException("Erro ao canonicalizar " + element.getLocalName() + ": " + e.getMessage(), e);
        }
    }

    /**
     * @param signature elemento ds:Signature
     * @return os certificados do X509Data do KeyInfo, na ordem em que aparecem
     */
    private static LinkedList<X509Certificate> certificates(XMLSignature signature) {
        // Without a KeyInfo the list is empty. Non-X509Data content, such as a KeyValue, is
        // ignored.
        LinkedList<X509Certificate> result = new LinkedList<>();
        KeyInfo ki = signature.getKeyInfo();
        if (ki == null) {
            return result;
        }
        for (Object o : ki.getContent()) {
            if (o instanceof X509Data) {
                for (Object c : ((X509Data) o).getContent()) {
                    if (c instanceof X509Certificate) {
                        result.add((X509Certificate) c);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Seletor de chave: a chave pública do primeiro certificado do X509Data (o do signatário).
     */
    public static KeySelector x509KeySelector() {
        // Purpose and method are ignored. The first X509Certificate found supplies the key, so a
        // chain written root first would validate against the root's key and fail.
        return new KeySelector() {
            @Override
            public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method,
                    XMLCryptoContext context) throws KeySelectorException {
                if (keyInfo != null) {
                    for (XMLStructure s : keyInfo.getContent()) {
                        if (s instanceof X509Data) {
                            for (Object c : ((X509Data) s).getContent()) {
                                if (c instanceof X509Certificate) {
                                    Key key = ((X509Certificate) c).getPublicKey();
                                    return () -> key;
                                }
                            }
                        }
                    }
                }
                // validate catches this, so it becomes an error message.
                throw new KeySelectorException("A assinatura não contém o certificado do signatário (X509Data)");
            }
        };
    }

    /**
     * Verifica uma referência cujo conteúdo não está no documento (assinatura destacada).
     */
    public interface DetachedReferenceChecker {
        /**
         * @param reference referência sem URI local
         * @return TRUE/FALSE conforme o resumo confere, ou null se o conteúdo não está disponível
         */
        Boolean check(Reference reference);
    }

    /** Resultado da validação de um elemento ds:Signature. */
    public static final class SignatureCheck {
        /**
         * Stays null when unmarshalling fails.
         */
        public XMLSignature signature;
        public final LinkedList<X509Certificate> chain = new LinkedList<>();
        public final LinkedList<String> errors = new LinkedList<>();
        public final LinkedList<String> warnings = new LinkedList<>();
        /**
         * Defaults to false. It stays false after a missing certificate or any exception.
         */
        public boolean valid;
    }

    /**
     * Valida um elemento ds:Signature: o valor da assinatura sobre o SignedInfo e o resumo de cada
     * referência.
     *
     * @param signatureElement elemento ds:Signature
     * @param detached         verificação das referências a conteúdo destacado (pode ser null)
     * @return o resultado, com os erros e avisos em português
     */
    public static SignatureCheck validate(Element signatureElement, DetachedReferenceChecker detached) {
        SignatureCheck result = new SignatureCheck();
        // Marks Ids in the whole document, so "#id" references resolve during validation. This
        // changes the DOM's ID flags.
        markIds(signatureElement.getOwnerDocument());
        XMLSignatureFactory fac = factory();
        DOMValidateContext ctx = new DOMValidateContext(x509KeySelector(), signatureElement);
        try {
            XMLSignature sig;
            try {
                sig = fac.unmarshalXMLSignature(ctx);
            } catch (javax.xml.crypto.MarshalException secure) {
                // a validação segura do JDK recusa algoritmos fracos (SHA-1): só neste caso lê a
                // assinatura de novo sem ela, e avisa; a validação das referências volta a ser segura
                if (secure.getMessage() == null || !secure.getMessage().contains("forbidden to use algorithm")) {
                    throw secure;
                }
                ctx.setProperty(SECURE_VALIDATION, Boolean.FALSE);
                sig = fac.unmarshalXMLSignature(ctx);
                ctx.setProperty(SECURE_VALIDATION, Boolean.TRUE);
                result.warnings.add("A assinatura usa algoritmo considerado fraco ("
                        + sig.getSignedInfo().getSignatureMethod().getAlgorithm() + ")");
            }
            result.signature = sig;
            result.chain.addAll(certificates(sig));
            // Without a certificate, the method returns before any value or digest check. valid
            // stays false.
            if (result.chain.isEmpty()) {
                result.errors.add("A assinatura não contém o certificado do signatário");
                return result;
            }
            // A bad value does not stop the loop, so every reference is still checked and
            // reported.
            boolean ok = sig.getSignatureValue().validate(ctx);
            if (!ok) {
                result.errors.add("Valor da assinatura inválido: o SignedInfo foi alterado ou a chave não confere");
            }
            int index = 0;
            for (Object o : sig.getSignedInfo().getReferences()) {
                Reference ref = (Reference) o;
                index++;
                String uri = ref.getURI();
                // Names in messages: a null URI becomes its position ("#1", "#2"...), and ""
                // becomes "documento".
                String name = uri == null ? "#" + index : (uri.isEmpty() ? "documento" : uri);
                // A null URI or an external one goes to the detached checker. A null answer only
                // adds a warning and leaves ok unchanged, so the signature can still be reported
                // valid.
                if (uri == null || !(uri.isEmpty() || uri.startsWith("#"))) {
                    Boolean r = detached != null ? detached.check(ref) : null;
                    if (r == null) {
                        result.warnings.add("O conteúdo destacado da referência " + name
                                + " não foi informado e não foi verificado");
                    } else if (!r) {
                        ok = false;
                        result.errors.add("O resumo do conteúdo assinado (" + name + ") não confere: conteúdo alterado");
                    }
                    continue;
                }
                if (!ref.validate(ctx)) {
                    ok = false;
                    result.errors.add("O resumo da referência " + name + " não confere: conteúdo assinado alterado");
                }
            }
            result.valid = ok;
        } catch (Exception e) {
            result.errors.add("Erro ao validar a assinatura: " + e.getMessage());
        }
        return result;
    }

    /** Chave vazia, só para construir contextos que não verificam assinatura. */
    private static final class NoKey implements Key {
        private static final long serialVersionUID = 1L;

        @Override
        public String getAlgorithm() {
            return "NONE";
        }

        @Override
        public String getFormat() {
            return null;
        }

        @Override
        public byte[] getEncoded() {
            return null;
        }
    }

}
