package org.galdanor.signer.policy.impl.xades.xml.impl;

import java.security.PrivateKey;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.crypto.dsig.DigestMethod;

import org.galdanor.signer.core.ca.manager.CAManager;
import org.galdanor.signer.core.repository.CRLRepository;
import org.galdanor.signer.policy.engine.factory.PolicyFactory.Level;
import org.galdanor.signer.policy.engine.factory.PolicyFactory.Policies;
import org.galdanor.signer.xmldsig.impl.XMLDsigUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Propriedades não assinadas de assinaturas XAdES já feitas (segunda etapa do fluxo em duas
 * etapas), conforme o nível da política:
 * <ul>
 * <li>AD-RT: xades:SignatureTimeStamp, carimbo do tempo sobre o ds:SignatureValue;</li>
 * <li>AD-RV: e CompleteCertificateRefs (certificados da cadeia) e CompleteRevocationRefs (LCR);</li>
 * <li>AD-RC: e CertificateValues, RevocationValues e SigAndRefsTimeStamp;</li>
 * <li>AD-RA: e ArchiveTimeStamp (XAdES v1.4.1).</li>
 * </ul>
 * Os carimbos vêm do serviço de carimbo do tempo configurado ({@code TimeStampGenerator}); as LCR,
 * do repositório de LCR do core. Cada propriedade só é acrescentada se ainda não existe.
 */
public class XMLUnsignedAttributes {

    /**
     * Logger for this class.
     */
    private static final Logger logger = LoggerFactory.getLogger(XMLUnsignedAttributes.class);

    private List<X509Certificate> chain;
    private String policyId;

    /** @param chain cadeia do signatário, usada se a assinatura não traz a cadeia completa */
    public void setCertificateChain(Certificate[] chain) {
        // Null is allowed; the chain then comes only from KeyInfo.
        this.chain = chain == null ? null : XMLDsigUtils.toX509List(chain);
    }

    /** @param privateKey chave do signatário (não é usada pelas propriedades não assinadas) */
    public void setPrivateKey(PrivateKey privateKey) {
    }

    /**
     * @param policyId OID da política cujo nível define as propriedades; null: a política
     *                 declarada em cada assinatura
     */
    public void setPolicyId(String policyId) {
        this.policyId = policyId;
    }

    /**
     * Acrescenta as propriedades não assinadas a cada assinatura XAdES do documento.
     *
     * @param doc documento com assinaturas XAdES
     * @return o mesmo documento
     * @throws IllegalArgumentException se o documento não tem assinatura XAdES
     */
    public Document doUnsignedAttributes(Document doc) {
        List<Element> xades = new ArrayList<>();
        List<Element> samePolicy = new ArrayList<>();
        for (Element signature : XMLDsigUtils.signatureElements(doc)) {
            Element qp = XAdESSupport.qualifyingProperties(signature);
            if (qp != null) {
                xades.add(signature);
                Policies declared = XAdESSupport.policy(XAdESSupport.policyIdentifier(qp));
                // Matches only when both policies are known and equal.
                if (declared != null && policyId != null && declared == Policies.fromOid(policyId)) {
                    samePolicy.add(signature);
                }
            }
        }
        if (xades.isEmpty()) {
            throw new IllegalArgumentException("O XML não contém assinatura XAdES");
        }
        // com a política informada, só as assinaturas que a declaram (se houver alguma)
        for (Element signature : samePolicy.isEmpty() ? xades : samePolicy) {
            doUnsignedAttributes(signature);
        }
        return doc;
    }

    /**
     * Acrescenta as propriedades não assinadas a uma assinatura XAdES.
     *
     * @param signature elemento ds:Signature com QualifyingProperties
     */
    void doUnsignedAttributes(Element signature) {
        Element qp = XAdESSupport.qualifyingProperties(signature);
        String declared = XAdESSupport.policyIdentifier(qp);
        // A policy set here overrides the one the signature declares.
        Policies policy = policyId != null ? Policies.fromOid(policyId) : XAdESSupport.policy(declared);
        if (policy == null) {
            throw new IllegalArgumentException("Política de assinatura desconhecida: "
                    + (policyId != null ? policyId : declared));
        }
        addProperties(signature, qp, policy.getLevel());
        logger.info("Propriedades não assinadas ({}) acrescentadas à assinatura {}", policy.name(),
                signature.getAttribute("Id"));
    }

