package org.galdanor.signer.policy.impl.xades.xml.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.galdanor.signer.policy.engine.factory.PolicyFactory.Policies;
import org.galdanor.signer.timestamp.TimeStampGenerator;
import org.galdanor.signer.xmldsig.impl.XMLDsigUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Elementos e regras XAdES (ETSI TS 101 903 v1.3.2 / v1.4.1) comuns ao assinador, aos atributos
 * não assinados e ao verificador.
 */
final class XAdESSupport {

    /**
     * Every xades: element uses v1.3.2. v1.4.1 appears only on timestamp elements that timeStamp
     * creates with it.
     */
    static final String XADES_NS = "http://uri.etsi.org/01903/v1.3.2#";
    static final String XADES141_NS = "http://uri.etsi.org/01903/v1.4.1#";
    static final String SIGNED_PROPERTIES_TYPE = "http://uri.etsi.org/01903#SignedProperties";
    static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/";

    private XAdESSupport() {
    }

    static Element xades(Document doc, String name) {
        return doc.createElementNS(XADES_NS, "xades:" + name);
    }

    static Element xades(Document doc, String name, String text) {
        Element e = xades(doc, name);
        e.setTextContent(text);
        return e;
    }

    static Element ds(Document doc, String name) {
        return doc.createElementNS(XMLDsigUtils.DS_NS, "ds:" + name);
    }

    static String b64(byte[] data) {
        // The basic encoder writes a single line with no line breaks.
        return Base64.getEncoder().encodeToString(data);
    }

    static byte[] unb64(String text) {
        // The MIME decoder skips line breaks and other characters outside the base64 alphabet,
        // which indented or wrapped XML text may contain.
        return Base64.getMimeDecoder().decode(text.trim());
    }

    /** Acrescenta ds:DigestMethod e ds:DigestValue a um elemento. */
    static Element addDigest(Element parent, String digestUri, byte[] value) {
        Document doc = parent.getOwnerDocument();
        Element dm = ds(doc, "DigestMethod");
        dm.setAttributeNS(null, "Algorithm", digestUri);
        parent.appendChild(dm);
        // DigestMethod must come before DigestValue, the order the XML-DSig schema requires.
        Element dv = ds(doc, "DigestValue");
        dv.setTextContent(b64(value));
        parent.appendChild(dv);
        return parent;
    }

    /** Resumo do elemento com ds:DigestMethod/ds:DigestValue dentro. */
    static byte[] readDigest(Element parent, String[] algorithmOut) {
        Element dm = XMLDsigUtils.child(parent, XMLDsigUtils.DS_NS, "DigestMethod");
        Element dv = XMLDsigUtils.child(parent, XMLDsigUtils.DS_NS, "DigestValue");
        // If either child is missing, this returns null and algorithmOut is left unchanged.
        if (dm == null || dv == null) {
            return null;
        }
        // The algorithm comes back through the first slot of the array, so the caller must pass an
        // array of at least one element.
        algorithmOut[0] = dm.getAttribute("Algorithm");
        return unb64(dv.getTextContent());
    }

