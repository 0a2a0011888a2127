/*
 * Signs a list of hashes, text or Base64 content as CMS signatures and returns them Base64-encoded
 * with the signer's public key and certificate details. doCommand validates the request, gets a
 * key store from a token via KeystoreSelection or from a password-protected certificate file,
 * picks an alias, configures a PKCS7Signer, then signs each input. The configuration singleton
 * chooses the key-store path, and the shared LCR-validation flag may be switched off for signing
 * and is set back to true on every exit. An optional batch context carries the chosen certificate
 * file between calls, and user cancellations come back as a canceled response instead of an
 * exception.
 */
package org.galdanor.signer.serpro.desktop.command.signer;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.SimpleTimeZone;

import javax.security.auth.login.LoginException;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSTypedData;
import org.galdanor.signer.core.exception.IncompatiblePolicyException;
import org.galdanor.signer.core.extension.BasicCertificate;
import org.galdanor.signer.core.keystore.loader.KeyStoreLoader;
import org.galdanor.signer.core.keystore.loader.configuration.Configuration;
import org.galdanor.signer.core.keystore.loader.factory.KeyStoreLoaderFactory;
import org.galdanor.signer.core.repository.ConfigurationRepo;
import org.galdanor.signer.core.util.Base64Utils;
import org.galdanor.signer.policy.engine.factory.PolicyFactory.Policies;
import org.galdanor.signer.policy.impl.cades.SignerAlgorithmEnum;
import org.galdanor.signer.policy.impl.cades.factory.PKCS7Factory;
import org.galdanor.signer.policy.impl.cades.pkcs7.PKCS7Signer;
import org.galdanor.signer.serpro.desktop.Main;
import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;
import org.galdanor.signer.serpro.desktop.command.AbstractCommand;
import org.galdanor.signer.serpro.desktop.command.cert.CertUtils;
import org.galdanor.signer.serpro.desktop.command.cert.Certificate;
import org.galdanor.signer.serpro.desktop.command.cert.LogoutPKCS11;
import org.galdanor.signer.serpro.desktop.pkcs11info.KeystoreSelection;
import org.galdanor.signer.serpro.desktop.statistics.Statistics;
import org.galdanor.signer.serpro.desktop.ui.PinHandler;
import org.galdanor.signer.serpro.desktop.ui.PinHandlerFile;
import org.galdanor.signer.serpro.desktop.ui.commons.SignerDialog;
import org.galdanor.signer.serpro.desktop.utils.FileUtil;
import org.galdanor.signer.serpro.desktop.web.requestResponse.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one response object per instance; each doCommand call fills it in place and appends its
 * encoded signatures to that object's list.
 */
public class PrepareSign extends AbstractCommand<PrepareRequest, PrepareResponse> {

	private static final Logger logger = LoggerFactory.getLogger(PrepareSign.class);

	private PrepareResponse response = new PrepareResponse();

	/**
	 * Configuration singleton read throughout doCommand: its certificate-file, file-choice, token,
	 * NeoID, logoff and LCR flags choose the branches taken, and in file mode it also holds the
	 * password reused by later batch items.
	 */
	SerproSignerConfigurations configSigner = SerproSignerConfigurations.getInstance();

	/**
	 * Validity end of the certificate last used, recorded only after a signing run completes.
	 */
	private Date certExpDate;

	/**
	 * Maps the request type, ignoring case, to the Portuguese label used in the PIN dialog titles;
	 * e.g. "HASH" becomes "Assinar Somente Resumo (Hash)" once prefixed in doCommand, and any
	 * unrecognised type gives "Desconhecido".
	 */
	private String getStringType(String type) {
		if (type.equalsIgnoreCase("text")) {
			return "Texto";
		}
		if (type.equalsIgnoreCase("hash")) {
			return "Somente Resumo (Hash)";
		}
		if (type.equalsIgnoreCase("base64")) {
			return "Conte\u00fado em Base64";
		}
		return "Desconhecido";
	}

	/**
	 * Single-item entry point with no batch context, so in choose-file mode the user picks the
	 * certificate file and types its password on every call.
	 */
	@Override
	public PrepareResponse doCommand(PrepareRequest request) throws Throwable {
		return doCommand(request, null);
	}

