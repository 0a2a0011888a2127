package org.galdanor.signer.serpro.desktop.pkcs11info;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.ProviderException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.galdanor.signer.core.keystore.loader.configuration.Configuration;
import org.galdanor.signer.core.keystore.loader.implementation.DriverKeyStoreLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Os tokens e cartões (PKCS#11) presentes nos drivers configurados
 * ({@code Configuration.getInstance().getDrivers()}).
 * <p>
 * Cada driver é aberto pelo SunPKCS11 do Java, uma vez por slot; um slot conta como dispositivo
 * quando tem um token inserido. O rótulo e o modelo vêm do {@code pkcs11-tool} (pacote opensc)
 * quando instalado; senão o rótulo é o nome do driver e o modelo o nome do arquivo do módulo.
 */
public class LoadLib {

    private static final Logger logger = LoggerFactory.getLogger(LoadLib.class);

    /** Quantos slots de um mesmo driver são examinados. */
    private static final int MAX_SLOTS = 16;

    /** A imagem de dispositivo, em images/e_tokens/. */
    private static final String TOKEN_IMAGE = "token.png";

    /**
     * Os dispositivos presentes agora, na ordem dos drivers configurados e dos slots. Cada
     * chamada examina os drivers de novo.
     */
    public List<DeviceInfo> getDevicesInfo() {
        List<DeviceInfo> devices = new ArrayList<>();
        // The configured map is copied, so iteration follows its order and changes to the
        // configuration do not affect this pass.
        Map<String, String> drivers = new LinkedHashMap<>(Configuration.getInstance().getDrivers());
        for (Map.Entry<String, String> driver : drivers.entrySet()) {
            String path = driver.getValue();
            // A null path, or one that is not an existing regular file, is skipped without
            // logging. An uninstalled driver therefore adds no device and no warning.
            if (path == null || !new File(path).isFile()) {
                continue;
            }
            try {
                devices.addAll(devicesOf(driver.getKey(), path));
            } catch (RuntimeException e) {
                logger.warn("Driver {} ({}) não pôde ser consultado: {}", driver.getKey(), path, e.getMessage());
            }
        }
        logger.debug("Dispositivos PKCS#11 encontrados: {}", devices.size());
        return devices;
    }

    /**
     * O nome da imagem, em images/e_tokens/, do dispositivo do driver informado. O Assinador traz
     * uma só imagem, a de token, que vale para todos os drivers.
     */
    public String getTokenImage(String driver) {
        return TOKEN_IMAGE;
    }

    private List<DeviceInfo> devicesOf(String driverName, String path) {
        List<DeviceInfo> devices = new ArrayList<>();
        Map<Integer, String[]> toolInfo = null;
        // One provider is opened per slot index, from 0 up to MAX_SLOTS - 1, so a token in slot 16
        // or higher is never reported.
        for (int slot = 0; slot < MAX_SLOTS; slot++) {
            Provider provider;
            try {
                provider = DriverKeyStoreLoader.provider(path, slot);
            } catch (ProviderException e) {
                // On slot 0, a failure other than an out-of-range index is a driver error and
                // reaches the caller's catch. On any later slot, a failure ends the scan and keeps
                // the devices found so far.
                if (slot == 0 && !DriverKeyStoreLoader.isSlotIndexOutOfRange(e)) {
                    throw e;
                }
                break;
            }
            // A slot without a token is skipped, but the scan goes on because later slots can
            // still hold one.
            if (!hasToken(provider)) {
                continue;
            }
            // The external tool runs at most once per driver, and only after a slot with a token
            // is found.
            if (toolInfo == null) {
                toolInfo = pkcs11ToolInfo(path);
            }
            String[] info = toolInfo.get(slot);
            // This fallback applies when the tool is missing or did not list this slot. For
            // example, the path /opt/x/libp11.so gives the model libp11.so.
            if (info == null) {
                info = new String[] { driverName, new File(path).getName() };
            }
            devices.add(new DeviceInfo(info[0], info[1], path));
        }
        return devices;
    }

    /**
     * A token counts as present when KeyStore.getInstance succeeds for this provider. Any
     * exception means no token.
     */
    private static boolean hasToken(Provider provider) {
        try {
            KeyStore.getInstance("PKCS11", provider);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Rótulo e modelo de cada slot com token, pelo pkcs11-tool; vazio quando ele
     * não está instalado ou falha.
     */
    private static Map<Integer, String[]> pkcs11ToolInfo(String path) {
        Map<Integer, String[]> slots = new HashMap<>();
        try {
            // Standard error is merged into standard output so that a single read drains both. An
            // error stream left unread could fill up and block the tool.
            Process process = new ProcessBuilder("pkcs11-tool", "--module", path, "-L").redirectErrorStream(true).start();
            // Closing the tool's input means it gets end of input at once if it tries to read.
            process.getOutputStream().close();
            String output;
            try (InputStream in = process.getInputStream()) {
                // Output is read to the end before waitFor, so a long listing cannot stall on a
                // full pipe. The exit status is not examined; whatever was printed is parsed.
                output = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            process.waitFor();
            Integer slot = null;
            String[] info = null;
            for (String line : output.split("\\R")) {
                if (line.startsWith("Slot ")) {
                    // Takes the leading digits after "Slot ". For example, "Slot 1 (0x1): x" gives
                    // 1. With no digits there, slot becomes null and the attribute lines that
                    // follow are ignored until the next Slot line.
                    String number = line.substring(5).split("[^0-9]", 2)[0];
                    slot = number.isEmpty() ? null : Integer.valueOf(number);
                    // Each slot gets a fresh array, with the label null and the model empty until
                    // their lines are seen.
                    info = new String[] { null, "" };
                    continue;
                }
                int colon = line.indexOf(':');
                if (slot == null || colon < 0) {
                    continue;
                }
                // The line is split at the first colon and both sides are trimmed. For example, "
                // token label   : ABC" gives the name "token label" and the value "ABC".
                String name = line.substring(0, colon).trim();
                String value = line.substring(colon + 1).trim();
                if (name.equals("token label")) {
                    info[0] = value;
                    // A slot is recorded only once its label line appears. The model is written
                    // into the same array, so it is kept whether its line comes before or after
                    // the label.
                    slots.put(slot, info);
                } else if (name.equals("token model")) {
                    info[1] = value;
                }
            }
        } catch (IOException e) {
            logger.debug("pkcs11-tool falhou para {}: {}", path, e.getMessage());
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller. Parsing happens after waitFor, so the
            // map returned here is empty.
            Thread.currentThread().interrupt();
        }
        return slots;
    }
}
