/*
 * Produces CMS SignedData signatures under an ICP-Brasil policy, using a private key, certificate
 * array, algorithm and policy that are stored in instance fields by the setters and must be set
 * before any signing call. Every signing and preparing entry point runs build, which validates the
 * chain, computes the message digest, builds the signed attributes, signs them and hands the
 * SignerInfo to assemble. When a previous SignedData is given, assemble merges the new SignerInfo
 * into it for co-signing. In the one-step calls extend then adds the unsigned attributes that the
 * policy level requires, requesting time-stamps and fetching CRLs as needed. The two-step flow
 * calls a prepare method, which leaves an empty signature value and no unsigned attributes, then
 * envelopDetachedSign, which signs each pending SignerInfo of the configured certificate and
 * extends it. Results leave as DER ContentInfo through encode, or as CMSSignedData through toCMS.
 */
package org.galdanor.signer.policy.impl.cades.pkcs7.impl;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.DefaultCMSSignatureAlgorithmNameGenerator;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.tsp.TimeStampToken;
import org.galdanor.signer.core.ca.manager.CAManager;
import org.galdanor.signer.core.repository.CRLRepository;
import org.galdanor.signer.core.validator.RootCompatValidator;
import org.galdanor.signer.policy.engine.asn1.SignaturePolicy;
import org.galdanor.signer.policy.engine.factory.PolicyFactory;
import org.galdanor.signer.policy.engine.factory.PolicyFactory.Level;
import org.galdanor.signer.policy.engine.factory.PolicyFactory.Policies;
import org.galdanor.signer.policy.impl.cades.SignerAlgorithmEnum;
import org.galdanor.signer.policy.impl.cades.SignerException;
import org.galdanor.signer.policy.impl.cades.pkcs7.PKCS7Signer;
import org.galdanor.signer.timestamp.TimeStampGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Assinador CAdES (CMS SignedData) segundo as políticas da ICP-Brasil. Os atributos assinados são
 * content-type, message-digest, signing-time, signing-certificate-v2 e signature-policy-identifier;
 * os não assinados são os que o nível da política exige (RT: carimbo do tempo da assinatura; RV:
 * referências de certificados e LCRs; RC: os seus valores e o carimbo sobre as referências; RA: o
 * carimbo de arquivamento).
 */
public class CAdESSigner implements PKCS7Signer {

    private static final Logger logger = LoggerFactory.getLogger(CAdESSigner.class);

    /**
     * Must be set before any signing call; an "EC" key makes effectiveAlgorithm pick the ECDSA
     * variants.
     */
    private PrivateKey privateKey;
    /**
     * Element 0 must be the signer's X509Certificate; the whole array is also given to CAManager
     * as the pool for building the chain.
     */
    private Certificate[] certificates;
    /**
     * Starts at DEFAULT, and setAlgorithm turns null into DEFAULT, so it is never null.
     */
    private SignerAlgorithmEnum algorithm = SignerAlgorithmEnum.DEFAULT;
    /**
     * Null means defaultPolicy is used.
     */
    private Policies policy;

    /** Política usada quando nenhuma foi indicada. */
    protected Policies defaultPolicy() {
        // Subclasses can override this to change the policy used when none is set.
        return Policies.AD_RB_CADES_2_4;
    }

    // ------------------------------------------------------------------ configuração

    @Override
    public void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    @Override
    public void setCertificates(Certificate[] certificates) {
        // The array is stored by reference, so later changes by the caller are seen at signing
        // time.
        this.certificates = certificates;
    }

    /** Os certificados do carimbo do tempo vêm no próprio carimbo, dados pela ACT. */
    @Override
    public void setCertificatesForTimeStamp(Certificate[] certificates) {
    }

    @Override
    public void setAlgorithm(SignerAlgorithmEnum algorithm) {
        // Passing null resets the choice to DEFAULT instead of leaving no algorithm.
        this.algorithm = algorithm == null ? SignerAlgorithmEnum.DEFAULT : algorithm;
    }

