package org.galdanor.signer.serpro.desktop;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Locale;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.ExternalSigningSupport;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.galdanor.signer.core.util.Base64Utils;
import org.galdanor.signer.serpro.desktop.command.signer.SignRequest;
import org.galdanor.signer.serpro.desktop.command.timestamp.ReqTimeStamp;
import org.galdanor.signer.serpro.desktop.command.timestamp.RespTimeStamp;
import org.galdanor.signer.serpro.desktop.command.timestamp.TimeStamp;
import org.galdanor.signer.serpro.desktop.command.xml.sign.RequestSignXML;
import org.galdanor.signer.serpro.desktop.exception.SerproSignerExcetion;
import org.galdanor.signer.serpro.desktop.ui.SignatureInfo;
import org.galdanor.signer.serpro.desktop.ui.SignatureInfoXML;
import org.galdanor.signer.serpro.desktop.ui.TimeStampInfo;
import org.galdanor.signer.serpro.desktop.ui.VerifyXMLSignature;
import org.galdanor.signer.serpro.desktop.ui.commons.Commons;
import org.galdanor.signer.serpro.desktop.ui.commons.FileSelector;
import org.galdanor.signer.serpro.desktop.ui.commons.SignerDialog;
import org.galdanor.signer.serpro.desktop.ui.pdf.NewPDFReader;
import org.galdanor.signer.serpro.desktop.ui.pdf.ScreenVerifyPdfAdapter;
import org.galdanor.signer.serpro.desktop.ui.pdf.VerifyPDFTimeStamp;
import org.galdanor.signer.serpro.desktop.utils.PDFBoxUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ações da janela principal (NewToolsInterface) e da tela de funções com Carimbo do Tempo
 * (TimestampOptions). Cada ação escolhe o(s) arquivo(s) como as demais telas fazem (FileSelector)
 * e entrega o trabalho às classes que o fazem: Commons (assinaturas e carimbo de arquivos),
 * NewPDFReader (assinatura de PDF com selo), as telas de verificação (SignatureInfo,
 * ScreenVerifyPdfAdapter, SignatureInfoXML, TimeStampInfo) e o comando TimeStamp (carimbo do tempo
 * de um PDF).
 * <p>
 * Os erros que não são tratados aqui chegam a quem chamou, que os mostra com
 * {@link #errorMessage(String, String)}.
 */
public class UiFunctions {

	private static final Logger logger = LoggerFactory.getLogger(UiFunctions.class);

	/**
	 * Política das assinaturas da janela principal: AD-RB, a básica. As funções com carimbo do
	 * tempo e de longa duração têm telas próprias.
	 */
	private static final String POLITICA_BASICA = "RB";

	/**
	 * Bytes reservados no PDF para o carimbo do tempo (o token traz a cadeia de certificados da
	 * carimbadora).
	 */
	private static final int TAMANHO_RESERVADO_CARIMBO = 32768;

	/**
	 * Assina um arquivo qualquer gerando a assinatura destacada (.p7s ao lado do arquivo). O
	 * arquivo é escolhido pelo comando de assinatura.
	 */
	public void sign() throws Exception {
		// The flag is passed as the string "false", which asks for a detached signature. Commons
		// picks the file and writes the .p7s.
		sign("false");
	}

	/**
	 * Assina um arquivo qualquer gerando o arquivo .p7s ao lado dele.
	 *
	 * @param attached "true" para a assinatura anexada (o .p7s leva o conteúdo), "false" para a
	 *                 destacada
	 */
	public void sign(String attached) throws Exception {
		SignRequest request = new SignRequest();
		request.setType("file");
		request.setOutputDataType("file");
		request.setAttached(attached);
		request.setSignaturePolicy(POLITICA_BASICA);
		logger.info("Assinatura de arquivo pela janela principal (atachada: {})", attached);
		Commons.SignOrdinaryFiles(request);
	}

	/**
	 * Escolhe um PDF e abre o leitor de PDF, onde o usuário marca o lugar do selo e assina.
	 *
	 * @param parent janela que chamou; o seletor e o leitor ficam sobre ela
	 */
	public void pdfSigner(Component parent) throws Exception {
		FileSelector fileSelector = new FileSelector("Escolha o arquivo PDF", "pdf");
		if (parent != null) {
			fileSelector.setParentWindow(parent);
		}
		FileSelector.Result fileResult = fileSelector.selectFile();
		// Cancelling or closing the selector without a file returns quietly, with no dialog.
		if (fileResult.getButtonResult() != FileSelector.ButtonResult.OK || fileResult.getSelectedFile() == null) {
			logger.info("Assinatura de PDF: nenhum arquivo escolhido");
			return;
		}
		String fileName = fileResult.getSelectedFile().getAbsolutePath();
		logger.info("Assinatura de PDF: {}", fileName);

		// A null parent gives a null owner. Only a Frame can own the reader, so a parent inside a
		// Dialog falls back to the ownerless constructor.
		Window owner = windowOf(parent);
		// O leitor é modal: a chamada volta quando ele é fechado.
		if (owner instanceof Frame) {
			new NewPDFReader((Frame) owner, fileName, false);
		} else {
			new NewPDFReader(fileName, false);
		}
	}

	/**
	 * Assina um arquivo XML (XAdES). O arquivo é escolhido pelo comando de assinatura XML.
	 */
	public void signXML() throws Exception {
		RequestSignXML requestSignXML = new RequestSignXML();
		requestSignXML.setType("file");
		requestSignXML.setOutputDataType("file");
		requestSignXML.setSignaturePolicy(POLITICA_BASICA);
		logger.info("Assinatura de XML pela janela principal");
		Commons.SignXMLFiles(requestSignXML);
	}

	/**
	 * Verifica uma assinatura. O tipo vem da extensão do arquivo escolhido:
	 * <ul>
	 * <li>.pdf: assinaturas PAdES, na tela de verificação de PDF;</li>
	 * <li>.xml: assinaturas XAdES ou XML-DSig;</li>
	 * <li>os demais (.p7s, .p7m...): assinatura CAdES; se ela não traz o conteúdo (destacada), o
	 * arquivo original também é pedido.</li>
	 * </ul>
	 */
	public void validate() throws Exception {
		FileSelector fileSelector = new FileSelector("Selecione o arquivo assinado (.p7s, .pdf ou .xml)",
				"p7s|p7m|pdf|xml");
		FileSelector.Result fileResult = fileSelector.selectFile();
		if (fileResult.getButtonResult() != FileSelector.ButtonResult.OK || fileResult.getSelectedFile() == null) {
			logger.info("Verificação de assinatura: nenhum arquivo escolhido");
			return;
		}
		File selected = fileResult.getSelectedFile();
		String fileName = selected.getAbsolutePath();
		String extension = extensionOf(selected);
		logger.info("Verificação de assinatura: {}", fileName);

		if ("pdf".equals(extension)) {
			ScreenVerifyPdfAdapter adapter;
			// The loading screen is hidden in finally, so a parse failure doesn't leave it up.
			// showScreen runs only after it is gone.
			Main.showLoadingScreen("");
			try {
				adapter = ScreenVerifyPdfAdapter.fromPDFFile(fileName);
			} finally {
				Main.hideLoadingScreen();
			}
			adapter.showScreen();

		} else if ("xml".equals(extension)) {
			VerifyXMLSignature verifier = new VerifyXMLSignature(fileName);
			// An XML file without a signature only gets a warning. It is not an error.
			if (!verifier.testSignature()) {
				SignerDialog.showMessageDialog(null, "O arquivo XML escolhido não possui assinatura.",
						"Validar Assinatura", JOptionPane.WARNING_MESSAGE);
				return;
			}
			new SignatureInfoXML(verifier).init();

		} else {
			// null means the file isn't CMS at all, even after trying Base64. true means the
			// content is inside, and false means the original must be asked for.
			Boolean attached = isAttachedSignature(selected);
			if (attached == null) {
				SignerDialog.showMessageDialog(null,
						"O arquivo escolhido não é uma assinatura digital (.p7s) válida: " + selected.getName(),
						"Validar Assinatura", JOptionPane.ERROR_MESSAGE);
				return;
			}
			if (attached) {
				new SignatureInfo(fileName).init();
			} else {
				File content = selectOriginal("Selecione o arquivo original (conteúdo assinado)", selected);
				if (content == null) {
					logger.info("Verificação de assinatura destacada: arquivo original não escolhido");
					return;
				}
				// The order is content path first, then signature path.
				new SignatureInfo(content.getAbsolutePath(), fileName).init();
			}
		}
	}

	/**
	 * Verifica um carimbo do tempo: o de um PDF carimbado ou assinado com carimbo (.pdf), ou um
	 * arquivo de carimbo do tempo (.p7s) junto com o arquivo original, que também é pedido.
	 */
	public void validateTimeStamp() throws Exception {
		FileSelector fileSelector = new FileSelector("Selecione o Carimbo do Tempo (.p7s) ou o PDF carimbado",
				"p7s|tst|tsr|pdf");
		FileSelector.Result fileResult = fileSelector.selectFile();
		if (fileResult.getButtonResult() != FileSelector.ButtonResult.OK || fileResult.getSelectedFile() == null) {
			logger.info("Verificação de carimbo do tempo: nenhum arquivo escolhido");
			return;
		}
		File selected = fileResult.getSelectedFile();
		String fileName = selected.getAbsolutePath();
		logger.info("Verificação de carimbo do tempo: {}", fileName);

		if ("pdf".equals(extensionOf(selected))) {
			VerifyPDFTimeStamp document = new VerifyPDFTimeStamp(fileName);
			// testSignature abre o documento, que verifyTimeStamp (na tela) usa e fecha.
			if (!document.testSignature()) {
				// testSignature opened the PDF but no TimeStampInfo will take it, so it is closed
				// here.
				document.finishVerification();
				SignerDialog.showMessageDialog(null, "O arquivo PDF escolhido não possui Carimbo do Tempo.",
						"Validar Carimbo do Tempo", JOptionPane.WARNING_MESSAGE);
				return;
			}
			new TimeStampInfo(document).init();
		} else {
			// Any extension other than pdf (p7s, tst, tsr) is treated as a detached timestamp
			// token that needs its original.
			File content = selectOriginal("Selecione o arquivo original do Carimbo do Tempo", selected);
			if (content == null) {
				logger.info("Verificação de carimbo do tempo: arquivo original não escolhido");
				return;
			}
			new TimeStampInfo(content.getAbsolutePath(), fileName).init();
		}
	}

	/**
	 * Gera o Carimbo do Tempo de um arquivo qualquer (arquivo .timestamp.p7s ao lado dele). O
	 * arquivo é escolhido pelo comando de assinatura.
	 */
	public void fileTimestamp() throws Exception {
		SignRequest request = new SignRequest();
		request.setType("timeStampOnly");
		request.setOutputDataType("file");
		request.setSignaturePolicy("RT");
		logger.info("Carimbo do Tempo de arquivo");
		Commons.timeStamp(request);
	}

	/**
	 * Insere um Carimbo do Tempo de documento (ETSI.RFC3161, PAdES) num PDF escolhido pelo usuário.
	 * O carimbo cobre todo o documento; o resultado é gravado ao lado do original, com
	 * "-carimbado.pdf" no fim do nome. O certificado que autentica o pedido de carimbo é escolhido
	 * pelo comando TimeStamp.
	 */
	public void pdfTimestamp() throws Exception {
		FileSelector fileSelector = new FileSelector("Escolha o arquivo PDF para inserir o Carimbo do Tempo", "pdf");
		FileSelector.Result fileResult = fileSelector.selectFile();
		if (fileResult.getButtonResult() != FileSelector.ButtonResult.OK || fileResult.getSelectedFile() == null) {
			logger.info("Carimbo do Tempo em PDF: nenhum arquivo escolhido");
			return;
		}
		File source = fileResult.getSelectedFile();
		// An empty file is rejected before PDFBox loads it. The exception goes to the caller,
		// which shows it.
		if (source.length() == 0) {
			throw new Exception("O arquivo está vazio, favor verificar.");
		}
		// getSizePDF is in MB; for example, 10 gives 10 * 1,048,576 = 10,485,760 bytes. The long
		// factors keep large settings from overflowing int.
		long limite = (1024L * 1024L) * SerproSignerConfigurations.getInstance().getSizePDF();
		if (source.length() > limite) {
			throw new Exception("O arquivo não pode ser maior que " + SerproSignerConfigurations.getInstance().getSizePDF()
					+ " MB!\n Verifique suas configurações");
		}
		// An existing file with this name is overwritten, and it is deleted if the timestamp is
		// not inserted.
		File target = new File(timestampedName(source.getAbsolutePath()));
		logger.info("Carimbo do Tempo em PDF: {} -> {}", source.getAbsolutePath(), target.getAbsolutePath());

		boolean done;
		try {
			done = insertDocumentTimeStamp(source, target, this::requestTimeStampToken);
		} finally {
			// This runs in finally so no loading screen stays up after success, cancel or an
			// exception.
			Main.hideLoadingScreen();
		}

		if (done) {
			SignerDialog.showMessageDialog(null, "Arquivo com Carimbo do Tempo disponível em: " + target.getAbsolutePath(),
					"Sucesso", JOptionPane.INFORMATION_MESSAGE);
		} else {
			SignerDialog.showMessageDialog(null, "Ação cancelada pelo usuário", "Cancelado",
					JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/**
	 * Mostra uma mensagem de erro.
	 *
	 * @param title   título da caixa
	 * @param message texto do erro
	 */
	public void errorMessage(String title, String message) {
		String texto = message;
		// A null or blank message falls back to a generic text, so the box is never empty.
		if (texto == null || texto.trim().isEmpty()) {
			texto = "Um erro inesperado ocorreu, reinicie o aplicativo.";
		}
		SignerDialog.showMessageDialog(null, texto, title, JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Quem fornece o token do carimbo do tempo para o conteúdo do PDF.
	 */
	private interface TokenSource {
		/**
		 * @return o token (RFC 3161) do conteúdo, ou null quando o usuário desistiu
		 */
		byte[] tokenFor(byte[] content) throws Exception;
	}

	/**
	 * Grava em {@code target} o PDF {@code source} com um Carimbo do Tempo de documento
	 * (/DocTimeStamp, ETSI.RFC3161) acrescentado por salvamento incremental: o token cobre todos os
	 * bytes do arquivo menos o próprio token.
	 *
	 * @return true se o carimbo foi inserido; false se o usuário desistiu (nada fica gravado)
	 */
	private static boolean insertDocumentTimeStamp(File source, File target, TokenSource tokens) throws Exception {
		// done stays false until the token is written. Any exception or a cancel before that
		// deletes the target in the outer finally.
		boolean done = false;
		try (PDDocument document = PDDocument.load(source)) {
			// The check runs before the target is opened, so a PDF locked by DocMDP never produces
			// a new output file.
			if (!PDFBoxUtil.isPdfFreeForEditionByDocMDP(document)) {
				throw new SerproSignerExcetion(
						"DocMDP: O arquivo PDF escolhido foi configurado para não permitir edição e não pode ser utilizado no Assinador Serpro. Informe outro arquivo PDF.");
			}

			PDSignature signature = new PDSignature();
			signature.setType(COSName.DOC_TIME_STAMP);
			signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
			// With type /DocTimeStamp and this subfilter, /Contents holds the bare RFC 3161 token
			// rather than a CMS signature wrapping it.
			signature.setSubFilter(COSName.getPDFName("ETSI.RFC3161"));

			SignatureOptions options = new SignatureOptions();
			// The token, including the TSA chain it carries, must fit in these 32768 bytes.
			options.setPreferredSignatureSize(TAMANHO_RESERVADO_CARIMBO);
			try (OutputStream out = new FileOutputStream(target)) {
				// addSignature must come before saveIncrementalForExternalSigning, which writes
				// the file with the /Contents gap.
				document.addSignature(signature, options);
				ExternalSigningSupport external = document.saveIncrementalForExternalSigning(out);
				byte[] content;
				// These are the bytes named by /ByteRange: the whole saved file except the
				// /Contents placeholder. The token must cover exactly them.
				try (InputStream in = external.getContent()) {
					content = IOUtils.toByteArray(in);
				}
				// The token is requested only after the incremental save is staged. A null token
				// leaves the gap unfilled, and the finally deletes the file.
				byte[] token = tokens.tokenFor(content);
				if (token == null) {
					logger.info("Carimbo do Tempo em PDF cancelado pelo usuário");
				} else {
					// setSignature fills the reserved gap. It must run before the stream is closed
					// by try-with-resources.
					external.setSignature(token);
					done = true;
				}
			} finally {
				// The options are closed only after the output stream is finished.
				options.close();
			}
		} finally {
			if (!done) {
				Files.deleteIfExists(target.toPath());
			}
		}
		return done;
	}

	/**
	 * Pede o carimbo do tempo do resumo SHA-256 do conteúdo pelo comando TimeStamp, que escolhe o
	 * certificado e obtém o carimbo do serviço configurado.
	 *
	 * @return o token do carimbo (RFC 3161), ou null quando o usuário desistiu
	 */
	private byte[] requestTimeStampToken(byte[] content) throws Exception {
		ReqTimeStamp request = new ReqTimeStamp();
		request.setType("hash");
		request.setSignaturePolicy("RT");
		// The request carries the Base64 of the 32-byte SHA-256 digest of the ByteRange content,
		// not the content itself.
		request.setInputData(Base64Utils.base64Encode(MessageDigest.getInstance("SHA-256").digest(content)));
		RespTimeStamp response;
		try {
			response = new TimeStamp().doCommand(request);
		} catch (Throwable e) {
			// Desistir na escolha do certificado ou no PIN chega como erro com "cancel" na
			// mensagem, como no comando de assinatura.
			if (e.getMessage() != null && e.getMessage().toLowerCase(Locale.ROOT).contains("cancel")) {
				logger.info(e.getMessage());
				return null;
			}
			// A Throwable that isn't an Exception is wrapped so the method can keep throwing
			// Exception.
			if (e instanceof Exception) {
				throw (Exception) e;
			}
			throw new Exception(e.getMessage(), e);
		}
		// A null response, the cancel flag and an empty token all count as the user giving up.
		// pdfTimestamp then reports a cancellation.
		if (response == null || response.getActionCanceled() || response.getSignatureWithTimeStamp() == null
				|| response.getSignatureWithTimeStamp().isEmpty()) {
			return null;
		}
		return Base64Utils.base64Decode(response.getSignatureWithTimeStamp());
	}

	/**
	 * Pede o arquivo original de uma assinatura ou carimbo destacado, abrindo na pasta dele.
	 *
	 * @return o arquivo escolhido, ou null se o usuário desistiu
	 */
	private File selectOriginal(String title, File detached) {
		FileSelector fileSelector = new FileSelector(title, null);
		// A bare file name has no parent, so the selector's own start folder is used.
		if (detached.getParentFile() != null) {
			fileSelector.setInitialDirectory(detached.getParentFile());
		}
		FileSelector.Result result = fileSelector.selectFile();
		if (result.getButtonResult() != FileSelector.ButtonResult.OK || result.getSelectedFile() == null) {
			return null;
		}
		return result.getSelectedFile();
	}

	/**
	 * Diz se o arquivo é uma assinatura CMS que traz o conteúdo assinado.
	 *
	 * @return true (anexada), false (destacada) ou null quando o arquivo não é uma assinatura CMS
	 */
	private static Boolean isAttachedSignature(File file) throws IOException {
		byte[] bytes = Files.readAllBytes(file.toPath());
		try {
			byte[] der = bytes;
			// Aceita também a assinatura gravada em Base64.
			if (bytes.length > 0 && bytes[0] != 0x30) {
				try {
					der = Base64Utils.base64Decode(new String(bytes, java.nio.charset.StandardCharsets.US_ASCII).trim());
				} catch (RuntimeException e) {
					return null;
				}
			}
			CMSSignedData signedData = new CMSSignedData(der);
			// The signature counts as attached only when the encapsulated content is present with
			// its bytes.
			return signedData.getSignedContent() != null && signedData.getSignedContent().getContent() != null;
		} catch (CMSException | RuntimeException e) {
			logger.warn("{} não é uma assinatura CMS: {}", file.getName(), e.getMessage());
			return null;
		}
	}

	private static String extensionOf(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		// Examples: "a.P7S" gives "p7s", "x.tar.gz" gives "gz", and a name without a dot gives "".
		return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
	}

	/**
	 * Nome do PDF carimbado: "documento.pdf" vira "documento-carimbado.pdf".
	 */
	private static String timestampedName(String fileName) {
		if (fileName.toLowerCase(Locale.ROOT).endsWith(".pdf")) {
			// The match ignores case, so "Doc.PDF" gives "Doc-carimbado.pdf". A name without .pdf
			// keeps its full name and gets the suffix appended.
			return fileName.substring(0, fileName.length() - 4) + "-carimbado.pdf";
		}
		return fileName + "-carimbado.pdf";
	}

	private static Window windowOf(Component component) {
		if (component == null) {
			return null;
		}
		if (component instanceof Window) {
			return (Window) component;
		}
		// This is null when the component is not yet inside any window.
		return SwingUtilities.getWindowAncestor(component);
	}
}
