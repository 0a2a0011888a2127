package org.galdanor.signer.core.repository;

import java.io.File;
import java.nio.file.Paths;

/**
 * Settings of the certificate repositories: CRL validation and the CRL cache folder, the online
 * flag and the key store of trusted roots read by
 * {@link org.galdanor.signer.core.ca.manager.CAManager}.
 * <p>
 * The trusted roots key store is named by the system property {@value #PROP_TRUSTED_ROOTS}
 * (PKCS#12 or JKS; its password in {@value #PROP_TRUSTED_ROOTS_PASSWORD}, may be empty), else it
 * is {@code ~/.serpro/trusted-roots.p12} when that file exists.
 */
public class ConfigurationRepo {

    /**
     * Read on every call of getTrustedRootsPath, so setting the property at run time takes effect
     * on the next key store lookup.
     */
    private static final String PROP_TRUSTED_ROOTS = "galdanor.signer.trusted.roots";
    private static final String PROP_TRUSTED_ROOTS_PASSWORD = "galdanor.signer.trusted.roots.password";

    /** Name of the index file kept in the CRL cache folder (URL to file name). */
    private static final String CRL_INDEX_NAME = "crl_index.txt";

    /** The user's default trusted roots key store: {@code ~/.serpro/trusted-roots.p12}. */
    private static final String DEFAULT_TRUSTED_ROOTS = Paths
            .get(System.getProperty("user.home", ""), ".serpro", "trusted-roots.p12").toString();

    /**
     * 30000 ms, that is 30 seconds; fixed, with no setter.
     */
    private static final int CRL_TIME_OUT = 30000;

    /**
     * Created lazily under the class lock in getInstance. The constructor is protected, but
     * getInstance only ever builds this class.
     */
    private static ConfigurationRepo instance;

    private boolean validateLCR = true;
    private boolean online = true;
    private String crlPath;
    private String lpaPath;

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
        return validateLCR;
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

    /**
     * Taken from the desktop's settings; no policy list (LPA) can be fetched here, so the policy
     * documents are read from {@link #getLpaPath()} only.
     */
    public void setOnlineLPA(boolean onlineLPA) {
    }

    /** The CRL cache folder (default: {@code <tmp>/crls}). */
    public String getCrlPath() {
        if (crlPath != null) {
            return crlPath;
        }
        // The default folder is worked out from java.io.tmpdir on each call and is not created
        // here. A crlPath that was set always wins.
        return Paths.get(System.getProperty("java.io.tmpdir"), "crls").toString();
    }

    public void setCrlPath(String crlPath) {
        this.crlPath = crlPath;
    }

    /** The index file of the CRL cache folder. */
    public String getCrlIndex() {
        // Follows getCrlPath, so moving the cache folder moves the index with it.
        return new File(getCrlPath(), CRL_INDEX_NAME).getPath();
    }

    /** Connect and read time-out, in milliseconds, for fetching CRLs and CA certificates. */
    public int getCrlTimeOut() {
        return CRL_TIME_OUT;
    }

    /**
     * The folder of the signature policy documents (LPA) whose hashes go into the
     * signature-policy-identifier ({@link org.galdanor.signer.policy.engine.factory.PolicyFactory}).
     */
    public String getLpaPath() {
        return lpaPath;
    }

    public void setLpaPath(String lpaPath) {
        this.lpaPath = lpaPath;
    }

    /**
     * Path of the key store of trusted root certificates (PKCS#12 or JKS): the system property
     * {@value #PROP_TRUSTED_ROOTS}, else {@link #DEFAULT_TRUSTED_ROOTS} when that file exists, else
     * {@code null} (no trusted root).
     */
    public String getTrustedRootsPath() {
        String prop = System.getProperty(PROP_TRUSTED_ROOTS);
        // A blank property counts as unset and falls through to the default file.
        if (prop != null && !prop.isBlank()) {
            return prop;
        }
        // isFile is checked on each call, so a directory at that path gives null, and a file added
        // later is picked up without a restart.
        return new File(DEFAULT_TRUSTED_ROOTS).isFile() ? DEFAULT_TRUSTED_ROOTS : null;
    }

    /** Password of the trusted roots key store (empty when none was set). */
    public char[] getTrustedRootsPassword() {
        // A new array on every call, so the caller may wipe it after use without affecting later
        // calls.
        return System.getProperty(PROP_TRUSTED_ROOTS_PASSWORD, "").toCharArray();
    }
}
