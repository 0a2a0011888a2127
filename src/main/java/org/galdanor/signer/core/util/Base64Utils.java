package org.galdanor.signer.core.util;

import java.util.Base64;

/**
 * Base64 (RFC 4648, standard alphabet) encoding and decoding.
 */
public final class Base64Utils {

    private Base64Utils() {
    }

    /** Encodes to one line of Base64, with padding. */
    public static String base64Encode(byte[] data) {
        if (data == null) {
            return null;
        }
        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * Decodes Base64; line breaks and other white space are ignored, the URL-safe alphabet and
     * missing padding are accepted.
     *
     * @throws IllegalArgumentException if the text is not Base64
     */
    public static byte[] base64Decode(String data) {
        if (data == null) {
            return null;
        }
        // Removes every white space character, so text wrapped over many lines decodes.
        String clean = data.replaceAll("\\s", "");
        // URL-safe text is mapped to the standard alphabet first; text mixing both alphabets is
        // accepted too.
        if (clean.indexOf('-') >= 0 || clean.indexOf('_') >= 0) {
            clean = clean.replace('-', '+').replace('_', '/');
        }
        // Padding is restored from the length: 6 characters (rem 2) get "==" and 7 (rem 3) get
        // "=". A remainder of 1 is left for the decoder to reject.
        int rem = clean.length() % 4;
        if (rem == 2) {
            clean += "==";
        } else if (rem == 3) {
            clean += "=";
        }
        return Base64.getDecoder().decode(clean);
    }
}
