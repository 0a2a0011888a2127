package org.galdanor.signer.core.extension;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The ICP-Brasil otherName fields (OIDs 2.16.76.1.3.x) of a certificate's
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
    /** Equipment or application: the company's name. */
    public static final String OID_CORPORATE_NAME = "2.16.76.1.3.8";

    private final Map<String, String> values;

    public ICPBrasilOtherNames(Map<String, String> values) {
        // Copied and then wrapped, so later changes to the caller's map do not show here and
        // callers cannot change this one. The given map's iteration order is kept.
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public boolean has(String oid) {
        return values.containsKey(oid);
    }

    /**
     * A fixed-width part of a field, trimmed; {@code null} when the field is absent, too short,
     * or the part is blank or only zeros (ICP-Brasil fills absent numbers with zeros).
     */
    public String part(String oid, int begin, int end) {
        String v = values.get(oid);
        // A length at or below begin also covers an empty value, so an empty field reads as absent
        // rather than as an empty part.
        if (v == null || v.length() <= begin) {
            return null;
        }
        // A negative end, or one past the value's length, means "to the end". For example, with a
        // 12-char value, begin 8 and end 19 give chars 8 to 11. An end below begin throws
        // StringIndexOutOfBoundsException.
        String p = (end < 0 || end > v.length()) ? v.substring(begin) : v.substring(begin, end);
        p = p.trim();
        // "000" gives null, but "0012" is returned as "0012" because leading zeros are not
        // stripped.
        if (p.isEmpty() || p.matches("0+")) {
            return null;
        }
        return p;
    }
}
