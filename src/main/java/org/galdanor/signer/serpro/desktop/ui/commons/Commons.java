/*
 * Runs one of four signing commands (ordinary signature, co-signature, timestamp, XML signature)
 * and turns its response into a message dialog. Each method first sets white option-pane and panel
 * backgrounds, then calls doCommand and checks the response in a fixed order: cancellation, then a
 * produced signature, else a failure message. On success it also shows the certificate-expiry
 * warning built from the response's not-after date. Three methods catch every Throwable and show
 * it in a dialog, and coSigner lets failures propagate to its caller.
 */
package org.galdanor.signer.serpro.desktop.ui.commons;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.galdanor.signer.core.exception.CertificateValidatorCRLException;
import org.galdanor.signer.serpro.desktop.command.signer.FileCoSignerUsingDefaults;
import org.galdanor.signer.serpro.desktop.command.signer.Sign;
import org.galdanor.signer.serpro.desktop.command.signer.SignRequest;
import org.galdanor.signer.serpro.desktop.command.signer.SignResponse;
import org.galdanor.signer.serpro.desktop.command.xml.sign.RequestSignXML;
import org.galdanor.signer.serpro.desktop.command.xml.sign.ResponseSignXML;
import org.galdanor.signer.serpro.desktop.command.xml.sign.SignXML;
import org.galdanor.signer.serpro.desktop.utils.CertNotAfterWarn;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Commons {

	private static final Logger logger = LoggerFactory.getLogger(Commons.class);

	public static void SignOrdinaryFiles(SignRequest request) {
		Sign sign = new Sign();
		SignResponse resp = null;
		// UIManager defaults are global, so these two puts recolour every option pane and panel
		// created afterwards in the JVM, including ones shown while doCommand runs.
		UIManager.put("OptionPane.background", Color.WHITE);
		UIManager.put("Panel.background", Color.WHITE);
		try {
			resp = sign.doCommand(request);

			// Cancellation is tested before the signature list, so a cancelled run shows the
			// cancel dialog whatever the list holds.
			if (resp.getActionCanceled()) {
				logger.info("Ação cancelada pelo usuário");
				SignerDialog.showMessageDialog(null, "Ação cancelada pelo usuário", "Cancelado", JOptionPane.INFORMATION_MESSAGE);
			} else if (!resp.getListOfSignatures().isEmpty()) {
				SignerDialog.showMessageDialog(null, "Arquivo de assinatura disponível em: " + resp.getSignature(), "Sucesso", 4);
				// Chama janela de alerta avisando data de validade do certificado
				CertNotAfterWarn.showWarn(resp.getNotAfterDateCertificate());
			} else {
				logger.error("Ocorreu algum erro ao tentar assinar, lista de assinaturas vazia");
				SignerDialog.showMessageDialog(null, "Ocorreu algum erro ao tentar assinar, tente novamente", "Falha", JOptionPane.ERROR_MESSAGE);
			}
		} catch (Throwable e1) {
			// Only the direct cause is checked, so a CRL exception thrown directly or nested two
			// levels deep falls into the generic branch below.
			if (e1.getCause() != null && e1.getCause() instanceof CertificateValidatorCRLException) {
				logger.error(e1.getMessage());
				SignerDialog.showMessageDialog(null, e1.getMessage()
						+ "<br> Se necessário urgência na assinatura, verifique as configurações para desabilitar essa validação!", "Erro ao Assinar",
						JOptionPane.ERROR_MESSAGE);
			} else {
				// The stack trace is logged here, while the XML variant logs only the message.
				logger.error("Erro ao gerar assinatura: ", e1);
				SignerDialog.showMessageDialog(null, "Erro ao gerar assinatura: " + e1.getMessage(), "Cancelado", JOptionPane.ERROR_MESSAGE);
			}
		}
	}



	/**
	 * Nothing is caught here, so any Throwable from doCommand reaches the caller and no error
	 * dialog is shown by this method.
	 */
	public static void coSigner(SignRequest request) throws Throwable {
		UIManager.put("OptionPane.background", Color.WHITE);
		UIManager.put("Panel.background", Color.WHITE);
		String message = "<html><body>" + "<h1>Co-Assinatura</h1>" + "<p style='margin:5px'>Para Co-Assinar um arquivo é necessário seguir os seguintes passos:</p>"
				+ "<p style='margin:5px'>1 - Se necessário informe seu PIN e escolha o certificado do token</p>" + "<p style='margin:5px'>2 - Selecionar o arquivo do conteúdo Assinado</p>"
				+ "<p style='margin:5px'>3 - Selecionar o arquivo de Assinatura <b>.p7s</b> anterior</p>" + "</body></html>";

		// A JLabel renders the HTML string, so the numbered steps appear formatted; the
		// instructions are shown before the co-signing command starts.
		JLabel label = new JLabel();
		label.setText(message);
		SignerDialog.showMessageDialog(null, label, "Processo de Co Assinatura", JOptionPane.INFORMATION_MESSAGE);
		FileCoSignerUsingDefaults signer = new FileCoSignerUsingDefaults();

		SignResponse resp = signer.doCommand(request);
		if (resp.getActionCanceled()) {
			SignerDialog.showMessageDialog(null, "Ação cancelada pelo usuário", "Cancelado", JOptionPane.INFORMATION_MESSAGE);
		} else if (!resp.getSignature().equals("")) {
			SignerDialog.showMessageDialog(null, "Arquivo de co-assinatura disponível em: " + resp.getSignature(), "Sucesso", JOptionPane.INFORMATION_MESSAGE);
			// Chama janela de alerta avisando data de validade do certificado
			CertNotAfterWarn.showWarn(resp.getNotAfterDateCertificate());
		} else {
			SignerDialog.showMessageDialog(null, "Ocorreu algum erro ao tentar assinar, tente novamente", "Falha", JOptionPane.ERROR_MESSAGE);
		}

	}

	/**
	 * Uses the same Sign command as SignOrdinaryFiles, so any timestamp behaviour is set by the
	 * request; only the success test and the dialog texts differ.
	 */
	public static void timeStamp(SignRequest request) {
		Sign sign = new Sign();
		SignResponse resp = null;
		
		UIManager.put("OptionPane.background", Color.WHITE);
		UIManager.put("Panel.background", Color.WHITE);
			
		try {
			resp = sign.doCommand(request);
			if (resp.getActionCanceled()) {
				SignerDialog.showMessageDialog(null, "Ação cancelada pelo usuário", "Cancelado", JOptionPane.INFORMATION_MESSAGE);
			} else if (!resp.getSignature().equals("")) {
				SignerDialog.showMessageDialog(null, "Arquivo com Carimbo do Tempo disponível em: " + resp.getSignature(), "Sucesso", JOptionPane.INFORMATION_MESSAGE);
				// Chama janela de alerta avisando data de validade do certificado
				CertNotAfterWarn.showWarn(resp.getNotAfterDateCertificate());
			} else {
				SignerDialog.showMessageDialog(null, "Ocorreu algum erro ao tentar gerar o Carimbo do tempo, tente novamente", "Falha", JOptionPane.ERROR_MESSAGE);
			}
		} catch (Throwable e1) {
			// Failures are shown without being logged and without the CRL hint used by the other
			// catch blocks.
			SignerDialog.showMessageDialog(null, "Erro ao gerar Carimbo do tempo: " + e1.getMessage(), "Cancelado", JOptionPane.ERROR_MESSAGE);
		}
	}	
	
	/**
	 * Método faz a chamada para a classe que realiza uma assinatura XML
	 * @param requestXML
	 */	
	public static void SignXMLFiles(RequestSignXML requestXML) {
		SignXML signXML = new SignXML();
		ResponseSignXML responseSignXML = null;
		UIManager.put("OptionPane.background", Color.WHITE);
		UIManager.put("Panel.background", Color.WHITE);
		try {
			// Same flow as SignOrdinaryFiles, but the request and response are the XML-specific
			// types.
			responseSignXML = signXML.doCommand(requestXML);
			if (responseSignXML.getActionCanceled()) {
				logger.info("Ação cancelada pelo usuário");
				SignerDialog.showMessageDialog(null, "Ação cancelada pelo usuário", "Cancelado", JOptionPane.INFORMATION_MESSAGE);
			} else if (!responseSignXML.getListOfSignatures().isEmpty()) {
				// The whole list is concatenated through its toString, so with several signatures
				// every path appears in the one message, bracketed and comma-separated.
				SignerDialog.showMessageDialog(null, "Arquivo de assinatura XML disponível em: " + responseSignXML.getListOfSignatures(), "Sucesso", JOptionPane.INFORMATION_MESSAGE);
				// Chama janela de alerta avisando data de validade do certificado
				CertNotAfterWarn.showWarn(responseSignXML.getNotAfterDateCertificate());
			} else {
				logger.error("Ocorreu algum erro ao tentar assinar, lista de assinaturas está vazia");
				SignerDialog.showMessageDialog(null, "Ocorreu algum erro ao tentar assinar, tente novamente", "Falha", JOptionPane.ERROR_MESSAGE);
			}
		} catch (Throwable e1) {
			if (e1.getCause() != null && e1.getCause() instanceof CertificateValidatorCRLException) {
				logger.error(e1.getMessage());
				SignerDialog.showMessageDialog(null, e1.getMessage()
						+ "<br> Se necessário urgência na assinatura, verifique as configurações para desabilitar essa validação!", "Erro ao Assinar",
						JOptionPane.ERROR_MESSAGE);
			} else {
				// Only the message is logged, so the stack trace of a generic failure is lost
				// here.
				logger.error(e1.getMessage());
				SignerDialog.showMessageDialog(null, "Erro ao gerar assinatura XML: " + e1.getMessage(), "Cancelado", JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	
}