    private void addProperties(Element signature, Element qp, Level level) {
        if (level == Level.RB) {
            return;
        }
        Document doc = signature.getOwnerDocument();
        // The Id only prefixes the new elements' Ids. A signature without an Id keeps none.
        String id = signature.getAttribute("Id").isEmpty() ? "xmldsig-" + UUID.randomUUID() : signature.getAttribute("Id");
        // true creates UnsignedSignatureProperties when it is missing.
        Element usp = XAdESSupport.unsignedSignatureProperties(qp, true);

        // Existing properties are kept and never duplicated, so rerunning at a higher level only
        // adds what is missing.
        if (XMLDsigUtils.children(usp, XAdESSupport.XADES_NS, "SignatureTimeStamp").isEmpty()) {
            Element sigValue = XMLDsigUtils.child(signature, XMLDsigUtils.DS_NS, "SignatureValue");
            // This must match what the checker recomputes from SignatureValue, or the timestamp
            // fails verification.
            byte[] data = XAdESSupport.c14n(List.of(sigValue));
            usp.appendChild(XAdESSupport.timeStamp(doc, XAdESSupport.XADES_NS, "SignatureTimeStamp", id + "-sigts", data));
        }
        if (level == Level.RT) {
            return;
        }

        // A missing CRL throws here, after SignatureTimeStamp has already been appended.
        List<X509Certificate> fullChain = fullChain(signature);
        Map<X509Certificate, List<X509CRL>> crls = crls(fullChain);
        if (XMLDsigUtils.child(usp, XAdESSupport.XADES_NS, "CompleteCertificateRefs") == null) {
            Element refs = XAdESSupport.xades(doc, "CompleteCertificateRefs");
            refs.setAttributeNS(null, "Id", id + "-certrefs");
            Element certRefs = XAdESSupport.xades(doc, "CertRefs");
            // The signer is skipped, because SigningCertificateV2 already identifies it.
            for (X509Certificate c : fullChain.subList(1, fullChain.size())) {
                certRefs.appendChild(XAdESSupport.cert(doc, c, DigestMethod.SHA256, false));
            }
            refs.appendChild(certRefs);
            usp.appendChild(refs);
        }
        if (XMLDsigUtils.child(usp, XAdESSupport.XADES_NS, "CompleteRevocationRefs") == null) {
            Element refs = XAdESSupport.xades(doc, "CompleteRevocationRefs");
            refs.setAttributeNS(null, "Id", id + "-revrefs");
            Element crlRefs = XAdESSupport.xades(doc, "CRLRefs");
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
            // LinkedHashMap keeps chain order, so CRLRefs and CRLValues list the CRLs in the same
            // order.
            for (List<X509CRL> list : crls.values()) {
                for (X509CRL crl : list) {
                    Element ref = XAdESSupport.xades(doc, "CRLRef");
                    Element dv = XAdESSupport.xades(doc, "DigestAlgAndValue");
                    XAdESSupport.addDigest(dv, DigestMethod.SHA256, XMLDsigUtils.digest(DigestMethod.SHA256, encoded(crl)));
                    ref.appendChild(dv);
                    Element crlId = XAdESSupport.xades(doc, "CRLIdentifier");
                    crlId.appendChild(XAdESSupport.xades(doc, "Issuer", crl.getIssuerX500Principal().getName()));
                    crlId.appendChild(XAdESSupport.xades(doc, "IssueTime", fmt.format(crl.getThisUpdate())));
                    ref.appendChild(crlId);
                    crlRefs.appendChild(ref);
                }
            }
            refs.appendChild(crlRefs);
            usp.appendChild(refs);
        }
        if (level == Level.RV) {
            return;
        }

        if (XMLDsigUtils.child(usp, XAdESSupport.XADES_NS, "CertificateValues") == null) {
            Element values = XAdESSupport.xades(doc, "CertificateValues");
            // Unlike CertRefs, this includes the signer.
            for (X509Certificate c : fullChain) {
                values.appendChild(XAdESSupport.xades(doc, "EncapsulatedX509Certificate",
                        XAdESSupport.b64(XAdESSupport.encoded(c))));
            }
            usp.appendChild(values);
        }
        if (XMLDsigUtils.child(usp, XAdESSupport.XADES_NS, "RevocationValues") == null) {
            Element values = XAdESSupport.xades(doc, "RevocationValues");
            Element crlValues = XAdESSupport.xades(doc, "CRLValues");
            for (List<X509CRL> list : crls.values()) {
                for (X509CRL crl : list) {
                    crlValues.appendChild(XAdESSupport.xades(doc, "EncapsulatedCRLValue", XAdESSupport.b64(encoded(crl))));
                }
            }
            values.appendChild(crlValues);
            usp.appendChild(values);
        }
        if (XMLDsigUtils.child(usp, XAdESSupport.XADES_NS, "SigAndRefsTimeStamp") == null) {
            // Computed only after the reference properties are appended, so the timestamp covers
            // them.
            byte[] data = XAdESSupport.sigAndRefsInput(signature, usp);
            usp.appendChild(XAdESSupport.timeStamp(doc, XAdESSupport.XADES_NS, "SigAndRefsTimeStamp", id + "-refsts", data));
        }
        if (level == Level.RC) {
            return;
        }

        if (XMLDsigUtils.child(usp, XAdESSupport.XADES141_NS, "ArchiveTimeStamp") == null) {
            // Appended last so it covers everything before it. null because the new timestamp does
            // not exist yet; the checker passes the timestamp being verified.
            byte[] data = XAdESSupport.archiveInput(signature, usp, null);
            usp.appendChild(XAdESSupport.timeStamp(doc, XAdESSupport.XADES141_NS, "ArchiveTimeStamp", id + "-archivets",
                    data));
        }
    }

