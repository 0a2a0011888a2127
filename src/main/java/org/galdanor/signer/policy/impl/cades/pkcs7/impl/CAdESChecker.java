/*
 * Verifies CAdES (CMS SignedData) signatures signer by signer and reports each result as a
 * SignatureInformations whose error and warning lists carry the findings. The public entry points
 * differ only in what they hand to check: detached content bytes, a supplied digest with an
 * optional algorithm OID, or nothing, in which case the encapsulated content is read. For each
 * SignerInfo, checkSigner finds the signer certificate, then checks the digest and signature
 * value, the signing-certificate-v2 attribute, the signing time and the policy, and then the
 * time-stamp tokens. A signature time-stamp from a trusted authority fixes the date that CAManager
 * uses for the chain and revocation check. The static helpers for finding certificates and
 * checking time-stamp authorities are also used by the CAdES and PAdES time-stamp classes.
 */
package org.galdanor.signer.policy.impl.cades.pkcs7.impl;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.DefaultCMSSignatureAlgorithmNameGenerator;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.Store;
import org.galdanor.signer.core.ca.manager.CAManager;
import org.galdanor.signer.core.extension.BasicCertificate;
import org.galdanor.signer.policy.engine.asn1.SignaturePolicy;
import org.galdanor.signer.policy.engine.factory.PolicyFactory;
import org.galdanor.signer.policy.engine.factory.PolicyFactory.Policies;
import org.galdanor.signer.policy.impl.cades.AttachedContentValidation;
import org.galdanor.signer.policy.impl.cades.SignatureInformations;
import org.galdanor.signer.policy.impl.cades.SignerException;
import org.galdanor.signer.policy.impl.pades.pkcs7.PKCS7Checker;
import org.galdanor.signer.timestamp.TimeStampException;
import org.galdanor.signer.timestamp.TimeStampVerifier;
import org.galdanor.signer.timestamp.Timestamp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verificador de assinaturas CAdES. Para cada assinante confere o resumo do conteúdo (destacado,
 * anexado ou um resumo informado) e o valor da assinatura, o signing-certificate-v2, a política e
 * os atributos que ela exige, os carimbos do tempo contra o que eles cobrem, e a cadeia e as LCRs
 * pelo core. O que encontra fica em {@link SignatureInformations}: uma assinatura que não confere
 * tem {@code invalidSignature} e uma mensagem em {@code validatorErrors}.
 */
public class CAdESChecker implements PKCS7Checker {

    private static final Logger logger = LoggerFactory.getLogger(CAdESChecker.class);

    /**
     * Holds the list from the most recent check call and is replaced, not appended to, on each
     * call. checkTimeStampsOnly does not touch it.
     */
    private List<SignatureInformations> signaturesInfo = new ArrayList<>();

    @Override
    public List<SignatureInformations> checkDetachedSignature(byte[] content, byte[] signedData) {
        // A null content has to be rejected here, because check reads a null content together with
        // a null hash as a request to use the attached content.
        if (content == null) {
            throw new SignerException("Conteúdo assinado não informado");
        }
        return check(signedData, content, null, null);
    }

    @Override
    public List<SignatureInformations> checkAttachedSignature(byte[] signedData) {
        // With both content and hash null, check extracts the encapsulated content and verifies
        // against it.
        return check(signedData, null, null, null);
    }

    @Override
    public List<SignatureInformations> checkSignatureByHash(byte[] hash, byte[] signedData) {
        // A null OID skips the algorithm comparison in verifyValue, so the digest is taken as
        // being of the signer's digest algorithm.
        return checkSignatureByHash(null, hash, signedData);
    }

    @Override
    public List<SignatureInformations> checkSignatureByHash(String digestAlgorithmOID, byte[] hash, byte[] signedData) {
        // A null hash here would silently fall into the attached-content path in check, so it is
        // refused.
        if (hash == null) {
            throw new SignerException("Resumo não informado");
        }
        return check(signedData, null, hash, digestAlgorithmOID);
    }

    @Override
    public List<SignatureInformations> getSignaturesInfo() {
        return signaturesInfo;
    }

