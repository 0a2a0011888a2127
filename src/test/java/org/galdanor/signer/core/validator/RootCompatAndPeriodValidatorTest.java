package org.galdanor.signer.core.validator;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.Date;

import org.galdanor.signer.core.exception.CertificateValidatorException;
import org.galdanor.signer.core.exception.IncompatiblePolicyException;
import org.galdanor.signer.testutil.TestPki;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RootCompatAndPeriodValidatorTest {

    @TempDir
    Path dir;

    @Test
    void v12CertificateNeedsPolicy24OrLater() {
        TestPki pki = new TestPki(dir, "AC Raiz Teste v12");
        TestPki.Credential user = pki.user("FULANO:12345678901").build();
        assertThrows(IncompatiblePolicyException.class,
                () -> RootCompatValidator.validateRootCompatibility(user.getCertificate(), "AD_RB_CADES_2_3"));
        assertDoesNotThrow(() -> RootCompatValidator.validateRootCompatibility(user.getCertificate(), "AD_RB_CADES_2_4"));
        assertDoesNotThrow(() -> RootCompatValidator.validateRootCompatibility(null, "AD_RB_CADES_2_3"));
    }

    @Test
    void periodIsChecked() {
        TestPki pki = new TestPki(dir);
        long day = 24L * 3600 * 1000;
        TestPki.Credential old = pki.user("VENCIDO:12345678901")
                .validity(new Date(System.currentTimeMillis() - 30 * day), new Date(System.currentTimeMillis() - day))
                .build();
        assertThrows(CertificateValidatorException.class, () -> new PeriodValidator().validate(old.getCertificate()));
        assertDoesNotThrow(() -> new PeriodValidator().validate(old.getCertificate(),
                new Date(System.currentTimeMillis() - 10 * day)));
    }
}
