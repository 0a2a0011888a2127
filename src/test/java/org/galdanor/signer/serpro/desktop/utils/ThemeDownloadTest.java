/*
 * Runs theme fetching end to end against local HTTPS hosts served by FolderServer. BeforeAll
 * installs the fixture's SSL trust, records the trusted-roots system properties and starts the
 * hosts; AfterAll puts all of these back. The first test drives the ConfigureTheme panel on the
 * event thread through listing, previewing, checking the stamp signature and saving the default.
 * The second test checks a missing theme and a name that climbs out of the theme folder. Both
 * tests share the SerproSignerConfigurations singleton's theme map, so it and the saved .default
 * file are cleared only after both have run.
 */
package org.galdanor.signer.serpro.desktop.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.galdanor.signer.serpro.desktop.Main;
import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;
import org.galdanor.signer.serpro.desktop.ui.configuration.ConfigureTheme;
import org.galdanor.signer.testutil.TestPki;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.files.FolderServer;

/** Themes from the stand-ins of themes-portal.example (list) and theme-cdn.example (files), as the settings' theme tab gets them. */
class ThemeDownloadTest {

    static FolderServer hosts;
    /**
     * Holds the default socket factory returned by trustRun, so AfterAll can reinstall it.
     */
    static SSLSocketFactory saved;
    static String savedRoots, savedRootsPassword;

    @BeforeAll
    static void start() {
        saved = StandInFixture.trustRun();
        savedRoots = System.getProperty("galdanor.signer.trusted.roots");
        // The "" default lets AfterAll call toCharArray when no password property was set.
        savedRootsPassword = System.getProperty("galdanor.signer.trusted.roots.password", "");
        hosts = StandInFixture.startHosts();
    }

    @AfterAll
    static void stop() throws Exception {
        hosts.close();
        HttpsURLConnection.setDefaultSSLSocketFactory(saved);
        TestPki.useTrustStore(savedRoots, savedRootsPassword.toCharArray());
        // the other tests of this JVM sign with the program's own stamp
        SerproSignerConfigurations.getInstance().setDefaultTheme("");
        SerproSignerConfigurations.getInstance().getTheme().clear();
        Files.deleteIfExists(Path.of(System.getProperty("user.home"), ".serpro", "theme", ".default"));
    }

    @Test
    void configureThemeListsDownloadsAndSavesTheServedTheme() throws Exception {
        // A one-element array because the lambda cannot assign a local variable; invokeAndWait
        // builds the panel on the event thread and blocks until it is done.
        ConfigureTheme[] panel = new ConfigureTheme[1];
        SwingUtilities.invokeAndWait(() -> panel[0] = new ConfigureTheme(new JDialog()));
        // The built-in profile comes first, so the served theme is at index 1.
        assertEquals(List.of("Padrão", "exemplo"), panel[0].getProfiles());

        // choosing it previews it: Main.getTheme fetches theme.properties and its images
        SwingUtilities.invokeAndWait(() -> panel[0].getTheme().setSelectedIndex(1));
        Map<String, String> theme = SerproSignerConfigurations.getInstance().getTheme();
        Path served = StandInFixture.www().resolve("hosts/theme-cdn.example/exemplo");
        // Each pair maps a theme key suffix, stored under the "exemplo." prefix, to the file name
        // on the served folder.
        String[][] images = { { "load.image", "carregando.png" }, { "pin.image", "pin.png" },
                { "image.stamp", "selo.png" }, { "image.stamp.extra", "selo-data.png" } };
        for (String[] image : images) {
            assertNotNull(theme.get("exemplo." + image[0]), image[0]);
            // The map value is a local path, so equal bytes show that the downloaded copy matches
            // the served file.
            assertArrayEquals(Files.readAllBytes(served.resolve(image[1])),
                    Files.readAllBytes(Path.of(theme.get("exemplo." + image[0]))), image[1]);
        }
        // its stamp signature counts once its signer's root (the stand-ins' CA) is trusted
        String stamp = theme.get("exemplo.image.stamp");
        // Validation fails until the run folder's trust store, which holds the signer's root, is
        // installed.
        assertFalse(Main.validateThemeSignature(stamp));
        TestPki.useTrustStore(StandInFixture.run().resolve("truststore.p12").toString(), "changeit".toCharArray());
        assertTrue(Main.validateThemeSignature(stamp));
        // an image changed after it was signed is refused
        Path changed = Files.createTempDirectory("tema").resolve("selo.png");
        byte[] image = Files.readAllBytes(Path.of(stamp));
        // Flips the lowest bit of the last byte, for example 0x82 to 0x83. The .p7s is copied
        // unchanged next to the file, so only the content differs from what was signed.
        image[image.length - 1] ^= 1;
        Files.write(changed, image);
        Files.copy(Path.of(stamp + ".p7s"), Path.of(changed + ".p7s"));
        assertFalse(Main.validateThemeSignature(changed.toString()));

        // "Salvar" makes it the default theme (its stamp signature was fetched with it)
        JButton save = (JButton) List.of(panel[0].getComponents()).stream()
                .filter(c -> c instanceof JButton && "Salvar".equals(((JButton) c).getText())).findFirst().get();
        // Started before the click because doClick runs on the event thread, and a modal message
        // box would otherwise block invokeAndWait forever. The finally block stops the poller even
        // when the click throws.
        Thread closer = answerMessages();
        try {
            SwingUtilities.invokeAndWait(save::doClick);
        } finally {
            closer.interrupt();
        }
        assertEquals("exemplo", SerproSignerConfigurations.getInstance().getDefaultTheme());
        // The default must be persisted in the .default file under the home folder as well as in
        // memory.
        assertEquals("exemplo", Files.readString(Path.of(System.getProperty("user.home"), ".serpro", "theme", ".default")));
    }

    @Test
    void aThemeTheHostLacksOrANameOutsideTheThemeFolderGivesNoTheme() {
        Map<String, String> theme = SerproSignerConfigurations.getInstance().getTheme();
        Main.getTheme("ausente");
        assertFalse(theme.keySet().stream().anyMatch(k -> k.startsWith("ausente.")), theme.toString());
        Main.getTheme("../fora");
        // The traversal name yields only a no_custom marker, and nothing is written beside the
        // theme folder.
        assertTrue(theme.containsKey("../fora.no_custom"));
        assertFalse(Files.exists(Path.of(System.getProperty("user.home"), ".serpro", "fora")));
    }

    /** Closes each message box the program shows (SignerDialog's JOptionPane) with its first option. */
    private static Thread answerMessages() {
        // Polls every 100 ms and sets OK_OPTION, on the event thread, on each showing JDialog
        // whose first content component is a JOptionPane. An interrupt during sleep clears the
        // flag, so the catch returns explicitly.
        Thread t = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                for (Window w : Window.getWindows()) {
                    if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponentCount() > 0
                            && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
                        JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
                        SwingUtilities.invokeLater(() -> pane.setValue(JOptionPane.OK_OPTION));
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        // A daemon thread, so a poller that is left running does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
        return t;
    }
}
