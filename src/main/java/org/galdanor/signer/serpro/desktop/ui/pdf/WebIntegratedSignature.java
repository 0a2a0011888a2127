/*
 * Signs a PDF held in memory for a WebSocket request and can choose where a visible stamp goes. A
 * constructor sets the policy and the input bytes. It then either leaves the placement open, takes
 * an explicit 1-based page and coordinates, or marks the signature invisible. makeSignature reads
 * any fixed stamp position from configuration and loads the PDF. Only when no placement was given
 * does it call signaturePosition to find a spot, and then it hands the original bytes to
 * SignerPDF. The signed bytes are stored in a field and also returned.
 */
package org.galdanor.signer.serpro.desktop.ui.pdf;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.galdanor.signer.serpro.desktop.Main;
import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;
import org.galdanor.signer.serpro.desktop.command.signer.BatchSignatureContext;
import org.galdanor.signer.serpro.desktop.utils.StampPositioner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebIntegratedSignature {
    
    private static final Logger logger = LoggerFactory
            .getLogger(WebIntegratedSignature.class);
    
    PDPageTree pages;
    private int actualPage = 0;
    BufferedImage imagePage = null;
    BufferedImage imgStamp = null;
    int posX = 0;
    int posY = 0;
    /**
     * True when the caller fixed the placement, either with explicit coordinates or an invisible
     * signature, which makes makeSignature skip the blank-area search.
     */
    private boolean settedPositions = false;
    PDDocument doc;
    /**
     * Default policy, kept when the constructor receives null or blank text.
     */
    String policy = "RB";
    private byte[] byteArrayOriginalInputData = null;
    private byte[] byteArraySigned = null;
    // indice 0 := x , indice 1 := y
    private int[] replaceStampPos = {-1, -1};
    /**
     * Fixed stamp coordinates in millimetres, read from configuration in makeSignature; -1 means
     * none, and only an x above zero is copied into replaceStampPos.
     */
    private int[] stampPosition = {-1, -1};
    private boolean invisibleSignature = false;
    private BatchSignatureContext batchSignatureContext;
    
    public WebIntegratedSignature(String parmPolicy, byte[] parmByteArrayOriginalInputData, BatchSignatureContext batchSignatureContext){
        if(!(parmPolicy == null) && !parmPolicy.trim().isEmpty())
            policy = parmPolicy;
        setByteArrayOriginalInputData(parmByteArrayOriginalInputData);
        this.batchSignatureContext = batchSignatureContext; 
    }
    
    public WebIntegratedSignature(String parmPolicy, byte[] parmByteArrayOriginalInputData, BatchSignatureContext batchSignatureContext, int parmPosX, int parmPosY, int parmPage){
        if(!(parmPolicy == null) && !parmPolicy.trim().isEmpty())
            policy = parmPolicy;
        posX = parmPosX;
        posY = parmPosY;
        // The caller passes a 1-based page number, while PDFBox page indexes are 0-based, so page
        // 1 becomes index 0.
        actualPage = parmPage - 1;
        settedPositions = true;
        setByteArrayOriginalInputData(parmByteArrayOriginalInputData);
        this.batchSignatureContext = batchSignatureContext; 
    }

    public WebIntegratedSignature(String parmPolicy, byte[] parmByteArrayOriginalInputData, boolean parmInsivibleSignature, BatchSignatureContext batchSignatureContext){
        if(!(parmPolicy == null) && !parmPolicy.trim().isEmpty())
            policy = parmPolicy;
        settedPositions = true;
        invisibleSignature = parmInsivibleSignature;
        setByteArrayOriginalInputData(parmByteArrayOriginalInputData);
        this.batchSignatureContext = batchSignatureContext; 
    }
    
    private void signaturePosition() throws Exception {

        // Stamp size in rendered pixels: the search needs a pure white block 145 wide by 60 high.
        int STAMPW = 145;
        int STAMPH = 60;
        
        // A configured fixed position takes priority over the search, but only in fixed-stamp mode
        // with an x above zero. It returns with actualPage untouched, so the stamp goes on index
        // 0, because only the first constructor leaves placement open.
        if (SerproSignerConfigurations.getInstance().isFixedStamp() && replaceStampPos[0] > 0) {
            StampPositioner positioner = new StampPositioner();
            // Converter milímetros para pontos antes de usar
            posX = (int) positioner.converterMilimetrosParaPontos(replaceStampPos[0]);
            posY = (int) positioner.converterMilimetrosParaPontos(replaceStampPos[1]);
            logger.info("=== POSIÇÃO FIXA DO SELO (WebSocket) ===");
            logger.info("Posição configurada (mm): x={}, y={}", replaceStampPos[0], replaceStampPos[1]);
            logger.info("Posição convertida (pontos): posX={}, posY={}", posX, posY);
            logger.info("========================================");
            return;
        }

        actualPage = doc.getNumberOfPages() - 1;

        PDFRenderer pdfRenderer = new PDFRenderer(doc);
        BufferedImage img;
        BufferedImage newImage = null;
        Graphics2D g2d = null;
        int color = 0x64;
        int varPosX, varPosY;

        boolean ok = false;
        
        // Procura, da última página para a primeira, uma área em branco do tamanho do selo
        while ( (!ok) && (actualPage >= 0)) {

            img = pdfRenderer.renderImage(actualPage);

            // Redrawing into an opaque RGB image makes getRGB return full alpha, so a white pixel
            // reads exactly 0xFFFFFFFF as tested below.
            newImage = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_BGR);
            g2d = newImage.createGraphics();
            g2d.drawImage(img, 0, 0, null);
            varPosX = newImage.getWidth() - 1;
            varPosY = newImage.getHeight() - 1;
            int imgPosX = varPosX;
            int imgPosY = varPosY;

            // Candidate blocks are anchored at their bottom-right corner. Rows are scanned upward
            // from the bottom of the page and columns leftward from the right edge. Each block is
            // checked row by row, and the first non-white pixel abandons that anchor.
            for (int line = varPosY; line > 1; line--) {
                for (int colun = varPosX; colun > 1; colun--) {
                    for (int y = line; ((y > (line - STAMPH)) && (y > 1)); y--) {
                        int val = (colun - STAMPW);
                        // The condition val > 0 skips anchors closer than STAMPW to the left edge;
                        // ok stays false, so the row loop stops at once and the next column is
                        // tried.
                        for (int x = colun; ((x > val) && (val > 0) && (x != 0)); x--) {
                            try {
                                color = newImage.getRGB(x, y);
                            } catch (Exception e) {
                                logger.warn("valor de x: " + x + " e y: " + y);
                            }
                            if (color != 0xFFFFFFFF /*branco*/) {
                                ok = false;
                                break; // do branco...
                            } else {
                                imgPosX = x;
                                imgPosY = y;
                                ok = true;
                            }
                        }
                        if (!ok) {
                            break; // do branco...
                        }
                    }
                    // After a fully white block, imgPosX and imgPosY hold the last pixel checked,
                    // which is its top-left corner. On a 595x842 render, the first anchor (594,
                    // 841) covers x 594..450 and y 841..782, giving posX=450 and posY=782.
                    if (ok) {
                        posX = imgPosX;
                        posY = imgPosY;
                        pdfRenderer = null;
                        return;
                    }

                }
            }
            // No white block was found on this page, so the previous page is tried.
            actualPage--;
        }
        pdfRenderer = null;
    }

    public byte[] makeSignature() throws Exception {

        ByteArrayInputStream target = new ByteArrayInputStream(getByteArrayOriginalInputData());
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int n = 0;
        byte[] buf = new byte[1024];
        String msgErro = "";
        
        // Fixed-stamp mode replaces the default {-1,-1} with the configured millimetre position;
        // signaturePosition sees it only through replaceStampPos.
        if (SerproSignerConfigurations.getInstance().isFixedStamp()) {
            stampPosition = SerproSignerConfigurations.getInstance().getStampPosition();
        }
        if (stampPosition[0] > 0) {
            // Assigns the same array, not a copy, so both fields refer to the configured values.
            replaceStampPos = stampPosition;
        }
        // Copies the input through a 1 KB buffer; this copy is parsed only to locate the stamp,
        // while SignerPDF receives the original array.
        while ((n = target.read(buf)) >= 0) {
            baos.write(buf, 0, n);
        }
        byte[] bytes = baos.toByteArray();
        InputStream contentForPDF = null;
        contentForPDF = new ByteArrayInputStream(bytes);
        doc = PDDocument.load(contentForPDF);
        pages = doc.getPages();

        // Runs only when no constructor fixed the placement. It runs before the loading screen is
        // shown, so its exceptions propagate without the error wrapping below.
        if (!settedPositions) {
            signaturePosition();
        }
        
        boolean hasError = false;
        
        try {
            Main.showLoadingScreen("");
            
            SignerPDF sPDF;
            // Invisible signatures need no page or coordinates; visible ones pass the page index
            // and position either found above or given to the constructor.
            if(this.invisibleSignature == true){//Assinatura invisível
            	sPDF = new SignerPDF(getByteArrayOriginalInputData(), policy, this.invisibleSignature, batchSignatureContext);
            }
            else{//Assinatura visível
            	sPDF = new SignerPDF(getByteArrayOriginalInputData(), actualPage, posX, posY, policy, batchSignatureContext);
            }
            
            setByteArraySigned(sPDF.getSignerContent());

            Main.hideLoadingScreen();
            doc.close();
        } catch (IOException ioException){
            logger.error("IOException durante assinatura via WebSocket", ioException);
            msgErro = ioException.getMessage();
            Main.hideLoadingScreen();
            hasError = true;
        } catch (Throwable unexpected) {
            logger.error("Erro inesperado durante assinatura via WebSocket", unexpected);
            msgErro = unexpected.getMessage();
            Main.hideLoadingScreen();
            hasError = true;
        } finally {
            // On success the loading screen is hidden a second time, after the call inside the try
            // block.
            if (!hasError) {
                Main.hideLoadingScreen();
            } else {
                logger.error("finally do WebIntegrated");
                throw new Exception("Erro ao assinar: " + msgErro, new Throwable(msgErro));
            }
        }
        return getByteArraySigned();
    }

    public byte[] getByteArrayOriginalInputData() {
        return byteArrayOriginalInputData;
    }

    public void setByteArrayOriginalInputData(byte[] byteArrayOriginalInputData) {
        this.byteArrayOriginalInputData = byteArrayOriginalInputData;
    }
    
    public byte[] getByteArraySigned() {
        return byteArraySigned;
    }

    public void setByteArraySigned(byte[] byteArraySigned) {
        this.byteArraySigned = byteArraySigned;
    }
    
    
}
