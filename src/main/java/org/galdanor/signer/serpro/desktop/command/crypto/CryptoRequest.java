package org.galdanor.signer.serpro.desktop.command.crypto;

import org.galdanor.signer.cryptography.AsymmetricAlgorithmEnum;
import org.galdanor.signer.serpro.desktop.web.requestResponse.Request;

/**
 * Requisição do comando "cryptocommand": cifra um conteúdo para a chave pública de um certificado
 * ou decifra, com a chave privada do certificado do usuário (token ou arquivo A1), um conteúdo
 * cifrado para ele.
 * <ul>
 * <li>type: encrypt ou decrypt (padrão encrypt);</li>
 * <li>inputData: o conteúdo em Base64 (para RSA de 2048 bits, até 245 bytes ao cifrar: em geral
 * uma chave simétrica);</li>
 * <li>publicKey: ao cifrar, a chave pública (X.509 SubjectPublicKeyInfo) ou o certificado X.509
 * do destinatário, em Base64;</li>
 * <li>alias: ao decifrar, o certificado a usar; vazio pergunta ao usuário quando há mais de
 * um;</li>
 * <li>algotithm: a transformação do Java (padrão a de {@link AsymmetricAlgorithmEnum#DEFAULT},
 * RSA/ECB/PKCS1Padding).</li>
 * </ul>
 */
public class CryptoRequest extends Request {

    /**
     * With no type given, a request carrying publicKey encrypts.
     */
    private String type = "encrypt";
    /**
     * Empty defaults make a missing field fail CryptoCommand's emptiness checks instead of causing
     * a null dereference.
     */
    private String inputData = "";
    private String publicKey = "";
    /**
     * Left empty, the certificate is the only one present or the one the user picks.
     */
    private String alias = "";
    /**
     * The getter keeps this same spelling.
     */
    private String algotithm = AsymmetricAlgorithmEnum.DEFAULT.getAlgorithm();

    public CryptoRequest() {
        super.setCommand("cryptocommand");
    }

    public String getType() {
        return type;
    }

    public String getInputData() {
        return inputData;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public String getAlias() {
        return alias;
    }

    public String getAlgotithm() {
        return algotithm;
    }
}