    /**
     * Extrai o conteúdo anexado a uma assinatura.
     *
     * @param signedData assinatura
     * @param validate   não usado: a assinatura não é verificada aqui (os chamadores passam false)
     */
    public AttachedContentValidation getAttached(byte[] signedData, boolean validate) {
        SignedData sd = CAdESSigner.parse(signedData);
        ASN1Encodable inside = sd.getEncapContentInfo().getContent();
        // Yields null when the SignedData carries no encapsulated content, as with a detached
        // signature.
        byte[] content = inside == null ? null : ASN1OctetString.getInstance(inside).getOctets();
        return new AttachedContentValidation(content);
    }

    /**
     * Verifica todos os assinantes.
     */
    protected List<SignatureInformations> check(byte[] signature, byte[] content, byte[] hash, String hashOid) {
        SignedData sd = CAdESSigner.parse(signature);
        // Precedence is content first, then hash, then the attached content. When only a hash is
        // given, data stays null and verifyValue compares the hash directly.
        byte[] data = content;
        if (data == null && hash == null) {
            ASN1Encodable inside = sd.getEncapContentInfo().getContent();
            if (inside == null) {
                throw new SignerException("A assinatura não tem conteúdo anexado: informe o conteúdo assinado");
            }
            data = ASN1OctetString.getInstance(inside).getOctets();
        }
        // The certificates are parsed once and shared by all signers. checkSigner works on its own
        // copy when certificate-values attributes add more.
        List<X509Certificate> certs = certificates(sd);
        List<SignatureInformations> result = new ArrayList<>();
        ASN1Set infos = sd.getSignerInfos();
        for (int i = 0; i < infos.size(); i++) {
            result.add(checkSigner(sd, SignerInfo.getInstance(infos.getObjectAt(i)), certs, data, hash, hashOid));
        }
        // Assigned only after every signer was checked. If parsing or a certificate conversion
        // throws, the previous result stays in place.
        signaturesInfo = result;
        return result;
    }

    /**
     * Confere só os carimbos do tempo de cada assinante (sem o conteúdo nem a cadeia do assinante).
     */
    List<SignatureInformations> checkTimeStampsOnly(byte[] signature) {
        SignedData sd = CAdESSigner.parse(signature);
        List<X509Certificate> certs = certificates(sd);
        List<SignatureInformations> result = new ArrayList<>();
        for (int i = 0; i < sd.getSignerInfos().size(); i++) {
            SignerInfo si = SignerInfo.getInstance(sd.getSignerInfos().getObjectAt(i));
            SignatureInformations info = new SignatureInformations();
            // A missing signer certificate is not an error here; the tokens are still checked, and
            // the chain stays empty.
            X509Certificate cert = findSigner(si, certs);
            if (cert != null) {
                info.getChain().add(cert);
            }
            AttributeTable unsigned = si.getUnauthenticatedAttributes() == null ? null
                    : new AttributeTable(si.getUnauthenticatedAttributes());
            // Each signer gets a fresh copy, so certificates added from one signer's
            // certificate-values attribute do not reach the next signer.
            checkTimeStamps(sd, si, unsigned, info, new ArrayList<>(certs));
            result.add(info);
        }
        return result;
    }

