/*
 * Runs the program's main class in child JVMs with the check-updates and perform-update flags
 * against a local folder server. Each run checks the console log and the exit code, and the second
 * test also checks the file named by the APPIMAGE environment variable. Before every run, `run`
 * rewrites a properties file in a settings folder that goes first on the child's class path. That
 * file gives the child URLs on the server's current port. The first test serves the shared update
 * folder; the second serves its own folder holding only a version file.
 */
package org.galdanor.signer.serpro.desktop.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.galdanor.signer.serpro.desktop.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.files.FolderServer;

/**
 * {@code Main --check-updates} and {@code --perform-update} from the command line, as an AppImage
 * (APPIMAGE set), against the update server stand-in on a free port; the address comes from the
 * updater's own test settings file (agent-desktop-test.properties) put first on the class path.
 */
class AppImageUpdateTest {

    @TempDir
    Path dir;

    /**
     * Rewrites the settings on every call, so the URLs always carry the given server's port. The
     * log is named after the flag without its two dashes (--check-updates gives
     * check-updates.log), so a repeated flag overwrites the earlier log.
     */
    private String run(FolderServer updates, Map<String, String> env, String flag, int exit) throws Exception {
        Path settings = Files.createDirectories(dir.resolve("settings"));
        String url = "http://127.0.0.1:" + updates.getPort() + "/";
        // Two keys: the URL of the version file, and the base URL under which the update file is
        // fetched.
        Files.writeString(settings.resolve("agent-desktop-test.properties"), "urlVersionChecker=" + url
                + "version/assinador.version\nappimage.update.baseUrl=" + url + "appimage/\n");
        Path log = dir.resolve(flag.substring(2) + ".log");
        // A user.home inside the temporary folder keeps the child from reading or writing the real
        // home folder.
        Process p = StandInFixture.java(log, env, settings, List.of("-Duser.home=" + dir), Main.class.getName(), flag);
        // waitFor returns false on timeout, and the test fails here; this comes before exitValue,
        // which would throw while the process still ran.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        String out = Files.readString(log);
        assertEquals(exit, p.exitValue(), out);
        return out;
    }

    @Test
    void checkUpdatesFindsTheServedVersionAndPerformUpdateReplacesTheAppImage() throws Exception {
        Path served = StandInFixture.www().resolve("updates");
        // A tiny shell script stands in as the installed file; the update must replace its bytes.
        Path appImage = Files.writeString(dir.resolve("Assinador.AppImage"), "#!/bin/sh\necho 1.0.0\n");
        // Port 0 lets the server take any free port, which `run` reads back with getPort.
        try (FolderServer updates = new FolderServer(0, served, null, false, java.util.Set.of())) {
            Map<String, String> env = Map.of("APPIMAGE", appImage.toString());
            assertTrue(run(updates, env, "--check-updates", 0).contains("Nova versão disponível!"));

            String out = run(updates, env, "--perform-update", 0);
            assertTrue(out.contains("[100%]") && out.contains("Atualização concluída com sucesso!"), out);
            // The installed file must equal, byte for byte, the file served under the appimage/
            // base URL.
            assertArrayEquals(Files.readAllBytes(served.resolve("appimage/Assinador_SERPRO-latest-x86_64.AppImage")),
                    Files.readAllBytes(appImage));
            // The update also has to leave the replaced file executable.
            assertTrue(Files.isExecutable(appImage));
        }
    }

    @Test
    void noNewerVersionNoUpdateAndOnlyForAnAppImage() throws Exception {
        Path served = Files.createDirectories(dir.resolve("www/version"));
        Files.writeString(served.resolve("assinador.version"), "1.0.0\n"); // the version this build is
        Path appImage = Files.writeString(dir.resolve("Assinador.AppImage"), "old");
        try (FolderServer updates = new FolderServer(0, dir.resolve("www"), null, false, java.util.Set.of())) {
            Map<String, String> env = Map.of("APPIMAGE", appImage.toString());
            // With the served version equal to this build's, the check reports up to date and
            // still exits 0.
            assertTrue(run(updates, env, "--check-updates", 0).contains("Você já está usando a versão mais recente"));
            // no AppImage on the server: the update fails and the file stays
            assertTrue(run(updates, env, "--perform-update", 1).contains("Falha na atualização"));
            assertEquals("old", Files.readString(appImage));
            // Without APPIMAGE in the child's environment, the check exits 1 with the message that
            // updates exist only for that format.
            assertTrue(run(updates, Map.of(), "--check-updates", 1).contains("disponível apenas para AppImage"));
            // newer, though it has fewer digits than 1.0.0
            Files.writeString(served.resolve("assinador.version"), "1.1\n");
            assertTrue(run(updates, env, "--check-updates", 0).contains("Nova versão disponível!"));
        }
    }
}
