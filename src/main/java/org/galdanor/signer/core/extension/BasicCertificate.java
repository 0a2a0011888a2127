package org.galdanor.signer.core.extension;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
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
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.util.encoders.Hex;

/**
 * What the program shows of a certificate, read from the certificate itself: name, e-mail, the
 * ICP-Brasil otherName fields (CPF, CNPJ, birth date, ...), serial, issuer, validity, type (A1,
 * A3, ...), CRL distribution points and CA issuer URLs.
 */
public class BasicCertificate {

    /** Prefix of the ICP-Brasil certificate policy OIDs: 2.16.76.1.2.TYPE.N. */
    public static final String ICP_BRASIL_POLICY_PREFIX = "2.16.76.1.2.";

    private final X509Certificate certificate;
    private ICPBrasilOtherNames otherNames;
    private List<String> emails;

    public BasicCertificate(X509Certificate certificate) {
        if (certificate == null) {
            throw new IllegalArgumentException("certificate is null");
        }
        this.certificate = certificate;
    }

    /** A certificate in DER or PEM. */
    public BasicCertificate(byte[] data) throws CertificateException {
        this(new ByteArrayInputStream(data));
    }

    /** A certificate in DER or PEM. */
    public BasicCertificate(InputStream in) throws CertificateException {
        this((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in));
    }

    public X509Certificate getX509Certificate() {
        return certificate;
    }

    // ---------------------------------------------------------------- names

    /** The subject's common name (CN), or the whole subject when it has none. */
    public String getName() {
        String cn = rdn(subject(), BCStyle.CN);
        return cn != null ? cn : certificate.getSubjectX500Principal().getName();
    }

    /** The subject's distinguished name (RFC 2253). */
    public String getSubjectDN() {
        return certificate.getSubjectX500Principal().getName();
    }

    /** The issuer's common name (CN), or the whole issuer name when it has none. */
    public String getNameIssuer() {
        String cn = rdn(issuer(), BCStyle.CN);
        return cn != null ? cn : certificate.getIssuerX500Principal().getName();
    }

    /** The issuer's distinguished name (RFC 2253). */
    public String getIssuerDN() {
        return certificate.getIssuerX500Principal().getName();
    }

    /** The value of one attribute of the subject (e.g. "O", "OU", "C"), or {@code null}. */
    public String getSubjectAttribute(String attribute) {
        return rdn(subject(), BCStyle.INSTANCE.attrNameToOID(attribute));
    }

    /** Every value of the subject's OU attributes, in order. */
    public List<String> getOrganizationUnits() {
        List<String> out = new ArrayList<>();
        for (RDN r : subject().getRDNs(BCStyle.OU)) {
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
            if (t.regionMatches(true, 0, "AR ", 0, 3)) {
                return t;
            }
        }
        return null;
    }

    /**
     * The subject's e-mail: the first rfc822Name of the subject alternative names, else the
     * subject's E attribute, else {@code null}.
     */
    public String getEmail() {
        List<String> all = getEmails();
        return all.isEmpty() ? null : all.get(0);
    }

    /** Every e-mail of the certificate (subject alternative names, then the subject's E). */
    public List<String> getEmails() {
        if (emails == null) {
            List<String> out = new ArrayList<>();
            try {
                Collection<List<?>> sans = certificate.getSubjectAlternativeNames();
                if (sans != null) {
                    for (List<?> san : sans) {
                        if (((Integer) san.get(0)) == GeneralName.rfc822Name) {
                            out.add((String) san.get(1));
                        }
                    }
                }
            } catch (CertificateParsingException e) {
                // no readable alternative names
            }
            String e = rdn(subject(), BCStyle.EmailAddress);
            if (e != null && !out.contains(e)) {
                out.add(e);
            }
            emails = Collections.unmodifiableList(out);
        }
        return emails;
    }

    // ---------------------------------------------------------------- ICP-Brasil fields

