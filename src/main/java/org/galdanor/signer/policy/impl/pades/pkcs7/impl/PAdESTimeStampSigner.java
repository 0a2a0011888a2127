package org.galdanor.signer.policy.impl.pades.pkcs7.impl;

import java.util.List;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.galdanor.signer.policy.impl.cades.SignatureInformations;
import org.galdanor.signer.policy.impl.cades.pkcs7.impl.CAdESChecker;
import org.galdanor.signer.policy.impl.pades.pkcs7.PKCS7TimeStampSigner;
import org.galdanor.signer.timestamp.TimeStampVerifier;
import org.galdanor.signer.timestamp.Timestamp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Confere o carimbo do tempo de uma assinatura de PDF: o /Contents pode ser um carimbo de
 * documento (token RFC 3161) ou uma assinatura CMS com o carimbo da assinatura. Devolve null
 * quando não há carimbo válido, de uma ACT confiável, sobre os bytes informados.
 */
public class PAdESTimeStampSigner implements PKCS7TimeStampSigner {

    private static final Logger logger = LoggerFactory.getLogger(PAdESTimeStampSigner.class);

    /**
     * @param contentFile   o /Contents da assinatura ou os bytes do ByteRange (a ordem dos dois é
     *                      reconhecida)
     * @param timeStampByte o outro dos dois
     * @return o carimbo, ou null se não há carimbo válido
     */
    @Override
    public Timestamp checkTimeStampPDFWithContent(byte[] contentFile, byte[] timeStampByte) {
        byte[] cms = isSignedData(contentFile) ? contentFile : timeStampByte;
        byte[] content = cms == contentFile ? timeStampByte : contentFile;
        if (!isSignedData(cms)) {
            return null;
        }
        try {
            if (isToken(cms)) {
                byte[] token = trim(cms);
                return CAdESChecker.requireTrustedAuthority(token, TimeStampVerifier.verifyContent(token, content));
            }
            List<SignatureInformations> infos = new PAdESChecker().checkDetachedSignature(content, cms);
            for (SignatureInformations info : infos) {
                boolean timeStampError = info.getValidatorErrors().stream().anyMatch(e -> e.startsWith("Carimbo do tempo"));
                boolean untrustedAuthority = info.getValidatorWarnins().stream().anyMatch(w -> w.contains("Autoridade de Carimbo do Tempo"));
                if (!info.isInvalidSignature() && !timeStampError && !untrustedAuthority && info.getTimeStampSigner() != null) {
                    return info.getTimeStampSigner();
                }
            }
        } catch (RuntimeException e) {
            logger.warn("Carimbo do tempo do PDF não confere: {}", e.getMessage());
        }
        return null;
    }

    /**
     * @param hash          resumo dos bytes do ByteRange
     * @param timeStampByte carimbo do tempo de documento
     * @return o carimbo, ou null se não confere
     */
    @Override
    public Timestamp checkTimeStampPDFWithHash(byte[] hash, byte[] timeStampByte) {
        try {
            byte[] token = trim(timeStampByte);
            return CAdESChecker.requireTrustedAuthority(token, TimeStampVerifier.verifyHash(token, hash));
        } catch (RuntimeException e) {
            logger.warn("Carimbo do tempo do PDF não confere: {}", e.getMessage());
            return null;
        }
    }

    private static ContentInfo read(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        try (ASN1InputStream in = new ASN1InputStream(data)) {
            ASN1Primitive obj = in.readObject();
            ContentInfo ci = ContentInfo.getInstance(obj);
            return PKCSObjectIdentifiers.signedData.equals(ci.getContentType()) ? ci : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean isSignedData(byte[] data) {
        return read(data) != null;
    }

    private static boolean isToken(byte[] data) {
        ContentInfo ci = read(data);
        return ci != null && PKCSObjectIdentifiers.id_ct_TSTInfo
                .equals(SignedData.getInstance(ci.getContent()).getEncapContentInfo().getContentType());
    }

    /** O /Contents do PDF vem com zeros depois da estrutura DER. */
    private static byte[] trim(byte[] data) {
        try {
            return read(data).getEncoded("DER");
        } catch (Exception e) {
            return data;
        }
    }
}