	/**
	 * batchSignatureContext may be null; when present it remembers the certificate file picked for
	 * the first item so later items reuse it with the password saved in the configuration.
	 */
	public PrepareResponse doCommand(PrepareRequest request, BatchSignatureContext batchSignatureContext)
			throws Throwable {

		validateRequest(request);

		// A non-empty connected host marks the call as coming from the web; this value only feeds
		// the statistics record.
		boolean fromWeb = request.getHostConnected() != null && !request.getHostConnected().isEmpty();
		String prefix = request.getHostConnectedPrefix();
		String action = "Assinar ";
		// Both prompt handlers are built up front; the branch not taken sets its handler to null,
		// so the catch blocks only look at the prompt that could have been shown.
		PinHandlerFile pinFile = new PinHandlerFile(action + getStringType(request.getType()),
				request.getHostConnectedPrefix());
		PinHandler pinToken = new PinHandler(action + getStringType(request.getType()),
				request.getHostConnectedPrefix());
		char[] pass = null;
		CMSSignedData signedData;

		// statistics
		Statistics instaSta = new Statistics();

		try {

			Main.showLoadingScreen(prefix);

			KeyStore keyStore = null;

			// verifica se deverah usar token (certificado A3)
			if (!configSigner.isUseCertificateFile() && !configSigner.isChooseFileCertificate()) {
				// Token (A3) path, taken only when neither a fixed certificate file nor file
				// choice is configured.
				pinFile = null;

				// se configurado, faz logout do token antes de assinar
				if (configSigner.isLogOffToken()) {
					LogoutPKCS11 lg = new LogoutPKCS11();
					lg.doCommand((Request) null);
				}

				// se houver a opcao de usar NeoID
				if (configSigner.isUseNeoId()) {
					// Drops every driver entry whose key lacks "neoid", so only NeoID drivers
					// remain for key-store selection.
					Iterator<Map.Entry<String, String>> it = Configuration.getInstance().getDrivers().entrySet()
							.iterator();
					while (it.hasNext()) {
						Map.Entry<String, String> item = it.next();
						if (!item.getKey().contains("neoid")) {
							it.remove();
						}
					}
				}

				// se houver algum token selecionado, force o uso deste na ferramenta
				if (configSigner.isSelectedToken()) {
					// Keeps only the driver whose key equals the selected token name, ignoring
					// case; if NeoID filtering also ran, both filters apply in turn, so a selected
					// name without "neoid" leaves no driver at all.
					Iterator<Map.Entry<String, String>> it = Configuration.getInstance().getDrivers().entrySet()
							.iterator();
					while (it.hasNext()) {
						Map.Entry<String, String> item = it.next();
						if (!item.getKey().equalsIgnoreCase(configSigner.getTokenNameSelected())) {
							it.remove();
						}
					}
				}

				// A null key store is treated as the user backing out of selection and yields a
				// canceled response rather than an error; the finally block still runs.
				KeystoreSelection ks = new KeystoreSelection(pinToken, batchSignatureContext);
				keyStore = ks.getKeyStore();
				if (keyStore == null) {
					response.setActionCanceled(true);
					return response;
				}
			} else {
				// File (A1) path: the loading screen is hidden first because a file chooser and a
				// password dialog may follow.
				pinToken = null;
				Main.hideLoadingScreen();

				File certFile;
				// verifica se foi escolhida a opcao de usar um arquivo A1
				if (configSigner.isChooseFileCertificate()) {
					// Later batch items reuse the file path recorded at the end of this branch and
					// the password the first item saved in the configuration.
					if (batchSignatureContext != null && batchSignatureContext.isKeyStoreSelected()) {

						certFile = new File(batchSignatureContext.getKeyStore());
						pass = configSigner.getCertificateFilePass();

					} else {


							certFile = FileUtil.selectA1Certificate();

						// A cancel here reaches the generic catch, which flags it as canceled.
						pinFile.init();
						if (pinFile.getActionCanceled()) {
							logger.info("Assinatura cancelada pelo Usuário");
							throw new RuntimeException("Assinatura cancelada pelo usuário");
						}
						pass = pinFile.getPwd();
						// Saved so that later batch items, which take the branch above, open the
						// same file without prompting again.
						configSigner.setCertificateFilePass(pass);

					}
				} else {
					// Fixed certificate path from the configuration; the password comes from the
					// configuration when saving is enabled, otherwise from the dialog.
					certFile = new File(configSigner.getCertificateFilePath());
	
	
						// verifica se deverah salvar a senha do certificado
						if (configSigner.isSaveCertificateFilePass()) {
							// recupera a senha salva
							pass = configSigner.getCertificateFilePass();
						}else {
							// solicita a senha da chave privada
							pinFile.init();
						if (pinFile.getActionCanceled()) {
							logger.info("Assinatura cancelada pelo usuário");
							throw new RuntimeException("Assinatura cancelada pelo usuário");
							}
						pass = pinFile.getPwd();
						}
					}

			

				// The loader is chosen by the factory from the file, and the key store is opened
				// with a String copy of the password chars.
				KeyStoreLoader loader = KeyStoreLoaderFactory.factoryKeyStoreLoader(certFile);
				keyStore = loader.getKeyStore(String.copyValueOf(pass));

				// Only the first batch item records the path; once isKeyStoreSelected is true, the
				// branch above reuses it.
				if (batchSignatureContext != null && !batchSignatureContext.isKeyStoreSelected()) {
					batchSignatureContext.setKeyStore(certFile.getAbsolutePath());
				}

			}

			// Resolves which alias to sign with from the requested alias, the key store and the
			// batch context.
			String alias = CertUtils.getAlias(request.getAlias(), keyStore, batchSignatureContext);

			if (response.getActionCanceled()) {
				return response;
			}

			X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
			PrivateKey privateKey = null;

			// token (A3) nao exige senha da chave; arquivo A1 usa a senha informada
			if (!configSigner.isUseCertificateFile() && !configSigner.isChooseFileCertificate()) {
				// Token keys are fetched with a null password; file keys use the same password
				// that opened the key store.
				privateKey = (PrivateKey) keyStore.getKey(alias, null);
			} else {
				privateKey = (PrivateKey) keyStore.getKey(alias, pass);
			}

			// Default CAdES signer from the factory, given the full certificate chain of the alias
			// and its private key.
			PKCS7Signer signer = PKCS7Factory.getInstance().factoryDefault();
			signer.setCertificates(keyStore.getCertificateChain(alias));
			signer.setPrivateKey(privateKey);
			
			// validate for windows
			String osName = System.getProperty("os.name");
			
			try {
				// An unknown algorithm name makes valueOf throw and falls through to DEFAULT; on
				// Windows a valid name is then overridden. E.g. "SHA512withRSA" stays as is on
				// Linux but becomes SHA256withRSA on Windows, while "XYZ" gives DEFAULT on any
				// system.
				signer.setAlgorithm(SignerAlgorithmEnum.valueOf(request.getAlgorithm()));
				// Forca o algoritmo se windows
				if (osName.contains("indows")) {
					logger.info("Windows detected, Algorithm setted to SHA256");
					signer.setAlgorithm(SignerAlgorithmEnum.SHA256withRSA);
				}
				
			} catch (Throwable er) {
				// default
				signer.setAlgorithm(SignerAlgorithmEnum.DEFAULT);
			}

			// Policy codes map to CAdES policies at version 2.4, except RA at 2.5; any other
			// non-empty code, such as "ad", falls back to RB. The chosen name is also stored for
			// statistics.
			switch (request.getSignaturePolicy()) {
			case "RB":
				instaSta.setSignaturePolicy(Policies.AD_RB_CADES_2_4.name());
				signer.setSignaturePolicy(Policies.AD_RB_CADES_2_4);
				break;
			case "RT":
				instaSta.setSignaturePolicy(Policies.AD_RT_CADES_2_4.name());
				signer.setSignaturePolicy(Policies.AD_RT_CADES_2_4);
				break;
			case "RV":
				instaSta.setSignaturePolicy(Policies.AD_RV_CADES_2_4.name());
				signer.setSignaturePolicy(Policies.AD_RV_CADES_2_4);
				break;
			case "RC":
				instaSta.setSignaturePolicy(Policies.AD_RC_CADES_2_4.name());
				signer.setSignaturePolicy(Policies.AD_RC_CADES_2_4);
				break;
			case "RA":
				instaSta.setSignaturePolicy(Policies.AD_RA_CADES_2_5.name());
				signer.setSignaturePolicy(Policies.AD_RA_CADES_2_5);
				break;
			default:
				instaSta.setSignaturePolicy(Policies.AD_RB_CADES_2_4.name());
				signer.setSignaturePolicy(Policies.AD_RB_CADES_2_4);
				break;
			}

			
			// Turns off LCR validation in the shared repository for this signing; the success
			// path, both catch blocks and the finally block all set it back to true.
			if (configSigner.isLcrOff()) {
				ConfigurationRepo.getInstance().setValidateLCR(false);
				logger.warn("Assinando sem validação de LCR!");
			}

			// Hash inputs must already be Base64-encoded digests; each is signed with
			// prepareHashSign and the results keep the input order.
			if (request.getType().equalsIgnoreCase("hash")) {

				instaSta.setType("hash");
				Main.showLoadingScreen(prefix);
				for (String hash : request.getListOfInputData()) {

					logger.debug("Hash a ser assinado: " + hash);

					// The length is checked on the Base64 text: a 32-byte SHA-256 digest encodes
					// to 44 characters and a 64-byte SHA-512 digest to 88, so Windows rejects
					// anything longer than 44 and other systems anything shorter than 88. The
					// first bad hash returns an error response, and signatures already added stay
					// in the list.
					if (osName.contains("indows")) {
						if (hash.length() > 44) {
							response.setRequestId(request.getRequestId());
							response.setHasError(true);
							response.setMsgError("O HASH para assinatura em ambiente Windows deve ser SHA-256!");
							logger.error("O HASH para assinatura em ambiente Windows deve ser SHA-256!, input: " + hash);
							return response;
						}
					} else {
						if (hash.length() < 88) {
							response.setRequestId(request.getRequestId());
							response.setHasError(true);
							response.setMsgError("O HASH para assinatura em ambiente Linux ou MAC deve ser SHA-512!");
							logger.error("O HASH para assinatura em ambiente Linux ou MAC deve ser SHA-512!, input: " + hash);
							return response;
						}					
					}

					byte[] byteArrayOriginalInputData = Base64Utils.base64Decode(hash);
					instaSta.setLengthOriginalContent(byteArrayOriginalInputData.length);

					// Start time, end time and content length are overwritten for each item, so
					// the statistics describe only the last input.
					instaSta.setStart(System.currentTimeMillis());
					signedData = signer.prepareHashSign(byteArrayOriginalInputData);
					instaSta.setEnd(System.currentTimeMillis());

					// Wrapping the encoded CMS structure and reading getContent gives back its DER
					// bytes, which are then Base64-encoded into the response list.
					CMSTypedData cmsBytes = new CMSProcessableByteArray(signedData.getEncoded());
					byte[] bytes = (byte[]) cmsBytes.getContent();

					response.getListOfCMSSignedData().add(Base64Utils.base64Encode(bytes));

					byteArrayOriginalInputData = new byte[0];
				}
			} else if (request.getType().equalsIgnoreCase("text")) {
				instaSta.setType("text");
				Main.showLoadingScreen(prefix);

				for (String text : request.getListOfInputData()) {
					// Text is turned into bytes with the request's text encoding, so the same text
					// under another encoding yields different signed bytes.
					byte[] byteArrayOriginalInputData = contentToBytes(text, request.getTextEncoding());
					instaSta.setLengthOriginalContent(byteArrayOriginalInputData.length);

					// The attached flag arrives as text: only "true", in any case, embeds the
					// content in the signature; anything else, including "yes", signs detached.
					boolean attached = Boolean.parseBoolean(request.getAttached().toLowerCase());

					instaSta.setStart(System.currentTimeMillis());
					if (attached) {
						signedData = signer.prepareAttachedSign(byteArrayOriginalInputData);
					} else {
						signedData = signer.prepareDetachedSign(byteArrayOriginalInputData);
					}

					instaSta.setEnd(System.currentTimeMillis());
					CMSTypedData cmsBytes = new CMSProcessableByteArray(signedData.getEncoded());
					byte[] bytes = (byte[]) cmsBytes.getContent();
					response.getListOfCMSSignedData().add(Base64Utils.base64Encode(bytes));

					byteArrayOriginalInputData = new byte[0];
				}
			} else if (request.getType().equalsIgnoreCase("base64")) {
				instaSta.setType("base64");
				Main.showLoadingScreen(prefix);

				for (String base64 : request.getListOfInputData()) {
					// Base64 input is decoded to the raw content and then signed like text,
					// attached or detached.
					byte[] byteArrayOriginalInputData = Base64Utils.base64Decode(base64);
					instaSta.setLengthOriginalContent(byteArrayOriginalInputData.length);

					instaSta.setStart(System.currentTimeMillis());
					boolean attached = Boolean.parseBoolean(request.getAttached().toLowerCase());

					if (attached) {
						signedData = signer.prepareAttachedSign(byteArrayOriginalInputData);
					} else {
						signedData = signer.prepareDetachedSign(byteArrayOriginalInputData);
					}

					instaSta.setEnd(System.currentTimeMillis());

					CMSTypedData cmsBytes = new CMSProcessableByteArray(signedData.getEncoded());
					byte[] bytes = (byte[]) cmsBytes.getContent();

					response.getListOfCMSSignedData().add(Base64Utils.base64Encode(bytes));

					byteArrayOriginalInputData = new byte[0];
				}
			}

			// Only after every input is signed does the response receive the request id, the
			// Base64 public key and the certificate details.
			response.setRequestId(request.getRequestId());
			response.setPublicKey(Base64Utils.base64Encode(cert.getPublicKey().getEncoded()));

			Certificate certificate = new Certificate();
			certificate.setAlias(alias);
			certificate.setProvider(keyStore.getProvider().getName());
			certificate.setSubject(cert.getSubjectDN().getName());

			// Validity dates are formatted in GMT as day, abbreviated month, year, time and zone.
			SimpleDateFormat sdf = new SimpleDateFormat();
			sdf.setTimeZone(new SimpleTimeZone(0, "GMT"));
			sdf.applyPattern("dd MMM yyyy HH:mm:ss z");
			certificate.setNotAfter(sdf.format(cert.getNotAfter()));
			certificate.setNotBefore(sdf.format(cert.getNotBefore()));
			setCertExpDate(cert.getNotAfter());

			response.setBy(certificate);
			response.setNotAfterDateCertificate(cert.getNotAfter());

			instaSta.setToken(keyStore.getProvider().getName());
			instaSta.setAlgorithm(signer.getAlgorithm());
			instaSta.setSuccess(true);

			BasicCertificate bc = new BasicCertificate(cert);
			try {
				// The CA URL is the first Authority Information Access entry; if reading it fails,
				// the error is only logged and the signed response is still returned.
				instaSta.setCaURL(bc.getAuthorityInfoAccess().iterator().next());
			} catch (Throwable error) {
				ConfigurationRepo.getInstance().setValidateLCR(true);
				logger.error(error.getMessage());							
			}

			ConfigurationRepo.getInstance().setValidateLCR(true);
			logger.info("Assinado por: " + cert.getSubjectDN().getName());

			// mata todo tipo de referencia
			if (configSigner.isLogOffToken()) {
				// These assignments clear local variables only; the response field keeps its data.
				keyStore = null;
				pinFile = null;
				pinToken = null;
				cert = null;
				privateKey = null;
				signer = null;
			}

			Main.hideLoadingScreen();

			return response;

		} catch (IncompatiblePolicyException error) {
			// Policy mismatch: the warning dialog is queued on the Swing event thread, and the
			// caller still gets a RuntimeException with the same message.
			instaSta.setSuccess(false);
			ConfigurationRepo.getInstance().setValidateLCR(true);
			String msg = "Seu certificado digital é muito recente (Raiz v12) e exige uma Política de Assinatura mais moderna. Por favor, atualize as configurações do Assinador ou entre em contato com o suporte.";
			logger.error(msg);
			Main.hideLoadingScreen();
			SwingUtilities.invokeLater(() -> SignerDialog.showMessageDialog(null,
					msg,
					"Política Incompatível",
					JOptionPane.WARNING_MESSAGE));
			throw new RuntimeException(msg, error);
		} catch (Throwable error) {
			// When the cause is an InvocationTargetException, a canceled file or token prompt
			// yields a canceled response, a token prompt that was not canceled rethrows, and
			// otherwise a LoginException target also counts as canceled.
			instaSta.setSuccess(false);
			ConfigurationRepo.getInstance().setValidateLCR(true);
			if (error.getCause() != null && error.getCause() instanceof InvocationTargetException) {
				InvocationTargetException targetException = (InvocationTargetException) error.getCause();
				if (pinFile != null && pinFile.getActionCanceled()) {
					response.setActionCanceled(true);
					return response;
				}
				if (pinToken != null && pinToken.getActionCanceled()) {
					response.setActionCanceled(true);
					return response;
				} else {
					if (pinToken != null && !pinToken.getActionCanceled()) {
						response.setActionCanceled(false);
						throw new RuntimeException(error.getMessage(), error);
					}
				}

				if (targetException.getTargetException() != null
						&& targetException.getTargetException() instanceof LoginException) {
					response.setActionCanceled(true);
					return response;
				}
				logger.error(error.getMessage());
				throw new RuntimeException(error.getMessage(), error);
			}
			// Without that cause the same prompt checks apply; when neither handler reports a
			// cancel and no token handler exists, the error is logged and rethrown.
			if ((pinToken != null && pinToken.getActionCanceled()) || (pinFile != null && pinFile.getActionCanceled())) {
				response.setActionCanceled(true);
				return response;
			} else {
				if (pinToken != null && !pinToken.getActionCanceled()) {
					response.setActionCanceled(false);
					throw new RuntimeException(error.getMessage(), error);
				}
			}
			ConfigurationRepo.getInstance().setValidateLCR(true);
			logger.error(error.getMessage());
			Main.hideLoadingScreen();
			throw new RuntimeException(error.getMessage(), error);

		} finally {
			// Runs on every exit, including early returns: restores LCR validation, starts the
			// statistics record on its own thread and hides the loading screen.
			ConfigurationRepo.getInstance().setValidateLCR(true);

			instaSta.setWeb(fromWeb);
			Thread statisticsThread = new Thread(instaSta);
			statisticsThread.start();
			Main.hideLoadingScreen();
		}
	}

