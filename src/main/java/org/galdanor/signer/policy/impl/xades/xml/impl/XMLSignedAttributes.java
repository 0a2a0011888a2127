package org.galdanor.signer.policy.impl.xades.xml.impl;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;

import org.galdanor.signer.policy.engine.asn1.SignaturePolicy;
import org.galdanor.signer.policy.engine.factory.PolicyFactory;
import org.galdanor.signer.policy.engine.factory.PolicyFactory.Policies;
import org.galdanor.signer.policy.impl.xades.util.DocumentUtils;
import org.galdanor.signer.xmldsig.impl.ChainValidation;
import org.galdanor.signer.xmldsig.impl.XMLDsigUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Assinatura XAdES com as propriedades assinadas (XAdES-BES/EPES, política AD-RB): o
 * ds:Signature com a referência ao conteúdo e a referência às xades:SignedProperties
 * (SigningTime, SigningCertificateV2 e SignaturePolicyIdentifier da política escolhida).
 * <p>
 * É o primeiro passo do fluxo em duas etapas (as propriedades não assinadas são acrescentadas
 * depois por {@link XMLUnsignedAttributes}); {@link XMLSigner} faz as duas etapas de uma vez.
 * <ul>
 * <li>{@code signEnveloped}: assinatura envelopada do documento XML (URI "", transformações
 * enveloped-signature e C14N), posta ao fim do elemento raiz;</li>
 * <li>{@code signDetachedEnveloped}: assinatura destacada de um resumo ou de um conteúdo
 * qualquer; o documento devolvido tem o ds:Signature como raiz.</li>
 * </ul>
 */
public class XMLSignedAttributes {

    private static final Logger logger = LoggerFactory.getLogger(XMLSignedAttributes.class);

    private List<X509Certificate> chain;
    private PrivateKey privateKey;
    private String signatureAlgorithm = XMLDsigUtils.DEFAULT_ALGORITHM;
    /**
     * The default policy is AD-RB.
     */
    private String policyId = Policies.AD_RB_XADES_2_5.getOid();

    /** @param chain cadeia do signatário, o certificado dele primeiro */
    public void setCertificateChain(Certificate[] chain) {
        this.chain = XMLDsigUtils.toX509List(chain);
    }

    protected List<X509Certificate> getCertificateChain() {
        return chain;
    }

    public void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    /**
     * @param algorithm "SHA256withRSA", "SHA512withRSA", "SHA1withRSA"... (ou ECDSA)
     * @throws IllegalArgumentException se o algoritmo não é suportado
     */
    public void setSignatureAlgorithm(String algorithm) {
        // Stored normalized. An unsupported name throws here, not at signing time.
        this.signatureAlgorithm = XMLDsigUtils.normalizeAlgorithm(algorithm);
    }

    public String getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    /**
     * @param policyId OID da política XAdES (ver
     *                 {@link org.galdanor.signer.policy.impl.xades.XMLPoliciesOID})
     * @throws IllegalArgumentException se não é uma política XAdES conhecida
     */
    public void setPolicyId(String policyId) {
        Policies p = Policies.fromOid(policyId);
        if (p == null || p.getFormat() != PolicyFactory.Format.XADES) {
            throw new IllegalArgumentException("Política de assinatura XAdES desconhecida: " + policyId);
        }
        // Stores the enum's OID, not the string as given.
        this.policyId = p.getOid();
    }

    public String getPolicyId() {
        return policyId;
    }

    /** Assinatura envelopada do XML dado em texto. */
    public Document signEnveloped(String xml) {
        return signEnveloped(DocumentUtils.loadXMLDocumentFromString(xml));
    }

    /** Assinatura envelopada do XML dado em bytes. */
    public Document signEnveloped(byte[] content) {
        return signEnveloped(DocumentUtils.loadXMLDocument(content));
    }

    /**
     * Assinatura envelopada de um arquivo XML.
     *
     * @param isFile   true: {@code fileName} é um caminho; false: é o texto do XML
     * @param fileName caminho do arquivo ou texto
     */
    public Document signEnveloped(boolean isFile, String fileName) {
        return signEnveloped(isFile ? DocumentUtils.loadXMLDocument(fileName)
                : DocumentUtils.loadXMLDocumentFromString(fileName));
    }