    private SignatureInformations checkSigner(SignedData sd, SignerInfo si, List<X509Certificate> certs, byte[] content,
            byte[] hash, String hashOid) {
        SignatureInformations info = new SignatureInformations();
        LinkedList<String> errors = info.getValidatorErrors();
        LinkedList<String> warnings = info.getValidatorWarnins();
        AttributeTable signed = si.getAuthenticatedAttributes() == null ? null
                : new AttributeTable(si.getAuthenticatedAttributes());
        AttributeTable unsigned = si.getUnauthenticatedAttributes() == null ? null
                : new AttributeTable(si.getUnauthenticatedAttributes());

        // Without the signer certificate, neither the signature value nor the chain can be
        // checked, so the result returns early with only this error.
        X509Certificate cert = findSigner(si, certs);
        if (cert == null) {
            info.setInvalidSignature(true);
            errors.add("O certificado do assinante não está na assinatura");
            return info;
        }
        info.getChain().add(cert);
        info.setIcpBrasilcertificate(new BasicCertificate(cert));
        // Builds the JCA name from the digest and encryption algorithms; for example, SHA-256 with
        // rsaEncryption yields SHA256WITHRSA, which verify passes to Signature.getInstance.
        String sigName = new DefaultCMSSignatureAlgorithmNameGenerator().getSignatureName(si.getDigestAlgorithm(),
                si.getDigestEncryptionAlgorithm());

        // resumo do conteúdo e valor da assinatura
        verifyValue(si, signed, cert, sigName, content, hash, hashOid, info);

        if (signed != null) {
            verifySigningCertificate(signed, cert, errors);
            // Only the first value of signing-time is read. Time accepts both UTCTime and
            // GeneralizedTime.
            Attribute time = signed.get(CMSAttributes.signingTime);
            if (time != null) {
                info.setSignDate(Time.getInstance(time.getAttrValues().getObjectAt(0)).getDate());
            }
            checkPolicy(signed, unsigned, info);
        } else {
            warnings.add("Assinatura sem atributos assinados e sem política de assinatura");
        }

        // carimbos do tempo
        List<X509Certificate> available = new ArrayList<>(certs);
        // The copy in available receives any certificates from the certificate-values attribute
        // inside checkTimeStamps. Because checkChain gets this same list, those certificates can
        // complete the signer's chain.
        Date validationDate = checkTimeStamps(sd, si, unsigned, info, available);
        // Falls back to the first signature time-stamp's date only when there was no signing-time
        // attribute.
        if (info.getSignDate() == null && info.getTimeStampSigner() != null) {
            info.setSignDate(info.getTimeStampSigner().getDate());
        }

        // cadeia e revogação pelo core
        checkChain(cert, available, validationDate, info);
        return info;
    }

    /**
     * Both the content digest and the signature value are checked in one pass, so a single signer
     * can collect both error messages.
     */
    private void verifyValue(SignerInfo si, AttributeTable signed, X509Certificate cert, String sigName, byte[] content,
            byte[] hash, String hashOid, SignatureInformations info) {
        LinkedList<String> errors = info.getValidatorErrors();
        String digestOid = si.getDigestAlgorithm().getAlgorithm().getId();
        try {
            // Without signed attributes, the signature value covers the content itself, so a
            // supplied hash cannot be used.
            if (signed == null) {
                if (content == null) {
                    // SignerException is unchecked because the public methods throw it without
                    // declaring it. It is caught by the RuntimeException clause below and becomes
                    // an error message, not a failure of the call.
                    throw new SignerException("assinatura sem atributos assinados não pode ser verificada por resumo");
                }
                if (!verify(sigName, cert, content, si.getEncryptedDigest().getOctets())) {
                    info.setInvalidSignature(true);
                    errors.add("Assinatura inválida: o valor da assinatura não confere com o conteúdo");
                }
                return;
            }
            Attribute md = signed.get(CMSAttributes.messageDigest);
            if (md == null) {
                info.setInvalidSignature(true);
                errors.add("Assinatura inválida: atributo message-digest ausente");
                return;
            }
            byte[] expected = ASN1OctetString.getInstance(md.getAttrValues().getObjectAt(0)).getOctets();
            byte[] actual;
            if (hash != null) {
                // A null or empty OID skips this comparison; for example, a SHA-1 OID against a
                // SHA-256 signer is rejected before any bytes are compared.
                if (hashOid != null && !hashOid.isEmpty() && !hashOid.equals(digestOid)) {
                    info.setInvalidSignature(true);
                    errors.add("Assinatura inválida: o algoritmo do resumo informado (" + hashOid
                            + ") não é o da assinatura (" + digestOid + ")");
                    return;
                }
                actual = hash;
            } else {
                // The digest is recomputed with the signer's own digest algorithm over the
                // detached or attached content.
                actual = TimeStampVerifier.digest(si.getDigestAlgorithm().getAlgorithm(), content);
            }
            // MessageDigest.isEqual also returns false when the lengths differ, for example a
            // 20-byte hash against a 32-byte message-digest.
            if (!MessageDigest.isEqual(expected, actual)) {
                info.setInvalidSignature(true);
                errors.add("Assinatura inválida: o resumo do conteúdo não confere, o conteúdo foi alterado após a assinatura");
            }
            // When signed attributes are present, the signature value covers their DER encoding,
            // not the content, so the two checks above and here are both needed.
            if (!verify(sigName, cert, CAdESAttributes.der(si.getAuthenticatedAttributes()),
                    si.getEncryptedDigest().getOctets())) {
                info.setInvalidSignature(true);
                errors.add("Assinatura inválida: o valor da assinatura não confere com os atributos assinados");
            }
        } catch (GeneralSecurityException | RuntimeException e) {
            info.setInvalidSignature(true);
            errors.add("Assinatura inválida: " + e.getMessage());
        }
    }

