/*
 * Produces an enveloped XML-DSig signature over a whole document or over one element found by its
 * Id attribute. The private key and chain must be set first, and the algorithm defaults to
 * SHA256withRSA. sign checks revocation lists when that check is enabled, builds one reference
 * with enveloped and C14N transforms, embeds the chain in KeyInfo and inserts the signature into
 * the same Document it returns.
 */
package org.galdanor.signer.xmldsig.impl;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;

import org.galdanor.signer.policy.impl.xades.util.DocumentUtils;
import org.galdanor.signer.xmldsig.Signer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Assinatura XML-DSig envelopada: uma referência ao documento (URI "") ou ao elemento com o Id
 * informado, transformações enveloped-signature e C14N, e o KeyInfo com a cadeia do signatário.
 * Com um Id, a assinatura é posta logo após o elemento assinado; sem Id, ao fim da raiz.
 */
public class XMLDsigSigner implements Signer {

    private static final Logger logger = LoggerFactory.getLogger(XMLDsigSigner.class);

    private List<X509Certificate> chain;
    private PrivateKey privateKey;
    private String referenceId;
    private String signatureAlgorithm = XMLDsigUtils.DEFAULT_ALGORITHM;

    @Override
    public void setCertificateChain(Certificate[] chain) {
        // toX509List throws on a null or empty array before the assignment, so a failed call keeps
        // the previous chain.
        this.chain = XMLDsigUtils.toX509List(chain);
    }

    @Override
    public void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    @Override
    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    @Override
    public void setSignatureAlgorithm(String algorithm) {
        // The normalized name is stored, for example "sha-256" becomes "SHA256withRSA". An
        // unsupported name throws and keeps the previous algorithm.
        this.signatureAlgorithm = XMLDsigUtils.normalizeAlgorithm(algorithm);
    }

    @Override
    public String getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    @Override
    public Document signEnveloped(String xml) {
        return sign(DocumentUtils.loadXMLDocumentFromString(xml));
    }

    @Override
    public Document signEnveloped(byte[] content) {
        return sign(DocumentUtils.loadXMLDocument(content));
    }

    @Override
    public Document signEnveloped(boolean isFile, String fileName) {
        return sign(isFile ? DocumentUtils.loadXMLDocument(fileName) : DocumentUtils.loadXMLDocumentFromString(fileName));
    }

    private Document sign(Document doc) {
        if (privateKey == null || chain == null) {
            throw new IllegalStateException("Chave privada e cadeia de certificados são obrigatórias para assinar");
        }
        // This runs before any DOM change, so a revoked certificate aborts signing with the
        // document untouched.
        ChainValidation.checkBeforeSigning(chain);
        XMLSignatureFactory fac = XMLDsigUtils.factory();
        Element root = doc.getDocumentElement();
        String uri = "";
        Node parent = root;
        Node nextSibling = null;
        if (referenceId != null && !referenceId.isBlank()) {
            // findById marks every Id, ID or id attribute without a namespace as an ID, which also
            // lets the reference URI resolve while signing.
            Element target = XMLDsigUtils.findById(doc, referenceId.trim());
            if (target == null) {
                throw new IllegalArgumentException("Elemento com Id \"" + referenceId + "\" não encontrado no XML");
            }
            // The leading "#" is optional, so both "abc" and "#abc" give the URI "#abc".
            uri = "#" + (referenceId.trim().startsWith("#") ? referenceId.trim().substring(1) : referenceId.trim());
            // Inserting before the next sibling puts the signature right after the target. If the
            // target is the last child, nextSibling is null and the signature is appended to the
            // parent. A root target gets the signature appended inside it.
            if (target != root) {
                parent = target.getParentNode();
                nextSibling = target.getNextSibling();
            } else {
                parent = target;
            }
        }
        try {
            // The enveloped transform drops this signature from the digested content, so inserting
            // it inside the signed element does not break the digest.
            List<Transform> transforms = Arrays.asList(XMLDsigUtils.newTransform(fac, Transform.ENVELOPED),
                    XMLDsigUtils.newTransform(fac, CanonicalizationMethod.INCLUSIVE));
            // The digest uses the algorithm's hash, so SHA384withRSA gives SHA-384. An EC key
            // switches the signature method to ECDSA with that hash.
            Reference ref = fac.newReference(uri,
                    XMLDsigUtils.newDigestMethod(fac, XMLDsigUtils.digestMethodUri(signatureAlgorithm)), transforms,
                    null, null);
            SignedInfo si = fac.newSignedInfo(XMLDsigUtils.newC14N(fac),
                    fac.newSignatureMethod(XMLDsigUtils.signatureMethodUri(signatureAlgorithm, privateKey), null),
                    Collections.singletonList(ref));
            XMLSignature signature = fac.newXMLSignature(si, XMLDsigUtils.newKeyInfo(fac, chain));
            DOMSignContext ctx = nextSibling != null ? new DOMSignContext(privateKey, parent, nextSibling)
                    : new DOMSignContext(privateKey, parent);
            ctx.setDefaultNamespacePrefix("ds");
            signature.sign(ctx);
            logger.info("XML assinado (XML-DSig) por {}", chain.get(0).getSubjectX500Principal().getName());
            return doc;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Erro ao assinar o XML: " + e.getMessage(), e);
        }
    }
}
