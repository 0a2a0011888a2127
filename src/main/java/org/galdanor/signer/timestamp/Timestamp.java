package org.galdanor.signer.timestamp;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;

/**
 * Campos de um carimbo do tempo (RFC 3161) mostrados ao usuário: data, número de série e
 * autoridade.
 */
public class Timestamp {

    /** Formato da data exibida: "27-nov-2025 17:38:00:000 BRT", horário de Brasília. */
    private static final String DATE_FORMAT = "dd-MMM-yyyy HH:mm:ss:SSS z";

    private final Date date;
    private final BigInteger serial;
    private final String timeStampAuthorityInfo;

    /**
     * Lê os campos do token.
     *
     * @param token carimbo do tempo
     */
    public Timestamp(TimeStampToken token) {
        TimeStampTokenInfo info = token.getTimeStampInfo();
        this.date = info.getGenTime();
        this.serial = info.getSerialNumber();
        GeneralName tsa = info.getTsa();
        // A directory name is printed as an X.500 DN. Other name kinds, such as a URI, use the
        // name's own toString.
        if (tsa != null && tsa.getTagNo() == GeneralName.directoryName) {
            this.timeStampAuthorityInfo = X500Name.getInstance(tsa.getName()).toString();
        } else if (tsa != null) {
            this.timeStampAuthorityInfo = tsa.getName().toString();
        } else {
            // With no TSA name in the token, falls back to the issuer from the signer identifier.
            // That issuer is null when the signer is identified by key id only.
            this.timeStampAuthorityInfo = token.getSID().getIssuer() != null ? token.getSID().getIssuer().toString() : null;
        }
    }

    /**
     * @return data do carimbo no formato {@link #DATE_FORMAT}, horário de Brasília
     */
    public String getTimeStamp() {
        if (date == null) {
            return null;
        }
        // SimpleDateFormat is not thread-safe, so each call makes its own. pt-BR gives the
        // Portuguese month abbreviations, and the zone sets the printed zone name.
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, new Locale("pt", "BR"));
        format.setTimeZone(TimeZone.getTimeZone("America/Sao_Paulo"));
        return format.format(date);
    }

    public Date getDate() {
        return date;
    }

    public String getSerialNumber() {
        // Decimal digits of the serial number.
        return serial == null ? null : serial.toString();
    }

    public String getTimeStampAuthorityInfo() {
        return timeStampAuthorityInfo;
    }
}
