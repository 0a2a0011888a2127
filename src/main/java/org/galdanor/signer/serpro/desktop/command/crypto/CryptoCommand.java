package org.galdanor.signer.serpro.desktop.command.crypto;

import java.io.ByteArrayInputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.galdanor.signer.core.util.Base64Utils;
import org.galdanor.signer.serpro.desktop.Main;
import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;
import org.galdanor.signer.serpro.desktop.command.AbstractCommand;
import org.galdanor.signer.serpro.desktop.command.cert.CertUtils;
import org.galdanor.signer.serpro.desktop.command.cert.ListCerts;
import org.galdanor.signer.serpro.desktop.command.cert.ListCertsRequest;
import org.galdanor.signer.serpro.desktop.command.cert.ListCertsResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Comando "cryptocommand": cifragem assimétrica (RSA) de pequenos conteúdos, em geral a chave
 * simétrica de um arquivo seguro.
 * <p>
 * Cifrar usa a chave pública do destinatário. Decifrar usa a chave privada do certificado do
 * usuário, carregada do token (pedindo o PIN) ou do certificado em arquivo (A1), conforme as
 * configurações, como na assinatura.
 */
public class CryptoCommand extends AbstractCommand<CryptoRequest, CryptoResponse> {

    private static final Logger logger = LoggerFactory.getLogger(CryptoCommand.class);

    @Override
    public CryptoResponse doCommand(CryptoRequest request) throws Throwable {
        // Checked before the type, so empty input fails the same way for encrypt and decrypt.
        if (request.getInputData() == null || request.getInputData().trim().isEmpty()) {
            throw new RuntimeException("Não foi fornecido o conteúdo, em Base64, no campo inputData");
        }
        CryptoResponse response = new CryptoResponse();
        response.setRequestId(request.getRequestId());

        byte[] output;
        // Case-insensitive. A null or unknown type falls to the error below.
        if ("encrypt".equalsIgnoreCase(request.getType())) {
            if (request.getPublicKey() == null || request.getPublicKey().trim().isEmpty()) {
                throw new RuntimeException("Não foi fornecida a chave pública ou o certificado do destinatário, no campo publicKey");
            }
            // publicKey may be a certificate or a bare key. toPublicKey tries the certificate form
            // first.
            output = encript(request.getInputData(), request.getAlgotithm(), toPublicKey(request.getPublicKey()));
        } else if ("decrypt".equalsIgnoreCase(request.getType())) {
            output = decript(request.getInputData(), request.getAlgotithm(), request.getAlias(),
                    request.getHostConnected());
            // Null only when the user cancelled the file, password, PIN or certificate choice.
            if (output == null) {
                response.setActionCanceled(true);
                return response;
            }
        } else {
            throw new RuntimeException("Tipo não reconhecido! Use: encrypt||decrypt");
        }
        response.setOutputData(Base64Utils.base64Encode(output));
        return response;
    }

    /**
     * Cifra o conteúdo para a chave pública informada.
     *
     * @param base64Data o conteúdo, em Base64
     * @param algorithm  a transformação do Java (ex.: RSA/ECB/PKCS1Padding)
     * @param publicKey  a chave pública do destinatário
     * @return o conteúdo cifrado
     */
    public byte[] encript(String base64Data, String algorithm, PublicKey publicKey) throws Exception {
        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        // With RSA/ECB/PKCS1Padding and a 2048-bit key, input is limited to 256 - 11 = 245 bytes.
        // Longer input makes doFinal throw.
        return cipher.doFinal(Base64Utils.base64Decode(base64Data));
    }

    /**
     * Decifra o conteúdo com a chave privada do certificado do usuário (token ou A1). Pede o PIN
     * ou a senha e, havendo mais de um certificado, a escolha do certificado.
     *
     * @param base64Data o conteúdo cifrado, em Base64
     * @param algorithm  a transformação do Java (ex.: RSA/ECB/PKCS1Padding)
     * @return o conteúdo decifrado
     * @throws RuntimeException quando o usuário cancela
     */
    public byte[] decriptByte(String base64Data, String algorithm) throws Throwable {
        // Empty alias and host: the user chooses when there is more than one certificate.
        byte[] output = decript(base64Data, algorithm, "", "");
        if (output == null) {
            throw new RuntimeException("Ação cancelada pelo usuário");
        }
        return output;
    }

    /**
     * O certificado a usar no repositório: o informado, o único presente, ou o escolhido pelo
     * usuário quando há mais de um.
     */
    public String getAlias(String alias, KeyStore keyStore) throws Throwable {
        return CertUtils.getAlias(alias, keyStore, null);
    }

    /**
     * Decifra com a chave privada do certificado do usuário; nulo quando ele desistiu.
     */
    private byte[] decript(String base64Data, String algorithm, String alias, String hostConnected) throws Throwable {
        ListCertsRequest listRequest = new ListCertsRequest();
        listRequest.setUseCertFor("Decifrar Arquivo");
        listRequest.setHostConnected(hostConnected);
        ListCerts listCerts = new ListCerts();
        ListCertsResponse listResponse;
        try {
            // No batch context, so every decryption loads the file or token again and asks for the
            // password or PIN.
            listResponse = listCerts.doCommand(listRequest);
        } finally {
            // Runs even when loading throws, so the loading screen never stays up.
            Main.hideLoadingScreen();
        }
        if (listResponse.getActionCanceled()) {
            return null;
        }
        KeyStore keyStore = listCerts.getKeyStore();
        // Checked before choosing an alias, so an empty store gives this message instead of an
        // empty choice.
        if (listResponse.getCertificates().isEmpty()) {
            throw new RuntimeException("Nenhum certificado disponível. Verifique se seu token está conectado ao "
                    + "computador ou se o certificado em arquivo está configurado corretamente.");
        }

        String selectedAlias = getAlias(alias, keyStore);
        SerproSignerConfigurations config = SerproSignerConfigurations.getInstance();
        Key key;
        // Must match the test in ListCerts.doCommand. A1 files need the file password, while
        // tokens take a null password.
        if (config.isUseCertificateFile() || config.isChooseFileCertificate()) {
            key = keyStore.getKey(selectedAlias, listCerts.getPass());
        } else {
            key = keyStore.getKey(selectedAlias, null);
        }
        // Covers a null key and a non-private key alike.
        if (!(key instanceof PrivateKey)) {
            throw new RuntimeException("O certificado escolhido não tem chave privada");
        }
        logger.info("Decifrando com o certificado {} ({})", selectedAlias, keyStore.getProvider().getName());

        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(Cipher.DECRYPT_MODE, key);
        return cipher.doFinal(Base64Utils.base64Decode(base64Data));
    }

    /**
     * A chave pública de um certificado X.509 ou de uma SubjectPublicKeyInfo, em Base64.
     */
    private PublicKey toPublicKey(String base64) throws Exception {
        // Trimmed to match the emptiness check in doCommand, which also trims.
        byte[] encoded = Base64Utils.base64Decode(base64.trim());
        try {
            return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded))
                    .getPublicKey();
        } catch (CertificateException notCertificate) {
            // Fallback for a bare SubjectPublicKeyInfo. Only RSA keys are accepted here.
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
        }
    }
}
