package org.galdanor.signer.core.keystore.loader.factory;

import java.io.File;
import java.io.InputStream;

import org.galdanor.signer.core.keystore.loader.KeyStoreLoader;
import org.galdanor.signer.core.keystore.loader.configuration.Configuration;
import org.galdanor.signer.core.keystore.loader.implementation.DriverKeyStoreLoader;
import org.galdanor.signer.core.keystore.loader.implementation.FileSystemKeyStoreLoader;
import org.galdanor.signer.core.keystore.loader.implementation.MSKeyStoreLoader;

/**
 * Makes the key store loader for the machine's tokens or for a PKCS#12 file.
 */
public final class KeyStoreLoaderFactory {

    private KeyStoreLoaderFactory() {
    }

    /**
     * The loader of the machine's tokens: the Windows store when on Windows with MSCAPI on
     * ({@link Configuration#isMSCAPI_ON()}), else a {@link DriverKeyStoreLoader} over the
     * configured PKCS#11 drivers.
     */
    public static KeyStoreLoader factoryKeyStoreLoader() {
        Configuration config = Configuration.getInstance();
        // Both must hold. With MSCAPI on but not on Windows, the PKCS#11 loader is still made,
        // since SunMSCAPI exists only on Windows.
        if (config.getSO().toLowerCase().contains("indows") && config.isMSCAPI_ON()) {
            return new MSKeyStoreLoader();
        }
        return new DriverKeyStoreLoader();
    }

    /** The loader of a PKCS#12 file. */
    public static KeyStoreLoader factoryKeyStoreLoader(File file) {
        // The file is not read here. It is read again at each getKeyStore, so later changes to it
        // are seen.
        return new FileSystemKeyStoreLoader(file);
    }

    /** The loader of a PKCS#12 key store read from the stream. */
    public static KeyStoreLoader factoryKeyStoreLoader(InputStream in) {
        // The stream is read fully and closed before this returns.
        return new FileSystemKeyStoreLoader(in);
    }
}
