/*
 * Runs an A3 token end to end on a SoftHSM2 software token. The token is initialised, then a user
 * key with its certificate and the intermediate CA certificate are imported. scenario then loads
 * it through DriverKeyStoreLoader with the right PIN, signs and verifies, checks that a wrong PIN
 * gives InvalidPinException, and finally goes through the factory's machine loader with a
 * one-entry drivers list. The test runs scenario in this JVM when SoftHSM can be used here;
 * otherwise it starts a child JVM on main and reads that JVM's exit code and output lines.
 */
package org.galdanor.signer.core.keystore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;

import org.galdanor.signer.core.keystore.loader.InvalidPinException;
import org.galdanor.signer.core.keystore.loader.KeyStoreLoader;
import org.galdanor.signer.core.keystore.loader.configuration.Configuration;
import org.galdanor.signer.core.keystore.loader.factory.KeyStoreLoaderFactory;
import org.galdanor.signer.core.keystore.loader.implementation.DriverKeyStoreLoader;
import org.galdanor.signer.testutil.SoftHsm;
import org.galdanor.signer.testutil.TestPki;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An A3 token: a SoftHSM2 token made here, with a key and certificate put on it, loaded through
 * {@link DriverKeyStoreLoader} with the right PIN and a wrong one.
 * <p>
 * When this JVM was started with {@code SOFTHSM2_CONF} set, the token is loaded in this JVM;
 * otherwise in a child JVM started with it ({@link #main(String[])} is the scenario there).
 * Skipped only when SoftHSM2 or pkcs11-tool is not installed.
 */
class DriverKeyStoreLoaderTokenTest {

    /**
     * Token label, user PIN and a PIN that must be rejected; scenario runs in a fresh JVM too, so
     * these are fixed constants rather than test state.
     */
    static final String LABEL = "Token Teste";
    static final String PIN = "1234";
    static final String WRONG_PIN = "9876";

    @TempDir
    Path dir;

    @Test
    void tokenWithRightAndWrongPin() throws Exception {
        assumeTrue(SoftHsm.isInstalled(), "softhsm2 is not installed");
        assumeTrue(SoftHsm.hasPkcs11Tool(), "pkcs11-tool (opensc) is not installed");

        TestPki pki = new TestPki(dir.resolve("pki"));
        TestPki.Ca ac = pki.intermediate("AC Teste A3");
        TestPki.Credential user = pki.user("CICLANO DA SILVA:98765432100").issuer(ac)
                .cpf("15081975", "98765432100").policy(TestPki.POLICY_A3).build();

        SoftHsm hsm = new SoftHsm(dir.resolve("hsm"));
        hsm.initToken(LABEL, PIN, "5678");
        // Key and certificate share id "01" so that the token pairs them as one key entry; the CA
        // certificate gets "02".
        hsm.importKeyAndCertificate(LABEL, PIN, user.getPrivateKey(), user.getCertificate(), "01", "ciclano");
        hsm.importCertificate(LABEL, PIN, ac.getCertificate(), "02", "ac");

        // The serial is passed on as text so that it can travel to a child JVM as a command-line
        // argument.
        String serial = user.getCertificate().getSerialNumber().toString();
        System.out.println("[token test] SoftHSM token loaded in " + (hsm.isUsableInThisJvm() ? "this JVM" : "a child JVM"));
        if (hsm.isUsableInThisJvm()) {
            List<String> report = scenario(SoftHsm.MODULE, serial);
            // In this JVM every assertion inside scenario already throws on failure, so reaching
            // here means all three steps passed; the report check only confirms the run went
            // through the wrong-PIN step.
            assertTrue(report.contains("WRONG-PIN InvalidPinException"), report.toString());
        } else {
            SoftHsm.Result r = hsm.startJava(DriverKeyStoreLoaderTokenTest.class.getName(), SoftHsm.MODULE, serial);
            // The child's exit code is 0 only when scenario returned; its output is attached to
            // every assertion message so that a failure shows the child's stack trace.
            assertEquals(0, r.exitCode, r.output);
            assertTrue(r.output.contains("RIGHT-PIN ok"), r.output);
            assertTrue(r.output.contains("WRONG-PIN InvalidPinException"), r.output);
            assertTrue(r.output.contains("DRIVERS ok"), r.output);
        }
    }

    /** The scenario in a JVM whose {@code SOFTHSM2_CONF} names the token's store. */
    public static void main(String[] args) {
        try {
            for (String line : scenario(args[0], args[1])) {
                System.out.println(line);
            }
            // An explicit exit code is the only result the parent reads, besides the printed
            // lines.
            System.exit(0);
        } catch (Throwable t) {
            // Printed to standard output rather than error so that the trace lands in the output
            // the parent captures.
            t.printStackTrace(System.out);
            System.exit(1);
        }
    }

    /**
     * Answers every callback with the given PIN; any callback other than a PasswordCallback would
     * fail the cast with ClassCastException.
     */
    private static CallbackHandler answering(String pin) {
        return (Callback[] callbacks) -> {
            for (Callback c : callbacks) {
                ((PasswordCallback) c).setPassword(pin.toCharArray());
            }
        };
    }

    /** Loads the token with the right PIN (and signs), with a wrong PIN, and through the drivers list. */
    static List<String> scenario(String module, String expectedSerial) throws Exception {
        List<String> report = new ArrayList<>();

        // right PIN, asked through the callback handler as KeystoreSelection does
        DriverKeyStoreLoader loader = new DriverKeyStoreLoader();
        loader.setCallbackHandler(answering(PIN));
        KeyStore ks = loader.getKeyStoreFromDriver(module);
        String keyAlias = null;
        // If several aliases are key entries, the last one listed is kept; the token holds one
        // key, so there is one.
        for (String alias : Collections.list(ks.aliases())) {
            if (ks.isKeyEntry(alias)) {
                keyAlias = alias;
            }
        }
        if (keyAlias == null) {
            throw new AssertionError("no key entry on the token: " + Collections.list(ks.aliases()));
        }
        X509Certificate cert = (X509Certificate) ks.getCertificate(keyAlias);
        assertEquals(expectedSerial, cert.getSerialNumber().toString());
        // The key is fetched with a null password; access to it comes from the token login made
        // with the PIN when the store was loaded.
        PrivateKey key = (PrivateKey) ks.getKey(keyAlias, null);
        // Signing on the token and verifying with the certificate's public key shows that the key
        // entry is usable and matches the imported certificate.
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(key);
        s.update("conteúdo".getBytes("UTF-8"));
        byte[] sig = s.sign();
        Signature v = Signature.getInstance("SHA256withRSA");
        v.initVerify(cert);
        v.update("conteúdo".getBytes("UTF-8"));
        assertTrue(v.verify(sig), "signature made on the token does not verify");
        report.add("RIGHT-PIN ok " + keyAlias + " " + cert.getSerialNumber());

        // wrong PIN: through the handler and given directly
        DriverKeyStoreLoader wrong = new DriverKeyStoreLoader();
        wrong.setCallbackHandler(answering(WRONG_PIN));
        assertThrows(InvalidPinException.class, () -> wrong.getKeyStoreFromDriver(module));
        // The PIN is given directly here, without a callback handler, so both ways of supplying a
        // PIN are checked.
        assertThrows(InvalidPinException.class, () -> new DriverKeyStoreLoader().getKeyStoreFromDriver(module,
                WRONG_PIN.toCharArray()));
        report.add("WRONG-PIN InvalidPinException");

        // the machine's token loader, with the drivers list replaced as ReadConfig does
        Map<String, String> drivers = Configuration.getInstance().getDrivers();
        Map<String, String> saved = new java.util.LinkedHashMap<>(drivers);
        boolean savedMscapi = Configuration.getInstance().isMSCAPI_ON();
        try {
        drivers.clear();
        Configuration.getInstance().addDriver("DriverLocal", module);
        // With MSCAPI off, the factory's no-argument method is expected to pick the driver loader;
        // the next line asserts that.
        Configuration.getInstance().setMSCAPI_ON(false);
        KeyStoreLoader machine = KeyStoreLoaderFactory.factoryKeyStoreLoader();
        assertInstanceOf(DriverKeyStoreLoader.class, machine);
        machine.setCallbackHandler(answering(PIN));
        KeyStore again = machine.getKeyStore();
        assertTrue(again.isKeyEntry(keyAlias));
        // A fresh loader from the factory with the wrong PIN must fail the same way as a
        // DriverKeyStoreLoader made directly.
        assertThrows(InvalidPinException.class, () -> KeyStoreLoaderFactory.factoryKeyStoreLoader().getKeyStore(WRONG_PIN));
        report.add("DRIVERS ok");
        } finally {
            // Puts the original drivers and MSCAPI flag back even when an assertion above has
            // failed, since Configuration is shared with other tests.
            drivers.clear();
            drivers.putAll(saved);
            Configuration.getInstance().setMSCAPI_ON(savedMscapi);
        }
        return report;
    }
}
