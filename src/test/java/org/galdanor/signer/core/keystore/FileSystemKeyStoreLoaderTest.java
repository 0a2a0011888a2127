/*
 * Tests loading a software (A1) PKCS#12 through KeyStoreLoaderFactory and
 * FileSystemKeyStoreLoader. One PKCS#12 with a single user credential is written once for the
 * class. The tests load it with the password given directly or answered through a callback
 * handler, and check which exception type each failure gives: InvalidPinException for a wrong
 * password, and a plain KeyStoreLoaderException for a cancelled prompt, a missing file or bytes
 * that are not a keystore.
 */
package org.galdanor.signer.core.keystore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;

import org.galdanor.signer.core.keystore.loader.InvalidPinException;
import org.galdanor.signer.core.keystore.loader.KeyStoreLoader;
import org.galdanor.signer.core.keystore.loader.KeyStoreLoaderException;
import org.galdanor.signer.core.keystore.loader.factory.KeyStoreLoaderFactory;
import org.galdanor.signer.core.keystore.loader.implementation.FileSystemKeyStoreLoader;
import org.galdanor.signer.testutil.TestPki;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileSystemKeyStoreLoaderTest {

    @TempDir
    static Path dir;

    static TestPki pki;
    static TestPki.Credential user;
    static Path p12;

    /**
     * Built once for the class; every test opens the same file with password "s3nh@".
     */
    @BeforeAll
    static void makePkcs12() {
        pki = new TestPki(dir);
        user = pki.user("FULANO DE TAL:12345678901").cpf("01021980", "12345678901").build();
        p12 = pki.writePkcs12(user, "fulano.p12", "s3nh@".toCharArray());
    }

    /**
     * Hands the same array to every PasswordCallback; a null array stands for a prompt the user
     * cancelled.
     */
    private static CallbackHandler answering(char[] pin) {
        return (Callback[] callbacks) -> {
            for (Callback c : callbacks) {
                ((PasswordCallback) c).setPassword(pin);
            }
        };
    }

    @Test
    void loadsWithTheRightPassword() throws Exception {
        KeyStoreLoader loader = KeyStoreLoaderFactory.factoryKeyStoreLoader(p12.toFile());
        assertInstanceOf(FileSystemKeyStoreLoader.class, loader);
        KeyStore ks = loader.getKeyStore("s3nh@");
        String alias = Collections.list(ks.aliases()).get(0);
        assertEquals(user.getCertificate(), ks.getCertificate(alias));
        // The user is issued straight by the root, so the stored chain is the leaf and the root: 2
        // certificates.
        assertEquals(2, ks.getCertificateChain(alias).length);

        // The private key is protected by the same password as the store.
        PrivateKey key = (PrivateKey) ks.getKey(alias, "s3nh@".toCharArray());
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(key);
        s.update(new byte[] { 1, 2, 3 });
        byte[] sig = s.sign();
        Signature v = Signature.getInstance("SHA256withRSA");
        v.initVerify((X509Certificate) ks.getCertificate(alias));
        v.update(new byte[] { 1, 2, 3 });
        assertTrue(v.verify(sig));
    }

    @Test
    void asksThePasswordThroughTheCallbackHandler() throws Exception {
        KeyStoreLoader loader = KeyStoreLoaderFactory.factoryKeyStoreLoader(p12.toFile());
        loader.setCallbackHandler(answering("s3nh@".toCharArray()));
        KeyStore ks = loader.getKeyStore();
        // The store holds one entry, the user's key with its chain.
        assertEquals(1, ks.size());
    }

    @Test
    void wrongPasswordIsInvalidPin() {
        KeyStoreLoader loader = KeyStoreLoaderFactory.factoryKeyStoreLoader(p12.toFile());
        // A wrong password is reported as InvalidPinException, both when given directly and when
        // answered through the handler.
        assertThrows(InvalidPinException.class, () -> loader.getKeyStore("errada"));

        loader.setCallbackHandler(answering("outra".toCharArray()));
        InvalidPinException e = assertThrows(InvalidPinException.class, loader::getKeyStore);
        assertNotNull(e.getMessage());
    }

    @Test
    void cancelledDialogAndMissingFileAreLoaderErrors() {
        KeyStoreLoader loader = KeyStoreLoaderFactory.factoryKeyStoreLoader(p12.toFile());
        // A null answer from the handler must not be reported as a wrong PIN; the check below
        // rules out the subclass.
        loader.setCallbackHandler(answering(null));
        KeyStoreLoaderException e = assertThrows(KeyStoreLoaderException.class, loader::getKeyStore);
        assertTrue(!(e instanceof InvalidPinException));

        // A file that does not exist fails with the general loader exception.
        KeyStoreLoader missing = KeyStoreLoaderFactory.factoryKeyStoreLoader(new File(dir.toFile(), "nada.p12"));
        assertThrows(KeyStoreLoaderException.class, () -> missing.getKeyStore("x"));
    }

    @Test
    void notAKeyStoreIsALoaderErrorNotAPinError() {
        // The factory also accepts a stream; these bytes are not a PKCS#12 at all.
        KeyStoreLoader loader = KeyStoreLoaderFactory
                .factoryKeyStoreLoader(new ByteArrayInputStream("isto não é um PKCS#12".getBytes()));
        KeyStoreLoaderException e = assertThrows(KeyStoreLoaderException.class, () -> loader.getKeyStore("x"));
        // Bytes that cannot be parsed must not be confused with a wrong password.
        assertTrue(!(e instanceof InvalidPinException), e.toString());
    }
}
