package org.galdanor.signer.timestamp;

import java.io.IOException;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;
import org.bouncycastle.util.encoders.Hex;

/**
 * Campos de um carimbo do tempo (RFC 3161): data, número de série, política, autoridade,
 * algoritmo de hash, resumo carimbado e o token codificado.
 */
public class Timestamp {

    /** Formato da data exibida: "27-nov-2025 17:38:00:000 BRT", horário de Brasília. */
    public static final String DATE_FORMAT = "dd-MMM-yyyy HH:mm:ss:SSS z";

    private Date date;
    private BigInteger serial;
    private String policy;
    private String timeStampAuthorityInfo;
    private String hashAlgorithm;
    private byte[] messageImprint;
    private byte[] encoded;
    private BigInteger nonce;

    public Timestamp() {
    }

    /**
     * Lê os campos do token.
     *
     * @param token carimbo do tempo
     */
    public Timestamp(TimeStampToken token) {
        TimeStampTokenInfo info = token.getTimeStampInfo();
        this.date = info.getGenTime();
        this.serial = info.getSerialNumber();
        this.policy = info.getPolicy().getId();
        this.hashAlgorithm = info.getMessageImprintAlgOID().getId();
        this.messageImprint = info.getMessageImprintDigest();
        this.nonce = info.getNonce();
        GeneralName tsa = info.getTsa();
        if (tsa != null && tsa.getTagNo() == GeneralName.directoryName) {
            this.timeStampAuthorityInfo = X500Name.getInstance(tsa.getName()).toString();
        } else if (tsa != null) {
            this.timeStampAuthorityInfo = tsa.getName().toString();
        } else {
            this.timeStampAuthorityInfo = token.getSID().getIssuer() != null ? token.getSID().getIssuer().toString() : null;
        }
        try {
            this.encoded = token.getEncoded();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return data do carimbo no formato {@link #DATE_FORMAT}, horário de Brasília
     */
    public String getTimeStamp() {
        if (date == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, new Locale("pt", "BR"));
        format.setTimeZone(TimeZone.getTimeZone("America/Sao_Paulo"));
        return format.format(date);
    }

    public Date getDate() {
        return date;
    }

    public String getSerialNumber() {
        return serial == null ? null : serial.toString();
    }

    public String getPolicy() {
        return policy;
    }

    public String getTimeStampAuthorityInfo() {
        return timeStampAuthorityInfo;
    }

    public String getHashAlgorithm() {
        return hashAlgorithm;
    }

    public byte[] getMessageImprint() {
        return messageImprint;
    }

    public BigInteger getNonce() {
        return nonce;
    }

    /**
     * @return o token (ContentInfo SignedData) codificado em DER
     */
    public byte[] getEncoded() {
        return encoded;
    }

    @Override
    public String toString() {
        return "Timestamp[" + getTimeStamp() + ", serial=" + getSerialNumber() + ", tsa=" + timeStampAuthorityInfo
                + ", policy=" + policy + ", imprint=" + (messageImprint == null ? null : Hex.toHexString(messageImprint))
                + "]";
    }
}
