/*
 * Co-signs a file on disk, using the same certificate listing and selection as the data-based
 * co-sign. The user picks the original file and then an existing .p7s signature file. Both files
 * are read fully into memory, and a detached co-signature is computed with the chosen keystore
 * key. The resulting bytes overwrite the selected .p7s file, and the response carries the two file
 * paths rather than encoded content. Revocation-list checking may be turned off for the run,
 * statistics are collected and sent on a separate thread, and the loading screen is hidden before
 * the method returns.
 */
package org.galdanor.signer.serpro.desktop.command.signer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.swing.JOptionPane;

import org.galdanor.signer.core.extension.BasicCertificate;
import org.galdanor.signer.core.repository.ConfigurationRepo;
import org.galdanor.signer.policy.engine.factory.PolicyFactory;
import org.galdanor.signer.policy.impl.cades.SignerAlgorithmEnum;
import org.galdanor.signer.policy.impl.cades.factory.PKCS7Factory;
import org.galdanor.signer.policy.impl.cades.pkcs7.PKCS7Signer;
import org.galdanor.signer.serpro.desktop.Main;
import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;
import org.galdanor.signer.serpro.desktop.command.AbstractCommand;
import org.galdanor.signer.serpro.desktop.command.cert.Certificate;
import org.galdanor.signer.serpro.desktop.command.cert.ListCerts;
import org.galdanor.signer.serpro.desktop.command.cert.ListCertsRequest;
import org.galdanor.signer.serpro.desktop.command.cert.ListCertsResponse;
import org.galdanor.signer.serpro.desktop.statistics.Statistics;
import org.galdanor.signer.serpro.desktop.ui.ListCertificateData;
import org.galdanor.signer.serpro.desktop.ui.commons.FileSelector;
import org.galdanor.signer.serpro.desktop.ui.commons.SignerDialog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileCoSignerUsingDefaults extends AbstractCommand<SignRequest, SignResponse> {

    private static final Logger logger = LoggerFactory.getLogger(FileCoSignerUsingDefaults.class);

    @Override
    public SignResponse doCommand(SignRequest request) throws Throwable {

        SignResponse result = new SignResponse();
        // Both paths start empty and are filled only from the file choosers; previewFileName ends
        // up holding the .p7s path, which is both read and overwritten.
        String fileName = "";
        String previewFileName = "";
        SerproSignerConfigurations configs = SerproSignerConfigurations.getInstance();

        // Create Loading screen
        Main.showLoadingScreen(request.getHostConnectedPrefix());

        ListCertsRequest requestCert = new ListCertsRequest();
        requestCert.setUseCertFor("Co-assinar um Documento");
        ListCerts ls = new ListCerts();
        // Kept because its keystore and password are used later to fetch the private key.
        ListCertsResponse lr = ls.doCommand(requestCert);

        // Validar se há certificados antes de prosseguir
        if (lr.getCertificates().isEmpty()) {
            Main.hideLoadingScreen();
            SignerDialog.showMessageDialog(null,
                "Nenhum certificado disponível.\n\n" +
                "Verifique se:\n" +
                "• Seu token está conectado ao computador\n" +
                "• O certificado em arquivo está configurado corretamente\n" +
                "• O Serpro ID está instalado",
                "Certificado Não Encontrado",
                JOptionPane.WARNING_MESSAGE);
            throw new RuntimeException("Nenhum certificado disponível. Verifique se seu token " +
                "está conectado ao computador, se o certificado em arquivo está configurado " +
                "corretamente ou se o Serpro ID está instalado.");
        }

        // Selecao de cert
        String alias;
        // A picker appears only for two or more certificates; a null or empty alias counts as a
        // cancel and returns a cancelled response before any file chooser opens.
        if (lr.getCertificates().size() > 1) {
            ListCertificateData lcd = new ListCertificateData(lr);
            lcd.init();
            alias = lcd.getAlias();

            // se cancelou a selecao de cert
            if (alias == null || alias.equals(""))
            {
                Main.hideLoadingScreen();
                result.setActionCanceled(true);
                return result;
            }
        } else {
            // A single certificate is used without asking; the cast assumes the listing returns an
            // ArrayList.
            ArrayList<Certificate> list = (ArrayList<Certificate>) lr.getCertificates();
            Certificate cert = list.iterator().next();
            alias = cert.getAlias();
        }

        // The original file is chosen first; cancelling here sets the cancel flag in the else
        // branch near the end.
        FileSelector fileSelectorOriginal = new FileSelector("Selecione o arquivo original", null );
        FileSelector.Result fileResultOriginal = fileSelectorOriginal.selectFile();

        if (fileResultOriginal.getButtonResult() == FileSelector.ButtonResult.OK) {
            fileName = fileResultOriginal.getSelectedFile().getAbsolutePath();

            // The signature chooser opens in the original file's folder and uses a P7S filter,
            // since the two files usually sit side by side.
            FileSelector fileSelectorP7s = new FileSelector("Selecione o arquivo de assinatura (p7s) anterior", "P7S" );
            fileSelectorP7s.setInitialDirectory(fileResultOriginal.getSelectedFile().getParent());
            FileSelector.Result fileResultP7s =  fileSelectorP7s.selectFile();

            if (fileResultP7s.getButtonResult() == FileSelector.ButtonResult.OK) {

                // Statistics
                Statistics instaSta = new Statistics();

                try {

                    // Create Loading screen
                    Main.showLoadingScreen(request.getHostConnectedPrefix());

                    previewFileName = fileResultP7s.getSelectedFile().getAbsolutePath();

                    logger.info("Co-Assinando com o P7S [" + previewFileName + "]");

                    // Turns off revocation-list validation on the shared ConfigurationRepo for
                    // this signing run.
                    if ( SerproSignerConfigurations.getInstance().isLcrOff() ) {
                        
                        ConfigurationRepo.getInstance().setValidateLCR(false);
                        logger.warn("Assinando sem validação de LCR!");
                    }

                	byte[] arquivoOriginal = new byte[0];
                	byte[] arquivoAssinatura = new byte[0];

                	// Le arquivo original
                    File file = new File(fileName);
                    // Each buffer is sized from the file length cast to int, so the whole file is
                    // held in memory and filled by a single read call.
                    arquivoOriginal = new byte[(int) file.length()];
                    FileInputStream fis = new FileInputStream(file);
                    fis.read(arquivoOriginal);
                    fis.close();

                    // Le assinatura para coassinar
                    file = new File(previewFileName);
                    arquivoAssinatura = new byte[(int) file.length()];
                    fis = new FileInputStream(file);
                    fis.read(arquivoAssinatura);
                    fis.close();

                    KeyStore keyStore = ls.getKeyStore();

                    PrivateKey privateKey;
                    // File-based certificates need the password gathered during listing; token
                    // keys are fetched with a null password.
                    if ( configs.isUseCertificateFile() || configs.isChooseFileCertificate() ) {

                        privateKey = (PrivateKey) keyStore.getKey(alias, ls.getPass());

                    } else {

                        privateKey = (PrivateKey) keyStore.getKey(alias, null);
                    }

                    PKCS7Signer signer = PKCS7Factory.getInstance().factoryDefault();

                    signer.setCertificates(keyStore.getCertificateChain(alias));
                    signer.setPrivateKey(privateKey);
                    
                    // SHA512withRSA is the default; any os.name containing "indows" switches to
                    // SHA256withRSA.
                    signer.setAlgorithm(SignerAlgorithmEnum.SHA512withRSA);
                    logger.info("Usando provider: " + keyStore.getProvider().getName());

                    String varSO = System.getProperty("os.name");
                    if (varSO.contains("indows")){
                        logger.info("Windows detected, Algorithm setted to SHA256");
                        signer.setAlgorithm(SignerAlgorithmEnum.SHA256withRSA);
                    }

                    // Maps the policy code to a CAdES policy and records it in the statistics;
                    // "RA" uses 2.5, and any unknown code falls back to AD_RB 2.4.
                    switch (request.getSignaturePolicy()) {
                        case "RB":
                            instaSta.setSignaturePolicy(PolicyFactory.Policies.AD_RB_CADES_2_4.name());
                            signer.setSignaturePolicy(PolicyFactory.Policies.AD_RB_CADES_2_4);
                            break;
                        case "RT":
                            instaSta.setSignaturePolicy(PolicyFactory.Policies.AD_RT_CADES_2_4.name());
                            signer.setSignaturePolicy(PolicyFactory.Policies.AD_RT_CADES_2_4);
                            break;
                        case "RV":
                            instaSta.setSignaturePolicy(PolicyFactory.Policies.AD_RV_CADES_2_4.name());
                            signer.setSignaturePolicy(PolicyFactory.Policies.AD_RV_CADES_2_4);
                            break;
                        case "RC":
                            instaSta.setSignaturePolicy(PolicyFactory.Policies.AD_RC_CADES_2_4.name());
                            signer.setSignaturePolicy(PolicyFactory.Policies.AD_RC_CADES_2_4);
                            break;
                        case "RA":
                            instaSta.setSignaturePolicy(PolicyFactory.Policies.AD_RA_CADES_2_5.name());
                            signer.setSignaturePolicy(PolicyFactory.Policies.AD_RA_CADES_2_5);
                            break;
                        default:
                            instaSta.setSignaturePolicy(PolicyFactory.Policies.AD_RB_CADES_2_4.name());
                            signer.setSignaturePolicy(PolicyFactory.Policies.AD_RB_CADES_2_4);
                            break;
                    }

                    byte[] byteFile = null;

                    // Statistics
                    instaSta.setAction("cosigner");
                    // Marked as "file" so this action can be told apart from the "hash" and
                    // "base64" co-signs in the statistics.
                    instaSta.setType("file");
                    instaSta.setLengthOriginalContent(arquivoOriginal.length);
                    instaSta.setStart(System.currentTimeMillis());
                    instaSta.setAlgorithm(signer.getAlgorithm() );

                    // Certificate details for the statistics are optional; a failure is only
                    // logged, and signing continues.
                    try {

                        instaSta.setToken(keyStore.getProvider().getName());
                        BasicCertificate bc = new BasicCertificate((X509Certificate) keyStore.getCertificate(alias));
                        instaSta.setCaURL(bc.getAuthorityInfoAccess().iterator().next());
                        result.setNotAfterDateCertificate(bc.getAfterDate());

                    } catch (Throwable error) {
                        logger.error(error.getMessage() );
                    }

                    // Assina
                	byteFile = signer.doDetachedSign(arquivoOriginal, arquivoAssinatura);

                	// Statistics
                    instaSta.setEnd(System.currentTimeMillis());
                    instaSta.setLengthSignature(byteFile.length);

                    // Statistics
                    instaSta.setSuccess(true);

                	// Sobreescreve o arquivo
                    FileOutputStream fos = new FileOutputStream(previewFileName);
                    fos.write(byteFile);
                    fos.close();

                    // Unlike the data-based co-sign, the response carries file paths rather than
                    // base64 content.
                    result.setSignature(previewFileName);
                    result.setOriginal(fileName);

                } catch (Throwable error) {

                    // Statistics
                    instaSta.setSuccess(false);

                    // Any failure, including I/O errors while reading or writing the files, is
                    // rethrown as a RuntimeException that keeps the cause.
                    throw new RuntimeException(error.getMessage(), error);

                } finally {

                    // Statistics - Inform in another tread
                    Thread trFCoSig = new Thread(instaSta);
                    // Statistics are sent on a separate thread, on both success and failure.
                    trFCoSig.start();

                    // Destroy Loading screen
                    Main.hideLoadingScreen();
                }
            }

        } else {

            // Reached only when the original-file chooser is not confirmed with OK.
            result.setActionCanceled(true);
        }

        // Also hides the loading screen when a file chooser was cancelled.
        Main.hideLoadingScreen();
        return result;
    }

}
