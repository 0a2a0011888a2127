package org.galdanor.signer.core.extension;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The ICP-Brasil otherName fields (OIDs 2.16.76.1.3.x and 2.16.76.1.4.x) of a certificate's
 * subject alternative names, as text, and the fixed-width layouts they use.
 */
public class ICPBrasilOtherNames {

    /** PF: birth date (8, ddMMyyyy), CPF (11), NIS (11), RG (15), RG issuer and UF (the rest). */
    public static final String OID_PF_DATA = "2.16.76.1.3.1";
    /** PJ and equipment: name of the person responsible. */
    public static final String OID_RESPONSIBLE_NAME = "2.16.76.1.3.2";
    /** PJ and equipment: CNPJ (14). */
    public static final String OID_CNPJ = "2.16.76.1.3.3";
    /** PJ and equipment: the responsible's birth date, CPF, NIS, RG, RG issuer (as in 3.1). */
    public static final String OID_RESPONSIBLE_DATA = "2.16.76.1.3.4";
    /** PF: voter's title (12), zone (3), section (4), city and UF (the rest). */
    public static final String OID_PF_ELECTORAL = "2.16.76.1.3.5";
    /** PF: CEI (12). */
    public static final String OID_PF_CEI = "2.16.76.1.3.6";
    /** PJ: CEI (12). */
    public static final String OID_PJ_CEI = "2.16.76.1.3.7";
    /** Equipment or application: the company's name. */
    public static final String OID_CORPORATE_NAME = "2.16.76.1.3.8";
    /** PF: RIC (11). */
    public static final String OID_PF_RIC = "2.16.76.1.3.9";
    /** PF: OAB registration number and section. */
    public static final String OID_OAB = "2.16.76.1.4.2.1.1";

    private final Map<String, String> values;

    public ICPBrasilOtherNames(Map<String, String> values) {
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    /** Every otherName of the certificate, OID to text. */
    public Map<String, String> getAll() {
        return values;
    }

    public boolean has(String oid) {
        return values.containsKey(oid);
    }

    public String get(String oid) {
        return values.get(oid);
    }

    /**
     * A fixed-width part of a field, trimmed; {@code null} when the field is absent, too short,
     * or the part is blank or only zeros (ICP-Brasil fills absent numbers with zeros).
     */
    public String part(String oid, int begin, int end) {
        String v = values.get(oid);
        if (v == null || v.length() <= begin) {
            return null;
        }
        String p = (end < 0 || end > v.length()) ? v.substring(begin) : v.substring(begin, end);
        p = p.trim();
        if (p.isEmpty() || p.matches("0+")) {
            return null;
        }
        return p;
    }

    /** A ddMMyyyy date inside a field, or {@code null}. */
    public Date date(String oid, int begin, int end) {
        String p = part(oid, begin, end);
        if (p == null) {
            return null;
        }
        SimpleDateFormat f = new SimpleDateFormat("ddMMyyyy");
        f.setLenient(false);
        try {
            return f.parse(p);
        } catch (ParseException e) {
            return null;
        }
    }
}
