/*
 * Checks root compatibility for a user certificate issued under the test root "AC Raiz Teste v12".
 * The certificate is expected to be refused with IncompatiblePolicyException for AD_RB_CADES_2_3
 * and accepted for AD_RB_CADES_2_4. A null certificate is expected to pass without an exception.
 */
package org.galdanor.signer.core.validator;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;

import org.galdanor.signer.core.exception.IncompatiblePolicyException;
import org.galdanor.signer.testutil.TestPki;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RootCompatValidatorTest {

    @TempDir
    Path dir;

    @Test
    void v12CertificateNeedsPolicy24OrLater() {
        TestPki pki = new TestPki(dir, "AC Raiz Teste v12");
        TestPki.Credential user = pki.user("FULANO:12345678901").build();
        assertThrows(IncompatiblePolicyException.class,
                () -> RootCompatValidator.validateRootCompatibility(user.getCertificate(), "AD_RB_CADES_2_3"));
        assertDoesNotThrow(() -> RootCompatValidator.validateRootCompatibility(user.getCertificate(), "AD_RB_CADES_2_4"));
        // A null certificate is expected to be let through rather than rejected, even with the
        // older policy.
        assertDoesNotThrow(() -> RootCompatValidator.validateRootCompatibility(null, "AD_RB_CADES_2_3"));
    }
}
