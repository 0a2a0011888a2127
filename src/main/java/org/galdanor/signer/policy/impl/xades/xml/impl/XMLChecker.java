/*
 * Verifies every ds:Signature in an XML document and keeps one result per signature. The public
 * check overloads load a DOM and pass it to the private check; the detached variants also pass a
 * checker that compares each detached reference digest with the given content or hash. For each
 * signature, core validation runs first, then the signed properties and unsigned properties add
 * errors and warnings. Chain validation runs last, over the signer chain plus any certificates
 * from CertificateValues, at the date of a trusted timestamp when one exists.
 */
package org.galdanor.signer.policy.impl.xades.xml.impl;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.xml.crypto.dsig.Reference;
import javax.xml.datatype.DatatypeFactory;

import org.galdanor.signer.core.extension.BasicCertificate;
import org.galdanor.signer.policy.engine.factory.PolicyFactory.Level;
import org.galdanor.signer.policy.engine.factory.PolicyFactory.Policies;
import org.galdanor.signer.policy.impl.cades.pkcs7.impl.CAdESChecker;
import org.galdanor.signer.policy.impl.xades.XMLSignatureInformations;
import org.galdanor.signer.policy.impl.xades.XMLSignatureInformations.SignaturePolicyIdentifier;
import org.galdanor.signer.policy.impl.xades.util.DocumentUtils;
import org.galdanor.signer.timestamp.TimeStampVerifier;
import org.galdanor.signer.timestamp.Timestamp;
import org.galdanor.signer.xmldsig.impl.ChainValidation;
import org.galdanor.signer.xmldsig.impl.XMLDsigUtils;
import org.galdanor.signer.xmldsig.impl.XMLDsigUtils.DetachedReferenceChecker;
import org.galdanor.signer.xmldsig.impl.XMLDsigUtils.SignatureCheck;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Verificação de assinaturas XAdES. Para cada ds:Signature do documento: o valor da assinatura e
 * o resumo de cada referência (um elemento alterado torna a assinatura inválida), as propriedades
 * assinadas (referenciadas, SigningCertificate do signatário, data e política), os carimbos do
 * tempo e as propriedades que o nível da política exige, e a cadeia do signatário pelo core (na
 * data do carimbo do tempo de ACT confiável, se houver).
 */
public class XMLChecker {

    private static final Logger logger = LoggerFactory.getLogger(XMLChecker.class);

    /**
     * Results of the most recent run, cleared at the start of each private check and returned
     * as-is by getSignaturesInfo, so a later check changes the list a caller already holds.
     */
    private final List<XMLSignatureInformations> signaturesInfo = new ArrayList<>();

    /** Verifica o XML dado em texto. */
    public boolean check(String xml) {
        return check(DocumentUtils.loadXMLDocumentFromString(xml), null);
    }

    /** Verifica o XML dado em bytes. */
    public boolean check(byte[] content) {
        return check(DocumentUtils.loadXMLDocument(content), null);
    }

    /**
     * @param isFile   true: {@code fileName} é um caminho; false: é o texto do XML
     * @param fileName caminho do arquivo ou texto
     */
    public boolean check(boolean isFile, String fileName) {
        return check(isFile ? DocumentUtils.loadXMLDocument(fileName) : DocumentUtils.loadXMLDocumentFromString(fileName),
                null);
    }

    /**
     * Verifica uma assinatura destacada contra o conteúdo assinado.
     *
     * @param content   conteúdo assinado
     * @param signature XML da assinatura
     */
    public boolean check(byte[] content, byte[] signature) {
        // The content is hashed again with each reference's own DigestMethod and compared with
        // MessageDigest.isEqual, so references using different algorithms can each match the same
        // content.
        return check(DocumentUtils.loadXMLDocument(signature), ref -> MessageDigest.isEqual(ref.getDigestValue(),
                XMLDsigUtils.digest(ref.getDigestMethod().getAlgorithm(), content)));
    }

    /**
     * Verifica uma assinatura destacada contra o resumo (hash) do conteúdo assinado.
     *
     * @param hash      resumo do conteúdo
     * @param signature XML da assinatura
     */
    public boolean checkHash(byte[] hash, byte[] signature) {
        // The given hash is compared unchanged with each detached reference digest, so it only
        // matches when it was computed with the algorithm that reference declares; the algorithm
        // itself is never checked.
        return check(DocumentUtils.loadXMLDocument(signature), ref -> MessageDigest.isEqual(ref.getDigestValue(), hash));
    }

