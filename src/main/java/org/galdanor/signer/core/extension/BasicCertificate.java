package org.galdanor.signer.core.extension;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.util.encoders.Hex;

/**
 * What the program shows of a certificate, read from the certificate itself: name, the
 * registration authority (AR), the ICP-Brasil otherName fields (CPF, CNPJ, responsible, ...),
 * serial, end of validity, CRL distribution points and authority information access URLs.
 */
public class BasicCertificate {

    private final X509Certificate certificate;
    /**
     * Read on first use and reused afterwards.
     */
    private ICPBrasilOtherNames otherNames;

    public BasicCertificate(X509Certificate certificate) {
        if (certificate == null) {
            throw new IllegalArgumentException("certificate is null");
        }
        this.certificate = certificate;
    }

    // ---------------------------------------------------------------- names

    /** The subject's common name (CN), or the whole subject when it has none. */
    public String getName() {
        // Only the first CN is taken when there are several.
        String cn = rdn(subject(), BCStyle.CN);
        // Falls back to the subject in RFC 2253 form.
        return cn != null ? cn : certificate.getSubjectX500Principal().getName();
    }

    /** Every value of the subject's OU attributes, in order. */
    private List<String> getOrganizationUnits() {
        List<String> out = new ArrayList<>();
        for (RDN r : subject().getRDNs(BCStyle.OU)) {
            // Only the first value of a multi-valued RDN is taken.
            out.add(IETFUtils.valueToString(r.getFirst().getValue()));
        }
        return out;
    }

    /**
     * The CNPJ of the registration authority (AR) that issued the certificate: an OU of 14 digits
     * in the subject (ICP-Brasil certificates put it there), or {@code null}.
     */
    public String getCnpjAR() {
        for (String ou : getOrganizationUnits()) {
            String digits = ou.trim();
            // Exactly 14 digits after trimming: " 12345678000199 " matches, a formatted
            // "12.345.678/0001-99" does not.
            if (digits.matches("\\d{14}")) {
                return digits;
            }
        }
        return null;
    }

