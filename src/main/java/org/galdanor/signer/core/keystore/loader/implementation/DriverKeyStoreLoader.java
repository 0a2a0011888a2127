package org.galdanor.signer.core.keystore.loader.implementation;

import java.io.File;
import java.io.IOException;
import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;

import org.galdanor.signer.core.ca.manager.CAManager;
import org.galdanor.signer.core.keystore.loader.InvalidPinException;
import org.galdanor.signer.core.keystore.loader.KeyStoreLoader;
import org.galdanor.signer.core.keystore.loader.KeyStoreLoaderException;
import org.galdanor.signer.core.keystore.loader.configuration.Configuration;
import org.galdanor.signer.core.keystore.loader.handler.PinCallbacks;
import org.galdanor.signer.serpro.desktop.utils.MessagesBundle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads an A3 certificate from a token or smart card through its PKCS#11 module (SunPKCS11).
 * <p>
 * The PIN is asked through the {@link CallbackHandler} set with
 * {@link #setCallbackHandler(CallbackHandler)} (a {@link javax.security.auth.callback.PasswordCallback}),
 * or given to {@link #getKeyStore(String)}. A wrong PIN surfaces as {@link InvalidPinException}.
 * Each load logs the token in again, so each load checks its PIN.
 * <p>
 * The SunPKCS11 providers made here are added to the JCA provider list (so the token's keys can
 * sign through the usual API) and kept, one per module and slot, for the life of the program.
 */
public class DriverKeyStoreLoader implements KeyStoreLoader {

    private static final Logger logger = LoggerFactory.getLogger(DriverKeyStoreLoader.class);
    private static final MessagesBundle messages = new MessagesBundle();

    /** How many slots of one module are tried. */
    private static final int MAX_SLOTS = 16;

    /** Providers made so far: "module path#slot index" to provider. */
    private static final Map<String, Provider> PROVIDERS = new LinkedHashMap<>();

    /**
     * Held per loader instance. Without a handler, getKeyStore() with no PIN fails as cancelled.
     */
    private CallbackHandler callback;

    @Override
    public void setCallbackHandler(CallbackHandler callback) {
        this.callback = callback;
    }

    /**
     * Loads the first token found through the configured drivers
     * ({@link Configuration#getDrivers()}), asking the PIN through the callback handler.
     */
    @Override
    public KeyStore getKeyStore() {
        // A null PIN means it is asked through the handler.
        return loadFromDrivers(null);
    }

    /** Loads the first token found through the configured drivers, with the given PIN. */
    @Override
    public KeyStore getKeyStore(String pinNumber) {
        // A null PIN becomes an empty one, so it is tried as is and never asked.
        return loadFromDrivers(pinNumber == null ? new char[0] : pinNumber.toCharArray());
    }

    /** Loads the token of the module at the given path, asking the PIN through the handler. */
    public KeyStore getKeyStoreFromDriver(String driverPath) {
        return getKeyStoreFromDriver(driverPath, (char[]) null);
    }

    /**
     * Loads the token of the module at the given path with the given PIN ({@code null}: asked
     * through the handler).
     */
    public KeyStore getKeyStoreFromDriver(String driverPath, char[] pin) {
        if (driverPath == null || !new File(driverPath).isFile()) {
            throw new KeyStoreLoaderException(
                    messages.getString("error.keystore.driver", driverPath, "arquivo não encontrado"));
        }
        // openSlots throws when no slot holds a token, before any PIN is asked.
        return login(openSlots(driverPath), pin, driverPath);
    }

    /**
     * Logs out every token logged in by this class.
     */
    public static void logout() {
        // Providers stay cached after logout. The next load logs in again.
        synchronized (PROVIDERS) {
            for (Provider p : PROVIDERS.values()) {
                if (p instanceof AuthProvider) {
                    try {
                        ((AuthProvider) p).logout();
                    } catch (LoginException | RuntimeException e) {
                        // One failing logout must not stop the others.
                        logger.debug("logout {}: {}", p.getName(), e.toString());
                    }
                }
            }
        }
    }

    private KeyStore loadFromDrivers(char[] pin) {
        // Copied, so a change to the live driver map during the loop cannot throw
        // ConcurrentModificationException.
        Map<String, String> drivers = new LinkedHashMap<>(Configuration.getInstance().getDrivers());
        KeyStoreLoaderException last = null;
        for (Map.Entry<String, String> driver : drivers.entrySet()) {
            String path = driver.getValue();
            if (path == null || !new File(path).isFile()) {
                continue;
            }
            List<KeyStore> stores;
            try {
                stores = openSlots(path);
            } catch (KeyStoreLoaderException e) {
                // Only the latest module's failure is kept, and it is reported if no module gives
                // a token.
                last = e;
                continue;
            }
            logger.info("Token found through driver {} ({})", driver.getKey(), path);
            // Stops at the first module with any token. A wrong PIN there is thrown and not
            // retried on later modules.
            return login(stores, pin, path);
        }
        if (last != null) {
            throw last;
        }
        // Reached when no driver is configured or none of the module files exist.
        throw new KeyStoreLoaderException(messages.getString("error.keystore.no.token"));
    }

    /**
     * The key stores (not yet loaded) of the slots of the module whose token the module
     * recognises.
     *
     * @throws KeyStoreLoaderException when no slot has a token
     */
    private List<KeyStore> openSlots(String driverPath) {
        List<KeyStore> stores = new ArrayList<>();
        RuntimeException firstError = null;
        // Slots 0 to 15 are tried. One empty slot does not stop the search.
        for (int slot = 0; slot < MAX_SLOTS; slot++) {
            Provider provider;
            try {
                provider = provider(driverPath, slot);
            } catch (ProviderException e) {
                // The error names slotListIndex when the index is past the module's last slot. No
                // later slot can exist, so stop.
                if (isSlotIndexOutOfRange(e)) {
                    break;
                }
                // e.g. CKR_TOKEN_NOT_RECOGNIZED: an empty or uninitialised token in this slot
                logger.debug("Slot {} of {}: {}", slot, driverPath, causes(e));
                // The first error is the one reported if no slot gives a store.
                if (firstError == null) {
                    firstError = e;
                }
                continue;
            }
            // Added only once by name, because the cached provider comes back on later loads.
            if (Security.getProvider(provider.getName()) == null) {
                Security.addProvider(provider);
            }
            try {
                stores.add(KeyStore.getInstance("PKCS11", provider));
            } catch (KeyStoreException | RuntimeException e) {
                logger.debug("No token in slot {} of {}: {}", slot, driverPath, causes(e));
                // A KeyStoreException is only logged. Only runtime errors are kept as the reported
                // cause.
                if (firstError == null && e instanceof RuntimeException) {
                    firstError = (RuntimeException) e;
                }
            }
        }
        if (stores.isEmpty()) {
            // For example, the message becomes the no-token text followed by " (outer: inner)"
            // built from the cause chain.
            String detail = firstError == null ? "" : " (" + causes(firstError) + ")";
            throw new KeyStoreLoaderException(messages.getString("error.keystore.no.token") + detail, firstError);
        }
        return stores;
    }

    private static String causes(Throwable e) {
        StringBuilder sb = new StringBuilder();
        // Joins the messages along the cause chain with ": ". A cause without a message shows its
        // class's simple name.
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (sb.length() > 0) {
                sb.append(": ");
            }
            sb.append(t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName());
        }
        return sb.toString();
    }

    /** Whether the error says the slot index is past the module's last slot. */
    public static boolean isSlotIndexOutOfRange(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            String m = t.getMessage();
            // Matched by text anywhere in the cause chain, on the config key that provider() sets.
            if (m != null && m.contains("slotListIndex")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The SunPKCS11 provider of the module's slot, made on first use and then kept (the one cache
     * of providers, shared with the device list of {@code pkcs11info.LoadLib}).
     *
     * @throws ProviderException when the module or the slot cannot be opened
     */
    public static Provider provider(String driverPath, int slot) {
        // The absolute path makes a module given by relative and by absolute path share one
        // provider.
        String key = new File(driverPath).getAbsolutePath() + "#" + slot;
        synchronized (PROVIDERS) {
            Provider p = PROVIDERS.get(key);
            if (p != null) {
                return p;
            }
            // The name uses the file name's letters and digits, the slot, and the key's hash in
            // hex. The hash keeps same-named modules in different folders apart. For example,
            // /usr/lib/libeTPkcs11.so slot 0 gives "Galdanor-libeTPkcs11so-0-" plus the hex hash.
            String name = "Galdanor-" + new File(driverPath).getName().replaceAll("[^A-Za-z0-9]", "") + "-" + slot
                    + "-" + Integer.toHexString(key.hashCode());
            // A leading "--" makes configure read the string itself as the config text instead of
            // as a file name.
            String config = "--name = " + name + "\n" + "library = " + new File(driverPath).getAbsolutePath()
                    + "\n" + "slotListIndex = " + slot + "\n";
            Provider base = Security.getProvider("SunPKCS11");
            if (base == null) {
                throw new ProviderException("SunPKCS11 is not available in this Java");
            }
            // configure returns a new provider. The installed SunPKCS11 is left unchanged.
            p = base.configure(config);
            // Cached before any login. A failing configure throws and caches nothing.
            PROVIDERS.put(key, p);
            return p;
        }
    }

    /**
     * Asks the PIN (unless given) and loads the first of the stores that takes it.
     *
     * @throws InvalidPinException when a token refused the PIN and none took it
     */
    private KeyStore login(List<KeyStore> stores, char[] pin, String driverPath) {
        char[] thePin = pin;
        if (thePin == null) {
            // The prompt is the module's file name.
            thePin = PinCallbacks.askPin(callback, new File(driverPath).getName());
            if (thePin == null) {
                throw new KeyStoreLoaderException(messages.getString("error.keystore.canceled"));
            }
        }
        try {
            KeyStoreLoaderException failure = null;
            for (KeyStore ks : stores) {
                try {
                    // Each slot is tried in turn with the same PIN, and the first that loads wins.
                    return login(ks, thePin);
                } catch (InvalidPinException e) {
                    // A wrong PIN replaces any earlier other error. The caller then sees
                    // InvalidPinException whenever any slot refused the PIN.
                    failure = e;
                } catch (KeyStoreLoaderException e) {
                    if (failure == null) {
                        failure = e;
                    }
                }
            }
            // stores is never empty here, since openSlots throws first. So the loop either
            // returned or set failure.
            throw failure;
        } finally {
            // Only a PIN asked here is wiped. A PIN passed in stays the caller's.
            if (pin == null) {
                Arrays.fill(thePin, '\0');
            }
        }
    }

    private KeyStore login(KeyStore ks, char[] pin) {
        Provider provider = ks.getProvider();
        if (provider instanceof AuthProvider) {
            try {
                // a token still logged in from an earlier load would take any PIN
                ((AuthProvider) provider).logout();
            } catch (LoginException | RuntimeException e) {
                logger.debug("logout before login: {}", e.toString());
            }
        }
        try {
            // With a null stream the token itself is the store, and the PIN logs in.
            ks.load(null, pin);
            // Runs only once the login and load succeeded.
            CAManager.getInstance().addCertificates(ks);
            return ks;
        } catch (IOException | java.security.NoSuchAlgorithmException | java.security.cert.CertificateException
                | RuntimeException e) {
            // Checked before the incorrect-PIN codes so that a locked token gets its own message,
            // still as InvalidPinException.
            if (hasCause(e, "CKR_PIN_LOCKED")) {
                throw new InvalidPinException(messages.getString("error.pin.locked"), e);
            }
            // The codes are matched as text anywhere in the cause chain.
            if (hasCause(e, "CKR_PIN_INCORRECT") || hasCause(e, "CKR_PIN_LEN_RANGE")
                    || hasCause(e, "CKR_PIN_INVALID") || hasType(e, javax.security.auth.login.FailedLoginException.class)) {
                throw new InvalidPinException(messages.getString("error.pin.invalid"), e);
            }
            throw new KeyStoreLoaderException(messages.getString("error.keystore.load", causes(e)), e);
        }
    }

    private static boolean hasCause(Throwable e, String text) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t.getMessage() != null && t.getMessage().contains(text)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasType(Throwable e, Class<? extends Throwable> type) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (type.isInstance(t)) {
                return true;
            }
        }
        return false;
    }
}
