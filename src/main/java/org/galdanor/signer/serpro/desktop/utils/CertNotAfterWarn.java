/*
 * Shows a warning window when a certificate's expiry date is near, unless any date is stored in
 * the configuration to suppress these warnings. showWarn turns the expiry date into whole days
 * remaining and picks one of three ranges. It then opens a CertificateExpiring window with the
 * date and the day count. Failures are logged by message only.
 */
package org.galdanor.signer.serpro.desktop.utils;

import java.util.Calendar;
import java.util.Date;

import org.galdanor.signer.serpro.desktop.CertificateExpiring;
import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertNotAfterWarn {

    private static final Logger logger = LoggerFactory
            .getLogger(CertNotAfterWarn.class);

    public static void showWarn(Date varNotAfter) {
        
        try {
            if (varNotAfter != null) {
                Calendar dataExpiracaoCert = Calendar.getInstance();
                dataExpiracaoCert.setTime(varNotAfter);

                Calendar dataHoje = Calendar.getInstance();
                dataHoje.setTime(new Date());

                long millisFaltando = 0L;

                millisFaltando = dataExpiracaoCert.getTime()
                        .getTime()
                        - dataHoje.getTime().getTime();

                // Integer division truncates toward zero: 60.9 days left gives 60 and 36 hours
                // gives 1, while an expired certificate yields zero or a negative count.
                long diasFaltandoExpiracao = millisFaltando / (1000 * 60 * 60 * 24);

                SerproSignerConfigurations configSigner = SerproSignerConfigurations.getInstance();
                Date certificateDateExpNoShow = configSigner.getCertificateDateExpNoShow();

                boolean showMessage = true;

                // Any stored date disables all three warnings, whatever its value.
                if (certificateDateExpNoShow != null) {

                    showMessage = false;

                }

                // Ranges (30,60], (5,30] and 5 or less all log the same line and open the same
                // window. For example, 45 days hits the first, 10 the second, and 3 or an expired
                // count the third; above 60 days nothing is shown.
                if (diasFaltandoExpiracao <= 60 && diasFaltandoExpiracao > 30 && showMessage) {

                    logger.info("Data de  Expiração do certificado  ("
                            + dataExpiracaoCert.getTime()
                            + ") em: " + diasFaltandoExpiracao
                            + " dias");

                    CertificateExpiring certExpiring = new CertificateExpiring(dataExpiracaoCert.getTime(), diasFaltandoExpiracao);

                    certExpiring.setVisible(true);

                } else if (diasFaltandoExpiracao <= 30 && diasFaltandoExpiracao > 5 && showMessage) {

                    logger.info("Data de  Expiração do certificado  ("
                            + dataExpiracaoCert.getTime()
                            + ") em: " + diasFaltandoExpiracao
                            + " dias");

                    CertificateExpiring certExpiring = new CertificateExpiring(dataExpiracaoCert.getTime(), diasFaltandoExpiracao);

                    certExpiring.setVisible(true);

                } else if (diasFaltandoExpiracao <= 5 && showMessage) {

                    logger.info("Data de  Expiração do certificado  ("
                            + dataExpiracaoCert.getTime()
                            + ") em: " + diasFaltandoExpiracao
                            + " dias");

                    CertificateExpiring certExpiring = new CertificateExpiring(dataExpiracaoCert.getTime(), diasFaltandoExpiracao);

                    certExpiring.setVisible(true);

                }

            } else {
                logger.error("Data Expiração Nula");
            }
        } catch (Exception e) {
            logger.error( e.getMessage());
        }
    }
}
