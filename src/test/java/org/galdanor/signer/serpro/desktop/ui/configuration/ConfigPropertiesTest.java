/*
 * Saves the settings through ConfigProperties.saveProps and checks that the settings file ends up
 * unreadable by group and others. Any values already on disk are loaded first, so the save passes
 * the existing settings rather than an empty set.
 */
package org.galdanor.signer.serpro.desktop.ui.configuration;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The settings file as the settings screen saves it (it may hold the A1 certificate's password). */
class ConfigPropertiesTest {

    @Test
    void onlyTheOwnerReadsTheSavedSettings() throws Exception {
        Path file = SignerConfigurations.FULL_PATH_FOLDER_ASSINADOR;
        // The parent folder may be missing on a fresh home; createDirectories does nothing when it
        // already exists.
        Files.createDirectories(file.getParent());
        Properties props = new Properties();
        // On a first run there is no file, and the empty Properties is what gets saved.
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                props.load(in);
            }
        }
        ConfigProperties.saveProps(props);

        Set<PosixFilePermission> mode = Files.getPosixFilePermissions(file);
        // getPosixFilePermissions throws UnsupportedOperationException on a non-POSIX file system.
        // The failure message shows the actual mode, for example [OWNER_READ, OWNER_WRITE,
        // GROUP_READ].
        assertFalse(mode.contains(PosixFilePermission.GROUP_READ) || mode.contains(PosixFilePermission.OTHERS_READ), mode.toString());
    }
}
