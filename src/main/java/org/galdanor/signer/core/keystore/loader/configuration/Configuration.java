package org.galdanor.signer.core.keystore.loader.configuration;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings of the key store loaders: the named PKCS#11 drivers (token maker modules) and whether
 * the Windows store (MSCAPI) is used on Windows.
 * <p>
 * The defaults are the usual module paths of the token makers on this operating system, kept
 * only where the file exists on the machine. {@link #addDriver(String, String)} adds one (the
 * desktop program replaces the list with the {@code user.driver.file.path} setting).
 */
public class Configuration {

    private static final Logger logger = LoggerFactory.getLogger(Configuration.class);

    /** Name and module path of the usual Linux PKCS#11 modules of token and smart card makers. */
    private static final String[][] LINUX_DRIVERS = {
            { "SafeSign", "/usr/lib/libaetpkss.so" },
            { "SafeSign3", "/usr/lib/libaetpkss.so.3" },
            { "SafeSignLocal", "/usr/local/lib/libaetpkss.so" },
            { "SafeNetiKey", "/usr/lib/libeTPkcs11.so" },
            { "SafeNetiKeyLocal", "/usr/local/lib/libeTPkcs11.so" },
            { "SafeNetIDPrime", "/usr/lib/libIDPrimePKCS11.so" },
            { "SafeNetIDPrimeX64", "/usr/lib/x64-athena/libASEP11.so" },
            { "GemaltoClassic", "/usr/lib/pkcs11/libgclib.so" },
            { "GemaltoClassicLib", "/usr/lib/libgclib.so" },
            { "ePass2003", "/usr/lib/libcastle.so.1.0.0" },
            { "ePass2003Local", "/usr/local/lib/libcastle.so.1.0.0" },
            { "ePass3000", "/usr/lib/libepsng_p11.so" },
            { "ePass3000Local", "/usr/local/lib/libepsng_p11.so.1" },
            { "WatchData", "/usr/lib/watchdata/ICP/lib/libwdpkcs_icp.so" },
            { "WatchDataLib", "/usr/lib/libwdpkcs_icp.so" },
            { "CertisignCNS", "/usr/lib/libcvP11.so" },
            { "Bit4id", "/usr/lib/libbit4ipki.so" },
            { "Bit4idLocal", "/usr/local/lib/libbit4ipki.so" },
            { "Oberthur", "/usr/lib/libOcsCryptoki.so" },
            { "NeoID", "/usr/lib/libneoidp11.so" },
            { "Pronova", "/usr/lib/libgpkcs11.so.2" },
            { "Valid", "/usr/lib/libDXSafePKCS11.so" },
            { "OpenSC", "/usr/lib/x86_64-linux-gnu/opensc-pkcs11.so" },
            { "OpenSCLib", "/usr/lib/opensc-pkcs11.so" },
            { "OpenSCPkcs11", "/usr/lib/x86_64-linux-gnu/pkcs11/opensc-pkcs11.so" } };

    private static final String[][] MAC_DRIVERS = {
            { "SafeSign", "/usr/local/lib/libaetpkss.dylib" },
            { "SafeNetiKey", "/usr/local/lib/libeTPkcs11.dylib" },
            { "SafeNetIDPrime", "/usr/local/lib/libIDPrimePKCS11.dylib" },
            { "ePass2003", "/usr/local/lib/libcastle.1.0.0.dylib" },
            { "OpenSC", "/Library/OpenSC/lib/opensc-pkcs11.so" } };

    private static final String[][] WINDOWS_DRIVERS = {
            { "SafeSign", "C:/Windows/System32/aetpkss1.dll" },
            { "SafeNetiKey", "C:/Windows/System32/eTPKCS11.dll" },
            { "SafeNetIDPrime", "C:/Windows/System32/IDPrimePKCS11.dll" },
            { "GemaltoClassic", "C:/Program Files/Gemalto/Classic Client/BIN/gclib.dll" },
            { "ePass2003", "C:/Windows/System32/eps2003csp11.dll" },
            { "ePass3000", "C:/Windows/System32/ngp11v211.dll" },
            { "WatchData", "C:/Windows/System32/WDPKCS.dll" },
            { "Oberthur", "C:/Windows/System32/OcsCryptoki.dll" },
            { "OpenSC", "C:/Windows/System32/opensc-pkcs11.dll" } };

    /**
     * Made on first use by getInstance, under the class lock. There is one per program.
     */
    private static Configuration instance;

    /**
     * The insertion order here is the order in which DriverKeyStoreLoader tries the modules.
     */
    private final Map<String, String> drivers = new LinkedHashMap<>();
    private boolean mscapiOn;

    protected Configuration() {
        // MSCAPI is on by default only on Windows. The driver list is filled at once from the
        // module files that exist.
        mscapiOn = isWindows();
        doConfiguration();
    }

    /**
     * Synchronized so that two first callers do not make two instances.
     */
    public static synchronized Configuration getInstance() {
        if (instance == null) {
            instance = new Configuration();
        }
        return instance;
    }

    /**
     * Adds to the driver list the usual modules of this operating system that exist on the
     * machine (the ones already named stay).
     */
    public synchronized void doConfiguration() {
        // Lowercased first, so "indows" matches "Windows" in any case. Anything neither Windows
        // nor Mac, including an empty os.name, gets the Linux list.
        String so = getSO().toLowerCase();
        String[][] known;
        if (so.contains("indows")) {
            known = WINDOWS_DRIVERS;
        } else if (so.contains("mac")) {
            known = MAC_DRIVERS;
        } else {
            known = LINUX_DRIVERS;
        }
        for (String[] driver : known) {
            // A path already in the map under another name is not added twice. A name already used
            // keeps its path, so drivers added by addDriver win over the defaults. Running this
            // again adds only newly present files.
            if (new File(driver[1]).isFile() && !drivers.containsValue(driver[1])) {
                drivers.putIfAbsent(driver[0], driver[1]);
            }
        }
        logger.debug("PKCS#11 drivers: {}", drivers);
    }

    /**
     * The named drivers, name to module path. This is the live map: callers may remove from it.
     */
    public Map<String, String> getDrivers() {
        // This is neither a copy nor guarded by the lock. Iterate over a copy, as
        // DriverKeyStoreLoader does.
        return drivers;
    }

    /** Adds (or replaces) a named driver. */
    public synchronized void addDriver(String name, String fileName) {
        // The path is not checked for existence here. DriverKeyStoreLoader skips paths that are
        // not files.
        if (name == null || fileName == null) {
            throw new IllegalArgumentException("driver name and file are required");
        }
        // The same name replaces the path. The same path under a second name is allowed here,
        // unlike in doConfiguration.
        drivers.put(name, fileName);
    }

    /** The operating system's name ({@code os.name}). */
    public String getSO() {
        // Empty when the property is unset, which then counts as Linux.
        return System.getProperty("os.name", "");
    }

    public boolean isMSCAPI_ON() {
        return mscapiOn;
    }

    /** Whether the Windows certificate store is used (only has an effect on Windows). */
    public void setMSCAPI_ON(boolean on) {
        // KeyStoreLoaderFactory reads this on each call, so a change applies to the next loader
        // made.
        this.mscapiOn = on;
    }

    private boolean isWindows() {
        return getSO().toLowerCase().contains("indows");
    }
}