    @Override
    public String getAlgorithm() {
        // The answer is adjusted to the key: with an EC key and the default SHA512withRSA it
        // reports SHA512withECDSA; with no key set, RSA is assumed.
        return effectiveAlgorithm(null).getAlgorithm();
    }

    @Override
    public void setSignaturePolicy(PolicyFactory.Policies policy) {
        // Setting null falls back to defaultPolicy at signing time.
        this.policy = policy;
    }

    /** A política indicada, ou a padrão. */
    private Policies getSignaturePolicy() {
        return policy != null ? policy : defaultPolicy();
    }

    // ------------------------------------------------------------------ assinaturas

    @Override
    public byte[] doDetachedSign(byte[] content) {
        // Content is digested but not embedded, and there is no previous signature.
        return encode(build(content, null, false, null, false));
    }

    @Override
    public byte[] doAttachedSign(byte[] content) {
        // Same as the detached form, but the content is embedded as eContent.
        return encode(build(content, null, true, null, false));
    }

    @Override
    public byte[] doHashSign(byte[] hash) {
        // The given bytes are used directly as the message-digest, and their length also chooses
        // the digest algorithm.
        return encode(build(null, hash, false, null, false));
    }

    @Override
    public byte[] doDetachedSign(byte[] content, byte[] previousSignature) {
        // Parse failures of the existing signature surface as SignerException.
        SignedData previous = parse(previousSignature);
        // The existing signature counts as attached when its encapsulated content is present.
        boolean attached = previous.getEncapContentInfo().getContent() != null;
        byte[] data = content;
        if (attached) {
            // Supplied content must match the embedded bytes exactly; when null, the embedded
            // bytes are digested instead.
            byte[] inside = ASN1OctetString.getInstance(previous.getEncapContentInfo().getContent()).getOctets();
            if (content != null && !Arrays.equals(content, inside)) {
                throw new SignerException("O conteúdo informado não é o conteúdo anexado à assinatura existente");
            }
            data = inside;
        } else if (content == null) {
            // A detached existing signature needs the content, because the new signer's
            // message-digest must be computed from it.
            throw new SignerException("A assinatura existente não tem o conteúdo anexado: informe o conteúdo");
        }
        // With a previous signature, assemble keeps the previous encapsulated content, so the
        // attached flag and content here only drive the digest.
        return encode(build(data, null, attached, previous, false));
    }

    @Override
    public byte[] doHashCoSign(byte[] hash, byte[] previousSignature) {
        // The hash goes straight into the new signer's message-digest, and the existing
        // encapsulated content is kept as it is.
        return encode(build(null, hash, false, parse(previousSignature), false));
    }

    @Override
    public CMSSignedData prepareDetachedSign(byte[] content) {
        // The prepared structure carries a zero-length signature value, the marker
        // envelopDetachedSign looks for.
        return toCMS(build(content, null, false, null, true));
    }

    @Override
    public CMSSignedData prepareAttachedSign(byte[] content) {
        return toCMS(build(content, null, true, null, true));
    }

    @Override
    public CMSSignedData prepareHashSign(byte[] hash) {
        return toCMS(build(null, hash, false, null, true));
    }

