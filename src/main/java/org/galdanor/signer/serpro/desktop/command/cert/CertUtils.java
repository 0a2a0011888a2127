/*
 * Helpers for the signing commands. getAlias chooses the key store alias to sign with, and the two
 * revocation methods check a certificate against the CRLs it points to. getAlias returns a given
 * alias unchanged; otherwise it reuses the alias already chosen in a batch context. Failing that,
 * it lists the key store's certificates and takes the only one, a configured test index or the
 * user's pick from a dialog. It stores that choice in the batch context so later items skip the
 * choice. The revocation check downloads CRLs over HTTP or HTTPS and returns null whenever it
 * cannot reach a verdict.
 */
package org.galdanor.signer.serpro.desktop.command.cert;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JOptionPane;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;
import org.galdanor.signer.serpro.desktop.command.signer.BatchSignatureContext;
import org.galdanor.signer.serpro.desktop.ui.ListCertificateData;
import org.galdanor.signer.serpro.desktop.ui.commons.SignerDialog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertUtils {

    private final static Logger logger = LoggerFactory.getLogger(CertUtils.class);

    private CertUtils() {
    }

    /**
     * Null and the empty string both count as no alias. It throws RuntimeException when the key
     * store lists no certificates, after showing a warning dialog, or when the user cancels the
     * selection.
     */
    public static String getAlias(String alias, KeyStore ks, BatchSignatureContext batchSignatureContext) throws Throwable {
        // se o alias não foi passado
        if (alias == null || alias.equals("")) {
            if ((batchSignatureContext != null) && (batchSignatureContext.isAliasSelected())) {
                // se houver uma alias selecionada do batch
                return batchSignatureContext.getAliasKeyStore();
            }

            String selectedAlias = null;
            ListCerts ls = new ListCerts();
            ListCertsResponse lr = ls.doCommand(ks);
            if (lr.getCertificates().isEmpty()) {
                logger.error("Nenhum certificado disponível para assinatura");

                // Mostra modal de erro - verificar token/certificado
                SignerDialog.showMessageDialog(
                        null,
                        "Nenhum certificado disponível.\n\n" +
                        "Verifique se:\n" +
                        "• Seu token está conectado ao computador\n" +
                        "• O certificado em arquivo está configurado corretamente\n" +
                        "• O Serpro ID está instalado",
                        "Certificado Não Encontrado",
                        JOptionPane.WARNING_MESSAGE);

                throw new RuntimeException("Nenhum certificado disponível. Verifique se seu token está conectado ao computador, se o certificado em arquivo está configurado corretamente ou se o Serpro ID está instalado.");
            }
            // With more than one certificate, an index in the range [0, size) skips the dialog:
            // with three certificates, index 1 picks the second one, while -1 or 3 falls through
            // to the dialog.
            if (lr.getCertificates().size() > 1) {
                // Verifica se há índice de certificado configurado para testes
                int testIndex = SerproSignerConfigurations
                        .getInstance().getTestTokenCertIndex();

                if (testIndex >= 0 && testIndex < lr.getCertificates().size()) {
                    // Seleciona automaticamente o certificado pelo índice configurado
                    @SuppressWarnings("unchecked")
                    ArrayList<Certificate> list =
                            (ArrayList<Certificate>) lr.getCertificates();
                    Certificate cert = list.get(testIndex);
                    logger.info("[TestConfig] Selecionando certificado automaticamente pelo índice {}: {}",
                            testIndex, cert.getAlias());
                    selectedAlias = cert.getAlias();
                } else {
                    ListCertificateData lcd = new ListCertificateData(lr);
                    lcd.init();
                    if (lcd.isSelected()) {
                        selectedAlias = lcd.getAlias();
                    } else {
                        throw new RuntimeException("Usuário cancelou a seleção de certificado.");
                    }
                }
            } else {
                @SuppressWarnings("unchecked")
                ArrayList<Certificate> list =
                        (ArrayList<Certificate>) lr.getCertificates();
                // Exactly one certificate remains in this branch, because the empty case threw
                // above and larger lists went through the branch before.
                Certificate cert = list.iterator().next();
                selectedAlias = cert.getAlias();
            }

            // se houver contexto de batch ainda sem alias selecionada
            if (batchSignatureContext != null && !batchSignatureContext.isAliasSelected()) {
                // seta a alias selecionada no contexto do batch
                batchSignatureContext.setAliasKeyStore(selectedAlias);
            }
            return selectedAlias;
        } else {
            return alias;
        }
    }

    /**
     * Formats as two-digit day, two-digit month and four-digit year, separated by slashes; null
     * means either not revoked or not determinable, and callers cannot tell these apart.
     */
    public static String getRevocationDate(X509Certificate cert) {
        Date revDate = getRevocationDateAsDate(cert);
        if (revDate != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            return sdf.format(revDate);
        }
        return null;
    }

    public static Date getRevocationDateAsDate(X509Certificate cert) {
        try {
            // Obter as extensões CRL do certificado
            byte[] crlDistPointsExt = cert.getExtensionValue("2.5.29.31");
            if (crlDistPointsExt == null) {
                logger.debug("Certificado não possui extensão CRL Distribution Points");
                return null;
            }

            // Processar a extensão CRL
            ASN1InputStream asn1InputStream = new ASN1InputStream(crlDistPointsExt);
            ASN1OctetString octets = (ASN1OctetString) asn1InputStream.readObject();
            asn1InputStream.close();

            // Obter a URL do CRL
            asn1InputStream = new ASN1InputStream(octets.getOctets());
            ASN1Primitive derObject = asn1InputStream.readObject();
            asn1InputStream.close();

            CRLDistPoint distPoint = CRLDistPoint.getInstance(derObject);
            List<String> crlUrls = new ArrayList<>();

            for (DistributionPoint dp : distPoint.getDistributionPoints()) {
                DistributionPointName dpn = dp.getDistributionPoint();
                // O CRL pode estar em GeneralNames
                if (dpn != null && dpn.getType() == DistributionPointName.FULL_NAME) {
                    GeneralName[] genNames = GeneralNames.getInstance(dpn.getName()).getNames();
                    for (GeneralName genName : genNames) {
                        if (genName.getTagNo() == GeneralName.uniformResourceIdentifier) {
                            String url = genName.getName().toString();
                            if (url.startsWith("http://") || url.startsWith("https://")) {
                                crlUrls.add(url);
                            }
                        }
                    }
                }
            }

            if (crlUrls.isEmpty()) {
                logger.debug("Nenhuma URL HTTP/HTTPS encontrada nos CRL Distribution Points");
                return null;
            }

            // Tentar cada URL de CRL até uma funcionar
            for (String crlUrl : crlUrls) {
                try {
                    logger.info("Tentando CRL em: " + crlUrl);

                    // Baixa o CRL
                    URL url = new URL(crlUrl);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    // Each URL may wait up to 10 s to connect, and each read may wait up to 15 s,
                    // so two hosts that both fail at connect delay the result by about 20 s before
                    // null is returned.
                    connection.setConnectTimeout(10000);  // 10 segundos timeout
                    connection.setReadTimeout(15000);      // 15 segundos timeout de leitura
                    connection.connect();

                    // Verifica o código de resposta HTTP
                    int responseCode = connection.getResponseCode();
                    logger.info("HTTP Response: " + responseCode + " para " + crlUrl);

                    // Any status other than 200, including an unfollowed redirect, moves on to the
                    // next URL.
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        logger.warn("Falha ao acessar CRL: HTTP " + responseCode + " para " + crlUrl + " - tentando próxima URL");
                        continue;
                    }

                    InputStream crlStream = connection.getInputStream();

                    // Processar o CRL
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    X509CRL crl = (X509CRL) cf.generateCRL(crlStream);
                    crlStream.close();

                    logger.info("CRL baixada com sucesso de " + crlUrl + ". Issuer: " + crl.getIssuerDN() +
                               ", This Update: " + crl.getThisUpdate());

                    // Verificar se o certificado está na lista de revogados
                    X509CRLEntry revokedEntry = crl.getRevokedCertificate(cert.getSerialNumber());
                    // The first CRL that downloads and parses decides the result: a matching entry
                    // returns its date, and no entry returns null at once without trying the
                    // remaining URLs.
                    if (revokedEntry != null) {
                        // Obter a data de revogação
                        Date revocationDate = revokedEntry.getRevocationDate();
                        logger.info("✅ Certificado REVOGADO encontrado na CRL! Data: " + revocationDate);
                        return revocationDate;
                    } else {
                        logger.info("Certificado NÃO encontrado na CRL (não está revogado na CRL " + crlUrl + ")");
                        return null;
                    }

                } catch (Exception e) {
                    // Timeouts, I/O failures and CRL parse errors for one URL are only logged, and
                    // the loop continues with the next URL.
                    logger.warn("Erro ao acessar CRL " + crlUrl + ": " + e.getClass().getSimpleName() + " - " + e.getMessage() + " - tentando próxima URL");
                    // Continua para a próxima URL
                }
            }

            // Reached only when every collected URL failed with a non-200 status or an exception.
            logger.warn("Nenhuma URL de CRL acessível. Não foi possível verificar revogação.");
            return null;

        } catch (Exception e) {
            // The outer catch covers malformed extension data, such as a ClassCastException when
            // the first object read is not an octet string, so any Exception ends in null instead
            // of reaching the caller.
            logger.error("❌ Erro ao processar CRL Distribution Points: " + e.getClass().getSimpleName() + " - " + e.getMessage());
            logger.debug("Stack trace completo:", e);
            return null;
        }
    }
}