    private static boolean verify(String sigName, X509Certificate cert, byte[] data, byte[] value)
            throws GeneralSecurityException {
        Signature signature = Signature.getInstance(sigName);
        signature.initVerify(cert.getPublicKey());
        signature.update(data);
        return signature.verify(value);
    }

    /**
     * An absent attribute is accepted without a message. Only the first ESSCertIDv2 is compared,
     * hashing the certificate's encoding with the algorithm named in that entry.
     */
    private static void verifySigningCertificate(AttributeTable signed, X509Certificate cert, List<String> errors) {
        Attribute attr = signed.get(PKCSObjectIdentifiers.id_aa_signingCertificateV2);
        if (attr == null) {
            return;
        }
        ESSCertIDv2[] ids = SigningCertificateV2.getInstance(attr.getAttrValues().getObjectAt(0)).getCerts();
        if (ids.length == 0) {
            errors.add("Atributo signing-certificate-v2 vazio");
            return;
        }
        byte[] actual = TimeStampVerifier.digest(ids[0].getHashAlgorithm().getAlgorithm(), CAdESAttributes.encoded(cert));
        if (!MessageDigest.isEqual(ids[0].getCertHash(), actual)) {
            errors.add("O atributo signing-certificate-v2 não corresponde ao certificado do assinante");
        }
    }

    private static void checkPolicy(AttributeTable signed, AttributeTable unsigned, SignatureInformations info) {
        SignaturePolicy sp = CAdESAttributes.readPolicy(signed);
        info.setSignaturePolicy(sp);
        // A signature without a policy, or with one that PolicyFactory does not know, only gets a
        // warning. The required-attribute checks need a known policy.
        if (sp == null) {
            info.getValidatorWarnins().add("Assinatura sem política de assinatura (signature-policy-identifier)");
            return;
        }
        Policies policy = sp.getPolicy();
        if (policy == null) {
            info.getValidatorWarnins().add("Política de assinatura desconhecida: "
                    + sp.getSignPolicyInfo().getSignPolicyIdentifier().getValue());
            return;
        }
        for (ASN1ObjectIdentifier oid : policy.getSignedAttributes()) {
            if (signed.get(oid) == null) {
                info.getValidatorErrors().add("Atributo assinado obrigatório na política " + policy + " ausente: " + oid.getId());
            }
        }
        for (ASN1ObjectIdentifier oid : policy.getUnsignedAttributes()) {
            // A missing unsigned attribute table counts as every required unsigned attribute being
            // absent.
            if (unsigned == null || unsigned.get(oid) == null) {
                info.getValidatorErrors().add("Atributo não assinado obrigatório na política " + policy + " ausente: " + oid.getId());
            }
        }
        // A hash mismatch is only a warning, so a policy document that differs from the known one
        // does not make the signature fail.
        byte[] expected = PolicyFactory.getInstance().loadPolicy(policy).getSignPolicyHash();
        if (!MessageDigest.isEqual(expected, sp.getSignPolicyHash())) {
            info.getValidatorWarnins().add("O resumo da política " + policy + " não confere com o documento da política conhecido");
        }
    }

