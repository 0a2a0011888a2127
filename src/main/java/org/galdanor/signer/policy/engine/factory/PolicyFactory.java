package org.galdanor.signer.policy.engine.factory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.galdanor.signer.core.repository.ConfigurationRepo;
import org.galdanor.signer.policy.engine.asn1.SignaturePolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Políticas de assinatura digital da ICP-Brasil (DOC-ICP-15.03) conhecidas pelo assinador: o OID
 * de cada uma, onde é publicada e os atributos que exige.
 */
public class PolicyFactory {

    private static final Logger logger = LoggerFactory.getLogger(PolicyFactory.class);

    /** Onde ficam as políticas publicadas. */
    private static final String POLICY_BASE_URI = "http://politicas.icpbrasil.gov.br/";

    /** Algoritmo de hash usado para o hash da política. */
    private static final ASN1ObjectIdentifier POLICY_HASH_ALGORITHM = NISTObjectIdentifiers.id_sha256;

    /** Formato de assinatura ao qual a política se aplica. */
    public enum Format {
        CADES, PADES, XADES
    }

    /** Nível da política: cada um exige os atributos não assinados do anterior e mais alguns. */
    public enum Level {
        /** Referência básica. */
        RB,
        /** Referência de tempo: carimbo do tempo da assinatura. */
        RT(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken),
        /** Referências para validação: carimbo, referências de certificados e de LCR. */
        RV(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, PKCSObjectIdentifiers.id_aa_ets_certificateRefs,
                PKCSObjectIdentifiers.id_aa_ets_revocationRefs),
        /** Referências completas: as referências e também os valores de certificados e LCR. */
        RC(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, PKCSObjectIdentifiers.id_aa_ets_certificateRefs,
                PKCSObjectIdentifiers.id_aa_ets_revocationRefs, PKCSObjectIdentifiers.id_aa_ets_certValues,
                PKCSObjectIdentifiers.id_aa_ets_revocationValues, PKCSObjectIdentifiers.id_aa_ets_escTimeStamp),
        /** Referências para arquivamento: tudo de RC e o carimbo de arquivamento. */
        RA(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, PKCSObjectIdentifiers.id_aa_ets_certificateRefs,
                PKCSObjectIdentifiers.id_aa_ets_revocationRefs, PKCSObjectIdentifiers.id_aa_ets_certValues,
                PKCSObjectIdentifiers.id_aa_ets_revocationValues, PKCSObjectIdentifiers.id_aa_ets_escTimeStamp,
                PKCSObjectIdentifiers.id_aa.branch("48"));

        private final List<ASN1ObjectIdentifier> unsignedAttributes;

        /**
         * Each level lists its unsigned attributes in full rather than inheriting them. RB passes
         * none and gets an empty list. List.of makes the list unmodifiable and rejects null. RA's
         * last entry is the same OID as ID_AA_ETS_ARCHIVE_TIMESTAMP_V2.
         */
        Level(ASN1ObjectIdentifier... unsigned) {
            this.unsignedAttributes = List.of(unsigned);
        }

        public List<ASN1ObjectIdentifier> getUnsignedAttributes() {
            return unsignedAttributes;
        }
    }

    /** OID do atributo archive-time-stamp v2 (id-aa-ets-archiveTimestampV2). */
    public static final ASN1ObjectIdentifier ID_AA_ETS_ARCHIVE_TIMESTAMP_V2 = PKCSObjectIdentifiers.id_aa.branch("48");

    /**
     * Políticas de assinatura ICP-Brasil.
     */
    public enum Policies {
        /**
         * The OID is the key fromOid looks up and must be unique across constants. The file name
         * is used both for the published URI and for the document looked up in the LPA folder.
         */
        AD_RB_CADES_2_4("2.16.76.1.7.1.1.2.4", "PA_AD_RB_v2_4.der", Format.CADES, Level.RB),
        AD_RT_CADES_2_4("2.16.76.1.7.1.2.2.4", "PA_AD_RT_v2_4.der", Format.CADES, Level.RT),
        AD_RV_CADES_2_4("2.16.76.1.7.1.3.2.4", "PA_AD_RV_v2_4.der", Format.CADES, Level.RV),
        AD_RC_CADES_2_4("2.16.76.1.7.1.4.2.4", "PA_AD_RC_v2_4.der", Format.CADES, Level.RC),
        AD_RA_CADES_2_5("2.16.76.1.7.1.5.2.5", "PA_AD_RA_v2_5.der", Format.CADES, Level.RA),
        AD_RB_XADES_2_5("2.16.76.1.7.1.6.2.5", "PA_AD_RB_v2_5.xml", Format.XADES, Level.RB),
        AD_RT_XADES_2_5("2.16.76.1.7.1.7.2.5", "PA_AD_RT_v2_5.xml", Format.XADES, Level.RT),
        AD_RV_XADES_2_5("2.16.76.1.7.1.8.2.5", "PA_AD_RV_v2_5.xml", Format.XADES, Level.RV),
        AD_RC_XADES_2_5("2.16.76.1.7.1.9.2.5", "PA_AD_RC_v2_5.xml", Format.XADES, Level.RC),
        AD_RA_XADES_2_5("2.16.76.1.7.1.10.2.5", "PA_AD_RA_v2_5.xml", Format.XADES, Level.RA),
        AD_RB_PADES_1_3("2.16.76.1.7.1.11.1.3", "PA_PAdES_AD_RB_v1_3.der", Format.PADES, Level.RB),
        AD_RT_PADES_1_3("2.16.76.1.7.1.12.1.3", "PA_PAdES_AD_RT_v1_3.der", Format.PADES, Level.RT),
        AD_RC_PADES_1_4("2.16.76.1.7.1.14.1.4", "PA_PAdES_AD_RC_v1_4.der", Format.PADES, Level.RC),
        AD_RA_PADES_1_4("2.16.76.1.7.1.15.1.4", "PA_PAdES_AD_RA_v1_4.der", Format.PADES, Level.RA);

