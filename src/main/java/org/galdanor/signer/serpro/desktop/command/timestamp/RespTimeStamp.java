package org.galdanor.signer.serpro.desktop.command.timestamp;

import org.galdanor.signer.serpro.desktop.web.requestResponse.Response;

/**
 * <pre>
 *      Classe que encapsula o resultado da operação de carimbo do tempo.
 *      Esta classe é retornada pelas operações de timestamp.
 * 
 *      Ela contém os dados do carimbo do tempo, incluindo a assinatura com carimbo
 *      do tempo e o carimbo do tempo isolado.
 * </pre>
 */
public class RespTimeStamp extends Response {

	/**
	 * Both fields stay null until set. TimeStamp fills only signatureWithTimeStamp, with the
	 * Base64 of the signer's output bytes.
	 */
	private String signatureWithTimeStamp;
	private String timeStampOnly;

	/**
	 * Método de leitura do campo "signatureWithTimeStamp"
	 * 
	 * @return o campo "signatureWithTimeStamp". Pode ser nulo.
	 */
	public String getSignatureWithTimeStamp() {
		return signatureWithTimeStamp;
	}

	/**
	 * Método de escrita no campo "signatureWithTimeStamp"
	 * 
	 * @param signatureWithTimeStamp carimbo do tempo gerado, em base64
	 */
	public void setSignatureWithTimeStamp(String signatureWithTimeStamp) {
		this.signatureWithTimeStamp = signatureWithTimeStamp;
	}

	/**
	 * Método de leitura do campo "timeStampOnly"
	 * 
	 * @return o campo "timeStampOnly". Pode ser nulo.
	 */
	public String getTimeStampOnly() {
		return timeStampOnly;
	}

	/**
	 * Método de escrita no campo "timeStampOnly"
	 * 
	 * @param timeStampOnly carimbo do tempo isolado, em base64
	 */
	public void setTimeStampOnly(String timeStampOnly) {
		this.timeStampOnly = timeStampOnly;
	}
}
