package org.galdanor.signer.timestamp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Locale;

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
    void stampsContentAndHashAndReportsWrongContent() throws Exception {
        CAdESTimeStampSigner signer = new CAdESTimeStampSigner();
        byte[] token = signer.doTimeStampForContent(CONTENT);
        Timestamp ts = signer.checkTimeStampWithContent(token, CONTENT);
        assertTrue(ts.getTimeStampAuthorityInfo().contains("ACT Teste"));
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(CONTENT),
                TimeStampVerifier.parse(token).getTimeStampInfo().getMessageImprintDigest());
        // the format the PDF verification screen parses
        new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss:SSS z", new Locale("pt", "BR")).parse(ts.getTimeStamp());

        byte[] hash = MessageDigest.getInstance("SHA-512").digest(CONTENT);
        byte[] hashToken = signer.doTimeStampFromHashContent(hash);
        signer.checkTimeStampWithHash(hashToken, hash);
        assertEquals("2.16.840.1.101.3.4.2.3",
                TimeStampVerifier.parse(hashToken).getTimeStampInfo().getMessageImprintAlgOID().getId());

        byte[] other = "outro conteúdo".getBytes(StandardCharsets.UTF_8);
        TimeStampException e = assertThrows(TimeStampException.class, () -> signer.checkTimeStampWithContent(token, other));
        assertTrue(e.getMessage().contains("não corresponde ao conteúdo"));
    }

    @Test
    void wrongCredentialsOrMissingServiceAnsweredWithError() {
        CAdESTimeStampSigner signer = new CAdESTimeStampSigner();
        TimeStampConfig.getInstance().setClientCredentials(Base64.getEncoder().encodeToString("client:errado".getBytes()));
        try {
            TimeStampException e = assertThrows(TimeStampException.class, () -> signer.doTimeStampForContent(CONTENT));
            assertTrue(e.getMessage().contains("recusadas"), e.getMessage());
        } finally {
            TimeStampConfig.getInstance().setClientCredentials(fx.tsa.getCredentials());
        }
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