    /**
     * Assinatura destacada de um resumo (hash) já calculado: a referência ao conteúdo leva o
     * resumo dado, com o algoritmo deduzido do seu tamanho (SHA-1/256/384/512).
     *
     * @param hash resumo do conteúdo
     * @return documento com o ds:Signature como raiz
     */
    public Document signDetachedEnveloped(byte[] hash) {
        if (hash == null || hash.length == 0) {
            throw new IllegalArgumentException("Resumo (hash) não informado");
        }
        // The digest algorithm is chosen from the hash length, e.g. 32 bytes gives SHA-256 and 64
        // bytes gives SHA-512.
        String digestUri = XMLDsigUtils.digestMethodUriForLength(hash.length);
        Document doc = DocumentUtils.newDocumentBuilder().newDocument();
        // The empty document itself is the parent, so ds:Signature becomes its root.
        return sign(doc, doc, null, digestUri, hash);
    }

    /**
     * Assinatura destacada de um conteúdo qualquer, referenciado pelo nome dado (URI da
     * referência).
     *
     * @param content conteúdo assinado (não vai no documento)
     * @param name    nome do conteúdo, usado como URI da referência
     * @return documento com o ds:Signature como raiz
     */
    public Document signDetachedEnveloped(byte[] content, String name) {
        if (content == null) {
            throw new IllegalArgumentException("Conteúdo não informado");
        }
        // The same digest algorithm is used for the content and for the SignedProperties
        // reference.
        String digestUri = XMLDsigUtils.digestMethodUri(signatureAlgorithm);
        Document doc = DocumentUtils.newDocumentBuilder().newDocument();
        // An empty name becomes null, so the reference carries no URI.
        return sign(doc, doc, name == null || name.isEmpty() ? null : name, digestUri,
                XMLDsigUtils.digest(digestUri, content));
    }

    private Document signEnveloped(Document doc) {
        // URI "" with the enveloped transform covers the whole document minus the signature
        // itself.
        return sign(doc, doc.getDocumentElement(), "", null, null);
    }

    /**
     * Etapa seguinte à assinatura; aqui nenhuma (só as propriedades assinadas).
     *
     * @param signature o ds:Signature recém-criado
     */
    protected void complete(Element signature) {
    }

    /**
     * @param doc          documento
     * @param parent       onde o ds:Signature é posto
     * @param uri          URI da referência ao conteúdo ("" = documento, enveloped)
     * @param digestUri    algoritmo do resumo pré-calculado (null: calculado pela referência)
     * @param digestValue  resumo pré-calculado do conteúdo destacado
     */
    private Document sign(Document doc, Node parent, String uri, String digestUri, byte[] digestValue) {
        if (privateKey == null || chain == null) {
            throw new IllegalStateException("Chave privada e cadeia de certificados são obrigatórias para assinar");
        }
        // The chain is checked before any XML is built.
        ChainValidation.checkBeforeSigning(chain);
        XMLSignatureFactory fac = XMLDsigUtils.factory();
        // A random Id keeps several signatures in one document from clashing. Every other Id is
        // derived from it.
        String id = "xmldsig-" + UUID.randomUUID();
        String contentRefId = id + "-ref0";
        String signedPropsId = id + "-signedprops";
        String digestMethod = XMLDsigUtils.digestMethodUri(signatureAlgorithm);
        try {
            Reference contentRef;
            // With a precomputed digest there are no transforms, and the value is written as
            // given. The content is never read.
            if (digestValue != null) {
                contentRef = fac.newReference(uri, XMLDsigUtils.newDigestMethod(fac, digestUri), null, null,
                        contentRefId, digestValue);
            } else {
                List<Transform> transforms = Arrays.asList(XMLDsigUtils.newTransform(fac, Transform.ENVELOPED),
                        XMLDsigUtils.newTransform(fac, CanonicalizationMethod.INCLUSIVE));
                contentRef = fac.newReference(uri, XMLDsigUtils.newDigestMethod(fac, digestMethod), transforms, null,
                        contentRefId);
            }
            // This reference by "#" + Id with the SignedProperties Type is what the checker looks
            // for.
            Reference propsRef = fac.newReference("#" + signedPropsId, XMLDsigUtils.newDigestMethod(fac, digestMethod),
                    Collections.singletonList(XMLDsigUtils.newTransform(fac, CanonicalizationMethod.INCLUSIVE)),
                    XAdESSupport.SIGNED_PROPERTIES_TYPE, null);
            SignedInfo si = fac.newSignedInfo(XMLDsigUtils.newC14N(fac),
                    fac.newSignatureMethod(XMLDsigUtils.signatureMethodUri(signatureAlgorithm, privateKey), null),
                    Arrays.asList(contentRef, propsRef));

            Element qp = qualifyingProperties(doc, id, signedPropsId, digestMethod);
            XMLObject object = fac.newXMLObject(Collections.singletonList(new DOMStructure(qp)), null, null, null);
            XMLSignature signature = fac.newXMLSignature(si, XMLDsigUtils.newKeyInfo(fac, chain),
                    Collections.singletonList(object), id, id + "-sigvalue");

            DOMSignContext ctx = new DOMSignContext(privateKey, parent);
            ctx.setDefaultNamespacePrefix("ds");
            // SignedProperties is the first child of qp, since it is appended first. Registering
            // its Id lets "#signedPropsId" resolve while signing.
            ctx.setIdAttributeNS((Element) qp.getFirstChild(), null, "Id");
            signature.sign(ctx);
            // Runs only after SignatureValue exists, because the unsigned properties timestamp it.
            complete(XMLDsigUtils.findById(doc, id));
            logger.info("XML assinado (XAdES, política {}) por {}", policyId,
                    chain.get(0).getSubjectX500Principal().getName());
            return doc;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Erro ao assinar o XML: " + e.getMessage(), e);
        }
    }

