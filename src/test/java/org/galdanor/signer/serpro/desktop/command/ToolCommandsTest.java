package org.galdanor.signer.serpro.desktop.command;

import static org.galdanor.signer.serpro.desktop.command.Api.*;
import static org.junit.jupiter.api.Assertions.*;

import javax.swing.SwingUtilities;

import org.galdanor.signer.serpro.desktop.DesktopFixture;
import org.galdanor.signer.serpro.desktop.ui.NewToolsInterface;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/** listcerts, logoutpkcs11, cryptocommand and tools (job 17). */
class ToolCommandsTest {

    static DesktopFixture fx;

    @BeforeAll
    static void setUp() {
        fx = DesktopFixture.get();
    }

    @AfterEach
    void closeBoxes() {
        closeDialogs();
    }

    @Test
    void listCertsListsTheA1Certificate() throws Exception {
        JsonObject a = call(req("listcerts"));
        assertNoError(a);
        JsonArray certs = a.getAsJsonArray("certificates");
        assertEquals(1, certs.size(), a.toString());
        JsonObject c = certs.get(0).getAsJsonObject();
        assertEquals("certificado", c.get("alias").getAsString());
        assertTrue(c.get("subject").getAsString().contains("FULANO DE TAL:12345678901"), a.toString());
    }

    @Test
    void logoutPkcs11Answers() throws Exception {
        JsonObject a = call(req("logoutpkcs11", "requestId", "r1"));
        assertEquals("logoutpkcs11", a.get("command").getAsString());
        assertEquals("r1", a.get("requestId").getAsString());
        assertFalse(a.get("actionCanceled").getAsBoolean());
    }

    @Test
    void cryptoEncryptsForACertificateAndDecryptsWithTheA1() throws Exception {
        String key = b64("chave simetrica 0123456789abcdef");
        JsonObject enc = call(req("cryptocommand", "type", "encrypt", "inputData", key,
                "publicKey", b64(fx.user.getCertificate().getEncoded())));
        assertNoError(enc);
        String cipher = enc.get("outputData").getAsString();
        assertNotEquals(key, cipher);
        JsonObject dec = call(req("cryptocommand", "type", "decrypt", "inputData", cipher));
        assertNoError(dec);
        assertEquals(key, dec.get("outputData").getAsString());

        // a key made for someone else does not open with the A1
        String other = call(req("cryptocommand", "type", "encrypt", "inputData", key,
                "publicKey", b64(fx.user2.getCertificate().getEncoded()))).get("outputData").getAsString();
        assertTrue(call(req("cryptocommand", "type", "decrypt", "inputData", other)).has("error"));
    }

    @Test
    void toolsShowsTheMainWindow() throws Exception {
        JsonObject a = call(req("tools"));
        assertEquals("showed", a.get("result").getAsString(), a.toString());
        SwingUtilities.invokeAndWait(() -> {
            assertTrue(NewToolsInterface.getInstance().isShowing());
            NewToolsInterface.getInstance().setVisible(false);
        });
    }
}