    /** A cadeia do signatário até a raiz: a da assinatura, completada pelo core se preciso. */
    private List<X509Certificate> fullChain(Element signature) {
        List<X509Certificate> available = new ArrayList<>();
        for (Element x509 : XMLDsigUtils.children(XMLDsigUtils.child(XMLDsigUtils.child(signature, XMLDsigUtils.DS_NS,
                "KeyInfo"), XMLDsigUtils.DS_NS, "X509Data"), XMLDsigUtils.DS_NS, "X509Certificate")) {
            try {
                available.add((X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509")
                        .generateCertificate(new java.io.ByteArrayInputStream(XAdESSupport.unb64(x509.getTextContent()))));
            } catch (java.security.cert.CertificateException e) {
                throw new IllegalArgumentException("Certificado inválido no KeyInfo: " + e.getMessage(), e);
            }
        }
        // The given chain goes after the KeyInfo certificates, so KeyInfo's first certificate,
        // when present, is taken as the signer.
        if (chain != null) {
            available.addAll(chain);
        }
        if (available.isEmpty()) {
            throw new IllegalArgumentException("A assinatura não contém o certificado do signatário");
        }
        return CAManager.getInstance().buildChain(available.get(0), available);
    }

    /** As LCR de cada certificado da cadeia, exceto a raiz, pelo repositório de LCR do core. */
    private Map<X509Certificate, List<X509CRL>> crls(List<X509Certificate> fullChain) {
        Map<X509Certificate, List<X509CRL>> result = new LinkedHashMap<>();
        CRLRepository repository = new CRLRepository();
        for (X509Certificate c : fullChain) {
            // A self-issued certificate gets no CRL lookup.
            if (c.getSubjectX500Principal().equals(c.getIssuerX500Principal())) {
                continue;
            }
            List<X509CRL> list = repository.getX509CRL(c);
            if (list == null || list.isEmpty()) {
                // At RV and above every non-root certificate needs a CRL, so a missing one aborts.
                throw new IllegalStateException("LCR não obtida para o certificado "
                        + c.getSubjectX500Principal().getName() + ": exigida pela política");
            }
            result.put(c, list);
        }
        return result;
    }

    private static byte[] encoded(X509CRL crl) {
        try {
            return crl.getEncoded();
        } catch (CRLException e) {
            throw new IllegalStateException(e);
        }
    }
}
