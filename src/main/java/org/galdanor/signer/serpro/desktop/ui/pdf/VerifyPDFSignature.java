package org.galdanor.signer.serpro.desktop.ui.pdf;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDNonTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.util.Store;
import org.galdanor.signer.policy.impl.cades.SignatureInformations;
import org.galdanor.signer.policy.impl.pades.pkcs7.impl.PAdESChecker;
import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;
import org.galdanor.signer.serpro.desktop.validation.PdfContentAnalyzer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verifies the signatures of one PDF, either copied from a path by testSignature or given in
 * memory, and removes the local copy when done.
 */
public class VerifyPDFSignature {
	protected PDDocument document;
	protected String fileName;
	protected String finalFileLocalPath = "";
	public byte[] bufContents;
	public byte[] pdfContentsFile = null;
	private List<String> detectedIncrementalChanges = new ArrayList<>();
	private final PdfContentAnalyzer contentAnalyzer = new PdfContentAnalyzer();

	protected static final Path PDF_FOLDER = Paths.get(SerproSignerConfigurations.getTempDir(), "serpro-signer-files");
	private static final Logger logger = LoggerFactory.getLogger(VerifyPDFSignature.class);

	/**
	 * Cria um objeto <code>VerifyPDFSignature</code> usando um caminho como base
	 * para o arquivo
	 * 
	 * @param fileName Caminho absoluto do arquivo.
	 */
	public VerifyPDFSignature(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Cria um objeto <code>VerifyPDFSignature</code> usando o conteúdo do arquivo
	 * em memória
	 * 
	 * @param pdfContent Conteúdo do arquivo PDF
	 * @throws IOException Conteúdo vazio ou inválido
	 */
	public VerifyPDFSignature(byte[] pdfContent) throws IOException {
		if (pdfContent == null || pdfContent.length == 0)
			throw new IOException("inputData não pode ser vazio");
		// The in-memory form leaves finalFileLocalPath empty, so signed content is later read from
		// pdfContentsFile.
		this.document = PDDocument.load(pdfContent);
		this.pdfContentsFile = pdfContent;
	}

	public List<String> getIncrementalChanges() {
	    // Returns a copy so callers cannot change the stored list of detected changes.
	    return new ArrayList<>(detectedIncrementalChanges);
	}	
	
	/**
	 * Copia o arquivo PDF assinado para o diretório temporário local, onde será
	 * validado, e retorna o caminho da cópia.
	 * 
	 * @param fileName Caminho absoluto do arquivo assinado
	 * @return Caminho da cópia local do arquivo assinado
	 * @throws IOException Arquivo inválido ou erro de escrita do arquivo
	 *                     localmente para validacao
	 */
	private String saveFileLocally(String fileName) throws IOException {
		if (fileName == null || fileName.trim().isEmpty()) {
			throw new IOException("Arquivo inválido ou vazio");
		}
		if (!Files.exists(PDF_FOLDER))
			Files.createDirectories(PDF_FOLDER);

		Path sourcePath = Paths.get(fileName);
		// Only the file name is kept, so two sources with the same name in different folders map
		// to the same copy and the later one replaces the earlier.
		Path targetPath = PDF_FOLDER.resolve(sourcePath.getFileName());

		// Remove arquivo existente
		if (Files.exists(targetPath)) {
			// Files.copy fails if the target exists, so a leftover copy is deleted first.
			Files.delete(targetPath);
		}

		logger.info("Salvando arquivo localmente: {}", targetPath);
		Files.copy(sourcePath, targetPath);
		return targetPath.toString();
	}

	/**
	 * Verifica o documento em busca de assinaturas.<br>
	 * Para cada uma das assinaturas encontradas, recupera o texto contendo as
	 * informacoes da assinatura.
	 * 
	 * @return Lista de assinaturas (SignatureInformations)
	 * @throws IOException Erro de IO em algum ponto do processo de verificacao
	 * @throws Exception
	 */
	public List<SignatureInformations> verifySignature() throws Exception {
	    // Null when neither the byte constructor nor testSignature loaded a document, or when
	    // testSignature found no signature and closed it.
	    if (document == null) {
	        throw new IOException("Arquivo não possui assinatura ou é inválido");
	    }

	    List<SignatureInformations> results = new ArrayList<>();
	    int indexOfSignatures = 0;
	    List<PDSignature> signatures = document.getSignatureDictionaries();

	    logger.info("Validando {} assinatura(s) do PDF", signatures.size());

	    // Any Throwable, including one from a single signature, ends the loop and yields a partial
	    // list plus one error entry instead of propagating.
	    try {
	        // Validações iniciais
	        validateFormFields();
	        // Runs after validateFormFields and before any signature check; the analyzer receives
	        // both the in-memory bytes and the local path, one of which is normally empty.
	        detectedIncrementalChanges = contentAnalyzer.detectIncrementalChanges(document, pdfContentsFile, finalFileLocalPath);

	        if (!detectedIncrementalChanges.isEmpty()) {
	            logger.warn("Alterações incrementais detectadas: {}", detectedIncrementalChanges);
	        }

	        // Validar cada assinatura sequencialmente
	        for (PDSignature sig : signatures) {
	            List<SignatureInformations> signatureResult = verifyIndividualSignature(sig);
	            // indexOfSignatures counts signatures, not entries, so when a signature yields
	            // several entries, later groups are inserted inside earlier ones; with 2 entries
	            // from the first and 1 from the second, the second's entry lands at index 1.
	            results.addAll(indexOfSignatures, signatureResult);
	            indexOfSignatures++;
	        }

	    } catch (Throwable error) {
	        logger.error("Erro durante validação: {}", error.getMessage(), error);

	        // Fallback - retornar erro estruturado
	        SignatureInformations errorInfo = createErrorSignatureInfo(error.getMessage());
	        results.add(errorInfo);
	        return results;

	    } finally {
	        // Closes the document and deletes the local copy on every path, so the instance cannot
	        // verify a second time.
	        finishVerification();
	    }

	    return results;
	}

	/**
	 * Verifica uma assinatura individual
	 */
	private List<SignatureInformations> verifyIndividualSignature(PDSignature sig) throws IOException {
	    List<SignatureInformations> result = new ArrayList<>();

	    COSDictionary sigDict = sig.getCOSObject();
	    // Cast assumes /Contents is a string; a missing entry makes contents null and fails at
	    // getBytes below.
	    COSString contents = (COSString) sigDict.getDictionaryObject(COSName.CONTENTS);

	    // Obter conteúdo assinado baseado na origem disponível
	    byte[] buf = getSignedContent(sig);
	    if (buf == null) {
	        logger.warn("Não foi possível extrair conteúdo assinado");
	        return result;
	    }

	    PAdESChecker checker = new PAdESChecker();
	    // The CMS blob is checked as detached against the bytes covered by the ByteRange.
	    result = checker.checkDetachedSignature(buf, contents.getBytes());

	    if (result != null && !result.isEmpty()) {
	        // bufContents holds the Contents of the last signature that produced results, not the
	        // first.
	        bufContents = contents.getBytes();

                // Copiar informações da assinatura se faltando
                Calendar signDate = sig.getSignDate();
                if (signDate != null) {
                    for (SignatureInformations si : result) {
                        if (si.getSignDate() == null) {
                            // The PDF dictionary's signing time only fills entries whose own date
                            // is missing; a date from the CMS wins.
                            si.setSignDate(signDate.getTime());
                        }
                    }
                }

                // Extrair cadeia se estiver vazia
                for (SignatureInformations si : result) {
                    if (si.getChain() == null || si.getChain().isEmpty()) {
                        logger.warn("Cadeia de certificados vazia - tentando extrair do PKCS#7...");
                        try {
                            // Every entry with an empty chain gets a chain rebuilt from the same
                            // CMS certificate set, in the order the store returns them, not issuer
                            // order.
                            LinkedList<X509Certificate> extractedChain = extractCertificatesFromPKCS7(contents.getBytes());
                            if (extractedChain != null && !extractedChain.isEmpty()) {
                                si.setChain(extractedChain);
                                logger.info("Cadeia extraída com sucesso do PKCS#7: {} certificados", extractedChain.size());
                            }
                        } catch (Exception e) {
                            logger.error("Erro ao extrair cadeia do PKCS#7: " + e.getMessage(), e);
                        }
                    }
                }
            }

	    return result;
	}

	/**
	 * Obtém conteúdo assinado baseado na origem do arquivo
	 */
	private byte[] getSignedContent(PDSignature sig) throws IOException {
	    FileInputStream fis = null;
	    try {
	        // A local copy takes precedence over in-memory bytes; returns null when neither
	        // exists, which the caller treats as no result for that signature.
	        if (finalFileLocalPath != null && !finalFileLocalPath.isEmpty()) {
	            fis = new FileInputStream(finalFileLocalPath);
	            return sig.getSignedContent(fis);
	        } else if (pdfContentsFile != null) {
	            return sig.getSignedContent(pdfContentsFile);
	        }
	        return null;
	    } finally {
	        if (fis != null) {
	            fis.close();
	        }
	    }
	}
	private LinkedList<X509Certificate> extractCertificatesFromPKCS7(byte[] pkcs7Data) {
	    LinkedList<X509Certificate> chain = new LinkedList<>();

	    try {
	        CMSSignedData signedData = new CMSSignedData(pkcs7Data);

	        // Extrair certificados do Store
	        Store certStore = signedData.getCertificates();
	        // A null selector matches every certificate in the store.
	        Collection certCollection = certStore.getMatches(null); // null = todos os certificados

	        logger.info("Encontrados {} certificados no PKCS#7", certCollection.size());

	        for (Object certObj : certCollection) {
	            // Non-X509CertificateHolder entries are skipped; any parse error is logged and
	            // whatever was collected so far is returned, never null.
	            if (certObj instanceof X509CertificateHolder) {
	                X509CertificateHolder certHolder = (X509CertificateHolder) certObj;

	                // Converter para X509Certificate
	                ByteArrayInputStream bais = new ByteArrayInputStream(certHolder.getEncoded());
	                CertificateFactory cf = CertificateFactory.getInstance("X.509");
	                X509Certificate cert = (X509Certificate) cf.generateCertificate(bais);

	                chain.add(cert);
	                logger.debug("Certificado extraído: {}", cert.getSubjectDN());
	            }
	        }

	    } catch (Exception e) {
	        logger.error("Erro ao parsear PKCS#7: " + e.getMessage(), e);
	    }

	    return chain;
	}
	/**
	 * Cria informações de erro estruturadas
	 */
	private SignatureInformations createErrorSignatureInfo(String errorMessage) {
	    SignatureInformations errorInfo = new SignatureInformations();

	    // Adicionar erro principal
            LinkedList<String> validatorErrors = new LinkedList<>();
            validatorErrors.add(errorMessage);
	    errorInfo.setValidatorErrors(validatorErrors);
	    errorInfo.setInvalidSignature(true);

	    return errorInfo;
	}
	/**
	 * Retorna o nome do arquivo (path) para ser assinado
	 * 
	 * @return Nome do arquivo
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * Coloca um path para ser assinado.<br>
	 * Cuidado: o path colocado deve ser salvo num arquivo à parte, para evitar que
	 * mais de um processo acesse o mesmo arquivo, deixando-o bloqueado.<br>
	 * 
	 * @param fileName Nome do arquivo (path absoluto)
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Retorna o Path local do arquivo assinado<br>
	 * 
	 * @return Caminho do arquivo
	 */
	public String getFinalFileLocalPath() {
		return finalFileLocalPath;
	}

	/**
	 * Coloca o Path local do arquivo assinado.<br>
	 * Cuidado: o path colocado deve ser salvo num arquivo à parte, para evitar que
	 * mais de um processo acesse o mesmo arquivo, deixando-o bloqueado.<br>
	 * 
	 * @param finalFileLocalPath Caminho do arquivo
	 */
	public void setFinalFileLocalPath(String finalFileLocalPath) {
		this.finalFileLocalPath = finalFileLocalPath;
	}

	/**
	 * Finaliza a classe, removendo arquivos temporarios e desbloqueado o arquivo
	 * assinado
	 * 
	 * @throws IOException Erro de IO
	 */
	public void finishVerification() throws IOException {
		if (document != null) {
			document.close();
		}

		// Limpeza do arquivo temporário
		if (this.finalFileLocalPath != null && !this.finalFileLocalPath.isEmpty()) {
			Path path = Paths.get(this.finalFileLocalPath);
			if (Files.exists(path)) {
				Files.delete(path);
				logger.info("Arquivo temporário removido: {}", this.finalFileLocalPath);
			}
		}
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
	 * @throws InvalidPasswordException Arquivo bloqueado
	 * @throws IOException              Erro de IO durante a leitura do arquivo (em
	 *                                  caso de arquivo assinado, ignorar)
	 */
	public boolean testSignature() throws InvalidPasswordException, IOException {
		finalFileLocalPath = saveFileLocally(fileName);
		File pdfFile = new File(finalFileLocalPath);
		document = PDDocument.load(pdfFile);
		if (document.getSignatureDictionaries().isEmpty()) {
			document.close();
			return false;
		}
		return true;
	}

	/**
	 * The returned list is discarded by verifySignature, so this only logs errors and replaces the
	 * form's default resources with an empty set.
	 */
	private List<String> validateFormFields() {
		List<String> retList = new ArrayList<>();

		PDAcroForm acroForm = document.getDocumentCatalog().getAcroForm();

		// do we have anything to process?
		if (acroForm != null) {
			try {
				// A form made only of signature fields has nothing else to inspect.
				if (document.getSignatureFields().size() == acroForm.getFields().size()) {
					return retList;
				}
			} catch (IOException e) {
				logger.error("Erro verificação formulário: " + e.getMessage());
			}

			PDResources resources = new PDResources();
			// Empty resources replace the form's defaults before the field walk.
			acroForm.setDefaultResources(resources);
			List<PDField> fields = new ArrayList<>(acroForm.getFields());

			// validate all fields
			validateFormFields(fields, resources, retList);
		}

		return retList;

	}

	private void validateFormFields(List<PDField> fields, PDResources resources, List<String> invalidFields) {
		for (PDField f : fields) {
			if (f instanceof PDSignatureField) {
				// Stops the whole walk at the first signature field at this level, not just that
				// field; later siblings are not visited.
				return;
			}

			try {
				if (!f.isReadOnly()) {
					// Editable fields record their value, not their name.
					invalidFields.add(f.getValueAsString());
				}
			} catch (Exception e) {
				logger.error("Erro na validação do formulário: " + e.getMessage());
			}

			if (f instanceof PDNonTerminalField) {
				validateFormFields(((PDNonTerminalField) f).getChildren(), resources, invalidFields);
			}
		}

	}

}
