package org.galdanor.signer.serpro.desktop.ui.pdf;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.galdanor.signer.policy.impl.pades.pkcs7.impl.PAdESTimeStampSigner;
import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;
import org.galdanor.signer.serpro.desktop.statistics.Statistics;
import org.galdanor.signer.timestamp.Timestamp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the first valid document timestamp among the signatures and rejects files with bytes after
 * the last inspected signed range.
 */
public class VerifyPDFTimeStamp {
	private PDDocument document = null;
	private Timestamp varTimeStamp = null;
	private String fileName;
	private String finalFileLocalPath;
	public byte[] bufContents;

	private static Path PDF_FOLDER = Paths.get(SerproSignerConfigurations.getTempDir(), "serpro-signer-files");
	private static final Logger logger = LoggerFactory.getLogger(VerifyPDFTimeStamp.class);

	/**
	 * Cria um objeto <code>VerifyPDFTimeStamp</code> usando um caminho como base
	 * para o arquivo
	 * 
	 * @param fileName
	 *            Caminho absoluto do arquivo.
	 */
	public VerifyPDFTimeStamp(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Copia o arquivo PDF assinado para o diretório temporário local, onde será
	 * validado, e retorna o caminho da cópia.
	 * 
	 * @param fileName
	 *            Caminho absoluto do arquivo assinado
	 * @return Caminho da cópia local do arquivo assinado
	 * @throws IOException
	 *             Arquivo vazio ou erro de escrita do arquivo localmente para
	 *             validacao
	 */
	private String saveFileLocally(String fileName) throws IOException {
		// Throws NullPointerException rather than IOException when fileName is null.
		if (fileName.isEmpty())
			throw new IOException("O arquivo não é um Carimbo do Tempo ou o arquivo não existe");

		if (!Files.exists(PDF_FOLDER) || (!Files.isDirectory(PDF_FOLDER)))
			Files.createDirectories(PDF_FOLDER);

		Path sourcePath = Paths.get(fileName);
		Path targetPath = Paths.get(PDF_FOLDER.toString(), sourcePath.getFileName().toString());

		if (Files.exists(targetPath))
			Files.delete(targetPath);
		logger.info("Salvando o arquivo PDF localmente no caminho: " + targetPath);
		Files.copy(sourcePath, targetPath);
		return targetPath.toString();
	}

	/**
	 * Verifica o carimbo do tempo das assinaturas do documento.<br>
	 * Retorna o primeiro carimbo do tempo válido encontrado.
	 * 
	 * @return Carimbo do tempo (Timestamp)
	 * @throws IOException
	 *             Erro de IO em algum ponto do processo de verificacao
	 * @throws Exception
	 *             Carimbo do tempo inválido ou modificação incremental após o
	 *             carimbo
	 */
	public Timestamp verifyTimeStamp() throws Exception {
		Statistics instaSta = new Statistics();
		try {

			// Requires testSignature to have loaded the document first; otherwise
			// finalFileLocalPath is also unset.
			if (document == null) {
				// Documento nao possui assinatura ou eh inválido
				throw new IOException("O arquivo não é um Carimbo do Tempo ou o arquivo não existe");
			} else {

				Integer rangeMax = 0;
				// Cast to int, so sizes over 2 GiB wrap and break the length comparison.
				Integer fileLen = (int) (new File(finalFileLocalPath).length());
				for (PDSignature sig : document.getSignatureDictionaries()) {
					int[] byteRange = sig.getByteRange();
					// End of signed region is offset plus length of the last ByteRange pair; for
					// [0, 100, 150, 850] it is 1000.
					rangeMax = byteRange[byteRange.length - 2] + byteRange[byteRange.length - 1];
					COSDictionary sigDict = sig.getCOSObject();

					COSString contents = (COSString) sigDict.getDictionaryObject(COSName.CONTENTS);
					FileInputStream fis = new FileInputStream(finalFileLocalPath);

					byte[] buf = null;
					try {
						buf = sig.getSignedContent(fis);
					} finally {
						fis.close();
					}
					instaSta.setAction("verify-ts-PDF");
					instaSta.setLengthOriginalContent(buf.length);
					instaSta.setLengthSignature(contents.getBytes().length);
					instaSta.setStart(System.currentTimeMillis());

					PAdESTimeStampSigner varPAdESTimeStampSigner = new PAdESTimeStampSigner();
					this.setVarTimeStamp(varPAdESTimeStampSigner.checkTimeStampPDFWithContent(contents.getBytes(), buf));

					instaSta.setEnd(System.currentTimeMillis());
					if (getVarTimeStamp() == null) {
						// A signature without a valid timestamp moves on; rangeMax is still
						// updated for each signature checked.
						continue;
					}
					instaSta.setSuccess(true);
					this.bufContents = contents.getBytes();

					Thread trPdfTimeStamp = new Thread(instaSta);
					trPdfTimeStamp.start();

					// Stops at the first valid timestamp, so the trailing-bytes check below
					// compares the file with that signature's range only.
					break;
				}

				// conteúdo além do último intervalo assinado indica modificação posterior
				if (fileLen > rangeMax) {

					instaSta.setSuccess(false);
					Thread trPDFTimeStamp = new Thread(instaSta);
					trPDFTimeStamp.start();

					throw new Exception("Foi identificada uma modificação incremental após Carimbo do Tempo do PDF");
				}
			}
		} finally { // apaga o arquivo local
			// Runs before the null check below, so the document is closed and the copy deleted on
			// success and failure alike.
			finishVerification();
		}

		// Reached when no signature yielded a timestamp, including a file with none left after the
		// loop.
		if (this.getVarTimeStamp() == null) {

			instaSta.setSuccess(false);
			Thread trPDFTimeStamp = new Thread(instaSta);
			trPDFTimeStamp.start();
			throw new Exception("Erro no Carimbo do Tempo do PDF");
		}

		return this.getVarTimeStamp();

	}

	/**
	 * Finaliza a classe, removendo arquivos temporarios e desbloqueado o arquivo
	 * assinado
	 * 
	 * @throws IOException
	 *             Erro de IO
	 */
	public void finishVerification() throws IOException {
		if (document != null) {
			document.close();
		}

		// apaga arquivo pdf assinado (local: diretorio tmp do SO)
		if (finalFileLocalPath != null && Files.exists(Paths.get(finalFileLocalPath)))
			Files.delete(Paths.get(finalFileLocalPath));

		logger.info("Finalizou o arquivo (LOCAL) [" + finalFileLocalPath + "]");

	}

	/**
	 * Obtem o conteudo de Content (PKCS7)
	 * 
	 * @return single assinedData contents
	 */
	public byte[] getContent() {
		return bufContents;
	}

	/**
	 * Testa se o arquivo esta assinado
	 * 
	 * @return true : arquivo assinado; false: arquivo nao assinado
	 * @throws InvalidPasswordException
	 *             Arquivo bloqueado
	 * @throws IOException
	 *             Erro de IO durante a leitura do arquivo (em caso de arquivo
	 *             assinado, ignorar)
	 */
	public boolean testSignature() throws InvalidPasswordException, IOException {
		finalFileLocalPath = saveFileLocally(fileName);
		document = PDDocument.load(new File(finalFileLocalPath));
		// An unsigned file closes the document but keeps the local copy until finishVerification.
		if (document.getSignatureDictionaries().isEmpty()) {
			document.close();
			return false;
		}
		return true;
	}

	public Timestamp getVarTimeStamp() {
		return varTimeStamp;
	}

	public void setVarTimeStamp(Timestamp varTimeStamp) {
		this.varTimeStamp = varTimeStamp;
	}
}