    /** @return o resultado de cada assinatura da última verificação */
    public List<XMLSignatureInformations> getSignaturesInfo() {
        return signaturesInfo;
    }

    private boolean check(Document doc, DetachedReferenceChecker detached) {
        signaturesInfo.clear();
        boolean allValid = true;
        for (Element signature : XMLDsigUtils.signatureElements(doc)) {
            XMLSignatureInformations info = checkSignature(signature, detached);
            // Warnings do not affect the result; a signature counts only if core validation passed
            // and no error of any kind was collected.
            allValid &= !info.isInvalidSignature() && info.getValidatorErrors().isEmpty();
            signaturesInfo.add(info);
        }
        logger.info("{} assinatura(s) XML verificada(s)", signaturesInfo.size());
        // A document with no ds:Signature yields false even though the loop never cleared
        // allValid.
        return allValid && !signaturesInfo.isEmpty();
    }

    private XMLSignatureInformations checkSignature(Element signature, DetachedReferenceChecker detached) {
        SignatureCheck result = XMLDsigUtils.validate(signature, detached);
        XMLSignatureInformations info = new XMLSignatureInformations();
        LinkedList<String> errors = info.getValidatorErrors();
        LinkedList<String> warnings = info.getValidatorWarnins();
        errors.addAll(result.errors);
        warnings.addAll(result.warnings);
        info.setInvalidSignature(!result.valid);
        info.setChain(result.chain);
        // With no chain there is no signer certificate to match against SigningCertificate or to
        // validate, so the info keeps only the core errors and the invalid flag.
        if (result.chain.isEmpty()) {
            return info;
        }
        X509Certificate signer = result.chain.getFirst();
        info.setIcpBrasilcertificate(new BasicCertificate(signer));

        // A copy, so certificates appended from CertificateValues do not alter result.chain.
        List<X509Certificate> available = new ArrayList<>(result.chain);
        // Remains null when there are no XAdES properties or no timestamp from a trusted
        // authority, and chain validation then receives a null date.
        Date reference = null;
        Element qp = XAdESSupport.qualifyingProperties(signature);
        if (qp == null) {
            warnings.add("Assinatura XML-DSig sem propriedades XAdES");
        } else {
            checkSignedProperties(signature, qp, result, signer, info);
            reference = checkUnsignedProperties(signature, qp, info, available);
        }
        // Replaces the chain stored earlier with the result of validating every available
        // certificate; chain errors go into the same error list.
        info.setChain(ChainValidation.validate(available, reference, errors));
        return info;
    }