    @Override
    public byte[] envelopDetachedSign(CMSSignedData prepared) {
        // The key and certificate set on this instance must match those used in the prepare call,
        // since pending signers are found by certificate.
        checkKeyAndCertificate();
        X509Certificate cert = signerCertificate();
        SignedData sd = SignedData.getInstance(prepared.toASN1Structure().getContent());
        ASN1Set infos = sd.getSignerInfos();
        boolean signed = false;
        for (int i = 0; i < infos.size(); i++) {
            SignerInfo si = SignerInfo.getInstance(infos.getObjectAt(i));
            // SignerInfos that already have a value or belong to another certificate are left
            // untouched; the loop goes on, so every pending signer of this certificate gets
            // signed.
            if (si.getEncryptedDigest().getOctets().length != 0 || !isSigner(si, cert)) {
                continue;
            }
            if (si.getAuthenticatedAttributes() == null) {
                throw new SignerException("Assinatura preparada sem atributos assinados");
            }
            // The JCA name comes from the SignerInfo's own algorithm identifiers, not from the
            // configured algorithm, so the key must suit what the prepare call recorded.
            String name = new DefaultCMSSignatureAlgorithmNameGenerator().getSignatureName(si.getDigestAlgorithm(),
                    si.getDigestEncryptionAlgorithm());
            // The signature covers the DER of the signed attribute set, as in build, so the value
            // verifies against the attributes already stored.
            byte[] value = sign(name, CAdESAttributes.der(si.getAuthenticatedAttributes()));
            // The rebuilt SignerInfo has no unsigned attributes; extend adds them next.
            SignerInfo done = new SignerInfo(si.getSID(), si.getDigestAlgorithm(), si.getAuthenticatedAttributes(),
                    si.getDigestEncryptionAlgorithm(), new DEROctetString(value), null);
            sd = replaceSigner(sd, i, done);
            // The level comes from the policy recorded in the signed attributes, not from this
            // signer's policy field; no policy or an unknown one gives RB, which adds nothing.
            SignaturePolicy sp = CAdESAttributes.readPolicy(new AttributeTable(si.getAuthenticatedAttributes()));
            Policies p = sp == null ? null : sp.getPolicy();
            // Here the chain comes from buildChain, not from the validation that build performs.
            List<X509Certificate> chain = chainOf(cert);
            sd = extend(sd, i, p == null ? Level.RB : p.getLevel(), chain);
            signed = true;
        }
        if (!signed) {
            // Fails if no pending signer matched, for example when a different certificate is
            // configured.
            throw new SignerException("A assinatura preparada não tem assinante pendente para este certificado");
        }
        return encode(sd);
    }

    // ------------------------------------------------------------------ montagem