    /** The ICP-Brasil otherName fields of the subject alternative names. */
    public ICPBrasilOtherNames getICPBrasilOtherNames() {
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
        return !hasCertificatePF() && getICPBrasilOtherNames().has(ICPBrasilOtherNames.OID_CORPORATE_NAME);
    }

    /**
     * A company's electronic seal: a CNPJ (2.16.76.1.3.3) without a responsible person (neither
     * 2.16.76.1.3.2 nor 3.4) and not an equipment certificate.
     */
    public boolean hasCertificateSE() {
        ICPBrasilOtherNames n = getICPBrasilOtherNames();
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

    /** The CPF: the person's, or the responsible's on a company certificate; else {@code null}. */
    public String getCPF() {
        if (hasCertificatePF()) {
            return getICPBRCertificatePF().getCPF();
        }
        return getICPBrasilOtherNames().part(ICPBrasilOtherNames.OID_RESPONSIBLE_DATA, 8, 19);
    }

    /** The CNPJ of a company, equipment or seal certificate; else {@code null}. */
    public String getCNPJ() {
        return getICPBrasilOtherNames().part(ICPBrasilOtherNames.OID_CNPJ, 0, 14);
    }

    /** The birth date of the person (or of the responsible on a company certificate). */
    public Date getBirthDate() {
        if (hasCertificatePF()) {
            return getICPBRCertificatePF().getBirthDate();
        }
        return getICPBrasilOtherNames().date(ICPBrasilOtherNames.OID_RESPONSIBLE_DATA, 0, 8);
    }

    // ---------------------------------------------------------------- certificate data

    /** The serial number in decimal. */
    public String getSerialNumber() {
        return certificate.getSerialNumber().toString();
    }

    /** The serial number in hexadecimal (upper case). */
    public String getSerialNumberHex() {
        return certificate.getSerialNumber().toString(16).toUpperCase();
    }

    public BigInteger getSerial() {
        return certificate.getSerialNumber();
    }

    /** Start of validity (notBefore). */
    public Date getBeforeDate() {
        return certificate.getNotBefore();
    }

    /** End of validity (notAfter). */
    public Date getAfterDate() {
        return certificate.getNotAfter();
    }

    /** Whether the certificate is valid now. */
    public boolean isValidNow() {
        Date now = new Date();
        return !now.before(getBeforeDate()) && !now.after(getAfterDate());
    }

    /** The certificate policy OIDs. */
    public List<String> getCertificatePolicies() {
        List<String> out = new ArrayList<>();
        byte[] ext = certificate.getExtensionValue(Extension.certificatePolicies.getId());
        if (ext == null) {
            return out;
        }
        try {
            CertificatePolicies cp = CertificatePolicies
                    .getInstance(ASN1OctetString.getInstance(ext).getOctets());
            for (PolicyInformation pi : cp.getPolicyInformation()) {
                out.add(pi.getPolicyIdentifier().getId());
            }
        } catch (RuntimeException e) {
            // unreadable extension
        }
        return out;
    }

    /**
     * The ICP-Brasil type of the certificate from its policy (2.16.76.1.2.TYPE.N): "A1" to "A4",
     * "S1" to "S4", "T3"/"T4" (timestamp), or {@code null} when it has no ICP-Brasil policy.
     */
    public String getCertificateLevel() {
        for (String oid : getCertificatePolicies()) {
            if (!oid.startsWith(ICP_BRASIL_POLICY_PREFIX)) {
                continue;
            }
            String rest = oid.substring(ICP_BRASIL_POLICY_PREFIX.length());
            int dot = rest.indexOf('.');
            String type = dot < 0 ? rest : rest.substring(0, dot);
            switch (type) {
            case "1":
                return "A1";
            case "2":
                return "A2";
            case "3":
                return "A3";
            case "4":
                return "A4";
            case "101":
                return "S1";
            case "102":
                return "S2";
            case "103":
                return "S3";
            case "104":
                return "S4";
            case "303":
                return "T3";
            case "304":
                return "T4";
            default:
                break;
            }
        }
        return null;
    }

    /** Same as {@link #getCertificateLevel()}. */
    public String getCertificateType() {
        return getCertificateLevel();
    }

    /** Whether this is a CA certificate (basic constraints with cA true). */
    public boolean isCACertificate() {
        return certificate.getBasicConstraints() >= 0;
    }

    /** The path length constraint of a CA certificate; -1 when not a CA. */
    public int getPathLength() {
        return certificate.getBasicConstraints();
    }

    /** The URLs of the CRL distribution points (full names only). */
    public List<String> getCRLDistributionPoint() {
        List<String> out = new ArrayList<>();
        byte[] ext = certificate.getExtensionValue(Extension.cRLDistributionPoints.getId());
        if (ext == null) {
            return out;
        }
        try {
            CRLDistPoint dp = CRLDistPoint.getInstance(ASN1OctetString.getInstance(ext).getOctets());
            for (DistributionPoint p : dp.getDistributionPoints()) {
                DistributionPointName name = p.getDistributionPoint();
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

    /** The OCSP URLs of the authority information access. */
    public List<String> getOCSPURLs() {
        return aia(AccessDescription.id_ad_ocsp);
    }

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
                if (gn.getTagNo() == GeneralName.uniformResourceIdentifier) {
                    out.add(((ASN1String) gn.getName()).getString());
                }
            }
        } catch (RuntimeException e) {
            // unreadable extension
        }
        return out;
    }

    /** The authority key identifier in hexadecimal, or {@code null}. */
    public String getAuthorityKeyIdentifier() {
        byte[] ext = certificate.getExtensionValue(Extension.authorityKeyIdentifier.getId());
        if (ext == null) {
            return null;
        }
        AuthorityKeyIdentifier aki = AuthorityKeyIdentifier.getInstance(ASN1OctetString.getInstance(ext).getOctets());
        return aki.getKeyIdentifier() == null ? null : Hex.toHexString(aki.getKeyIdentifier());
    }

    /** The subject key identifier in hexadecimal, or {@code null}. */
    public String getSubjectKeyIdentifier() {
        byte[] ext = certificate.getExtensionValue(Extension.subjectKeyIdentifier.getId());
        if (ext == null) {
            return null;
        }
        return Hex.toHexString(SubjectKeyIdentifier.getInstance(ASN1OctetString.getInstance(ext).getOctets())
                .getKeyIdentifier());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Nome: ").append(getName()).append('\n');
        sb.append("Emissor: ").append(getNameIssuer()).append('\n');
        sb.append("Número de série: ").append(getSerialNumber()).append('\n');
        sb.append("Válido de ").append(getBeforeDate()).append(" até ").append(getAfterDate()).append('\n');
        if (getCertificateLevel() != null) {
            sb.append("Tipo: ").append(getCertificateLevel()).append('\n');
        }
        if (getEmail() != null) {
            sb.append("E-mail: ").append(getEmail()).append('\n');
        }
        if (hasCertificatePF()) {
            sb.append("CPF: ").append(getICPBRCertificatePF().getCPF()).append('\n');
        }
        if (getCNPJ() != null) {
            sb.append("CNPJ: ").append(getCNPJ()).append('\n');
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- helpers

    private X500Name subject() {
        return X500Name.getInstance(certificate.getSubjectX500Principal().getEncoded());
    }

    private X500Name issuer() {
        return X500Name.getInstance(certificate.getIssuerX500Principal().getEncoded());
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
            GeneralNames names = GeneralNames.getInstance(ASN1OctetString.getInstance(ext).getOctets());
            for (GeneralName gn : names.getNames()) {
                if (gn.getTagNo() != GeneralName.otherName) {
                    continue;
                }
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
            return Hex.toHexString(p.getEncoded());
        } catch (IOException e) {
            return null;
        }
    }
}