    private void checkSignedProperties(Element signature, Element qp, SignatureCheck result, X509Certificate signer,
            XMLSignatureInformations info) {
        LinkedList<String> errors = info.getValidatorErrors();
        String sigId = signature.getAttribute("Id");
        // Checked only when the signature has an Id; for Id "sig1" the Target must be "#sig1", and
        // a mismatch is only a warning.
        if (!sigId.isEmpty() && !("#" + sigId).equals(qp.getAttribute("Target"))) {
            info.getValidatorWarnins().add("QualifyingProperties não aponta para esta assinatura (Target)");
        }
        Element sp = XMLDsigUtils.child(qp, XAdESSupport.XADES_NS, "SignedProperties");
        if (sp == null) {
            errors.add("A assinatura não contém as propriedades assinadas (SignedProperties)");
            return;
        }
        boolean referenced = false;
        if (result.signature != null) {
            for (Object o : result.signature.getSignedInfo().getReferences()) {
                String uri = ((Reference) o).getURI();
                // An empty SignedProperties Id never matches, and when result.signature is null no
                // reference is examined, so both cases lead to the error below.
                referenced |= uri != null && !sp.getAttribute("Id").isEmpty() && uri.equals("#" + sp.getAttribute("Id"));
            }
        }
        if (!referenced) {
            errors.add("As propriedades assinadas (SignedProperties) não são referenciadas pela assinatura");
        }
        Element ssp = XMLDsigUtils.child(sp, XAdESSupport.XADES_NS, "SignedSignatureProperties");
        Element time = XMLDsigUtils.child(ssp, XAdESSupport.XADES_NS, "SigningTime");
        // SigningTime is optional; when it is absent, signDate stays unset and no error is added.
        if (time != null) {
            try {
                info.setSignDate(DatatypeFactory.newInstance().newXMLGregorianCalendar(time.getTextContent().trim())
                        .toGregorianCalendar().getTime());
            } catch (Exception e) {
                errors.add("Data de assinatura (SigningTime) inválida: " + time.getTextContent());
            }
        }
        // SigningCertificateV2 is preferred and SigningCertificate is the fallback; only the first
        // Cert child is compared with the signer certificate.
        Element sc = XMLDsigUtils.child(ssp, XAdESSupport.XADES_NS, "SigningCertificateV2");
        if (sc == null) {
            sc = XMLDsigUtils.child(ssp, XAdESSupport.XADES_NS, "SigningCertificate");
        }
        Element cert = XMLDsigUtils.child(sc, XAdESSupport.XADES_NS, "Cert");
        if (cert == null) {
            errors.add("A assinatura não identifica o certificado do signatário (SigningCertificate)");
        } else if (!XAdESSupport.certMatches(cert, signer)) {
            errors.add("O certificado do signatário não corresponde ao SigningCertificate assinado");
        }
        // A missing policy is only a warning; an unknown OID is still recorded on the info, and it
        // also produces a warning.
        String policyId = XAdESSupport.policyIdentifier(qp);
        if (policyId == null) {
            info.getValidatorWarnins().add("A assinatura não declara política de assinatura");
        } else {
            info.setSignaturePolicy(new SignaturePolicyIdentifier(policyId));
            if (XAdESSupport.policy(policyId) == null) {
                info.getValidatorWarnins().add("Política de assinatura desconhecida: " + policyId);
            }
        }
    }

    /** @return a data do carimbo do tempo da assinatura, ou null */
    private Date checkUnsignedProperties(Element signature, Element qp, XMLSignatureInformations info,
            List<X509Certificate> available) {
        LinkedList<String> errors = info.getValidatorErrors();
        Element usp = XAdESSupport.unsignedSignatureProperties(qp, false);
        Policies policy = XAdESSupport.policy(XAdESSupport.policyIdentifier(qp));
        // An absent or unknown policy is treated as level RB, which requires no unsigned property,
        // so requireProperties never dereferences the null policy.
        Level level = policy == null ? Level.RB : policy.getLevel();
        Date reference = null;
        if (usp != null) {
            Element sigValue = XMLDsigUtils.child(signature, XMLDsigUtils.DS_NS, "SignatureValue");
            // Each SignatureTimeStamp covers the canonicalized SignatureValue, using the
            // CanonicalizationMethod declared inside that timestamp.
            for (Element ts : XMLDsigUtils.children(usp, XAdESSupport.XADES_NS, "SignatureTimeStamp")) {
                Timestamp t = verifyTimeStamp(ts, XMLDsigUtils.canonicalize(sigValue, c14nOf(ts)), "da assinatura", errors);
                // Only the first timestamp that verifies becomes the timestamp signer and can set
                // the reference date; later ones are verified for errors only.
                if (t != null && info.getTimeStampSigner() == null) {
                    info.setTimeStampSigner(t);
                    // só o carimbo de uma ACT confiável fixa a data da validação da cadeia
                    if (CAdESChecker.checkTimeStampAuthority(TimeStampVerifier.parse(XAdESSupport.encapsulatedTimeStamp(ts)),
                            info.getValidatorWarnins())) {
                        // A timestamp from an authority that checkTimeStampAuthority rejects is
                        // still recorded but leaves the chain validation date unset.
                        reference = t.getDate();
                    }
                }
            }
            for (Element values : XMLDsigUtils.children(usp, XAdESSupport.XADES_NS, "CertificateValues")) {
                for (Element v : XMLDsigUtils.children(values, XAdESSupport.XADES_NS, "EncapsulatedX509Certificate")) {
                    try {
                        // Decoded certificates are appended to the list later used for chain
                        // validation; bad Base64 or DER adds one error and the remaining entries
                        // are still read.
                        available.add((X509Certificate) CertificateFactory.getInstance("X.509")
                                .generateCertificate(new ByteArrayInputStream(XAdESSupport.unb64(v.getTextContent()))));
                    } catch (CertificateException | IllegalArgumentException e) {
                        errors.add("Certificado inválido em CertificateValues");
                    }
                }
            }
            // CertificateValues is read before this step, so certificates carried there count as
            // found for these references.
            Element certRefs = XMLDsigUtils.child(usp, XAdESSupport.XADES_NS, "CompleteCertificateRefs");
            for (Element c : XMLDsigUtils.children(XMLDsigUtils.child(certRefs, XAdESSupport.XADES_NS, "CertRefs"),
                    XAdESSupport.XADES_NS, "Cert")) {
                // Each Cert in CertRefs must match a certificate from the signer chain or from
                // CertificateValues; a missing one is only a warning.
                if (available.stream().noneMatch(x -> XAdESSupport.certMatches(c, x))) {
                    info.getValidatorWarnins().add("Certificado referenciado em CompleteCertificateRefs não encontrado");
                }
            }
            for (Element ts : XMLDsigUtils.children(usp, XAdESSupport.XADES_NS, "SigAndRefsTimeStamp")) {
                verifyTimeStamp(ts, XAdESSupport.sigAndRefsInput(signature, usp), "das referências", errors);
            }
            // ArchiveTimeStamp is read from the XAdES 1.4.1 namespace, and its input is built with
            // the timestamp element itself passed in.
            for (Element ts : XMLDsigUtils.children(usp, XAdESSupport.XADES141_NS, "ArchiveTimeStamp")) {
                verifyTimeStamp(ts, XAdESSupport.archiveInput(signature, usp, ts), "de arquivamento", errors);
            }
        }
        requireProperties(usp, level, policy, errors);
        return reference;
    }