    /**
     * Monta o SignedData com um novo assinante.
     *
     * @param content  conteúdo (ou null se hash)
     * @param hash     resumo (ou null se conteúdo)
     * @param attached se o conteúdo vai anexado
     * @param previous SignedData existente (co-assinatura) ou null
     * @param prepare  se true, o valor da assinatura fica vazio e nenhum atributo não assinado é
     *                 acrescentado
     */
    protected SignedData build(byte[] content, byte[] hash, boolean attached, SignedData previous, boolean prepare) {
        // When both content and hash are given, the hash wins for the digest while the content may
        // still be embedded; the public methods pass only one.
        checkKeyAndCertificate();
        if (content == null && hash == null) {
            throw new SignerException("Conteúdo a assinar não informado");
        }
        X509Certificate cert = signerCertificate();
        Policies pol = getSignaturePolicy();
        // Root compatibility with the policy is checked before any digest or signature work.
        RootCompatValidator.validateRootCompatibility(cert, pol.name());
        // Validation also registers the configured certificates with CAManager.
        List<X509Certificate> chain = validatedChain(cert);

        // For hash signing the hash length picks the digest: a 32-byte hash with SHA512withRSA
        // configured yields SHA256withRSA.
        SignerAlgorithmEnum alg = effectiveAlgorithm(hash);
        byte[] digest;
        if (hash != null) {
            digest = hash;
        } else {
            try {
                // The content is hashed with the JCA digest name of the chosen algorithm, such as
                // "SHA-512".
                digest = MessageDigest.getInstance(alg.getAlgorithmHash()).digest(content);
            } catch (GeneralSecurityException e) {
                throw new SignerException("Algoritmo de resumo indisponível: " + alg.getAlgorithmHash(), e);
            }
        }

        ASN1EncodableVector attrs = new ASN1EncodableVector();
        // The content type is always id-data, matching the encapsulated content built by assemble.
        attrs.add(CAdESAttributes.attribute(CMSAttributes.contentType, CMSObjectIdentifiers.data));
        attrs.add(CAdESAttributes.attribute(CMSAttributes.messageDigest, new DEROctetString(digest)));
        // signing-time is added only when the policy lists it, using the local clock.
        if (pol.getSignedAttributes().contains(PKCSObjectIdentifiers.pkcs_9_at_signingTime)) {
            attrs.add(CAdESAttributes.signingTime(new Date()));
        }
        attrs.add(CAdESAttributes.signingCertificateV2(cert));
        // The policy is loaded here so its OID, hash and URI can be written into the
        // signature-policy-identifier.
        attrs.add(CAdESAttributes.signaturePolicy(PolicyFactory.getInstance().loadPolicy(pol)));
        // DERSet sorts its elements by encoding, so the stored order does not follow the add
        // order, and re-encoding it gives the same bytes that are signed.
        ASN1Set signedAttrs = new DERSet(attrs);

        AlgorithmIdentifier digestAlg = new DefaultDigestAlgorithmIdentifierFinder().find(alg.getAlgorithmHash());
        AlgorithmIdentifier sigAlg = new DefaultSignatureAlgorithmIdentifierFinder().find(alg.getAlgorithm());
        // A prepare call leaves a zero-length value, which envelopDetachedSign treats as pending.
        byte[] value = prepare ? new byte[0] : sign(alg.getAlgorithm(), CAdESAttributes.der(signedAttrs));
        // The signer is identified by issuer and serial number, which is what isSigner compares.
        SignerIdentifier sid = new SignerIdentifier(new IssuerAndSerialNumber(
                X500Name.getInstance(cert.getIssuerX500Principal().getEncoded()), cert.getSerialNumber()));
        // No unsigned attributes yet; extend adds them after assembly.
        SignerInfo signerInfo = new SignerInfo(sid, digestAlg, signedAttrs, sigAlg, new DEROctetString(value), (ASN1Set) null);

        // For co-signing, the content given here is ignored and the previous encapsulated content
        // is kept.
        SignedData sd = assemble(previous, attached ? content : null, chain, digestAlg, signerInfo);
        if (!prepare) {
            // Prepared signatures skip this step, since time-stamps need the final signature
            // value.
            sd = extend(sd, sd.getSignerInfos().size() - 1, pol.getLevel(), chain);
        }
        logger.info("Assinatura {} gerada com a política {} e o algoritmo {}", prepare ? "preparada" : "CAdES", pol,
                alg.getAlgorithm());
        return sd;
    }

    private static SignedData assemble(SignedData previous, byte[] content, List<X509Certificate> chain,
            AlgorithmIdentifier digestAlg, SignerInfo signerInfo) {
        // Digest algorithms are keyed by OID and certificates by the Base64 of their DER, so
        // duplicates collapse while the order of first appearance is kept.
        Map<String, org.bouncycastle.asn1.ASN1Encodable> digestAlgs = new LinkedHashMap<>();
        Map<String, org.bouncycastle.asn1.ASN1Encodable> certs = new LinkedHashMap<>();
        ASN1EncodableVector signers = new ASN1EncodableVector();
        ASN1Set crls = null;
        ContentInfo encap;
        if (previous != null) {
            for (int i = 0; i < previous.getDigestAlgorithms().size(); i++) {
                AlgorithmIdentifier a = AlgorithmIdentifier.getInstance(previous.getDigestAlgorithms().getObjectAt(i));
                digestAlgs.put(a.getAlgorithm().getId(), a);
            }
            ASN1Set pc = previous.getCertificates();
            for (int i = 0; pc != null && i < pc.size(); i++) {
                certs.put(java.util.Base64.getEncoder().encodeToString(CAdESAttributes.der(pc.getObjectAt(i))), pc.getObjectAt(i));
            }
            for (int i = 0; i < previous.getSignerInfos().size(); i++) {
                signers.add(previous.getSignerInfos().getObjectAt(i));
            }
            // Existing CRLs, signers and encapsulated content are reused unchanged; a fresh
            // signature has no CRLs and the field is left out.
            crls = previous.getCRLs();
            encap = previous.getEncapContentInfo();
        } else {
            // A detached signature gets id-data with no eContent.
            encap = new ContentInfo(CMSObjectIdentifiers.data, content == null ? null : new DEROctetString(content));
        }
        // putIfAbsent lets an entry from the previous signature win over the new one with the same
        // OID.
        digestAlgs.putIfAbsent(digestAlg.getAlgorithm().getId(), digestAlg);
        for (X509Certificate c : chain) {
            org.bouncycastle.asn1.x509.Certificate bc = org.bouncycastle.asn1.x509.Certificate
                    .getInstance(CAdESAttributes.encoded(c));
            // Chain certificates already present, byte for byte, in the previous signature are not
            // added again.
            certs.putIfAbsent(java.util.Base64.getEncoder().encodeToString(CAdESAttributes.der(bc)), bc);
        }
        signers.add(signerInfo);
        ASN1EncodableVector da = new ASN1EncodableVector();
        digestAlgs.values().forEach(da::add);
        ASN1EncodableVector cs = new ASN1EncodableVector();
        certs.values().forEach(cs::add);
        return new SignedData(new DERSet(da), encap, new DERSet(cs), crls, new DERSet(signers));
    }