    /**
     * Confere os carimbos do tempo do assinante contra o que cada um cobre.
     *
     * @return a data a usar na validação da cadeia: a do carimbo da assinatura de ACT confiável, ou null (agora)
     */
    private Date checkTimeStamps(SignedData sd, SignerInfo si, AttributeTable unsigned, SignatureInformations info,
            List<X509Certificate> available) {
        // Without unsigned attributes there is no token, and null tells checkChain to validate at
        // the current time.
        if (unsigned == null) {
            return null;
        }
        // The first value of the attribute is a sequence of certificates, each converted and
        // appended to the caller's list.
        Attribute certValues = unsigned.get(PKCSObjectIdentifiers.id_aa_ets_certValues);
        if (certValues != null) {
            ASN1Sequence seq = ASN1Sequence.getInstance(certValues.getAttrValues().getObjectAt(0));
            for (int i = 0; i < seq.size(); i++) {
                available.add(toX509(new X509CertificateHolder(
                        org.bouncycastle.asn1.x509.Certificate.getInstance(seq.getObjectAt(i)))));
            }
        }
        Date date = null;
        // Walking the raw set instead of the table visits every attribute instance in encoded
        // order, including repeated attributes of the same type.
        ASN1Set all = si.getUnauthenticatedAttributes();
        for (int i = 0; i < all.size(); i++) {
            Attribute attr = Attribute.getInstance(all.getObjectAt(i));
            ASN1ObjectIdentifier type = attr.getAttrType();
            byte[] covered;
            String label;
            if (PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.equals(type)) {
                covered = CAdESAttributes.signatureTimeStampData(si);
                label = "Carimbo do tempo da assinatura";
            } else if (PKCSObjectIdentifiers.id_aa_ets_escTimeStamp.equals(type)) {
                covered = CAdESAttributes.escTimeStampData(si, unsigned);
                label = "Carimbo do tempo das referências";
            } else if (PolicyFactory.ID_AA_ETS_ARCHIVE_TIMESTAMP_V2.equals(type)) {
                covered = CAdESAttributes.archiveTimeStampData(sd, si);
                label = "Carimbo do tempo de arquivamento";
            } else {
                // Unsigned attributes of any other type are skipped without comment.
                continue;
            }
            // An attribute may hold several tokens; each one is checked and, when it passes, added
            // to the time-stamp list on its own.
            for (int v = 0; v < attr.getAttrValues().size(); v++) {
                try {
                    TimeStampToken token = new TimeStampToken(ContentInfo.getInstance(attr.getAttrValues().getObjectAt(v)));
                    // The imprint is recomputed with the algorithm named in the token itself; for
                    // example, a token over SHA-512 is matched against the SHA-512 of the covered
                    // bytes.
                    byte[] expected = TimeStampVerifier.digest(token.getTimeStampInfo().getMessageImprintAlgOID(), covered);
                    Timestamp ts = TimeStampVerifier.verify(token, expected);
                    info.getTimeStamps().add(ts);
                    boolean trustedAuthority = checkTimeStampAuthority(token, info.getValidatorWarnins());
                    // Only the first signature time-stamp that passes becomes the signer's
                    // time-stamp. Later ones are listed but change neither it nor the validation
                    // date, even if the first came from an untrusted authority.
                    if (PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.equals(type) && info.getTimeStampSigner() == null) {
                        info.setTimeStampSigner(ts);
                        // só o carimbo de uma ACT confiável fixa a data da validação da cadeia
                        if (trustedAuthority) {
                            date = ts.getDate();
                        }
                    }
                } catch (TimeStampException e) {
                    // All three labels start with "Carimbo do tempo", which is how
                    // PAdESTimeStampSigner tells time-stamp failures apart from other errors.
                    info.getValidatorErrors().add(label + " inválido: " + e.getMessage());
                } catch (Exception e) {
                    info.getValidatorErrors().add(label + " ilegível: " + e.getMessage());
                }
            }
        }
        return date;
    }

    /** @return false quando a ACT não é confiável ou sua cadeia não pôde ser verificada (e avisa) */
    @SuppressWarnings("unchecked")
    public static boolean checkTimeStampAuthority(TimeStampToken token, List<String> warnings) {
        try {
            Store<X509CertificateHolder> store = token.getCertificates();
            Collection<X509CertificateHolder> holders = store.getMatches(null);
            List<X509Certificate> pool = new ArrayList<>();
            X509Certificate tsa = null;
            for (X509CertificateHolder h : holders) {
                X509Certificate c = toX509(h);
                pool.add(c);
                if (token.getSID().match(h)) {
                    tsa = c;
                }
            }
            // When no certificate in the token matches its signer identifier, there is nothing to
            // build a chain from, and true is returned without a warning.
            if (tsa == null) {
                return true;
            }
            List<X509Certificate> chain = CAManager.getInstance().buildChain(tsa, pool);
            // The last element of the built chain is taken as its root, and only that element is
            // checked against the trusted roots.
            if (!CAManager.getInstance().isTrustedRoot(chain.get(chain.size() - 1))) {
                warnings.add("Autoridade de Carimbo do Tempo não confiável: " + tsa.getSubjectX500Principal().getName());
                return false;
            }
            return true;
        } catch (RuntimeException e) {
            warnings.add("Não foi possível verificar a cadeia da Autoridade de Carimbo do Tempo: " + e.getMessage());
            return false;
        }
    }