    private static void requireProperties(Element usp, Level level, Policies policy, List<String> errors) {
        List<String> required = new ArrayList<>();
        // Thresholds use Level's declaration order: any level at or after RT needs
        // SignatureTimeStamp, at or after RV adds the two reference lists, and at or after RC adds
        // both value lists and SigAndRefsTimeStamp.
        if (level.compareTo(Level.RT) >= 0) {
            required.add("SignatureTimeStamp");
        }
        if (level.compareTo(Level.RV) >= 0) {
            required.add("CompleteCertificateRefs");
            required.add("CompleteRevocationRefs");
        }
        if (level.compareTo(Level.RC) >= 0) {
            required.add("CertificateValues");
            required.add("RevocationValues");
            required.add("SigAndRefsTimeStamp");
        }
        for (String name : required) {
            // With no UnsignedSignatureProperties, every required name is reported as missing.
            if (usp == null || XMLDsigUtils.child(usp, XAdESSupport.XADES_NS, name) == null) {
                errors.add("A política " + policy.name() + " exige a propriedade " + name + ", ausente na assinatura");
            }
        }
        // ArchiveTimeStamp is required only when the level is exactly RA, and it is looked up in
        // the 1.4.1 namespace, unlike the other properties.
        if (level == Level.RA && (usp == null || XMLDsigUtils.child(usp, XAdESSupport.XADES141_NS, "ArchiveTimeStamp") == null)) {
            errors.add("A política " + policy.name() + " exige a propriedade ArchiveTimeStamp, ausente na assinatura");
        }
    }

    private static String c14nOf(Element timeStamp) {
        Element cm = XMLDsigUtils.child(timeStamp, XMLDsigUtils.DS_NS, "CanonicalizationMethod");
        // Returns null when the timestamp declares no CanonicalizationMethod.
        return cm == null ? null : cm.getAttribute("Algorithm");
    }

    /**
     * Returns null after adding an error, with the label such as "da assinatura", when the token
     * is absent or verification throws a RuntimeException.
     */
    private static Timestamp verifyTimeStamp(Element ts, byte[] data, String what, List<String> errors) {
        try {
            byte[] token = XAdESSupport.encapsulatedTimeStamp(ts);
            if (token == null) {
                errors.add("Carimbo do tempo " + what + " sem EncapsulatedTimeStamp");
                return null;
            }
            // The token is checked against the exact bytes the caller built for this kind of
            // timestamp, and the parsed Timestamp is returned.
            return TimeStampVerifier.verifyContent(token, data);
        } catch (RuntimeException e) {
            errors.add("Carimbo do tempo " + what + " inválido: " + e.getMessage());
            return null;
        }
    }
}