    /**
     * Acrescenta ao assinante de índice {@code index} os atributos não assinados que o nível exige
     * e que ele ainda não tem.
     *
     * @return o novo SignedData
     */
    static SignedData extend(SignedData sd, int index, Level level, List<X509Certificate> chain) {
        // RB needs no unsigned attributes, so the input is returned as is.
        if (level == Level.RB) {
            return sd;
        }
        TimeStampGenerator tsa = new TimeStampGenerator();
        SignerInfo si = SignerInfo.getInstance(sd.getSignerInfos().getObjectAt(index));
        List<X509CRL> crls = null;
        // Attributes are added in the level's order, and current is rebuilt from si on every pass,
        // so the esc-time-stamp sees the signature time-stamp and references added by earlier
        // passes.
        for (ASN1ObjectIdentifier oid : level.getUnsignedAttributes()) {
            AttributeTable current = si.getUnauthenticatedAttributes() == null ? new AttributeTable(new ASN1EncodableVector())
                    : new AttributeTable(si.getUnauthenticatedAttributes());
            // An attribute already on the signer is skipped, so extending twice does not duplicate
            // attributes.
            if (current.get(oid) != null) {
                continue;
            }
            Attribute attr;
            if (PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.equals(oid)) {
                attr = CAdESAttributes.timeStamp(oid, stamp(tsa, CAdESAttributes.signatureTimeStampData(si)));
            } else if (PKCSObjectIdentifiers.id_aa_ets_certificateRefs.equals(oid)) {
                attr = CAdESAttributes.certificateRefs(chain);
            } else if (PKCSObjectIdentifiers.id_aa_ets_revocationRefs.equals(oid)) {
                // CRLs are fetched once on first need and shared by the references and the values,
                // so both describe the same list.
                crls = crls != null ? crls : crlsOf(chain);
                attr = CAdESAttributes.revocationRefs(crls);
            } else if (PKCSObjectIdentifiers.id_aa_ets_certValues.equals(oid)) {
                attr = CAdESAttributes.certificateValues(chain);
            } else if (PKCSObjectIdentifiers.id_aa_ets_revocationValues.equals(oid)) {
                crls = crls != null ? crls : crlsOf(chain);
                attr = CAdESAttributes.revocationValues(crls);
            } else if (PKCSObjectIdentifiers.id_aa_ets_escTimeStamp.equals(oid)) {
                attr = CAdESAttributes.timeStamp(oid, stamp(tsa, CAdESAttributes.escTimeStampData(si, current)));
            } else if (PolicyFactory.ID_AA_ETS_ARCHIVE_TIMESTAMP_V2.equals(oid)) {
                // sd is replaced on every pass, so the archive data includes the attributes added
                // earlier in this call.
                attr = CAdESAttributes.timeStamp(oid, stamp(tsa, CAdESAttributes.archiveTimeStampData(sd, si)));
            } else {
                // OIDs this method does not know are skipped without error.
                continue;
            }
            ASN1EncodableVector unsigned = new ASN1EncodableVector();
            for (int i = 0; si.getUnauthenticatedAttributes() != null && i < si.getUnauthenticatedAttributes().size(); i++) {
                unsigned.add(si.getUnauthenticatedAttributes().getObjectAt(i));
            }
            // The new attribute is appended to the existing unsigned attributes rather than
            // replacing them.
            unsigned.add(attr);
            si = new SignerInfo(si.getSID(), si.getDigestAlgorithm(), si.getAuthenticatedAttributes(),
                    si.getDigestEncryptionAlgorithm(), si.getEncryptedDigest(), new DERSet(unsigned));
            sd = replaceSigner(sd, index, si);
        }
        return sd;
    }