    /**
     * Para quem confere um carimbo do tempo sozinho (não o de uma assinatura, que só avisa): o
     * carimbo de uma ACT não confiável não é válido.
     *
     * @param token   o carimbo
     * @param checked o mesmo carimbo, já conferido por {@link TimeStampVerifier}
     * @return {@code checked}
     * @throws TimeStampException com o aviso de {@link #checkTimeStampAuthority}
     */
    public static Timestamp requireTrustedAuthority(byte[] token, Timestamp checked) {
        List<String> warnings = new ArrayList<>();
        // The argument checked has already been computed by the caller, so the match against the
        // content or hash runs before this authority check.
        if (!checkTimeStampAuthority(TimeStampVerifier.parse(token), warnings)) {
            // The first warning is always present here, because both paths that return false add a
            // warning.
            throw new TimeStampException(warnings.get(0));
        }
        return checked;
    }

    private static void checkChain(X509Certificate cert, List<X509Certificate> available, Date at, SignatureInformations info) {
        try {
            // A null date validates at the current time. On success, the validated chain replaces
            // the one holding only the signer certificate.
            List<X509Certificate> chain = CAManager.getInstance().validateCertificate(cert, available, at);
            info.setChain(new LinkedList<>(chain));
        } catch (RuntimeException e) {
            logger.warn("Cadeia de {} não validada: {}", cert.getSubjectX500Principal(), e.getMessage());
            try {
                // The chain is still built, without validation, so the result shows as much of it
                // as can be found.
                info.setChain(new LinkedList<>(CAManager.getInstance().buildChain(cert, available)));
            } catch (RuntimeException ignored) {
                // a cadeia fica só com o certificado do assinante
            }
            // Some exceptions carry no message, so their toString is used to keep the error list
            // non-empty.
            info.getValidatorErrors().add(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    /**
     * Returns the first match, or null. A tagged identifier is the subjectKeyIdentifier choice;
     * otherwise the issuer and serial number are compared.
     */
    static X509Certificate findSigner(SignerInfo si, List<X509Certificate> certs) {
        for (X509Certificate c : certs) {
            if (si.getSID().isTagged()) {
                byte[] ski = ASN1OctetString.getInstance(si.getSID().getId()).getOctets();
                // getExtensionValue returns the extension wrapped in an OCTET STRING, so it is
                // unwrapped before SubjectKeyIdentifier parses the inner value.
                byte[] ext = c.getExtensionValue(org.bouncycastle.asn1.x509.Extension.subjectKeyIdentifier.getId());
                if (ext != null && MessageDigest.isEqual(ski, SubjectKeyIdentifier
                        .getInstance(ASN1OctetString.getInstance(ext).getOctets()).getKeyIdentifier())) {
                    return c;
                }
            } else {
                IssuerAndSerialNumber ias = IssuerAndSerialNumber.getInstance(si.getSID().getId());
                if (ias.getSerialNumber().getValue().equals(c.getSerialNumber())
                        && ias.getName().equals(X500Name.getInstance(c.getIssuerX500Principal().getEncoded()))) {
                    return c;
                }
            }
        }
        return null;
    }

    static List<X509Certificate> certificates(SignedData sd) {
        List<X509Certificate> list = new ArrayList<>();
        ASN1Set set = sd.getCertificates();
        // A SignedData without a certificates set gives an empty list.
        for (int i = 0; set != null && i < set.size(); i++) {
            ASN1Encodable e = set.getObjectAt(i);
            // Only plain certificates, encoded as SEQUENCE, are converted. Tagged choices in the
            // set are skipped.
            if (e.toASN1Primitive() instanceof ASN1Sequence) {
                list.add(toX509(new X509CertificateHolder(org.bouncycastle.asn1.x509.Certificate.getInstance(e))));
            }
        }
        return list;
    }

    private static X509Certificate toX509(X509CertificateHolder holder) {
        try {
            // A certificate that the JCA provider cannot read fails the whole call with
            // SignerException, not just one signer.
            return new JcaX509CertificateConverter().getCertificate(holder);
        } catch (java.security.cert.CertificateException e) {
            throw new SignerException("Certificado ilegível na assinatura: " + e.getMessage(), e);
        }
    }
}
