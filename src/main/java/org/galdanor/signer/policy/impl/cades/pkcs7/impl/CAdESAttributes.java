/*
 * Builds and reads the CAdES attributes as BouncyCastle Attribute objects and computes the bytes
 * that each time-stamp covers; every member is static and no state is kept. The signer uses
 * signingTime, signingCertificateV2 and signaturePolicy for the signed attributes, and its extend
 * step uses the reference, value and timeStamp builders for the unsigned ones. The token for each
 * time-stamp is requested over the SHA-256 of the bytes from signatureTimeStampData,
 * escTimeStampData or archiveTimeStampData. Encoding failures from certificates, CRLs and ASN.1
 * structures are rethrown as SignerException.
 */
package org.galdanor.signer.policy.impl.cades.pkcs7.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.esf.CompleteRevocationRefs;
import org.bouncycastle.asn1.esf.CrlIdentifier;
import org.bouncycastle.asn1.esf.CrlListID;
import org.bouncycastle.asn1.esf.CrlOcspRef;
import org.bouncycastle.asn1.esf.CrlValidatedID;
import org.bouncycastle.asn1.esf.OtherHash;
import org.bouncycastle.asn1.esf.OtherHashAlgAndValue;
import org.bouncycastle.asn1.esf.RevocationValues;
import org.bouncycastle.asn1.esf.SigPolicyQualifierInfo;
import org.bouncycastle.asn1.esf.SigPolicyQualifiers;
import org.bouncycastle.asn1.esf.SignaturePolicyId;
import org.bouncycastle.asn1.esf.SignaturePolicyIdentifier;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.OtherCertID;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.tsp.TimeStampToken;
import org.galdanor.signer.policy.engine.asn1.SignaturePolicy;
import org.galdanor.signer.policy.engine.factory.PolicyFactory;
import org.galdanor.signer.policy.impl.cades.SignerException;
import org.galdanor.signer.timestamp.TimeStampVerifier;

/**
 * Atributos CAdES (ETSI TS 101 733 / DOC-ICP-15.03) usados pelos assinadores e verificadores: os
 * atributos assinados (signing-certificate-v2, signature-policy-identifier, signing-time) e os não
 * assinados dos níveis RT, RV, RC e RA, e os dados sobre os quais cada carimbo do tempo é
 * calculado.
 */
public final class CAdESAttributes {