        private final String oid;
        private final String fileName;
        private final Format format;
        private final Level level;

        Policies(String oid, String fileName, Format format, Level level) {
            this.oid = oid;
            this.fileName = fileName;
            this.format = format;
            this.level = level;
        }

        /** @return OID da política na ICP-Brasil */
        public String getOid() {
            return oid;
        }

        /** @return URI onde a política é publicada */
        public String getUrl() {
            // Example: AD_RB_CADES_2_4 gives POLICY_BASE_URI followed by "PA_AD_RB_v2_4.der".
            return POLICY_BASE_URI + fileName;
        }

        public String getFileName() {
            return fileName;
        }

        public Format getFormat() {
            return format;
        }

        public Level getLevel() {
            return level;
        }

        /**
         * Atributos assinados exigidos numa assinatura CMS com esta política: content-type,
         * message-digest, signing-certificate-v2, signature-policy-identifier e, em CAdES,
         * signing-time (em PAdES a data vai no dicionário de assinatura).
         */
        public List<ASN1ObjectIdentifier> getSignedAttributes() {
            // PAdES leaves out signing-time. Every other format gets the second list, with
            // signing-time placed before the policy identifier.
            if (format == Format.PADES) {
                return List.of(PKCSObjectIdentifiers.pkcs_9_at_contentType, PKCSObjectIdentifiers.pkcs_9_at_messageDigest,
                        PKCSObjectIdentifiers.id_aa_signingCertificateV2, PKCSObjectIdentifiers.id_aa_ets_sigPolicyId);
            }
            return List.of(PKCSObjectIdentifiers.pkcs_9_at_contentType, PKCSObjectIdentifiers.pkcs_9_at_messageDigest,
                    PKCSObjectIdentifiers.id_aa_signingCertificateV2, PKCSObjectIdentifiers.pkcs_9_at_signingTime,
                    PKCSObjectIdentifiers.id_aa_ets_sigPolicyId);
        }

        /** Atributos não assinados exigidos pelo nível da política. */
        public List<ASN1ObjectIdentifier> getUnsignedAttributes() {
            // Comes from the Level, so policies of the same level return the same list instance.
            return level.getUnsignedAttributes();
        }

        /**
         * @param oid OID da política, com ou sem o prefixo "urn:oid:"
         * @return a política com este OID, ou null
         */
        public static Policies fromOid(String oid) {
            if (oid == null) {
                return null;
            }
            // "urn:oid:" is 8 characters long. For example, "urn:oid:2.16.76.1.7.1.1.2.4" and
            // "2.16.76.1.7.1.1.2.4" both give AD_RB_CADES_2_4. Nothing is trimmed, so surrounding
            // spaces give null.
            String id = oid.startsWith("urn:oid:") ? oid.substring(8) : oid;
            // Linear scan over the constants; an unknown OID returns null rather than throwing.
            for (Policies p : values()) {
                if (p.oid.equals(id)) {
                    return p;
                }
            }
            return null;
        }
    }

    private static final PolicyFactory INSTANCE = new PolicyFactory();

    /**
     * The synchronized wrapper runs computeIfAbsent under its lock, so each policy's hash is
     * computed once even with concurrent callers.
     */
    private final Map<Policies, SignaturePolicy> cache = Collections.synchronizedMap(new EnumMap<>(Policies.class));

    private PolicyFactory() {
    }

    public static PolicyFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Dados da política para o atributo signature-policy-identifier. O hash da política é o SHA-256
     * do documento da política quando este está na pasta das LPAs ({@link ConfigurationRepo#getLpaPath()});
     * sem o documento, é o SHA-256 do OID e da URI da política.
     *
     * @param policy política
     * @return OID, URI, algoritmo e hash da política
     */
    public SignaturePolicy loadPolicy(Policies policy) {
        // The first result is kept for the life of the process. Setting or changing the LPA folder
        // afterwards does not change a policy already loaded, including one hashed by the
        // fallback.
        return cache.computeIfAbsent(policy, p -> new SignaturePolicy(p.getOid(), POLICY_HASH_ALGORITHM.getId(),
                computePolicyHash(p), p.getUrl()));
    }

    private static byte[] computePolicyHash(Policies policy) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            String lpaPath = ConfigurationRepo.getInstance().getLpaPath();
            // With no LPA folder set, the fallback hash is used.
            Path document = lpaPath == null ? null : Paths.get(lpaPath, policy.getFileName());
            try {
                // isRegularFile is false both for a missing path and for a folder, and either case
                // falls back.
                if (document != null && Files.isRegularFile(document)) {
                    return md.digest(Files.readAllBytes(document));
                }
            } catch (IOException e) {
                // A read error is logged and falls through to the fallback. md was never fed, so
                // it starts clean.
                logger.warn("Erro ao ler o documento da política {}: {}", policy, e.getMessage());
            }
            logger.debug("Documento da política {} ausente; hash calculado sobre OID e URI", policy);
            // Fallback: the UTF-8 bytes of the OID, one space, then the URI from getUrl, hashed
            // with the same SHA-256 digest.
            return md.digest((policy.getOid() + " " + policy.getUrl()).getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is required of every Java platform, so this is reached only on a broken
            // runtime.
            throw new IllegalStateException(e);
        }
    }
}
