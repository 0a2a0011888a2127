package org.galdanor.signer.core.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.galdanor.signer.core.keystore.loader.configuration.Configuration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CoreUtilTest {

    @TempDir
    Path dir;

    @Test
    void base64RoundTrip() {
        byte[] data = "clientId:clientSecret ç".getBytes(StandardCharsets.UTF_8);
        String enc = Base64Utils.base64Encode(data);
        assertEquals(java.util.Base64.getEncoder().encodeToString(data), enc);
        assertArrayEquals(data, Base64Utils.base64Decode(enc));
        // line breaks (PEM-like) and the URL-safe alphabet without padding are accepted
        assertArrayEquals(data, Base64Utils.base64Decode(enc.substring(0, 8) + "\r\n" + enc.substring(8)));
        String url = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(new byte[] { -5, -1, 0x3e, 1 });
        assertArrayEquals(new byte[] { -5, -1, 0x3e, 1 }, Base64Utils.base64Decode(url));
        assertNull(Base64Utils.base64Encode(null));
        assertThrows(IllegalArgumentException.class, () -> Base64Utils.base64Decode("não é base64!"));
    }

    @Test
    void driversAreNamedAndReplaceable() throws Exception {
        Configuration c = Configuration.getInstance();
        Map<String, String> saved = new java.util.LinkedHashMap<>(c.getDrivers());
        try {
            assertEquals(System.getProperty("os.name"), c.getSO());
            // every default driver exists on this machine
            for (String path : c.getDrivers().values()) {
                assertTrue(new java.io.File(path).isFile(), path);
            }
            Path lib = Files.createFile(dir.resolve("libtoken.so"));
            c.getDrivers().entrySet().removeIf(e -> true);
            c.addDriver("DriverLocal", lib.toString());
            assertEquals(Map.of("DriverLocal", lib.toString()), c.getDrivers());
            c.doConfiguration();
            assertEquals(lib.toString(), c.getDrivers().get("DriverLocal"));
            if (!c.getSO().toLowerCase().contains("indows")) {
                assertFalse(c.isMSCAPI_ON());
            }
        } finally {
            c.getDrivers().clear();
            c.getDrivers().putAll(saved);
        }
    }
}