	public Date getCertExpDate() {
		return certExpDate;
	}

	public void setCertExpDate(Date certExpDate) {
		this.certExpDate = certExpDate;
	}

	/**
	 * Rejects an empty type, any type other than hash, text or base64 (in any case), an empty
	 * input list for those types, and an empty policy; a non-empty unknown policy passes here and
	 * is later treated as RB.
	 */
	private void validateRequest(PrepareRequest request) throws Exception {

		if (request.getType().isEmpty()) {
			logger.error("Não foi informado um tipo para assinatura, use: file||hash||text||base64||PDF||timeStampOnly ");
			throw new Exception(
					"Não foi informado um tipo para assinatura, use: file||hash||text||base64||PDF||timeStampOnly ");
		}

		switch (request.getType().toLowerCase()) {
		case "hash":
			if (request.getListOfInputData().isEmpty()) {
				logger.error("Não foi fornecido um resumo de arquivo (Hash) em base64 para ser assinado");
				throw new Exception("Não foi fornecido um resumo de arquivo (Hash) em base64 para ser assinado");
			}
			break;
		case "text":
			if (request.getListOfInputData().isEmpty()) {
				logger.error("Não foi fornecido um texto para ser assinado");
				throw new Exception("Não foi fornecido um texto para ser assinado");
			}
			break;
		case "base64":
			if (request.getListOfInputData().isEmpty()) {
				logger.error("Não foi fornecido um contéudo em base64 para ser assinado");
				throw new Exception("Não foi fornecido um contéudo em base64 para ser assinado");
			}
			break;

		default:
			logger.error("Tipo não reconhecido! Use: hash||text||base64");
			throw new Exception("Tipo não reconhecido! Use: hash||text||base64");
		}

		if (request.getSignaturePolicy().isEmpty()) {
			logger.error("Não foi informada nenhuma politica de assinatura, use: RB||RT||RV");
			throw new Exception(
					"Não foi informada nenhuma politica de assinatura, use: RB||RT||RV");
		}
	}

}