    /** xades:QualifyingProperties com as SignedProperties. */
    private Element qualifyingProperties(Document doc, String signatureId, String signedPropsId, String digestMethod) {
        Element qp = XAdESSupport.xades(doc, "QualifyingProperties");
        qp.setAttributeNS(XAdESSupport.XMLNS_NS, "xmlns:xades", XAdESSupport.XADES_NS);
        // Must equal "#" + the signature Id, or the checker warns.
        qp.setAttributeNS(null, "Target", "#" + signatureId);

        Element sp = XAdESSupport.xades(doc, "SignedProperties");
        sp.setAttributeNS(null, "Id", signedPropsId);
        qp.appendChild(sp);
        Element ssp = XAdESSupport.xades(doc, "SignedSignatureProperties");
        sp.appendChild(ssp);

        // UTC with a literal 'Z' and second precision, e.g. 2020-01-02T03:04:05Z.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        ssp.appendChild(XAdESSupport.xades(doc, "SigningTime", fmt.format(new Date())));

        Element sc = XAdESSupport.xades(doc, "SigningCertificateV2");
        sc.appendChild(XAdESSupport.cert(doc, chain.get(0), digestMethod, true));
        ssp.appendChild(sc);

        Policies policy = Policies.fromOid(policyId);
        SignaturePolicy sigPolicy = PolicyFactory.getInstance().loadPolicy(policy);
        Element spi = XAdESSupport.xades(doc, "SignaturePolicyIdentifier");
        Element spid = XAdESSupport.xades(doc, "SignaturePolicyId");
        Element sigPolicyId = XAdESSupport.xades(doc, "SigPolicyId");
        // The policy OID is written as a URN: "urn:oid:" followed by the OID.
        sigPolicyId.appendChild(XAdESSupport.xades(doc, "Identifier", "urn:oid:" + policy.getOid()));
        spid.appendChild(sigPolicyId);
        Element hash = XAdESSupport.xades(doc, "SigPolicyHash");
        // The policy hash is always declared as SHA-256, with the value taken from the loaded
        // policy.
        XAdESSupport.addDigest(hash, DigestMethod.SHA256, sigPolicy.getSignPolicyHash());
        spid.appendChild(hash);
        Element qualifiers = XAdESSupport.xades(doc, "SigPolicyQualifiers");
        Element qualifier = XAdESSupport.xades(doc, "SigPolicyQualifier");
        qualifier.appendChild(XAdESSupport.xades(doc, "SPURI", sigPolicy.getSignPolicyURI()));
        qualifiers.appendChild(qualifier);
        spid.appendChild(qualifiers);
        spi.appendChild(spid);
        ssp.appendChild(spi);
        return qp;
    }
}