    /** Algoritmo de resumo usado nas referências e no signing-certificate-v2. */
    static final AlgorithmIdentifier SHA256 = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256);

    /**
     * Private so that no instance can be made; callers use only the static members.
     */
    private CAdESAttributes() {
    }

    /**
     * Every attribute built here holds exactly one value in its DER set, and readPolicy relies on
     * this by reading only index 0.
     */
    static Attribute attribute(ASN1ObjectIdentifier oid, ASN1Encodable value) {
        return new Attribute(oid, new DERSet(value));
    }

    /** signing-time. */
    static Attribute signingTime(Date date) {
        // Time chooses the ASN.1 time form from the date, so the encoding follows the year given.
        return attribute(PKCSObjectIdentifiers.pkcs_9_at_signingTime, new Time(date));
    }

    /** signing-certificate-v2 com o SHA-256 do certificado do assinante. */
    static Attribute signingCertificateV2(X509Certificate cert) {
        // The SHA-256 is taken over the whole DER certificate, and issuer plus serial number are
        // added so a verifier can match the reference to a certificate.
        ESSCertIDv2 id = new ESSCertIDv2(SHA256, sha256(encoded(cert)), issuerSerial(cert));
        // The array has one entry, so only the signer's certificate is referenced, not the rest of
        // the chain.
        return attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2, new SigningCertificateV2(new ESSCertIDv2[] { id }));
    }

    /** signature-policy-identifier: OID, hash e URI da política. */
    static Attribute signaturePolicy(SignaturePolicy policy) {
        // A single qualifier is written, the URI qualifier, filled from the policy's URI.
        SigPolicyQualifiers qualifiers = new SigPolicyQualifiers(new SigPolicyQualifierInfo[] {
                new SigPolicyQualifierInfo(PKCSObjectIdentifiers.id_spq_ets_uri, new DERIA5String(policy.getSignPolicyURI())) });
        // The policy OID and hash algorithm OID are strings from the loaded policy; an ill-formed
        // OID string makes the ASN1ObjectIdentifier constructor throw IllegalArgumentException.
        SignaturePolicyId id = new SignaturePolicyId(
                new ASN1ObjectIdentifier(policy.getSignPolicyInfo().getSignPolicyIdentifier().getValue()),
                new OtherHashAlgAndValue(
                        new AlgorithmIdentifier(new ASN1ObjectIdentifier(policy.getSignPolicyHashAlg().getAlgorithm().getValue())),
                        new DEROctetString(policy.getSignPolicyHash())),
                qualifiers);
        return attribute(PKCSObjectIdentifiers.id_aa_ets_sigPolicyId, new SignaturePolicyIdentifier(id));
    }

    /**
     * Lê o atributo signature-policy-identifier.
     *
     * @return a política, ou null se a assinatura não indica política
     */
    static SignaturePolicy readPolicy(AttributeTable signed) {
        // A null table is treated the same as a table without the attribute.
        Attribute attr = signed == null ? null : signed.get(PKCSObjectIdentifiers.id_aa_ets_sigPolicyId);
        if (attr == null) {
            return null;
        }
        // Only the first value of the attribute is read, matching how attribute builds it.
        SignaturePolicyIdentifier spi = SignaturePolicyIdentifier.getInstance(attr.getAttrValues().getObjectAt(0));
        SignaturePolicyId id = spi.getSignaturePolicyId();
        // An implied policy carries no SignaturePolicyId, so it reads as no policy.
        if (id == null) {
            return null;
        }
        String uri = null;
        SigPolicyQualifiers qualifiers = id.getSigPolicyQualifiers();
        // The loop does not stop at a match, so if several URI qualifiers exist the last one is
        // kept.
        for (int i = 0; qualifiers != null && i < qualifiers.size(); i++) {
            SigPolicyQualifierInfo info = qualifiers.getInfoAt(i);
            if (PKCSObjectIdentifiers.id_spq_ets_uri.equals(info.getSigPolicyQualifierId())) {
                uri = DERIA5String.getInstance(info.getSigQualifier()).getString();
            }
        }
        // Without a URI qualifier the URL of the matching known policy is used, and if the OID is
        // not known the OID string itself stands as the URI.
        if (uri == null) {
            PolicyFactory.Policies known = PolicyFactory.Policies.fromOid(id.getSigPolicyId().getId());
            uri = known != null ? known.getUrl() : id.getSigPolicyId().getId();
        }
        // The hash algorithm is returned as its OID string and the hash as raw octets, in the same
        // form the signing side reads from the loaded policy.
        return new SignaturePolicy(id.getSigPolicyId().getId(), id.getSigPolicyHash().getHashAlgorithm().getAlgorithm().getId(),
                id.getSigPolicyHash().getHashValue().getOctets(), uri);
    }

    /** Atributo que leva um carimbo do tempo (signature-time-stamp, esc-time-stamp, archive). */
    static Attribute timeStamp(ASN1ObjectIdentifier oid, TimeStampToken token) {
        // The attribute value is the token's whole CMS ContentInfo structure, not only its
        // TSTInfo.
        return attribute(oid, token.toCMSSignedData().toASN1Structure());
    }

    /** complete-certificate-references: os certificados da cadeia, exceto o do assinante. */
    static Attribute certificateRefs(List<X509Certificate> chain) {
        // The loop starts at index 1, so the chain is expected with the signer first; for a chain
        // of signer, intermediate and root, two references are written, and a chain of one or none
        // gives an empty sequence.
        ASN1EncodableVector refs = new ASN1EncodableVector();
        for (int i = 1; i < chain.size(); i++) {
            X509Certificate cert = chain.get(i);
            refs.add(new OtherCertID(SHA256, sha256(encoded(cert)), issuerSerial(cert)));
        }
        return attribute(PKCSObjectIdentifiers.id_aa_ets_certificateRefs, new DERSequence(refs));
    }

    /** complete-revocation-references: identificação e resumo de cada LCR usada. */
    static Attribute revocationRefs(List<X509CRL> crls) {
        // Each CRL is identified by the SHA-256 of its DER, its issuer name and its thisUpdate
        // time.
        List<CrlValidatedID> ids = new ArrayList<>();
        for (X509CRL crl : crls) {
            try {
                OtherHash hash = new OtherHash(new OtherHashAlgAndValue(SHA256, new DEROctetString(sha256(crl.getEncoded()))));
                CrlIdentifier cid = new CrlIdentifier(X500Name.getInstance(crl.getIssuerX500Principal().getEncoded()),
                        new DERUTCTime(crl.getThisUpdate()));
                ids.add(new CrlValidatedID(hash, cid));
            } catch (CRLException e) {
                // One unreadable CRL aborts the whole attribute rather than being skipped.
                throw new SignerException("LCR ilegível: " + e.getMessage(), e);
            }
        }
        // All CRLs go into one CrlOcspRef with no OCSP or other references, instead of one entry
        // per certificate.
        CrlListID list = new CrlListID(ids.toArray(new CrlValidatedID[0]));
        return attribute(PKCSObjectIdentifiers.id_aa_ets_revocationRefs,
                new CompleteRevocationRefs(new CrlOcspRef[] { new CrlOcspRef(list, null, null) }));
    }

    /** certificate-values: os certificados da cadeia. */
    static Attribute certificateValues(List<X509Certificate> chain) {
        ASN1EncodableVector values = new ASN1EncodableVector();
        // Unlike certificateRefs, every certificate of the chain is written, the signer's
        // included.
        for (X509Certificate cert : chain) {
            values.add(Certificate.getInstance(encoded(cert)));
        }
        return attribute(PKCSObjectIdentifiers.id_aa_ets_certValues, new DERSequence(values));
    }

    /** revocation-values: as LCRs usadas. */
    static Attribute revocationValues(List<X509CRL> crls) {
        // The array keeps the list order; an empty list gives an empty set of CRL values.
        CertificateList[] values = new CertificateList[crls.size()];
        for (int i = 0; i < values.length; i++) {
            try {
                values[i] = CertificateList.getInstance(crls.get(i).getEncoded());
            } catch (CRLException e) {
                throw new SignerException("LCR ilegível: " + e.getMessage(), e);
            }
        }
        // Only CRL values are written; the OCSP and other revocation values are left out.
        return attribute(PKCSObjectIdentifiers.id_aa_ets_revocationValues, new RevocationValues(values, null, null));
    }

    /**
     * Dados do carimbo signature-time-stamp: o valor da assinatura (conteúdo do OCTET STRING).
     */
    static byte[] signatureTimeStampData(SignerInfo signerInfo) {
        // Only the content octets of the signature value are returned, without the OCTET STRING
        // tag and length.
        return signerInfo.getEncryptedDigest().getOctets();
    }

    /**
     * Dados do esc-time-stamp (CAdES-X tipo 1): o valor da assinatura seguido dos atributos
     * signature-time-stamp, complete-certificate-references e complete-revocation-references, em
     * DER.
     */
    static byte[] escTimeStampData(SignerInfo signerInfo, AttributeTable unsigned) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The signature value comes first, then each of the three attributes in the fixed order of
        // the array; any that are missing are skipped without error, so the bytes depend on which
        // ones exist.
        write(out, signerInfo.getEncryptedDigest().getOctets());
        for (ASN1ObjectIdentifier oid : new ASN1ObjectIdentifier[] { PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
                PKCSObjectIdentifiers.id_aa_ets_certificateRefs, PKCSObjectIdentifiers.id_aa_ets_revocationRefs }) {
            Attribute attr = unsigned == null ? null : unsigned.get(oid);
            if (attr != null) {
                // The full DER of each attribute is written, type OID and value set included.
                write(out, der(attr));
            }
        }
        return out.toByteArray();
    }

    /**
     * Dados do archive-time-stamp-v2: os certificados e LCRs do SignedData, os campos do
     * SignerInfo até o valor da assinatura (o conteúdo entra pelo atributo message-digest) e os
     * atributos não assinados que não são carimbos de arquivamento, ordenados pela sua codificação
     * DER.
     */
    static byte[] archiveTimeStampData(SignedData signedData, SignerInfo signerInfo) {
        // Bytes are laid out as certificates, CRLs, the SignerInfo fields in their ASN.1 order,
        // then the sorted unsigned attributes; each element is written as its own DER with no
        // enclosing SET header.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeSet(out, signedData.getCertificates());
        writeSet(out, signedData.getCRLs());
        write(out, der(signerInfo.getVersion()));
        write(out, der(signerInfo.getSID()));
        write(out, der(signerInfo.getDigestAlgorithm()));
        // Signed attributes are optional in a SignerInfo; when absent nothing is written in their
        // place.
        if (signerInfo.getAuthenticatedAttributes() != null) {
            write(out, der(signerInfo.getAuthenticatedAttributes()));
        }
        write(out, der(signerInfo.getDigestEncryptionAlgorithm()));
        // Here the signature value is written as full DER with tag and length, unlike
        // signatureTimeStampData, which uses only its octets.
        write(out, der(signerInfo.getEncryptedDigest()));
        List<byte[]> attrs = new ArrayList<>();
        ASN1Set unsigned = signerInfo.getUnauthenticatedAttributes();
        for (int i = 0; unsigned != null && i < unsigned.size(); i++) {
            Attribute attr = Attribute.getInstance(unsigned.getObjectAt(i));
            // Every archive-time-stamp-v2 attribute is left out, including any already on the
            // signer, so a new archive stamp does not cover earlier ones.
            if (!PolicyFactory.ID_AA_ETS_ARCHIVE_TIMESTAMP_V2.equals(attr.getAttrType())) {
                attrs.add(der(attr));
            }
        }
        // Sorting compares bytes as unsigned, so an encoding starting 30 82 sorts after one
        // starting 30 1F, since 0x82 counts as 130 rather than -126.
        attrs.sort(Comparator.comparing(b -> b, CAdESAttributes::compareBytes));
        for (byte[] a : attrs) {
            write(out, a);
        }
        return out.toByteArray();
    }

    private static int compareBytes(byte[] a, byte[] b) {
        // When one array is a prefix of the other, the shorter sorts first.
        return java.util.Arrays.compareUnsigned(a, b);
    }

    private static void writeSet(ByteArrayOutputStream out, ASN1Set set) {
        // A null set writes nothing, since SignedData may omit certificates or CRLs.
        for (int i = 0; set != null && i < set.size(); i++) {
            write(out, der(set.getObjectAt(i)));
        }
    }

    private static void write(ByteArrayOutputStream out, byte[] data) {
        // ByteArrayOutputStream.write with offset and length throws no IOException, so no handling
        // is needed.
        out.write(data, 0, data.length);
    }

    static byte[] der(ASN1Encodable obj) {
        try {
            // DER is required so that the same structure always gives the same bytes for signing
            // and hashing.
            return obj.toASN1Primitive().getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new SignerException("Falha ao codificar estrutura ASN.1: " + e.getMessage(), e);
        }
    }

    static IssuerSerial issuerSerial(X509Certificate cert) {
        // The issuer goes in as a single directoryName GeneralName, paired with the certificate's
        // serial number.
        X500Name issuer = X500Name.getInstance(cert.getIssuerX500Principal().getEncoded());
        return new IssuerSerial(new GeneralNames(new GeneralName(issuer)), cert.getSerialNumber());
    }

    static byte[] encoded(X509Certificate cert) {
        try {
            return cert.getEncoded();
        } catch (CertificateEncodingException e) {
            throw new SignerException("Certificado ilegível: " + e.getMessage(), e);
        }
    }

    static byte[] sha256(byte[] data) {
        // Every reference and time-stamp digest in this class goes through this SHA-256 helper.
        return TimeStampVerifier.digest(NISTObjectIdentifiers.id_sha256, data);
    }
}
