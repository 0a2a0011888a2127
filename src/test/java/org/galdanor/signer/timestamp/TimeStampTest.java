/*
 * Checks that CAdESTimeStampSigner turns refused credentials and an unreachable stamping service
 * into a TimeStampException with a readable message. One CadesFixture, built in a JUnit temp
 * folder before all tests and closed after them, supplies the timestamp authority whose
 * credentials and URLs the test puts back. Both cases change process-wide singletons
 * (TimeStampConfig and TimeStampConfigUtil), so each change is undone in a finally block before
 * the next step runs.
 */
package org.galdanor.signer.timestamp;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;

import org.galdanor.signer.policy.impl.cades.CadesFixture;
import org.galdanor.signer.policy.impl.cades.pkcs7.impl.CAdESTimeStampSigner;
import org.galdanor.signer.timestamp.configuration.TimeStampConfig;
import org.galdanor.signer.timestamp.utils.TimeStampConfigUtil;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Timestamps as the timestamp and verifytimestamp commands ask for and check them. */
class TimeStampTest {

    static final byte[] CONTENT = "conteúdo carimbado".getBytes(StandardCharsets.UTF_8);

    @TempDir
    static Path dir;
    static CadesFixture fx;

    @BeforeAll
    static void start() throws Exception {
        fx = new CadesFixture(dir);
    }

    @AfterAll
    static void stop() {
        fx.close();
    }

    @Test
    void wrongCredentialsOrMissingServiceAnsweredWithError() {
        CAdESTimeStampSigner signer = new CAdESTimeStampSigner();
        // Valid Base64 that the fixture's service is expected to refuse, so the failure comes from
        // its answer.
        TimeStampConfig.getInstance().setClientCredentials(Base64.getEncoder().encodeToString("client:errado".getBytes()));
        try {
            TimeStampException e = assertThrows(TimeStampException.class, () -> signer.doTimeStampForContent(CONTENT));
            assertTrue(e.getMessage().contains("recusadas"), e.getMessage());
        } finally {
            // Restored even when an assertion fails, so the second case and later tests reach the
            // fixture with its real credentials.
            TimeStampConfig.getInstance().setClientCredentials(fx.tsa.getCredentials());
        }
        // Both the stamp and token URLs are redirected, so no call in this case can reach the
        // fixture.
        TimeStampConfigUtil.getInstance().setApiEndpointUrl("http://127.0.0.1:9/stamp");
        TimeStampConfigUtil.getInstance().setApiAuthUrl("http://127.0.0.1:9/token");
        try {
            TimeStampException e = assertThrows(TimeStampException.class, () -> signer.doTimeStampForContent(CONTENT));
            assertTrue(e.getMessage().startsWith("Não foi possível acessar"), e.getMessage());
        } finally {
            TimeStampConfigUtil.getInstance().setApiEndpointUrl(fx.tsa.getStampUrl());
            TimeStampConfigUtil.getInstance().setApiAuthUrl(fx.tsa.getTokenUrl());
        }
    }
}
