/*
 * Loads a PKCS#12 or JKS key store either from a file or from bytes read once from a stream when
 * the loader is built. Each load tries PKCS12 and then JKS over the same bytes, and passes the
 * loaded store's certificates to CAManager. A wrong password becomes InvalidPinException; other
 * failures become KeyStoreLoaderException. The password comes from getKeyStore(String) or from the
 * callback handler, and it is null when no handler is set.
 */
package org.galdanor.signer.core.keystore.loader.implementation;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.UnrecoverableKeyException;

import javax.security.auth.callback.CallbackHandler;

import org.galdanor.signer.core.ca.manager.CAManager;
import org.galdanor.signer.core.keystore.loader.InvalidPinException;
import org.galdanor.signer.core.keystore.loader.KeyStoreLoader;
import org.galdanor.signer.core.keystore.loader.KeyStoreLoaderException;
import org.galdanor.signer.core.keystore.loader.handler.PinCallbacks;
import org.galdanor.signer.serpro.desktop.utils.MessagesBundle;

/**
 * Loads an A1 certificate: a PKCS#12 file (a JKS file is read too), from a file or from a stream.
 */
public class FileSystemKeyStoreLoader implements KeyStoreLoader {

    private static final MessagesBundle messages = new MessagesBundle();

    /**
     * Exactly one of file and content is non-null: the file constructor sets content to null, and
     * the stream constructor sets file to null.
     */
    private final File file;
    private final byte[] content;
    private CallbackHandler callback;

    public FileSystemKeyStoreLoader(File file) {
        if (file == null) {
            throw new KeyStoreLoaderException(messages.getString("error.keystore.load", "nenhum arquivo"));
        }
        this.file = file;
        this.content = null;
    }

    /** The key store's bytes, read at once from the stream (which is closed). */
    public FileSystemKeyStoreLoader(InputStream in) {
        if (in == null) {
            throw new KeyStoreLoaderException(messages.getString("error.keystore.load", "nenhuma entrada"));
        }
        // Try-with-resources closes the caller's stream even when reading fails.
        try (InputStream is = in) {
            this.content = is.readAllBytes();
        } catch (IOException e) {
            throw new KeyStoreLoaderException(messages.getString("error.keystore.load", e.getMessage()), e);
        }
        this.file = null;
    }

    @Override
    public KeyStore getKeyStore() {
        String label = file != null ? file.getName() : "PKCS#12";
        // With no handler the store is loaded with a null password instead of failing.
        if (callback == null) {
            return load(null);
        }
        char[] pin = PinCallbacks.askPin(callback, label);
        // A null PIN from askPin means the dialog was cancelled, so this is a plain
        // KeyStoreLoaderException rather than InvalidPinException.
        if (pin == null) {
            throw new KeyStoreLoaderException(messages.getString("error.keystore.canceled"));
        }
        return load(pin);
    }

    @Override
    public KeyStore getKeyStore(String pinNumber) {
        // A null PIN becomes an empty array, so the store is loaded with an empty password rather
        // than a missing one.
        return load(pinNumber == null ? new char[0] : pinNumber.toCharArray());
    }

    @Override
    public void setCallbackHandler(CallbackHandler callback) {
        this.callback = callback;
    }

    private byte[] bytes() {
        if (content != null) {
            return content;
        }
        // The file is read again on every load, so changes made to it between loads are seen.
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new KeyStoreLoaderException(messages.getString("error.keystore.load", e.getMessage()), e);
        }
    }

    private KeyStore load(char[] password) {
        byte[] data = bytes();
        KeyStoreLoaderException first = null;
        // PKCS12 is tried first; bytes that PKCS12 cannot read fall through to JKS.
        for (String type : new String[] { "PKCS12", "JKS" }) {
            try {
                KeyStore ks = KeyStore.getInstance(type);
                ks.load(new ByteArrayInputStream(data), password);
                CAManager.getInstance().addCertificates(ks);
                return ks;
            } catch (IOException e) {
                // A wrong password ends the loop at once, so JKS is never tried after PKCS12
                // rejects the password.
                if (isWrongPassword(e)) {
                    throw new InvalidPinException(messages.getString("error.pin.invalid"), e);
                }
                // Only the first failure is kept, so when both types fail the PKCS12 error is the
                // one reported.
                if (first == null) {
                    first = new KeyStoreLoaderException(messages.getString("error.keystore.load", e.getMessage()), e);
                }
            } catch (KeyStoreException | java.security.NoSuchAlgorithmException
                    | java.security.cert.CertificateException e) {
                if (first == null) {
                    first = new KeyStoreLoaderException(messages.getString("error.keystore.load", e.getMessage()), e);
                }
            }
        }
        // first cannot be null here: each of the two passes either returns, throws, or sets first.
        throw first;
    }

    /**
     * Walks the cause chain; a throwable counts as a wrong password when it is one of the two
     * exception types or its message holds one of the listed fragments.
     */
    static boolean isWrongPassword(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof UnrecoverableKeyException
                    || t instanceof javax.crypto.BadPaddingException) {
                return true;
            }
            String m = t.getMessage();
            if (m != null && (m.contains("password was incorrect") || m.contains("Password verification failed")
                    || m.contains("mac check") || m.contains("Integrity check failed"))) {
                return true;
            }
        }
        return false;
    }
}