    private static TimeStampToken stamp(TimeStampGenerator tsa, byte[] data) {
        // The time-stamp request carries the SHA-256 of the data, not the data itself.
        return tsa.generateTimeStampForHash(CAdESAttributes.sha256(data), NISTObjectIdentifiers.id_sha256);
    }

    /**
     * Only the SignerInfo at the index changes; digest algorithms, content, certificates and CRLs
     * are copied over.
     */
    static SignedData replaceSigner(SignedData sd, int index, SignerInfo si) {
        ASN1EncodableVector signers = new ASN1EncodableVector();
        for (int i = 0; i < sd.getSignerInfos().size(); i++) {
            signers.add(i == index ? si : sd.getSignerInfos().getObjectAt(i));
        }
        return new SignedData(sd.getDigestAlgorithms(), sd.getEncapContentInfo(), sd.getCertificates(), sd.getCRLs(),
                new DERSet(signers));
    }

    /** LCRs dos certificados da cadeia (exceto a raiz), do repositório de LCRs. */
    static List<X509CRL> crlsOf(List<X509Certificate> chain) {
        List<X509CRL> crls = new ArrayList<>();
        CRLRepository repository = new CRLRepository();
        // The loop stops before the last element, so the root gets no CRL: for signer,
        // intermediate and root, CRLs of the first two are fetched, and a chain of one gives none.
        for (int i = 0; i < chain.size() - 1; i++) {
            try {
                for (X509CRL crl : repository.getX509CRL(chain.get(i))) {
                    // X509CRL equality compares encodings, so a CRL shared by several certificates
                    // appears once.
                    if (!crls.contains(crl)) {
                        crls.add(crl);
                    }
                }
            } catch (RuntimeException e) {
                throw new SignerException("LCR de " + chain.get(i).getSubjectX500Principal() + " indisponível: "
                        + e.getMessage(), e);
            }
        }
        return crls;
    }

    // ------------------------------------------------------------------ apoio

    private void checkKeyAndCertificate() {
        if (privateKey == null) {
            throw new SignerException("Chave privada não informada");
        }
        // The first certificate must be an X509Certificate because it is cast to one and used as
        // the signer.
        if (certificates == null || certificates.length == 0 || !(certificates[0] instanceof X509Certificate)) {
            throw new SignerException("Certificado do assinante não informado");
        }
    }

    private X509Certificate signerCertificate() {
        // Callers must run checkKeyAndCertificate first, or this cast and index can fail.
        return (X509Certificate) certificates[0];
    }

    /**
     * Cadeia do assinante validada pelo core (até uma raiz confiável, e as LCRs quando a validação
     * de LCR está ligada).
     */
    private List<X509Certificate> validatedChain(X509Certificate cert) {
        CAManager.getInstance().addCertificates(Arrays.asList(certificates));
        return CAManager.getInstance().validateCertificate(cert, Arrays.asList(certificates), null);
    }

    private List<X509Certificate> chainOf(X509Certificate cert) {
        return CAManager.getInstance().buildChain(cert, Arrays.asList(certificates));
    }