    static byte[] encoded(X509Certificate cert) {
        try {
            return cert.getEncoded();
        } catch (CertificateEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** IssuerSerial (RFC 5035) em DER, conteúdo de xades:IssuerSerialV2. */
    static byte[] issuerSerialV2(X509Certificate cert) {
        try {
            // The issuer is taken from its DER encoding, so the name keeps its original encoding
            // instead of being rebuilt from a string.
            X500Name issuer = X500Name.getInstance(cert.getIssuerX500Principal().getEncoded());
            // A single directoryName GeneralName with the serial number. The DER bytes are
            // base64-encoded by the caller.
            return new IssuerSerial(new GeneralNames(new GeneralName(issuer)), cert.getSerialNumber()).getEncoded();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * xades:Cert com o resumo do certificado e o emissor/número de série: IssuerSerialV2 (para
     * SigningCertificateV2) ou ds:X509IssuerName/X509SerialNumber (para CompleteCertificateRefs).
     */
    static Element cert(Document doc, X509Certificate cert, String digestUri, boolean v2) {
        Element c = xades(doc, "Cert");
        Element cd = xades(doc, "CertDigest");
        // The digest covers the full DER encoding of the certificate.
        addDigest(cd, digestUri, XMLDsigUtils.digest(digestUri, encoded(cert)));
        c.appendChild(cd);
        if (v2) {
            c.appendChild(xades(doc, "IssuerSerialV2", b64(issuerSerialV2(cert))));
        } else {
            Element is = xades(doc, "IssuerSerial");
            Element name = ds(doc, "X509IssuerName");
            // getName() gives the RFC 2253 string form of the issuer.
            name.setTextContent(cert.getIssuerX500Principal().getName());
            Element serial = ds(doc, "X509SerialNumber");
            // Decimal digits, since X509SerialNumber is an integer.
            serial.setTextContent(cert.getSerialNumber().toString());
            is.appendChild(name);
            is.appendChild(serial);
            c.appendChild(is);
        }
        return c;
    }

    /** @return true se o xades:Cert (CertDigest) corresponde ao certificado */
    static boolean certMatches(Element certElement, X509Certificate cert) {
        Element cd = XMLDsigUtils.child(certElement, XADES_NS, "CertDigest");
        String[] alg = new String[1];
        byte[] value = cd == null ? null : readDigest(cd, alg);
        if (value == null) {
            return false;
        }
        // The algorithm comes from the element itself. Only CertDigest decides the match, and the
        // comparison uses MessageDigest.isEqual.
        return java.security.MessageDigest.isEqual(value, XMLDsigUtils.digest(alg[0], encoded(cert)));
    }

    /** @return ds:Object/xades:QualifyingProperties da assinatura, ou null (XML-DSig simples) */
    static Element qualifyingProperties(Element signature) {
        // The first ds:Object that holds QualifyingProperties is used.
        for (Element obj : XMLDsigUtils.children(signature, XMLDsigUtils.DS_NS, "Object")) {
            Element qp = XMLDsigUtils.child(obj, XADES_NS, "QualifyingProperties");
            if (qp != null) {
                return qp;
            }
        }
        return null;
    }

    /** @return xades:UnsignedSignatureProperties, criado (com UnsignedProperties) se pedido */
    static Element unsignedSignatureProperties(Element qualifyingProperties, boolean create) {
        Element up = XMLDsigUtils.child(qualifyingProperties, XADES_NS, "UnsignedProperties");
        if (up == null) {
            // Without create, nothing is added to the document.
            if (!create) {
                return null;
            }
            up = xades(qualifyingProperties.getOwnerDocument(), "UnsignedProperties");
            qualifyingProperties.appendChild(up);
        }
        Element usp = XMLDsigUtils.child(up, XADES_NS, "UnsignedSignatureProperties");
        if (usp == null && create) {
            usp = xades(qualifyingProperties.getOwnerDocument(), "UnsignedSignatureProperties");
            // Placed first because the schema puts UnsignedSignatureProperties before
            // UnsignedDataObjectProperties.
            up.insertBefore(usp, up.getFirstChild());
        }
        return usp;
    }

    /** @return a política declarada na SignedSignatureProperties, ou null */
    static String policyIdentifier(Element qualifyingProperties) {
        Element sp = XMLDsigUtils.child(qualifyingProperties, XADES_NS, "SignedProperties");
        Element ssp = XMLDsigUtils.child(sp, XADES_NS, "SignedSignatureProperties");
        Element spi = XMLDsigUtils.child(ssp, XADES_NS, "SignaturePolicyIdentifier");
        Element id = XMLDsigUtils.child(XMLDsigUtils.child(XMLDsigUtils.child(spi, XADES_NS, "SignaturePolicyId"),
                XADES_NS, "SigPolicyId"), XADES_NS, "Identifier");
        // Surrounding whitespace from indented XML is trimmed. A "urn:oid:" prefix is kept.
        return id == null ? null : id.getTextContent().trim();
    }

    /** @return a política pelo identificador (com ou sem "urn:oid:"), ou null */
    static Policies policy(String identifier) {
        return identifier == null ? null : Policies.fromOid(identifier);
    }

    /** Concatenação das formas canônicas (C14N inclusivo) dos elementos. */
    static byte[] c14n(List<Element> elements) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Element e : elements) {
            // Bytes are concatenated in list order with no separator. Inclusive C14N also brings
            // in namespace declarations from ancestors, so the output depends on where each
            // element sits in the document.
            out.writeBytes(XMLDsigUtils.canonicalize(e, CanonicalizationMethod.INCLUSIVE));
        }
        return out.toByteArray();
    }

    /**
     * Carimbo do tempo XAdES (SignatureTimeStamp, SigAndRefsTimeStamp, ArchiveTimeStamp): pede ao
     * serviço de carimbo o carimbo sobre os dados e monta o elemento.
     */
    static Element timeStamp(Document doc, String ns, String name, String id, byte[] data) {
        byte[] token;
        try {
            token = new TimeStampGenerator().generateTimeStamp(data).getEncoded();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Uses the xades prefix for the v1.3.2 namespace and xades141 for any other.
        Element ts = doc.createElementNS(ns, (XADES_NS.equals(ns) ? "xades:" : "xades141:") + name);
        if (!XADES_NS.equals(ns)) {
            // The xades141 prefix is declared on the element itself.
            ts.setAttributeNS(XMLNS_NS, "xmlns:xades141", ns);
        }
        ts.setAttributeNS(null, "Id", id);
        Element cm = ds(doc, "CanonicalizationMethod");
        // Records inclusive C14N, the method c14n uses to build the timestamped data. A verifier
        // must canonicalize the same way.
        cm.setAttributeNS(null, "Algorithm", CanonicalizationMethod.INCLUSIVE);
        ts.appendChild(cm);
        // EncapsulatedTimeStamp is always in XADES_NS, even inside a xades141 element.
        // encapsulatedTimeStamp reads it from XADES_NS, so the two must change together.
        ts.appendChild(xades(doc, "EncapsulatedTimeStamp", b64(token)));
        return ts;
    }

    /** @return o token do elemento de carimbo (EncapsulatedTimeStamp) */
    static byte[] encapsulatedTimeStamp(Element timeStamp) {
        Element ets = XMLDsigUtils.child(timeStamp, XADES_NS, "EncapsulatedTimeStamp");
        return ets == null ? null : unb64(ets.getTextContent());
    }

    /** @return os filhos elemento de UnsignedSignatureProperties antes de {@code stop} (null: todos) */
    static List<Element> unsignedBefore(Element usp, Node stop) {
        List<Element> result = new ArrayList<>();
        // If stop is null or is not a child, every child is returned. Text and comment nodes are
        // skipped.
        for (Node c = usp.getFirstChild(); c != null && c != stop; c = c.getNextSibling()) {
            if (c.getNodeType() == Node.ELEMENT_NODE) {
                result.add((Element) c);
            }
        }
        return result;
    }

    /** Dados do SigAndRefsTimeStamp: SignatureValue, SignatureTimeStamp(s) e as referências completas. */
    static byte[] sigAndRefsInput(Element signature, Element usp) {
        List<Element> parts = new ArrayList<>();
        // The order is fixed: SignatureValue, all SignatureTimeStamps, then
        // CompleteCertificateRefs, then CompleteRevocationRefs. The verifier must rebuild the same
        // sequence.
        parts.add(XMLDsigUtils.child(signature, XMLDsigUtils.DS_NS, "SignatureValue"));
        parts.addAll(XMLDsigUtils.children(usp, XADES_NS, "SignatureTimeStamp"));
        parts.addAll(XMLDsigUtils.children(usp, XADES_NS, "CompleteCertificateRefs"));
        parts.addAll(XMLDsigUtils.children(usp, XADES_NS, "CompleteRevocationRefs"));
        return c14n(parts);
    }

    /**
     * Dados do ArchiveTimeStamp: os dados de cada referência local (após as transformações),
     * SignedInfo, SignatureValue, KeyInfo e as propriedades não assinadas anteriores ao carimbo.
     */
    static byte[] archiveInput(Element signature, Element usp, Node archiveTimeStamp) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XMLSignatureFactory fac = XMLDsigUtils.factory();
        DOMValidateContext ctx = new DOMValidateContext(XMLDsigUtils.x509KeySelector(), signature);
        // With caching on, getDigestInputStream returns the dereferenced and transformed bytes
        // after validate.
        ctx.setProperty("javax.xml.crypto.dsig.cacheReference", Boolean.TRUE);
        ctx.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
        XMLDsigUtils.markIds(signature.getOwnerDocument());
        try {
            // lida sem a validação segura, que recusa SHA-1 (como em XMLDsigUtils.validate); as
            // referências são resolvidas e transformadas com ela
            XMLSignature sig = fac.unmarshalXMLSignature(ctx);
            ctx.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.TRUE);
            for (Object o : sig.getSignedInfo().getReferences()) {
                Reference ref = (Reference) o;
                String uri = ref.getURI();
                // Only same-document references are included, meaning "" or "#id". A null URI and
                // external URIs are skipped.
                if (uri == null || !(uri.isEmpty() || uri.startsWith("#"))) {
                    continue;
                }
                // Called to dereference, transform and cache the data. Its boolean result does not
                // affect the output.
                ref.validate(ctx);
                try (InputStream in = ref.getDigestInputStream()) {
                    if (in != null) {
                        out.writeBytes(in.readAllBytes());
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while reading or transforming the references is rethrown as
            // IllegalStateException.
            throw new IllegalStateException("Erro ao ler as referências da assinatura: " + e.getMessage(), e);
        }
        List<Element> parts = new ArrayList<>();
        // Output order: reference data, SignedInfo, SignatureValue, KeyInfo if present, then the
        // earlier unsigned properties.
        parts.add(XMLDsigUtils.child(signature, XMLDsigUtils.DS_NS, "SignedInfo"));
        parts.add(XMLDsigUtils.child(signature, XMLDsigUtils.DS_NS, "SignatureValue"));
        Element keyInfo = XMLDsigUtils.child(signature, XMLDsigUtils.DS_NS, "KeyInfo");
        if (keyInfo != null) {
            parts.add(keyInfo);
        }
        // With archiveTimeStamp null, as for a new timestamp, all current unsigned properties are
        // covered. For an existing one, only those before it are covered, so checking reproduces
        // what was timestamped.
        parts.addAll(unsignedBefore(usp, archiveTimeStamp));
        out.writeBytes(c14n(parts));
        return out.toByteArray();
    }
}
