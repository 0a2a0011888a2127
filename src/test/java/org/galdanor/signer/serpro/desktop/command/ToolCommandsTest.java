/*
 * Runs the listcerts, logoutpkcs11, cryptocommand and tools commands through the Api helpers req
 * and call against the shared DesktopFixture, whose user and user2 entries supply keys and
 * certificates. Each test sends requests and checks fields of the JSON answers, and closeDialogs
 * after each test dismisses any boxes a command left open. The token test only prepares a SoftHSM2
 * token and then reads the exit code of a second JVM running this class's main, which does the
 * signing and the logout.
 */
package org.galdanor.signer.serpro.desktop.command;

import static org.galdanor.signer.serpro.desktop.command.Api.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.Signature;

import javax.security.auth.callback.PasswordCallback;
import javax.swing.SwingUtilities;

import org.galdanor.signer.core.keystore.loader.implementation.DriverKeyStoreLoader;
import org.galdanor.signer.serpro.desktop.DesktopFixture;
import org.galdanor.signer.serpro.desktop.ui.NewToolsInterface;
import org.galdanor.signer.testutil.SoftHsm;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/** listcerts, logoutpkcs11, cryptocommand and tools. */
class ToolCommandsTest {

    /**
     * Shared fixture, fetched once before all tests; its user and user2 entries hold the key and
     * certificates the commands work with.
     */
    static DesktopFixture fx;

    @BeforeAll
    static void setUp() {
        fx = DesktopFixture.get();
    }

    @AfterEach
    void closeBoxes() {
        // Runs after every test so that a box left open by one command does not remain for the
        // next test.
        closeDialogs();
    }

    @Test
    void listCertsListsTheA1Certificate() throws Exception {
        JsonObject a = call(req("listcerts"));
        assertNoError(a);
        JsonArray certs = a.getAsJsonArray("certificates");
        // The fixture key store is expected to hold exactly one entry; the whole answer is the
        // failure message, so an unexpected list shows in the report.
        assertEquals(1, certs.size(), a.toString());
        JsonObject c = certs.get(0).getAsJsonObject();
        assertEquals("certificado", c.get("alias").getAsString());
        assertTrue(c.get("subject").getAsString().contains("FULANO DE TAL:12345678901"), a.toString());
    }

    /**
     * A key read from a SoftHSM2 token while logged in signs before logoutpkcs11 and not after.
     * SoftHSM2 reads its configuration from the environment, so the token is used in a child JVM
     * ({@link #main(String[])}), with a home folder of its own.
     */
    @Test
    void logoutPkcs11LogsTheTokenOut(@TempDir Path dir) throws Exception {
        // A missing tool skips the test instead of failing it.
        assumeTrue(SoftHsm.isInstalled() && SoftHsm.hasPkcs11Tool(), "softhsm2 or pkcs11-tool (opensc) is not installed");
        SoftHsm hsm = new SoftHsm(dir.resolve("hsm"));
        hsm.initToken("Token Teste", "1234", "5678");
        // Puts the fixture user's own private key and certificate on the token, so the child JVM
        // signs with a key whose owner is known.
        hsm.importKeyAndCertificate("Token Teste", "1234", fx.user.getPrivateKey(), fx.user.getCertificate(), "01", "fulano");
        // The child JVM runs this class's main and gets the separate home folder as args[0].
        SoftHsm.Result r = hsm.startJava(ToolCommandsTest.class.getName(), dir.resolve("home").toString());
        // Exit code 0 is reached only when main ran to System.exit(0); the child's output becomes
        // the failure message.
        assertEquals(0, r.exitCode, r.output);
    }

    /** In the child JVM: loads the token, signs, runs logoutpkcs11 through Execute, signs again. */
    public static void main(String[] args) {
        // Set before the loader is created, so anything read from the home folder comes from the
        // separate one.
        System.setProperty("user.home", args[0]);
        try {
            DriverKeyStoreLoader loader = new DriverKeyStoreLoader();
            // The handler treats the first callback as a PasswordCallback and answers with the
            // token PIN; a callback of another kind would fail the cast.
            loader.setCallbackHandler(callbacks -> ((PasswordCallback) callbacks[0]).setPassword("1234".toCharArray()));
            KeyStore ks = loader.getKeyStoreFromDriver(SoftHsm.MODULE);
            // Takes the first alias; the password is null because access to the token was already
            // granted through the callback.
            PrivateKey key = (PrivateKey) ks.getKey(ks.aliases().nextElement(), null);
            // Signing before the logout shows the key works, so a later failure can be laid on
            // logoutpkcs11 alone.
            sign(key);
            JsonObject a = call(req("logoutpkcs11", "requestId", "r1"));
            assertEquals("logoutpkcs11", a.get("command").getAsString());
            assertEquals("r1", a.get("requestId").getAsString());
            assertFalse(a.get("actionCanceled").getAsBoolean());
            // logged out, the token's private key is out of reach (CKR_OBJECT_HANDLE_INVALID)
            assertThrows(ProviderException.class, () -> sign(key), "the token is still logged in");
            // Exits explicitly so the parent reads a definite code; any Throwable, including
            // failed assertions, takes the path to exit code 1.
            System.exit(0);
        } catch (Throwable t) {
            // Printed to stdout because that is what the parent passes on as r.output.
            t.printStackTrace(System.out);
            System.exit(1);
        }
    }

    private static void sign(PrivateKey key) throws Exception {
        // Any failure in initSign, update or sign propagates, which the assertThrows above relies
        // on.
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(key);
        s.update(new byte[] { 1, 2, 3 });
        s.sign();
    }

    @Test
    void cryptoEncryptsForACertificateAndDecryptsWithTheA1() throws Exception {
        // The plaintext goes to the command base64-encoded; the same string is compared after the
        // round trip.
        String key = b64("chave simetrica 0123456789abcdef");
        // The recipient is given as the base64 DER encoding of the fixture user's certificate.
        JsonObject enc = call(req("cryptocommand", "type", "encrypt", "inputData", key,
                "publicKey", b64(fx.user.getCertificate().getEncoded())));
        assertNoError(enc);
        String cipher = enc.get("outputData").getAsString();
        assertNotEquals(key, cipher);
        // Decrypt sends no key; the command has to use the fixture's A1 private key.
        JsonObject dec = call(req("cryptocommand", "type", "decrypt", "inputData", cipher));
        assertNoError(dec);
        assertEquals(key, dec.get("outputData").getAsString());

        // a key made for someone else does not open with the A1
        String other = call(req("cryptocommand", "type", "encrypt", "inputData", key,
                "publicKey", b64(fx.user2.getCertificate().getEncoded()))).get("outputData").getAsString();
        // Data encrypted for user2 can't be opened with user's key, so the answer carries an error
        // field.
        assertTrue(call(req("cryptocommand", "type", "decrypt", "inputData", other)).has("error"));
    }

    @Test
    void toolsShowsTheMainWindow() throws Exception {
        JsonObject a = call(req("tools"));
        assertEquals("showed", a.get("result").getAsString(), a.toString());
        // The window is checked and hidden on the event thread; hiding it keeps it from staying up
        // for later tests.
        SwingUtilities.invokeAndWait(() -> {
            assertTrue(NewToolsInterface.getInstance().isShowing());
            NewToolsInterface.getInstance().setVisible(false);
        });
    }
}