    /**
     * The name of the registration authority (AR): an OU of the subject that starts with "AR ",
     * or {@code null}.
     */
    public String getNameAR() {
        for (String ou : getOrganizationUnits()) {
            String t = ou.trim();
            // Case-insensitive prefix with the space: "ar Norte" matches, "ARX" and texts under 3
            // characters do not.
            if (t.regionMatches(true, 0, "AR ", 0, 3)) {
                return t;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- ICP-Brasil fields

    /** The ICP-Brasil otherName fields of the subject alternative names. */
    private ICPBrasilOtherNames getICPBrasilOtherNames() {
        if (otherNames == null) {
            otherNames = new ICPBrasilOtherNames(readOtherNames(certificate));
        }
        return otherNames;
    }

    /** A person's certificate (has 2.16.76.1.3.1). */
    public boolean hasCertificatePF() {
        return getICPBrasilOtherNames().has(ICPBrasilOtherNames.OID_PF_DATA);
    }

    /** An equipment or application certificate (has the company name, 2.16.76.1.3.8). */
    public boolean hasCertificateEquipment() {
        // A person's certificate is never an equipment one, even when it also has the company
        // name.
        return !hasCertificatePF() && getICPBrasilOtherNames().has(ICPBrasilOtherNames.OID_CORPORATE_NAME);
    }

    /**
     * A company's electronic seal: a CNPJ (2.16.76.1.3.3) without a responsible person (neither
     * 2.16.76.1.3.2 nor 3.4) and not an equipment certificate.
     */
    public boolean hasCertificateSE() {
        ICPBrasilOtherNames n = getICPBrasilOtherNames();
        // The categories are exclusive and tested in order: PF, equipment, seal, then PJ.
        return !hasCertificatePF() && !hasCertificateEquipment() && n.has(ICPBrasilOtherNames.OID_CNPJ)
                && !n.has(ICPBrasilOtherNames.OID_RESPONSIBLE_NAME) && !n.has(ICPBrasilOtherNames.OID_RESPONSIBLE_DATA);
    }

    /** A company's certificate (e-CNPJ): has a CNPJ, and is not equipment nor a seal. */
    public boolean hasCertificatePJ() {
        return !hasCertificatePF() && !hasCertificateEquipment() && !hasCertificateSE()
                && getICPBrasilOtherNames().has(ICPBrasilOtherNames.OID_CNPJ);
    }

    /** The person's fields, or {@code null} when this is not a person's certificate. */
    public ICPBRCertificatePF getICPBRCertificatePF() {
        // A new wrapper each call, over the one shared set of fields.
        return hasCertificatePF() ? new ICPBRCertificatePF(getICPBrasilOtherNames()) : null;
    }

    /** The company's fields, or {@code null} when this is not a company's certificate. */
    public ICPBRCertificatePJ getICPBRCertificatePJ() {
        return hasCertificatePJ() ? new ICPBRCertificatePJ(getICPBrasilOtherNames()) : null;
    }

    /** The equipment's fields, or {@code null} when this is not an equipment certificate. */
    public ICPBRCertificateEquipment getICPBRCertificateEquipment() {
        return hasCertificateEquipment() ? new ICPBRCertificateEquipment(getICPBrasilOtherNames()) : null;
    }

    /** The seal's fields, or {@code null} when this is not an electronic seal. */
    public ICPBRCertificateSE getICPBRCertificateSE() {
        return hasCertificateSE() ? new ICPBRCertificateSE(getICPBrasilOtherNames()) : null;
    }

    // ---------------------------------------------------------------- certificate data

    /** The serial number in decimal. */
    public String getSerialNumber() {
        return certificate.getSerialNumber().toString();
    }

    /** End of validity (notAfter). */
    public Date getAfterDate() {
        return certificate.getNotAfter();
    }

    /** Whether this is a CA certificate (basic constraints with cA true). */
    public boolean isCACertificate() {
        // getBasicConstraints is -1 for non-CA certificates and zero or more for CAs.
        return certificate.getBasicConstraints() >= 0;
    }

    /** The URLs of the CRL distribution points (full names only). */
    public List<String> getCRLDistributionPoint() {
        List<String> out = new ArrayList<>();
        // The value comes wrapped in an OCTET STRING, unwrapped below.
        byte[] ext = certificate.getExtensionValue(Extension.cRLDistributionPoints.getId());
        if (ext == null) {
            return out;
        }
        try {
            CRLDistPoint dp = CRLDistPoint.getInstance(ASN1OctetString.getInstance(ext).getOctets());
            for (DistributionPoint p : dp.getDistributionPoints()) {
                DistributionPointName name = p.getDistributionPoint();
                // Relative names are skipped; only full names give URLs.
                if (name == null || name.getType() != DistributionPointName.FULL_NAME) {
                    continue;
                }
                for (GeneralName gn : GeneralNames.getInstance(name.getName()).getNames()) {
                    if (gn.getTagNo() == GeneralName.uniformResourceIdentifier) {
                        out.add(((ASN1String) gn.getName()).getString());
                    }
                }
            }
        } catch (RuntimeException e) {
            // unreadable extension
        }
        return out;
    }

    /** Every access location URL of the authority information access (CA issuers and OCSP). */
    public List<String> getAuthorityInfoAccess() {
        return aia(null);
    }

    /** The CA issuer URLs of the authority information access. */
    public List<String> getCAIssuersURLs() {
        return aia(AccessDescription.id_ad_caIssuers);
    }

    /**
     * A null method takes every access description.
     */
    private List<String> aia(ASN1ObjectIdentifier method) {
        List<String> out = new ArrayList<>();
        byte[] ext = certificate.getExtensionValue(Extension.authorityInfoAccess.getId());
        if (ext == null) {
            return out;
        }
        try {
            AuthorityInformationAccess aia = AuthorityInformationAccess
                    .getInstance(ASN1OctetString.getInstance(ext).getOctets());
            for (AccessDescription ad : aia.getAccessDescriptions()) {
                if (method != null && !method.equals(ad.getAccessMethod())) {
                    continue;
                }
                GeneralName gn = ad.getAccessLocation();
                // Locations that are not URIs are skipped.
                if (gn.getTagNo() == GeneralName.uniformResourceIdentifier) {
                    out.add(((ASN1String) gn.getName()).getString());
                }
            }
        } catch (RuntimeException e) {
            // unreadable extension
        }
        return out;
    }

    // ---------------------------------------------------------------- helpers

    private X500Name subject() {
        // Parsed again on every call.
        return X500Name.getInstance(certificate.getSubjectX500Principal().getEncoded());
    }

    private static String rdn(X500Name name, ASN1ObjectIdentifier oid) {
        if (oid == null) {
            return null;
        }
        RDN[] rdns = name.getRDNs(oid);
        if (rdns.length == 0) {
            return null;
        }
        return IETFUtils.valueToString(rdns[0].getFirst().getValue());
    }

    /** Reads the otherName entries of the subject alternative names: OID to text. */
    static Map<String, String> readOtherNames(X509Certificate certificate) {
        Map<String, String> out = new LinkedHashMap<>();
        byte[] ext = certificate.getExtensionValue(Extension.subjectAlternativeName.getId());
        if (ext == null) {
            return out;
        }
        try {
            // A later entry with the same OID replaces the earlier one.
            GeneralNames names = GeneralNames.getInstance(ASN1OctetString.getInstance(ext).getOctets());
            for (GeneralName gn : names.getNames()) {
                if (gn.getTagNo() != GeneralName.otherName) {
                    continue;
                }
                // An otherName is a sequence of type OID and a tagged value; tags are stripped in
                // text.
                ASN1Sequence seq = ASN1Sequence.getInstance(gn.getName());
                String oid = ASN1ObjectIdentifier.getInstance(seq.getObjectAt(0)).getId();
                ASN1Encodable value = seq.getObjectAt(1);
                out.put(oid, text(value));
            }
        } catch (RuntimeException e) {
            // unreadable extension: no fields
        }
        return out;
    }

    /** The bytes as UTF-8 when they are valid UTF-8, else as ISO-8859-1. */
    private static String decode(byte[] bytes) {
        try {
            // REPORT makes invalid bytes throw instead of being replaced, so the fallback is
            // reached; ISO-8859-1 maps every byte and never fails.
            return java.nio.charset.StandardCharsets.UTF_8.newDecoder()
                    .onMalformedInput(java.nio.charset.CodingErrorAction.REPORT)
                    .onUnmappableCharacter(java.nio.charset.CodingErrorAction.REPORT)
                    .decode(java.nio.ByteBuffer.wrap(bytes)).toString();
        } catch (java.nio.charset.CharacterCodingException e) {
            return new String(bytes, java.nio.charset.StandardCharsets.ISO_8859_1);
        }
    }

    private static String text(ASN1Encodable value) {
        ASN1Primitive p = value.toASN1Primitive();
        // Strips any number of nested tags down to the inner value.
        while (p instanceof ASN1TaggedObject) {
            p = ((ASN1TaggedObject) p).getBaseObject().toASN1Primitive();
        }
        if (p instanceof ASN1OctetString) {
            return decode(((ASN1OctetString) p).getOctets());
        }
        if (p instanceof ASN1String) {
            return ((ASN1String) p).getString();
        }
        try {
            // Other types come back as the hex of their DER encoding; null only when encoding
            // fails.
            return Hex.toHexString(p.getEncoded());
        } catch (IOException e) {
            return null;
        }
    }
}
