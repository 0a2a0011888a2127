/*
 * Signs a PDF with a certificate the user picks from a key store, optionally draws a visible
 * stamp, and writes the result with an incremental save. Each signing constructor loads the
 * document and runs doSigner. doSigner checks DocMDP, flattens form fields, selects the
 * certificate alias, builds the stamp through addImage and setVisibleSignatureProperties, and
 * hands PDFBox an anonymous SignatureInterface that produces the detached signature. Instance
 * fields carry state between these steps: the key store, the signer certificate, the stamp
 * designer and properties, and the output path that getSignerContent later reads back. A
 * BatchSignatureContext, when given, stores the chosen alias so later signatures in the batch skip
 * the selection.
 */
package org.galdanor.signer.serpro.desktop.ui.pdf;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.visible.PDVisibleSigProperties;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.visible.PDVisibleSignDesigner;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDNonTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.galdanor.signer.core.ca.manager.CAManager;
import org.galdanor.signer.core.exception.IncompatiblePolicyException;
import org.galdanor.signer.core.extension.BasicCertificate;
import org.galdanor.signer.core.keystore.loader.configuration.Configuration;
import org.galdanor.signer.core.repository.ConfigurationRepo;
import org.galdanor.signer.serpro.desktop.utils.MessagesBundle;
import org.galdanor.signer.policy.engine.factory.PolicyFactory.Policies;
import org.galdanor.signer.policy.impl.cades.SignerAlgorithmEnum;
import org.galdanor.signer.policy.impl.pades.pkcs7.impl.PAdESSigner;
import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;
import org.galdanor.signer.serpro.desktop.command.cert.Certificate;
import org.galdanor.signer.serpro.desktop.command.cert.ListCerts;
import org.galdanor.signer.serpro.desktop.command.cert.ListCertsRequest;
import org.galdanor.signer.serpro.desktop.command.cert.ListCertsResponse;
import org.galdanor.signer.serpro.desktop.command.signer.BatchSignatureContext;
import org.galdanor.signer.serpro.desktop.command.signer.SignResponse;
import org.galdanor.signer.serpro.desktop.exception.SerproSignerExcetion;
import org.galdanor.signer.serpro.desktop.statistics.Statistics;
import org.galdanor.signer.serpro.desktop.ui.ListCertificateData;
import org.galdanor.signer.serpro.desktop.ui.commons.SignerDialog;
import org.galdanor.signer.serpro.desktop.ui.configuration.tabs.StampConfigPanel;
import org.galdanor.signer.serpro.desktop.utils.NetUtil;
import org.galdanor.signer.serpro.desktop.utils.PDFBoxUtil;
import org.galdanor.signer.serpro.desktop.utils.StampPositioner;
import org.galdanor.signer.serpro.desktop.utils.StringUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignerPDF {

	/**
	 * Built by setVisibleSignatureProperties; while it stays null, doSigner signs without a visual
	 * appearance.
	 */
	private PDVisibleSigProperties visibleSignatureProperties = null;

	/**
	 * Holds the rotated stamp image and its position; it is created in
	 * setVisibleSignDesignerPatched and then attached to the signature properties, so it must
	 * exist before setVisibleSignatureProperties runs.
	 */
	private PDVisibleSignDesigner visibleSignDesigner;

	/**
	 * Created only for a visible signature, and closed after the incremental save that reads from
	 * it.
	 */
	private SignatureOptions signatureOptions;

	/**
	 * Filled inside the SignatureInterface callback each time PDFBox asks for a signature.
	 */
	private PrivateKey privateKey;

	/**
	 * Key store returned by the certificate listing command; it is read for the certificate chain
	 * in doSigner and again inside the signing callback.
	 */
	private KeyStore keystore;

	/**
	 * Stamp position in visual page coordinates; addImage converts it to physical lower-left
	 * coordinates through StampPositioner.
	 */
	protected int posX = 0;

	protected int posY = 0;

	/**
	 * Zero-based page index, set only by the batch path constructor; the invisible byte-array
	 * constructor passes this field as is, so it uses the initial 0.
	 */
	protected int page = 0;

	/**
	 * Chooses between the PAdES and CAdES policy families in the signing callback's policy switch.
	 */
	protected boolean isPAdES = false;

	private BasicCertificate bc;

	/**
	 * End-entity certificate: the first entry of the key store chain for the selected alias,
	 * refreshed after signing.
	 */
	private X509Certificate signerCert;

	/**
	 * Policy code RB, RT, RV, RC or RA; any other value falls back to the RB policies, and RT, RV,
	 * RC and RA also switch the stamp to the time-stamp image and caption.
	 */
	private String typeSignature = "RB";

	private static final Logger logger = LoggerFactory.getLogger(SignerPDF.class);

	/**
	 * The file doSigner actually loads; it is replaced by the flattened temporary copy when the
	 * document has non-signature form fields.
	 */
	private File documentFile;

	/**
	 * Path of the output that doSigner writes and getSignerContent reads back and then deletes.
	 */
	private String signedFileName;

	private SerproSignerConfigurations configSigner = SerproSignerConfigurations.getInstance();

	/**
	 * Document loaded by the constructors; addImage reads page geometry from it and loads the file
	 * itself only when this is null.
	 */
	private PDDocument docPdf = null;

	/**
	 * Stamp size in points; addImage sets it to STAMPW by STAMPH before it computes the position.
	 */
	private float stampWidthPoints = 0;

	private float stampHeightPoints = 0;

	/**
	 * Statistics for one signing; the callback fills its fields and runs it on a new thread once
	 * the callback ends, whether signing succeeded or failed.
	 */
	private Statistics instaSta = new Statistics();

	/**
	 * When true, doSigner skips the stamp image and adds the signature with no visual appearance.
	 */
	private boolean invisibleSignature = false;

	// keeps the context of all subsequent signatures, only activated in batch

	protected BatchSignatureContext batchSignatureContext = null;

	public SignResponse getResult() {
		return result;
	}

	public void setResult(SignResponse result) {
		this.result = result;
	}

	/**
	 * Reports cancellation: doSigner sets actionCanceled and returns early when the user declines
	 * the form prompt, cancels the certificate listing or picks no alias, and in those cases no
	 * signed file is written.
	 */
	private SignResponse result = new SignResponse();

	/**
	 * Stamp size in PDF points, 145 by 45; the height adjustment is subtracted from the visual Y
	 * before conversion, so posY 300 becomes 290.
	 */
	final int STAMPW = 145;
	final int STAMPH = 45;
	final int AJUSTE_ALTURA_SELO = 10;

	/**
	 * Batch constructor for a file path; it does the whole signing during construction and closes
	 * the loaded document afterwards.
	 */
	public SignerPDF(String document, String signedDocument, int page, int x, int y, String typeSignature,
			BatchSignatureContext batchSignatureContext) throws IOException {

		// The field starts as null, so this always adopts the given context, which may itself be
		// null.
		if (this.batchSignatureContext == null) {
			this.batchSignatureContext = batchSignatureContext;
		}

		this.posX = x;
		this.posY = y;
		this.page = page;
		this.typeSignature = typeSignature;
		docPdf = loadDocument(document);

		// A fresh PDSignature is built for every signing; fromClient false makes doSigner resolve
		// the input path itself.
		doSigner(document, signedDocument, this.page, docPdf, PDFsignature(), false);

		docPdf.close();

	}

	/**
	 * Same flow as the batch constructor but without a batch context, so the certificate alias is
	 * chosen anew each time.
	 */
	public SignerPDF(String document, String signedDocument, int page, int x, int y, String typeSignature)
			throws IOException {

		this.posX = x;
		this.posY = y;
		this.typeSignature = typeSignature;
		docPdf = loadDocument(document);

		doSigner(document, signedDocument, page, docPdf, PDFsignature(), false);

		docPdf.close();

	}

	/**
	 * Variant that also receives a stamp size in points; doSigner signs the file at the given
	 * path.
	 */
	public SignerPDF(String document, String signedDocument, int page, int x, int y, float stampWidthPoints,
			float stampHeightPoints, String typeSignature) throws IOException {

		this.posX = x;
		this.posY = y;
		this.typeSignature = typeSignature;
		this.stampWidthPoints = stampWidthPoints;
		this.stampHeightPoints = stampHeightPoints;
		docPdf = loadDocument(document);

		doSigner(document, signedDocument, page, docPdf, PDFsignature(), false);

		docPdf.close();

	}

	/**
	 * Signs PDF bytes: it writes them to a time-stamped temporary file, signs into a second
	 * temporary file and leaves that result for getSignerContent.
	 */
	public SignerPDF(byte[] documentBytes, int page, int x, int y, String typeSignature,
			BatchSignatureContext batchSignatureContext) throws IOException {

		if (this.batchSignatureContext == null) {
			this.batchSignatureContext = batchSignatureContext;
		}

		this.posX = x;
		this.posY = y;
		this.typeSignature = typeSignature;

		String tempDir = SerproSignerConfigurations.getTempDir();

		// The millisecond timestamp keeps names apart between calls, and the input and output use
		// separate prefixes.
		documentFile = new File(tempDir + File.separator + "pdf_original" + new Date().getTime() + ".pdf");

		FileOutputStream os = new FileOutputStream(documentFile);
		os.write(documentBytes);
		os.flush();
		os.close();
		// Loaded before doSigner so that addImage can read page geometry from it.
		docPdf = loadDocument(documentFile.getAbsolutePath());

		String signedDocument = tempDir + File.separator + "pdf_assinado" + new Date().getTime() + ".pdf";
		// fromClient true tells doSigner to use documentFile as set here instead of the path
		// string.
		doSigner(documentFile.getAbsolutePath(), signedDocument, page, null, PDFsignature(), true);

		// The temporary input is removed only at JVM exit; getSignerContent removes the signed
		// output.
		documentFile.deleteOnExit();
		docPdf.close();
		docPdf = null;
		documentFile = null;

	}

	/**
	 * Byte-array variant with no position; when invisibleSignature is false the stamp is drawn at
	 * (0, 0) on the page held in the page field.
	 */
	public SignerPDF(byte[] documentBytes, String typeSignature, boolean invisibleSignature,
			BatchSignatureContext batchSignatureContext) throws IOException {

		if (this.batchSignatureContext == null) {
			this.batchSignatureContext = batchSignatureContext;
		}

		this.typeSignature = typeSignature;
		this.invisibleSignature = invisibleSignature;

		String tempDir = SerproSignerConfigurations.getTempDir();

		documentFile = new File(tempDir + File.separator + "pdf_original" + new Date().getTime() + ".pdf");

		FileOutputStream os = new FileOutputStream(documentFile);
		os.write(documentBytes);
		os.flush();
		os.close();
		docPdf = loadDocument(documentFile.getAbsolutePath());

		String signedDocument = tempDir + File.separator + "pdf_assinado" + new Date().getTime() + ".pdf";
		doSigner(documentFile.getAbsolutePath(), signedDocument, page, null, PDFsignature(), true);

		documentFile.deleteOnExit();
		docPdf.close();
		docPdf = null;
		documentFile = null;

	}

	/**
	 * Declares a detached PKCS#7 signature under the Adobe PPKLite filter, which matches what the
	 * SignatureInterface callback returns; doSigner adds the name, location, reason and date
	 * later.
	 */
	public PDSignature PDFsignature() {
		PDSignature signature = new PDSignature();
		signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
		signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);

		return signature;
	}

	/*
	 * Load the PDF from a given file
	 */
	protected PDDocument loadDocument(String documentName) throws IOException {
		// Checking existence first makes a missing path fail with a plain IOException before
		// PDFBox tries to read it.
		File inFile = new File(documentName);
		if (!inFile.exists()) {
			throw new IOException("Document for signing does not exist");
		}
		return PDDocument.load(inFile);
	}

	/**
	 * Walks form fields recursively, making each non-signature field read-only and setting it to
	 * its own current value before acroForm.flatten runs; errors on a field are logged and that
	 * field is skipped.
	 */
	private void convertFormToFlat(List<PDField> fields, PDResources dr) {
		for (PDField f : fields) {
			String val = f.getValueAsString();
			try {
				if (!(f instanceof PDSignatureField)) {
					f.setReadOnly(true);
					try {
						f.setValue(val);
					} catch (Exception e) {
						logger.warn("Erro ao setar valor:" + val + "\n" + e.getMessage());
					}

					if (f instanceof PDNonTerminalField) {
						convertFormToFlat(((PDNonTerminalField) f).getChildren(), dr);
					}
				} else {
					// Reaching a signature field ends the whole pass, so fields after it in the
					// list are left untouched.
					return;
				}
			} catch (Exception e) {
				logger.warn("Erro na conversão do formulário:" + val + f.getFullyQualifiedName() + "\n" + e.getMessage());
			}

		}
	}

	/**
	 * Core signing routine, run once per instance by the constructors. It either writes
	 * signedDocument or returns early on cancellation, and it throws on DocMDP refusal, missing
	 * certificates or key store errors.
	 */
	public void doSigner(String imageDocument, String signedDocument, int page, PDDocument documentPDf,
			PDSignature signature, boolean fromClient) throws IOException {
		this.signedFileName = signedDocument;

		if (!fromClient) {
			documentFile = new File(imageDocument);
			if (documentFile == null || !documentFile.exists()) {
				throw new IOException("Document for signing does not exist");
			}
		}

		// Always reloads from documentFile, so the document passed in is replaced.
		documentPDf = PDDocument.load(documentFile);

		// The constructors load docPdf first, so this fills it only when doSigner is called
		// directly, which gives addImage a document to measure.
		if (docPdf == null) {
			docPdf = documentPDf;
		}

		// Valida se o PDF usa a técnica DocMDP para proibir edição e verifica se a
		// mesma é respeitada. Caso a técnica DocMDP proíba edição e ela não seja
		// respeitada o assinador exibe mensagem e não adiciona a assinatura no PDF.
		validateIfPdfIsFreeForEditionByDocMDP(documentPDf);

		/*
		 * Se o pdf possui campo de formulário então os campos são achatados antes da
		 * aplicação da assinatura
		 */

		PDAcroForm acroForm = documentPDf.getDocumentCatalog().getAcroForm();
		// Flattening runs only when some fields are not signature fields; equal counts mean the
		// form holds nothing but signature fields.
		if (acroForm != null) {
			if (documentPDf.getSignatureFields().size() != acroForm.getFields().size()) {

				// An empty default resource dictionary replaces the form's own before the field
				// values are set again.
				PDResources dr = new PDResources();
				acroForm.setDefaultResources(dr);

				List<PDField> fields = new ArrayList<PDField>(acroForm.getFields());

				if (!documentPDf.getSignatureFields().isEmpty()) {
					int opt = SignerDialog.showConfirmDialog(null,
							"Este documento contém campos de formulário, a assinatura existente será substituída pela nova, Deseja continuar",
							"Formulários", JOptionPane.YES_NO_OPTION);
					// Declining returns before any certificate is requested, and no signed file
					// is written.
					if (opt == JOptionPane.NO_OPTION) {
						result.setActionCanceled(true);
						return; // cancelado pelo usuário
					}
					// Empties the COS dictionary of the existing signature fields so the old
					// signature does not carry into the new file.
					for (int i = 0; i < documentPDf.getSignatureFields().size(); i++) {
						// retira a assinatura anterior
						documentPDf.getSignatureFields().get(0).getCOSObject().clear();
					}
				}

				convertFormToFlat(fields, dr);

				/*
				 * tratamento da assinatura visível utilizando campos de formulário
				 */
				if (acroForm.getNeedAppearances()) {
					// Removing NeedAppearances stops viewers from regenerating field appearances
					// after flattening.
					try {
						acroForm.getCOSObject().removeItem(COSName.NEED_APPEARANCES);
					} catch (Exception e) {
						logger.error("Erro de assinatura visível em formulário: " + e.getMessage());
					}
				}

				acroForm.flatten();
				// The flattened form is saved to a fixed temporary name and reloaded, and
				// documentFile points at it so the later steps use the flattened copy.
				String tmpFile = SerproSignerConfigurations.getTempDir() + File.separator + "flatten_file";
				documentPDf.save(tmpFile);
				documentPDf.close();
				documentFile = new File(tmpFile);
				documentPDf = PDDocument.load(documentFile);
			}
		}

		// Lists the available certificates for the signing purpose and passes the batch context
		// along; any listing failure is rethrown unchecked.
		ListCertsRequest requestCert = new ListCertsRequest();
		requestCert.setUseCertFor("Assinar um Documento");
		ListCerts ls = new ListCerts();
		ListCertsResponse lr = null;
		try {
		    lr = ls.doCommand(requestCert, batchSignatureContext);
		} catch (Exception e1) {
		    logger.error(e1.getMessage());
		    throw new RuntimeException(e1.getMessage(), e1);
		}
		
		if (lr.getActionCanceled()) {
            result.setActionCanceled(true);
            return;
        }
		if (lr.getCertificates().isEmpty()) {
			throw new RuntimeException("Nenhum certificado disponível. Verifique se seu token está conectado ao computador, se o certificado em arquivo está configurado corretamente ou se o Serpro ID está instalado.");
		}

		String alias;

		// Picks the alias in this order: the one already stored in the batch context, the only
		// certificate when there is exactly one, else a selection dialog; the first two never
		// prompt, and a new choice is stored for later documents in the batch.
		if(batchSignatureContext !=null && batchSignatureContext.isAliasSelected()){
			alias = batchSignatureContext.getAliasKeyStore();
		} else if (lr.getCertificates().size() == 1) {
			ArrayList<Certificate> list = (ArrayList<Certificate>) lr.getCertificates();
			Certificate cert = list.iterator().next();
			alias = cert.getAlias();
			if(batchSignatureContext !=null){
				batchSignatureContext.setAliasKeyStore(alias);
			}
		} else {

			ListCertificateData lcd = new ListCertificateData(lr);
			lcd.init();
			alias = lcd.getAlias();
			// A null or empty alias from the dialog counts as cancellation.
			if (alias == null || alias.equals("")) {
				result.setActionCanceled(true);
				return;
			} 
			if(batchSignatureContext !=null){
				batchSignatureContext.setAliasKeyStore(alias);
			}
		}

		final String selectedAlias = alias;

		// The key store comes from the same listing command, so the alias is looked up in the
		// store it was listed from.
		keystore = ls.getKeyStore();

		SignatureInterface signatureInterface = signatureInterface(selectedAlias, ls);

		try {

			// The certificate is read here, before the callback, because addImage needs its name
			// and CPF or CNPJ to draw the stamp.
			java.security.cert.Certificate[] certChain = keystore.getCertificateChain(selectedAlias);
			signerCert = (X509Certificate) certChain[0]; // NOSONAR

			bc = new BasicCertificate(signerCert);

		} catch (KeyStoreException error) {
			logger.error(error.getMessage());
			throw new RuntimeException(error.getMessage(), error);
		}

		// addImage must run before setVisibleSignatureProperties, since it creates the designer
		// that the properties attach.
		if(!invisibleSignature) {
			logger.info("Carregando imagem do arquivo: " + imageDocument);
			addImage(new File(imageDocument), page);
			logger.info("Inserindo selo");
			setVisibleSignatureProperties(bc.getName(), "Brasil", "Assinador Serpro", 0, page, true);
		}

		if (visibleSignatureProperties != null) {
			logger.info("visibleSignatureProperties");
			// buildSignature creates the visual appearance from the designer; the name, location
			// and reason are then copied into the signature dictionary.
			visibleSignatureProperties.buildSignature();
			signature.setName(visibleSignatureProperties.getSignerName());
			signature.setLocation(visibleSignatureProperties.getSignerLocation());
			signature.setReason(visibleSignatureProperties.getSignatureReason());

		}

		signature.setSignDate(Calendar.getInstance());
		PDFBoxUtil.addOutputIntentICCsRGBIfNecessary(documentPDf);
		PDFBoxUtil.addDocMDPValue2IfNecessary(documentPDf, signature);

		if (visibleSignatureProperties != null && visibleSignatureProperties.isVisualSignEnabled()) {
				signatureOptions = new SignatureOptions();
				signatureOptions.setVisualSignature(visibleSignatureProperties.getVisibleSignature());
				signatureOptions.setPage(visibleSignatureProperties.getPage());
				logger.info("Assinando com selo visível");
				// The page comes from the properties, so the appearance lands on the same page the
				// stamp was positioned for.
				documentPDf.addSignature(signature, signatureInterface, signatureOptions);
		} else {
			logger.info("Assinando sem selo visível");
			documentPDf.addSignature(signature, signatureInterface);
		}

		// saveIncremental appends the signature after the original bytes, and PDFBox calls the
		// SignatureInterface during this save, so key access, signing and any dialogs from it
		// happen here.
		FileOutputStream fos = new FileOutputStream(signedDocument);

		documentPDf.saveIncremental(fos);
		fos.close();
		documentPDf.close();
		if (signatureOptions != null) {
			signatureOptions.close();
		}
		documentPDf = null;

	}

	/**
	 * Throws SerproSignerExcetion when PDFBoxUtil reports that DocMDP forbids changes, which stops
	 * doSigner before any form edit or certificate prompt.
	 */
	private void validateIfPdfIsFreeForEditionByDocMDP(PDDocument documentPDf) throws IOException {
		if (!PDFBoxUtil.isPdfFreeForEditionByDocMDP(documentPDf)) {
			throw new SerproSignerExcetion(
					"DocMDP: O arquivo PDF escolhido foi configurado para não permitir edição e não pode ser utilizado no Assinador Serpro. Informe outro arquivo PDF.");
		}
	}

	/**
	 * Builds the callback PDFBox invokes with the byte ranges to sign. It fetches the private key
	 * and chain for the alias, checks validity, signs the content with PAdESSigner and records
	 * statistics.
	 */
	private SignatureInterface signatureInterface(String selectedAlias, ListCerts listCerts) {
		ListCerts ls = listCerts;
		final String alias = selectedAlias;
		return new SignatureInterface() {

			@Override
			public byte[] sign(InputStream inputStream) throws IOException {

				instaSta.setType("pdf");

				java.security.cert.Certificate cert = null;
				try {
					// A file-based certificate needs the password held by the listing command;
					// otherwise the key is requested with a null password, leaving authentication
					// to the key store provider.
					if (configSigner.isUseCertificateFile() || configSigner.isChooseFileCertificate()) {
						privateKey = (PrivateKey) keystore.getKey(alias, ls.getPass());
					} else {
						privateKey = (PrivateKey) keystore.getKey(alias, null);
					}


					instaSta.setToken(keystore.getProvider().getName());
					
					java.security.cert.Certificate[] certChain = keystore.getCertificateChain(alias);
					cert = certChain[0]; // NOSONAR

					// checkValidity throws for expired or not-yet-valid certificates; both become
					// RuntimeExceptions, and the expired case carries the validity period
					// formatted as dd.MM.yyyy.
					if (cert instanceof X509Certificate) {
						((X509Certificate) cert).checkValidity();
					}

				} catch (UnrecoverableKeyException | KeyStoreException | NoSuchAlgorithmException error) {
					logger.error(error.getMessage());
					throw new RuntimeException(error.getMessage(), error);
				} catch (CertificateExpiredException error) {
					Format formatter = new SimpleDateFormat("dd.MM.yyyy");
					throw new RuntimeException(new MessagesBundle().getString("error.certificate.out.date",
							formatter.format(((X509Certificate) cert).getNotBefore()),
							formatter.format(((X509Certificate) cert).getNotAfter()), error));
				}

				catch (CertificateNotYetValidException error) {
					logger.error(error.getMessage());
					throw new RuntimeException(error.getMessage(), error);
				}

				if (cert == null) {
					throw new IOException("Certificado não encontrado");
				}

				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				// Reads the byte ranges in 16 KB chunks into memory, so the whole content is held
				// at once before signing.
				byte[] binaryData = new byte[16384];
				int nRead = 0;
				while ((nRead = inputStream.read(binaryData, 0, binaryData.length)) != -1) {
					byteArrayOutputStream.write(binaryData, 0, nRead);
				}
				byteArrayOutputStream.flush();

				byte[] content = byteArrayOutputStream.toByteArray();

				instaSta.setLengthOriginalContent(content.length);

				try {
				    try {
				        // CAManager rebuilds the full chain from the signer certificate instead of
				        // taking it from the key store.
				        java.security.cert.Certificate[] chain = CAManager.getInstance().getCertificateChainArray((X509Certificate) cert);
			            PAdESSigner signer = new PAdESSigner();
			            /**
			             * DISPONIBILIZA UMA FUNCIONALIDADE QUE PERMITE O ASSINADOR SERPRO ASSINAR O
			             * ARQUIVO MESMO QUE O SERVIÇO DE VALIDAÇÃO DA LCR ESTEJA FORA DO AR.
			             */
			            if (SerproSignerConfigurations.getInstance().isLcrOff()) {
			                // The LCR validation flag of the shared configuration singleton follows
			                // the option for each signature.
			                ConfigurationRepo.getInstance().setValidateLCR(false);
			                logger.warn("Assinando sem validação de LCR!");
			            } else {
			                ConfigurationRepo.getInstance().setValidateLCR(true);
			            }
			            try {
			                signer.setAlgorithm(SignerAlgorithmEnum.SHA512withRSA);
			                // Matches an OS name containing "indows" after its first character:
			                // "Windows 10" lowercased gives index 1 and selects SHA256withRSA.
			                // Otherwise SHA512withRSA stays, and any failure falls back to the
			                // default algorithm.
			                if (Configuration.getInstance().getSO().toLowerCase().indexOf("indows") > 0) {
			                    logger.info("Windows detected, Algorithm setted to SHA256");
			                    signer.setAlgorithm(SignerAlgorithmEnum.SHA256withRSA);
			                }
			            } catch (Exception error) {
			                signer.setAlgorithm(SignerAlgorithmEnum.DEFAULT);
			            }

			            instaSta.setAlgorithm(signer.getAlgorithm());

			            // switch para selecionar a politica de assinatura de acordo com o selecionado pelo usuario
			            // RB é o padrao ou nao se encontrou o tipo correto
			            switch (typeSignature) {
			                case "RB":
			                    if (isPAdES) {
			                        instaSta.setSignaturePolicy(Policies.AD_RB_PADES_1_3.name());

			                        signer.setSignaturePolicy(Policies.AD_RB_PADES_1_3);
			                    } else {
			                        instaSta.setSignaturePolicy(Policies.AD_RB_CADES_2_4.name());

			                        signer.setSignaturePolicy(Policies.AD_RB_CADES_2_4);
			                    }
			                    break;
			                case "RT":
			                    if (isPAdES) {
			                        instaSta.setSignaturePolicy(Policies.AD_RT_PADES_1_3.name());

			                        signer.setSignaturePolicy(Policies.AD_RT_PADES_1_3);
			                    } else {
			                        instaSta.setSignaturePolicy(Policies.AD_RT_CADES_2_4.name());

			                        signer.setSignaturePolicy(Policies.AD_RT_CADES_2_4);
			                    }
			                    break;
			                case "RV":
			                    if (isPAdES) {
			                        // Arquivos em formato PDF não possuem politica de Brasileira (PBAD) para referência de validação
			                        throw new RuntimeException("Arquivos em formato PDF não possuem politica de Brasileira (PBAD)\n" +
			                                " para referência de validação");
			                    } else {
			                        instaSta.setSignaturePolicy(Policies.AD_RV_CADES_2_4.name());

			                        signer.setSignaturePolicy(Policies.AD_RV_CADES_2_4);
			                    }
			                    break;
			                case "RC":
			                    if (isPAdES) {
			                        instaSta.setSignaturePolicy(Policies.AD_RC_PADES_1_4.name());

			                        signer.setSignaturePolicy(Policies.AD_RC_PADES_1_4);
			                    } else {
			                        instaSta.setSignaturePolicy(Policies.AD_RC_CADES_2_4.name());

			                        signer.setSignaturePolicy(Policies.AD_RC_CADES_2_4);
			                    }
			                    break;
			                case "RA":
			                    if (isPAdES) {
			                        instaSta.setSignaturePolicy(Policies.AD_RA_PADES_1_4.name());

			                        signer.setSignaturePolicy(Policies.AD_RA_PADES_1_4);
			                    } else {
			                        instaSta.setSignaturePolicy(Policies.AD_RA_CADES_2_5.name());

			                        signer.setSignaturePolicy(Policies.AD_RA_CADES_2_5);
			                    }
			                    break;
			                default:
			                    if (isPAdES) {
			                        instaSta.setSignaturePolicy(Policies.AD_RB_PADES_1_3.name());

			                        signer.setSignaturePolicy(Policies.AD_RB_PADES_1_3);
			                    } else {
			                        instaSta.setSignaturePolicy(Policies.AD_RB_CADES_2_4.name());

			                        signer.setSignaturePolicy(Policies.AD_RB_CADES_2_4);
			                    }
			                    break;
			            }

			            signer.setPrivateKey(privateKey);
			            signer.setCertificates(chain);

			            instaSta.setStart(System.currentTimeMillis());
			            // The returned detached signature bytes are what PDFBox embeds into the
			            // space it reserved in the saved file.
			            byte[] assinatura = signer.doDetachedSign(content);
			            instaSta.setEnd(System.currentTimeMillis());

			            // signerCert and the BasicCertificate are refreshed from the certificate
			            // actually used for signing.
			            signerCert = (X509Certificate) cert;
			            bc = new BasicCertificate(signerCert);
			            instaSta.setLengthSignature(assinatura.length);
			            instaSta.setEnd(System.currentTimeMillis());
			            try {
			                // Takes the first authority information access entry; if there is
			                // none, the exception is ignored and success stays unset.
			                instaSta.setCaURL(bc.getAuthorityInfoAccess().iterator().next());
			                instaSta.setSuccess(true);
			            } catch (Exception ignore) {

			            }

			            return assinatura;
	                } catch (IncompatiblePolicyException error) {
	                    instaSta.setSuccess(false);
	                    String msg = "Seu certificado digital é muito recente (Raiz v12) e exige uma Política de Assinatura mais moderna. " +
	                                 "Por favor, atualize as configurações do Assinador ou entre em contato com o suporte.";
	                    logger.error(msg);
	                    // Exibe o diálogo na Thread de UI (AWT safety)
	                    SwingUtilities.invokeLater(() -> {
	                         SignerDialog.showMessageDialog(null, msg, "Política Incompatível", 
	                             JOptionPane.WARNING_MESSAGE);
                    });
	                    throw new RuntimeException(msg, error);
	                } catch (Exception error) {
	                    logger.error(error.getMessage());
	                    throw new RuntimeException(error.getMessage(), error);
				}
				} finally {
					// The statistics object runs on its own thread in every outcome, including
					// failures, after the fields above were filled.
					Thread trSignerPDF = new Thread(instaSta);
					trSignerPDF.start();
				}

			}

		};

	}

	/**
	 * Draws the signer's name, document number and date onto a stamp background image, then
	 * converts the stamp position into physical PDF coordinates and builds the designer from the
	 * drawn image.
	 */
	private void addImage(File imageFile, int page) throws IOException {

		// ajusta imagem de acordo com configuração - básico, ou informações extras
		URL imageURL = null;
		// stampInfo above zero selects the extra-info background, and the time-stamp policies
		// below override both choices.
		if (SerproSignerConfigurations.getInstance().getStampInfo() > 0) {
			imageURL = getClass().getClassLoader().getResource("images/stampExtraInfo.png");
		} else {
			imageURL = getClass().getClassLoader().getResource("images/stampInfo.png");
		}

		if (typeSignature.equals("RT") || typeSignature.equals("RV") || typeSignature.equals("RC")
				|| typeSignature.equals("RA")) { // loads stamp image.
													// Changes according to signature type
			imageURL = getClass().getClassLoader().getResource("images/stampExtraInfoTS.png");
		}

		BufferedImage bi;

		SerproSignerConfigurations config = SerproSignerConfigurations.getInstance();

		// A non-empty default theme may name its own stamp image file, preferring an extra-info
		// variant when stampInfo is above zero; without one, the bundled resource is used.
		if (!config.getDefaultTheme().isEmpty()) {
			Map theme = config.getTheme();

			String configDefaultImage = (String) theme
					.get(SerproSignerConfigurations.getInstance().getDefaultTheme() + ".image.stamp");

			if (config.getStampInfo() > 0 && theme.get(config.getDefaultTheme() + ".image.stamp.extra") != null) {
				configDefaultImage = (String) theme.get(config.getDefaultTheme() + ".image.stamp.extra");
			}

			// if our configuration has by chance an informed image, it must use it
			if (configDefaultImage != null) {
				bi = ImageIO.read(new File(configDefaultImage));
			} else {
				bi = ImageIO.read(imageURL);
			}
			
		} else {
			bi = ImageIO.read(imageURL);

		}

		BufferedImage im = bi;
		String docInf = "000000000000";
		String docInfLabel = "CPF";

		try {

			// Checked in order e-seal, legal entity, natural person; if none matches or a lookup
			// throws, the default label and number stay, and the CPF is masked when the
			// configuration asks for it.
			if (bc.hasCertificateSE()) { // certificate is E-Seal

				String cnpj = bc.getICPBRCertificateSE().getCNPJ();
				docInf = StringUtil.formatCnpj(cnpj);
				docInfLabel = "SELO ELETRÔNICO";
			}

			else if (bc.hasCertificatePJ()) { // certificate belongs to a Juridical Person

				docInf = StringUtil.formatCnpj(bc.getICPBRCertificatePJ().getCNPJ());
				docInfLabel = "CNPJ";
			} else if (bc.hasCertificatePF()) { // certificate belongs to a Physical Person

				if (config.isMaskCPF()) {
					String maskedCpf = bc.getICPBRCertificatePF().getCPF();
					docInf = StringUtil.maskCpf(maskedCpf);
				} else {
					String cpf = bc.getICPBRCertificatePF().getCPF();
					docInf = StringUtil.formatCpf(cpf);
				}
			}
		} catch (Exception e) {
			logger.error("Erro ao obter CPF ou CNPJ do certificado " + e.getMessage());
			// keeps the default values
		}

		// Drawing writes into the loaded image itself, in image pixels: the name at y 80, the
		// label and number at 120 and 150, and the date-source note at 170.
		Graphics2D g2 = im.createGraphics();
		g2.setColor(new Color(0, 0, 204)); // font color: blue
		
		int startX = 35;
		
		// With SHOWSTAMPALL, the document id stays at x=35 and the date moves to x=400 so both fit
		// side by side.
		if (config.getStampInfo() == StampConfigPanel.SHOWSTAMPALL) {
			startX = 400;
		}

		if (typeSignature.equals("RT") || typeSignature.equals("RV") || typeSignature.equals("RC")
				|| typeSignature.equals("RA")) {
			g2.setFont(new Font("SansSerif", Font.PLAIN, 22));
			g2.drawString("Assinado Digitalmente com Carimbo do Tempo", 35, 50);
		}

		g2.setFont(new Font("SansSerif", Font.BOLD, 25));
		g2.drawString(bc.getName(), 35, 80);

		// The document-number block is drawn for SHOWSTAMPCPF or SHOWSTAMPALL, and the date block
		// for SHOWSTAMPDATE or SHOWSTAMPALL.
		if (config.getStampInfo() == StampConfigPanel.SHOWSTAMPCPF || config.getStampInfo() == StampConfigPanel.SHOWSTAMPALL) {
			g2.setFont(new Font("SansSerif", Font.PLAIN, 25));
			g2.drawString(docInfLabel, 35, 120);
			g2.setColor(new Color(0, 0, 204));
			g2.setFont(new Font("SansSerif", Font.BOLD, 25));
			g2.drawString(docInf, 35, 150);
		}

		if (config.getStampInfo() == StampConfigPanel.SHOWSTAMPDATE || config.getStampInfo() == StampConfigPanel.SHOWSTAMPALL) {

			g2.setColor(new Color(0, 0, 204));
			g2.setFont(new Font("SansSerif", Font.PLAIN, 25));
			g2.drawString("DATA", startX, 120);

			// The date defaults to the local clock in pt-BR medium format; a date from
			// NetUtil.NTPDate replaces it, while a null result shows a warning and labels the date
			// as taken from the computer.
			String varData = DateFormat.getDateInstance(2, Locale.forLanguageTag("pt-BR"))
					.format(Calendar.getInstance().getTime());
			Date ntpDate = NetUtil.NTPDate();
			if (ntpDate == null) {

				addDateSource(g2, "Data obtida do computador do assinante.", startX);
				SignerDialog.showMessageDialog(null,
						"Não foi possível consultar a data no serviço NTP.BR , \n\n A data do selo será a data do seu Computador! \n\n Caso esteja usando função com Carimbo do Tempo isso não é relevante.",
						"Aviso!", JOptionPane.WARNING_MESSAGE);
			} else {
				addDateSource(g2, "Data obtida de um servidor de tempo.", startX);
				varData = DateFormat.getDateInstance(2, Locale.forLanguageTag("pt-BR")).format(ntpDate);
				logger.debug("Data NTP");
			}
			g2.setColor(new Color(0, 0, 204));
			g2.setFont(new Font("SansSerif", Font.BOLD, 25));
			g2.drawString(varData, startX, 150);
		}

		// Uses the already loaded document when there is one; otherwise it loads a separate copy
		// and closes it in the finally block.
		PDDocument localDoc = docPdf;
		boolean closeLocalDoc = false;

		if (localDoc == null) {
			localDoc = PDDocument.load(imageFile);
			closeLocalDoc = true;
		}

		try {
			StampPositioner positioner = new StampPositioner();
			
			logger.info("[STAMP-CHECK] SignerPDF Interno: Convertendo Visual({}, {}) -> Física LL ; page={}", posX, posY, page);
	        stampWidthPoints = STAMPW;
	        stampHeightPoints = STAMPH;
			// Example: posX 100 and posY 300 convert the point (100, 290) for a 145 by 45 stamp on
			// the given zero-based page.
			StampPositioner.PDFCoords coords = positioner.obterCoordenadasFisicasLL(localDoc, page, posX, (posY - AJUSTE_ALTURA_SELO), stampWidthPoints, stampHeightPoints);
			
            // Ajusta Width/Height para o Designer
			int rot = localDoc.getPage(page).getRotation();
            // On pages rotated by 90 or 270 degrees, width and height are swapped, so the designer
            // gets 45 wide by 145 high.
            float dw = (rot == 90 || rot == 270) ? stampHeightPoints : stampWidthPoints;
            float dh = (rot == 90 || rot == 270) ? stampWidthPoints : stampHeightPoints;
            
            logger.info("[STAMP-CHECK] Result physical LL: x={} y={} ; physical size: w={} h={}", coords.x, coords.y, dw, dh);
			setVisibleSignDesignerPatched(localDoc, coords.x, coords.y, dw, dh, page, rot, im);
			
		} catch (IOException e) {

			// An IOException here leaves the designer unchanged, and no fallback position is
			// tried.
			logger.warn("Erro ao converter coordenadas no SignerPDF: {}", e.getMessage());
			// Sem fallback - usar apenas conversão física
		} finally {

			if (closeLocalDoc && localDoc != null) {

				try {

					localDoc.close();
				} catch (IOException ignore) {

				}
			}
		}
	}

	/**
	 * Builds the designer from the stamp image turned by the compensating angle: rotation 90 turns
	 * it by 270, and rotation 0 leaves it as is. The designer takes a one-based page, hence page +
	 * 1, and measures Y from the top, so a page height of 842, y 100 and h 45 give 697; zoom 0
	 * keeps the given size.
	 */
	private void setVisibleSignDesignerPatched(PDDocument doc, float x, float y, float w, float h, int page, int rotation, BufferedImage im) throws IOException {
        // Aplica Rotação Compensatória
        InputStream is = StampPositioner.getRotatedImageStreamFromBI(im, (360 - rotation) % 360);
        
        visibleSignDesigner = new PDVisibleSignDesigner(doc, is, page + 1);
        visibleSignDesigner
                .xAxis(x)
                .yAxis(visibleSignDesigner.getPageHeight() - y - h)
                .width(w)
                .height(h)
                .zoom(0);
        
        logger.info("[STAMP] Designer configurado com PATCH: x={} y={} w={} h={} rot_comp={}", x, y, w, h, (360 - rotation) % 360);
	}

	/**
	 * Draws a small plain line under the date that says where the date came from, at the given x
	 * and y 170.
	 */
	private void addDateSource(Graphics2D g2, String string, int xPos) {
		g2.setColor(new Color(0, 0, 204));
		g2.setFont(new Font("SansSerif", Font.PLAIN, 14));
		g2.drawString(string, xPos, 170);
	}

	/**
	 * Attaches the designer that addImage stored in the field; called before addImage, it attaches
	 * whatever the field holds, which is null on first use.
	 */
	public void setVisibleSignatureProperties(String signerName, String signerLocation, String signatureReason,
			int preferredSize, int page, boolean visualSignEnabled) {
		visibleSignatureProperties = new PDVisibleSigProperties();
		visibleSignatureProperties = visibleSignatureProperties.signerName(signerName).signerLocation(signerLocation)
				.signatureReason(signatureReason).preferredSize(preferredSize).page(page)
				.visualSignEnabled(visualSignEnabled).setPdVisibleSignature(visibleSignDesigner);

	}

	/**
	 * Empty constructor that signs nothing, so getSignerContent has no output path on such an
	 * instance.
	 */
	public SignerPDF() throws IOException {
	}

	/**
	 * Reads the signed file fully into memory and deletes it, so it works once per signing; after
	 * a cancelled signing no file exists and opening it fails.
	 */
	public byte[] getSignerContent() throws IOException {
		byte[] result = null;
		File file = new File(signedFileName);

		FileInputStream is = new FileInputStream(signedFileName);
		result = new byte[(int) file.length()];
		is.read(result);
		is.close();
		FileUtils.deleteQuietly(file);

		return result;
	}

	public BasicCertificate getBasicCertificate() {
		return bc;
	}

	public void setBc(BasicCertificate bc) {
		this.bc = bc;
	}

	/**
	 * Needs a completed certificate selection, because the BasicCertificate is set only in
	 * doSigner or through setBc.
	 */
	public Date getCertExpDate() {
		return bc.getAfterDate();
	}

	public String getTypeSignature() {
		return typeSignature;
	}

	public void setTypeSignature(String typeSignature) {
		this.typeSignature = typeSignature;
	}

}
