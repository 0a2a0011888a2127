/*
 * Lets a user choose a signing mode and a set of files, then signs each file in turn with a
 * progress bar, an error list and a success summary at the end. The policy constructor shows the
 * selection dialog, configures the file chooser, rejects the batch if any file is over the
 * configured size, and hands the files to startBatchSignature. That method routes PDFs to
 * makePDFSignature, XML to makeXMLSignature and everything else, or every file in
 * attached/detached mode, to makeSignature. The PDF path shares state across steps: loadFile sets
 * doc, signaturePosition writes actualPage, posX and posY from it, and makePDFSignature passes
 * those to the signer. One BatchSignatureContext is shared by all signatures in a batch, and each
 * successful signing overwrites certExpDate.
 */
package org.galdanor.signer.serpro.desktop.ui;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.galdanor.signer.core.util.Base64Utils;
import org.galdanor.signer.serpro.desktop.Main;
import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;
import org.galdanor.signer.serpro.desktop.command.signer.BatchSignatureContext;
import org.galdanor.signer.serpro.desktop.command.signer.Sign;
import org.galdanor.signer.serpro.desktop.command.signer.SignRequest;
import org.galdanor.signer.serpro.desktop.command.verifier.Verify;
import org.galdanor.signer.serpro.desktop.command.verifier.VerifyRequest;
import org.galdanor.signer.serpro.desktop.command.verifier.VerifyResponse;
import org.galdanor.signer.serpro.desktop.command.xml.sign.RequestSignXML;
import org.galdanor.signer.serpro.desktop.command.xml.sign.SignXML;
import org.galdanor.signer.serpro.desktop.ui.commons.BatchSelection;
import org.galdanor.signer.serpro.desktop.ui.commons.SignerDialog;
import org.galdanor.signer.serpro.desktop.ui.pdf.SignerPDF;
import org.galdanor.signer.serpro.desktop.ui.pdf.SignerPDFITI;
import org.galdanor.signer.serpro.desktop.utils.CertNotAfterWarn;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchSignature extends JFrame {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = LoggerFactory.getLogger(BatchSignature.class);

    transient PDPageTree pages;
    /**
     * Zero-based page index for the stamp; set by the search branch of signaturePosition and
     * passed to the PDF signer.
     */
    private int actualPage = 0;
    transient BufferedImage imagePage = null;
    transient BufferedImage imgStamp = null;
    /**
     * Stamp coordinates; signaturePosition overwrites both before each PDF is signed, so 2000 only
     * survives for a document with no pages.
     */
    int posX = 2000;
    int posY = 2000;
    transient PDDocument doc;
    /**
     * Defaults to "RB" when the constructor receives null; "RV" switches the selection dialog's
     * argument to false.
     */
    private String policy = "RB";
    /**
     * Re-read from the configuration for every PDF, so a changed setting applies per file.
     */
    boolean isUsePBAD = false;
    /**
     * Expiry of the certificate from the last successful signing; shown by CertNotAfterWarn only
     * when exactly one file was signed.
     */
    private Date certExpDate = null;

    /**
     * Set from the selection dialog; either flag sends every file to makeSignature, whatever its
     * extension.
     */
    private boolean attached = false;
    private boolean detached = false;
    /**
     * Fixed stamp position in millimetres; {-1, -1} means none, and it is replaced only when the
     * dialog reports a non-negative x.
     */
    private int[] replaceStampPos = new int[]{-1, -1};

    private SerproSignerConfigurations configSigner = SerproSignerConfigurations.getInstance();

    public BatchSignature(String policy) throws Exception {
        try {
            if (policy != null) {
                this.policy = policy;
            }
            JFileChooser fileChooser = new JFileChooser();
            BatchSelection bs;
            if (this.policy.contentEquals("RV")) {
                bs = new BatchSelection(false);
            } else {
                bs = new BatchSelection(true);
            }

            //Apresenta diálogo de seleção para assinatura em lote
            int op = bs.showSelectDialog();
            // Copying only a non-negative x keeps the {-1, -1} sentinel when no fixed position was
            // chosen.
            if (bs.getStampPosition()[0] >= 0) {
                replaceStampPos = bs.getStampPosition();
            }
            switch (op) {
                // CANCEL closes without showing the file chooser. PDF and XML restrict the chooser,
                // while ATTACHED and DETACHED only set the signing mode.
                case BatchSelection.CANCEL:
                    return;
                case BatchSelection.PDF:
                    fileChooser.setAcceptAllFileFilterUsed(false);
                    FileNameExtensionFilter filter = new FileNameExtensionFilter("pdf",
                            "Pdf", "pDf", "pdF", "PDF", "pDF", "PdF", "PDf");
                    fileChooser.addChoosableFileFilter(filter);
                    break;
                case BatchSelection.ATTACHED:
                    attached = true;
                    break;
                case BatchSelection.DETACHED:
                    detached = true;
                    break;
                case BatchSelection.XML:
                    fileChooser.setAcceptAllFileFilterUsed(false);
                    FileNameExtensionFilter filterXML = new FileNameExtensionFilter("xml", "XML");
                    fileChooser.addChoosableFileFilter(filterXML);
                    break;
            }

            fileChooser.setMultiSelectionEnabled(true);

            int returnValue = fileChooser.showOpenDialog(null);
            if (returnValue == JFileChooser.APPROVE_OPTION) {
                File[] files = fileChooser.getSelectedFiles();
                for (File f : files) {
                    long fileSize = f.length();
                    // Limit in bytes from the configured megabytes, e.g. 10 gives 10,485,760; all
                    // files are checked before any is signed, so one oversized file cancels the
                    // whole batch.
                    long fileLimite = 1024 * 1024 * configSigner.getSizePDF();
                    if (fileSize > fileLimite) {
                        throw new Exception(new StringBuilder("O arquivo ").append(f.getName()).append(" é maior que ").append(configSigner.getSizePDF()).append(" MB!\n Verifique suas configurações para definir um limite maior!").toString());
                    }
                }
                startBatchSignature(files);

            }
        } catch (Exception error) {
            // Every failure, including the size check, is logged and rethrown unchecked with only
            // its message.
            logger.error(error.getMessage());
            throw new RuntimeException(error.getMessage());
        }

    }

    /**
     * Signs each file independently, so one failure is recorded and the loop carries on; the
     * progress bar runs on its own thread and is closed after the last file.
     */
    public void startBatchSignature(File[] files) {
        ArrayList<String> listErrors = new ArrayList<>();
        ProgressBar pbBatch = new ProgressBar(files.length);
        Thread trBatch = new Thread(pbBatch);
        trBatch.start();
        /* contexto compartilhado entre as assinaturas do lote */
        BatchSignatureContext batchSignatureContext = new BatchSignatureContext();
        int i;
        for (i = 0; i < files.length; i++) {
            // Updated before the file is processed, so the bar shows how many files have already
            // been handled.
            pbBatch.setQtPassed(i);
            String fileName = files[i].getAbsolutePath();
            // Clears the caller's array entry once its path is read; after the loop the passed
            // array holds only nulls.
            files[i] = null;
            try {
                // Routing uses the lowercased path's ending; attached or detached mode skips both
                // PDF and XML branches.
                if (fileName.toLowerCase().endsWith("pdf") && !detached && !attached) {
                    makePDFSignature(fileName, batchSignatureContext);
                } else if (fileName.toLowerCase().endsWith("xml") && !detached && !attached) {
                    makeXMLSignature(fileName, batchSignatureContext);
                } else {
                    makeSignature(fileName, batchSignatureContext);
                }

            } catch (Exception e) {
                logger.error(new StringBuilder("Erro ao assinar o arquivo:").append(fileName).append("\n").append(e.getMessage()).toString());
                // The entry is HTML for the dialog and numbers files from zero.
                listErrors.add(new StringBuilder("<span style='font-size:9px;'>").append(i).append("- Erro ao assinar o arquivo:<br>").append(fileName).append("<br> Erro:").append(e.getMessage()).append("<br>").toString());
            }
        }
        pbBatch.dispose();
        trBatch.interrupt();

        if (!listErrors.isEmpty()) {
            logger.error(new StringBuilder("Ocorreram os seguintes erros: \n").append(listErrors.toString()).toString());
            SignerDialog.showMessageDialog(null, new StringBuilder("Ocorreram os seguintes erros: <br>").append(listErrors.toString()).toString(), "Falha", JOptionPane.ERROR_MESSAGE);
        }

        // After the loop i equals files.length, so i minus the errors is the success count: 5
        // files with 2 errors shows "3 arquivos assinados", exactly 1 uses the singular plus the
        // expiry warning, and 0 shows nothing.
        if ((i - listErrors.size()) > 1) {
            SignerDialog.showMessageDialog(null, new StringBuilder().append(i - listErrors.size()).append(" arquivos assinados").toString(), "Sucesso", JOptionPane.PLAIN_MESSAGE);
        } else if ((i - listErrors.size()) > 0) {
            SignerDialog.showMessageDialog(null, new StringBuilder().append(i - listErrors.size()).append(" arquivo assinado").toString(), "Sucesso", JOptionPane.PLAIN_MESSAGE);
            CertNotAfterWarn.showWarn(certExpDate);
        }
    }

    /**
     * Chooses where the stamp goes. With a fixed stamp configured and a position chosen,
     * millimetres become PDF points; 50 mm gives 50 × 72 / 25.4 = 141.73, truncated to 141.
     * Otherwise it renders pages from the last one backwards looking for a blank area. A document
     * with zero pages skips the loop and keeps the previous posX and posY.
     */
    private void signaturePosition() throws Exception {
        if (SerproSignerConfigurations.getInstance().isFixedStamp() && replaceStampPos[0] >= 0) {
            // Converte posição do carimbo de (mm -> pontos do pdf)
            int[] pos = replaceStampPos;

            // Y padrão - ao pdfbox fornecer as medidas em pontos para conversão,
            // a primeira referência exibida é y=0 (mm) para a parte inferior do pdf
            posX = (int) (pos[0] * 72.0 / 25.4);
            posY = (int) (pos[1] * 72.0 / 25.4);

        } else {
            actualPage = doc.getNumberOfPages() - 1;
            PDFRenderer pdfRenderer = new PDFRenderer(doc);
            // Stamp size in pixels of the rendered page; renderImage(page) draws at 72 DPI, so
            // pixels match PDF points.
            int STAMPW = 145;
            int STAMPH = 60;
            int color = 100;
            boolean ok = false;
            while (!ok && actualPage >= 0) {
                BufferedImage img = pdfRenderer.renderImage(actualPage);
                BufferedImage newImage = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_BGR);
                Graphics2D g2d = newImage.createGraphics();
                g2d.drawImage(img, 0, 0, null);
                int varPosX = newImage.getWidth() - 1;
                int varPosY = newImage.getHeight() - 1;
                int imgPosX = varPosX;
                int imgPosY = varPosY;
                // Each pixel, scanning from the bottom-right corner up and left, is tried as the
                // lower-right corner of a STAMPW × STAMPH rectangle. The rectangle is accepted
                // only if every pixel in it reads as -1, which is opaque white in the ARGB value
                // from getRGB.
                for (int line = varPosY; line > 1; line--) {
                    for (int colun = varPosX; colun > 1; colun--) {
                        for (int y = line; y > line - STAMPH && y > 1; y--) {
                            int val = colun - STAMPW;
                            for (int x = colun; x > val && val > 0 && x != 0; x--) {
                                try {
                                    color = newImage.getRGB(x, y);
                                } catch (Exception e) {
                                    logger.warn(new StringBuilder("valor de x: ").append(x).append(" e y: ").append(y).toString());
                                }
                                // Any non-white pixel rejects this corner; the break ends the row
                                // and the following check ends the rectangle.
                                if (color != -1) {
                                    ok = false;
                                    break;
                                }
                                // The last pixel checked is the rectangle's upper-left corner, so
                                // that becomes the position, measured from the image's top-left.
                                imgPosX = x;
                                imgPosY = y;
                                ok = true;
                            }
                            if (!ok) {
                                break;
                            }
                        }
                        if (ok) {
                            posX = imgPosX;
                            posY = imgPosY;
                            pdfRenderer = null;
                            return;
                        }
                    }
                }
                // No blank rectangle on this page, so the previous page is tried.
                actualPage -= 1;
                if (actualPage < 0) {
                    // No page had room: the stamp goes to the last page, offset from the
                    // bottom-right by the stamp size, using the rendered size of the first page,
                    // which was scanned last.
                    actualPage = doc.getNumberOfPages() - 1;
                    posX = (newImage.getWidth() - 1) - STAMPW;
                    posY = (newImage.getHeight() - 1) - STAMPH;
                    return;
                }
            }
            pdfRenderer = null;
        }
    }

    /**
     * Builds a file-to-file request; the attached flag is set only in attached mode. certExpDate
     * changes only on success, and a failure is rethrown with the file name so startBatchSignature
     * records it.
     */
    private void makeSignature(String fileName, BatchSignatureContext batchSignatureContext) throws Exception {
        SignRequest request = new SignRequest();
        request.setType("file");
        request.setOutputDataType("file");
        request.setFileName(fileName);
        if (attached) {
            request.setAttached("true");
        }
        request.setSignaturePolicy(policy);

        Sign sign = new Sign();
        try {
            sign.doCommand(request, batchSignatureContext);
            certExpDate = sign.getCertExpDate();
        } catch (Exception e) {
            logger.error(new StringBuilder("Erro ao tentar assinar o documento").append(fileName).append("em lote \n").append(e.getMessage()).toString(), e);
            throw new Exception(new StringBuilder("Erro ao tentar assinar o documento").append(fileName).append(e.getMessage()).toString());
        }

    }

    /**
     * Order matters: the document is loaded and the stamp placed while doc is open, then closed
     * before the signer opens the same path. The signer writes a "-assinado" copy, which is
     * verified and then, if the original is deleted, moved onto the original name; if deletion
     * fails the signed copy keeps its new name.
     */
    private void makePDFSignature(String fileName, BatchSignatureContext batchSignatureContext) throws Exception {
        isUsePBAD = SerproSignerConfigurations.getInstance().isUsePBAD();
        loadFile(fileName);
        signaturePosition();
        SignerPDF sPDF = null;
        // Case-insensitive replacement of the ending, e.g. "contrato.PDF" becomes
        // "contrato-assinado.pdf".
        String outputFileName = fileName.replaceAll("(?i).pdf$", "-assinado.pdf");

        // Both signer classes take the same arguments; the configuration flag picks which one
        // builds the signature.
        if (isUsePBAD) {
            doc.close();
            sPDF = new SignerPDFITI(fileName, outputFileName, actualPage,
                    posX, posY, policy, batchSignatureContext);
            certExpDate = sPDF.getCertExpDate();

        } else {
            doc.close();
            sPDF = new SignerPDF(fileName, outputFileName, actualPage,
                    posX, posY, policy, batchSignatureContext);
            certExpDate = sPDF.getCertExpDate();
        }

        // Verification reports problems through logs and dialogs but never throws, so a failed
        // check still replaces the original file.
        verificarPdfAssinado(outputFileName);

        File tmpFile = new File(fileName);
        if (tmpFile.delete()) {
            FileUtils.moveFile(new File(outputFileName), new File(fileName));
        }

    }

    /**
     * Same flow as makeSignature with an XML request and no attached option; errors are logged and
     * rethrown with the file name.
     */
    private void makeXMLSignature(String fileName, BatchSignatureContext batchSignatureContext) throws Exception {
        RequestSignXML requestXML = new RequestSignXML();
        requestXML.setType("file");
        requestXML.setOutputDataType("file");
        requestXML.setFileName(fileName);
        requestXML.setSignaturePolicy(policy);
        SignXML signXML = new SignXML();
        try {
            signXML.doCommand(requestXML, batchSignatureContext);
            certExpDate = signXML.getCertExpDate();
        } catch (Exception e) {
            logger.error(new StringBuilder("Erro ao tentar assinar o documento ").append(fileName).append(" em lote \n").append(e.getMessage()).toString(), e);
            throw new Exception(new StringBuilder("Erro ao tentar assinar o documento ").append(fileName).append(" em lote \n").append(e.getMessage()).toString());
        }
    }

    /**
     * The loading screen is hidden in finally, so a file that fails to parse does not leave it
     * showing. The doc field is replaced each time.
     */
    private void loadFile(String fileName) throws IOException {
        File file = new File(fileName);
        try {
            Main.showLoadingScreen("");
            doc = PDDocument.load(file);
            setPages(doc.getPages());
        } finally {
            Main.hideLoadingScreen();
        }
    }

    public PDPageTree getPages() {
        return pages;
    }

    public void setPages(PDPageTree pages) {
        this.pages = pages;
    }

    public BufferedImage getImagePage() {
        return imagePage;
    }

    public void setImagePage(BufferedImage imagePage) {
        this.imagePage = imagePage;
    }

    public BufferedImage getImgStamp() {
        return imgStamp;
    }

    public void setImgStamp(BufferedImage imgStamp) {
        this.imgStamp = imgStamp;
    }

    /**
     * Loads a PDF and computes a stamp position without any dialog. replaceStampPos still holds
     * {-1, -1} here, so only the blank-area search runs. Errors are only logged, and pages is set
     * only if loading succeeded.
     */
    public BatchSignature(File file) {
        try {

            doc = PDDocument.load(file);
            signaturePosition();
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
        if (doc != null) {
            setPages(doc.getPages());
        }

    }

    /**
     * Runs only when enabled in the configuration. It reads the signed file, Base64-encodes it and
     * sends it to Verify as type "pdf". Any Throwable is caught, logged, reported to telemetry and
     * shown, so verification never stops the batch.
     */
    private void verificarPdfAssinado(String caminhoArquivo) {
        // Obtém as configurações para checar a flag
        SerproSignerConfigurations config = SerproSignerConfigurations.getInstance();
        if (!config.isVerificarAssinaturaAposAssinar()) {
            logger.info("Verificação pós-assinatura desabilitada nas configurações.");
            return;
        }
         try {
            logger.info("Executando verificação pós-assinatura (PDF lote): {}", caminhoArquivo);
            File f = new File(caminhoArquivo);
            java.io.FileInputStream fis = new java.io.FileInputStream(f);
            byte[] bytes = new byte[(int) f.length()];
            fis.read(bytes);
            fis.close();
            VerifyRequest vReq = new VerifyRequest();
            vReq.setType("pdf");
            vReq.setInputData(Base64Utils.base64Encode(bytes));

            Verify verifier = new Verify();
            VerifyResponse vResp = verifier.doCommand(vReq);

            // An error flag or an invalid result counts as failure; each failing file gets its own
            // modal error dialog.
            if (vResp.isHasError() || !vResp.isValid()) {
                String msg = "Verificação pós-assinatura falhou para: " + caminhoArquivo;
                logger.error(msg);
                org.galdanor.signer.serpro.desktop.utils.TelemetryUtil.sendError("BatchSignature#verificarPdfAssinado", msg, null);
                org.galdanor.signer.serpro.desktop.ui.commons.SignerDialog.showMessageDialog(null, msg, "Verificação de Assinatura Falhou", JOptionPane.ERROR_MESSAGE);
            } else {
                java.lang.StringBuilder sb = new java.lang.StringBuilder();
                sb.append("Verificação pós-assinatura OK (PDF lote");
                sb.append(", assinaturas=").append(vResp.getNumberOfSignatures()).append(")");

                // Builds one log line summarising each signer, adding policy, date and warnings
                // only when present.
                for (org.galdanor.signer.serpro.desktop.command.verifier.VerifySignerResponse s : vResp.getSignerSignatureValidations()) {
                    sb.append(" | assinante=").append(s.getAssinante());
                    if (s.getSignaturePolicy() != null) {
                        sb.append(", política=").append(s.getSignaturePolicy());
                    }
                    if (s.getSignDate() != null) {
                        sb.append(", data=").append(s.getSignDate());
                    }
                    if (s.isHasWarning()) {
                        sb.append(", avisos=").append(s.getValidatorWarnings());
                    }

                    // Apenas aviso: assinatura sem CPF/CNPJ identificável
                    if (s.getValCPF_CNPJ() == null || s.getValCPF_CNPJ().isEmpty()) {
                        String warnMsg = "Assinatura de '" + s.getAssinante() + "' não contém CPF ou CNPJ identificável no certificado.";
                        logger.warn(warnMsg);
                        org.galdanor.signer.serpro.desktop.ui.commons.SignerDialog.showMessageDialog(
                                        null,
                                        warnMsg,
                                        "Atenção: CPF/CNPJ não identificado",
                                        2
                                );
                    }
                }
                logger.info(sb.toString());
            }

        } catch (Throwable t) {
            logger.error("Erro durante verificação pós-assinatura (PDF lote): {}", t.getMessage(), t);
            org.galdanor.signer.serpro.desktop.utils.TelemetryUtil.sendError("BatchSignature#verificarPdfAssinado", "Erro inesperado: " + t.getMessage(), t);
            org.galdanor.signer.serpro.desktop.ui.commons.SignerDialog.showMessageDialog(null, "Erro na verificação pós-assinatura: " + t.getMessage(), "Verificação de Assinatura Falhou", JOptionPane.ERROR_MESSAGE); }
    }
    
}
