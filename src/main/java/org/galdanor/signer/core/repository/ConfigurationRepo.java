package org.galdanor.signer.core.repository;

import java.io.File;
import java.nio.file.Paths;

/**
 * Settings of the certificate repositories: CRL validation and the CRL cache folder, the online
 * flags, the policy list (LPA) folder and the key store of trusted roots read by
 * {@link org.galdanor.signer.core.ca.manager.CAManager}.
 * <p>
 * Each value has a system property fallback, read when the setter was never called:
 * <ul>
 * <li>{@value #PROP_TRUSTED_ROOTS} (path of the trusted roots key store, PKCS#12 or JKS),
 * {@value #PROP_TRUSTED_ROOTS_PASSWORD} (its password, may be empty);</li>
 * <li>{@value #PROP_CRL_PATH} (CRL cache folder), {@value #PROP_LPA_PATH} (LPA folder);</li>
 * <li>{@value #PROP_VALIDATE_LCR} ({@code true}/{@code false}).</li>
 * </ul>
 */
public class ConfigurationRepo {

    public static final String PROP_TRUSTED_ROOTS = "galdanor.signer.trusted.roots";
    public static final String PROP_TRUSTED_ROOTS_PASSWORD = "galdanor.signer.trusted.roots.password";
    public static final String PROP_CRL_PATH = "galdanor.signer.crl.path";
    public static final String PROP_LPA_PATH = "galdanor.signer.lpa.path";
    public static final String PROP_VALIDATE_LCR = "galdanor.signer.crl.validate";

    /** Name of the index file kept in the CRL cache folder (URL to file name). */
    public static final String CRL_INDEX_NAME = "crl_index.txt";

    private static ConfigurationRepo instance;

    private Boolean validateLCR;
    private boolean online = true;
    private boolean onlineLPA = true;
    private String crlPath;
    private String crlIndex;
    private String lpaPath;
    private String trustedRootsPath;
    private char[] trustedRootsPassword;
    private int crlTimeOut = 30000;

    protected ConfigurationRepo() {
    }

    public static synchronized ConfigurationRepo getInstance() {
        if (instance == null) {
            instance = new ConfigurationRepo();
        }
        return instance;
    }

    /** Whether the CRLs of the chain are checked (default on). */
    public boolean isValidateLCR() {
        if (validateLCR != null) {
            return validateLCR;
        }
        return Boolean.parseBoolean(System.getProperty(PROP_VALIDATE_LCR, "true"));
    }

    public void setValidateLCR(boolean validateLCR) {
        this.validateLCR = validateLCR;
    }

    /**
     * Online: a CRL in the cache folder is used only while it is current (its nextUpdate is not
     * past), else it is fetched again. Offline: a CRL in the cache folder is used whatever its
     * dates; it is fetched only when the folder has none.
     */
    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isOnlineLPA() {
        return onlineLPA;
    }

    public void setOnlineLPA(boolean onlineLPA) {
        this.onlineLPA = onlineLPA;
    }

    /** The CRL cache folder (default: {@code <tmp>/crls}). */
    public String getCrlPath() {
        if (crlPath != null) {
            return crlPath;
        }
        String prop = System.getProperty(PROP_CRL_PATH);
        if (prop != null && !prop.isBlank()) {
            return prop;
        }
        return Paths.get(System.getProperty("java.io.tmpdir"), "crls").toString();
    }

    public void setCrlPath(String crlPath) {
        this.crlPath = crlPath;
    }

    /** The index file of the CRL cache folder. */
    public String getCrlIndex() {
        if (crlIndex != null) {
            return crlIndex;
        }
        return new File(getCrlPath(), CRL_INDEX_NAME).getPath();
    }

    public void setCrlIndex(String crlIndex) {
        this.crlIndex = crlIndex;
    }

    /** Connect and read time-out, in milliseconds, for fetching CRLs and CA certificates. */
    public int getCrlTimeOut() {
        return crlTimeOut;
    }

    public void setCrlTimeOut(int crlTimeOut) {
        this.crlTimeOut = crlTimeOut;
    }

    /** The folder of the signature policy lists (LPA). */
    public String getLpaPath() {
        if (lpaPath != null) {
            return lpaPath;
        }
        String prop = System.getProperty(PROP_LPA_PATH);
        if (prop != null && !prop.isBlank()) {
            return prop;
        }
        return Paths.get(System.getProperty("java.io.tmpdir"), "lpas").toString();
    }

    public void setLpaPath(String lpaPath) {
        this.lpaPath = lpaPath;
    }

    /** The user's default trusted roots key store: {@code ~/.serpro/trusted-roots.p12}. */
    public static final String DEFAULT_TRUSTED_ROOTS = Paths
            .get(System.getProperty("user.home", ""), ".serpro", "trusted-roots.p12").toString();

    /**
     * Path of the key store of trusted root certificates (PKCS#12 or JKS): the value set, else
     * the system property {@value #PROP_TRUSTED_ROOTS}, else {@link #DEFAULT_TRUSTED_ROOTS} when
     * that file exists, else {@code null} (no trusted root).
     */
    public String getTrustedRootsPath() {
        if (trustedRootsPath != null) {
            return trustedRootsPath;
        }
        String prop = System.getProperty(PROP_TRUSTED_ROOTS);
        if (prop != null && !prop.isBlank()) {
            return prop;
        }
        return new File(DEFAULT_TRUSTED_ROOTS).isFile() ? DEFAULT_TRUSTED_ROOTS : null;
    }

    /**
     * Sets the trusted roots key store. {@link org.galdanor.signer.core.ca.manager.CAManager}
     * reads it again when this path changes.
     */
    public void setTrustedRootsPath(String trustedRootsPath) {
        this.trustedRootsPath = trustedRootsPath;
    }

    /** Password of the trusted roots key store (empty when none was set). */
    public char[] getTrustedRootsPassword() {
        if (trustedRootsPassword != null) {
            return trustedRootsPassword.clone();
        }
        return System.getProperty(PROP_TRUSTED_ROOTS_PASSWORD, "").toCharArray();
    }

    public void setTrustedRootsPassword(char[] trustedRootsPassword) {
        this.trustedRootsPassword = trustedRootsPassword == null ? null : trustedRootsPassword.clone();
    }
}
