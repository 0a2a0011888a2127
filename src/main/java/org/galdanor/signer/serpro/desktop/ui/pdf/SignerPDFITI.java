/*
 * Signs a PDF with a signature dictionary whose filter and subfilter carry the PBAD PAdES names;
 * each constructor does the whole job at once, loading the input file, running the inherited
 * doSigner toward the output path and closing the document.
 */
package org.galdanor.signer.serpro.desktop.ui.pdf;

import java.io.IOException;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.galdanor.signer.serpro.desktop.command.signer.BatchSignatureContext;

public class SignerPDFITI extends SignerPDF {

    public SignerPDFITI(String fileName, String signedFile, int page, int posX, int posY, String typeSignature, BatchSignatureContext batchSignatureContext) throws IOException {
        load(fileName, signedFile, page, posX, posY, typeSignature, batchSignatureContext);
    }

    /**
     * Same as the batch constructor, but passes null as the batch context.
     */
    public SignerPDFITI(String fileName, String signedFile, int page, int posX, int posY, String typeSignature) throws IOException {
        load(fileName, signedFile, page, posX, posY, typeSignature, null);
    }

    private void load(String fileName, String signedFile, int page, int posX, int posY, String typeSignature, BatchSignatureContext batchSignatureContext) throws IOException {
        // A context already held is kept; the argument only fills an empty field.
        if (this.batchSignatureContext == null) {
            this.batchSignatureContext = batchSignatureContext;
        }

        setTypeSignature(typeSignature);

        // Assinatura PAdES com os filtros PBAD
        PDSignature signature = new PDSignature();
        signature.setType(COSName.SIG);
        signature.setFilter(COSName.getPDFName("PBAD_PAdES"));
        signature.setSubFilter(COSName.getPDFName("PBAD.PAdES"));

        // Position and the PAdES flag are stored before doSigner runs, so they are in place for
        // that call.
        this.posX = posX;
        this.posY = posY;
        isPAdES = true;

        PDDocument pd = loadDocument(fileName);

        doSigner(fileName, signedFile, page, pd, signature, false);

        pd.close();
    }

}