    private static boolean isSigner(SignerInfo si, X509Certificate cert) {
        // A tagged SID, a subject key identifier, is accepted without comparison, so every such
        // pending signer is treated as this certificate's.
        if (si.getSID().isTagged()) {
            return true;
        }
        IssuerAndSerialNumber ias = IssuerAndSerialNumber.getInstance(si.getSID().getId());
        // Both serial number and issuer name must match.
        return ias.getSerialNumber().getValue().equals(cert.getSerialNumber())
                && ias.getName().equals(X500Name.getInstance(cert.getIssuerX500Principal().getEncoded()));
    }

    /**
     * O algoritmo configurado, ajustado ao tipo da chave e, numa assinatura sobre resumo, ao
     * tamanho do resumo.
     */
    private SignerAlgorithmEnum effectiveAlgorithm(byte[] hash) {
        // Any key algorithm other than EC, or no key at all, is treated as RSA.
        String keyAlg = privateKey != null && "EC".equalsIgnoreCase(privateKey.getAlgorithm()) ? "EC" : "RSA";
        String hashOid = algorithm.getOIDAlgorithmHash();
        if (hash != null) {
            // A 32-byte hash selects SHA-256 and a 64-byte one SHA-512; any other length fails
            // before signing.
            if (hash.length == 32) {
                hashOid = NISTObjectIdentifiers.id_sha256.getId();
            } else if (hash.length == 64) {
                hashOid = NISTObjectIdentifiers.id_sha512.getId();
            } else {
                throw new SignerException("O resumo informado deve ser SHA-256 ou SHA-512 (" + hash.length + " bytes)");
            }
        }
        SignerAlgorithmEnum alg = SignerAlgorithmEnum.getSignerOIDAlgorithmHashEnum(hashOid, keyAlg);
        // If no entry matches, the configured algorithm is kept as set.
        return alg != null ? alg : algorithm;
    }

    private byte[] sign(String algorithmName, byte[] data) {
        try {
            // A new Signature is made on each call, so no signing state carries over between
            // calls.
            Signature signature = Signature.getInstance(algorithmName);
            signature.initSign(privateKey);
            signature.update(data);
            return signature.sign();
        } catch (GeneralSecurityException e) {
            throw new SignerException("Falha ao assinar com a chave privada: " + e.getMessage(), e);
        }
    }

    static SignedData parse(byte[] signature) {
        // Null or empty input fails before any parsing.
        if (signature == null || signature.length == 0) {
            throw new SignerException("Assinatura não informada");
        }
        try (org.bouncycastle.asn1.ASN1InputStream in = new org.bouncycastle.asn1.ASN1InputStream(signature)) {
            ASN1Primitive obj = in.readObject();
            ContentInfo ci = ContentInfo.getInstance(obj);
            // Only a ContentInfo of type signedData is accepted.
            if (!CMSObjectIdentifiers.signedData.equals(ci.getContentType())) {
                throw new SignerException("O arquivo não é uma assinatura CMS (SignedData)");
            }
            return SignedData.getInstance(ci.getContent());
        } catch (IOException | IllegalArgumentException | ClassCastException | NullPointerException e) {
            throw new SignerException("O arquivo não é uma assinatura válida: " + e.getMessage(), e);
        }
    }

    static byte[] encode(SignedData sd) {
        try {
            // The SignedData is wrapped in a ContentInfo of type signedData and encoded as DER.
            return new ContentInfo(CMSObjectIdentifiers.signedData, sd).getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new SignerException("Falha ao codificar a assinatura: " + e.getMessage(), e);
        }
    }

    private static CMSSignedData toCMS(SignedData sd) {
        try {
            // Conversion failures of the prepared structure surface as SignerException.
            return new CMSSignedData(new ContentInfo(CMSObjectIdentifiers.signedData, sd));
        } catch (org.bouncycastle.cms.CMSException | RuntimeException e) {
            throw new SignerException("Falha ao montar a assinatura preparada: " + e.getMessage(), e);
        }
    }
}
