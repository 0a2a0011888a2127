/*
 * Protects files with a hybrid scheme for the desktop signer. cryptFile encrypts a file with a
 * fresh AES key and wraps that key with a public key through CryptoCommand. It then signs the
 * wrapped key as an attached CAdES signature and appends that signature plus a 4-byte length to
 * the output. decryptFile reads that trailer back, checks the signature and asks the user to
 * confirm the signer, then unwraps the AES key and streams the plaintext out. exportPublicKey and
 * generateSignatureCertificateFile write a signed copy of the selected certificate's public key,
 * named after its CN.
 */
package org.galdanor.signer.serpro.desktop.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.JOptionPane;

import org.bouncycastle.util.encoders.Base64;
import org.galdanor.signer.core.extension.BasicCertificate;
import org.galdanor.signer.policy.impl.cades.SignatureInformations;
import org.galdanor.signer.policy.impl.cades.pkcs7.impl.CAdESChecker;
import org.galdanor.signer.serpro.desktop.Main;
import org.galdanor.signer.serpro.desktop.cert.CertitficateHelper;
import org.galdanor.signer.serpro.desktop.command.crypto.CryptoCommand;
import org.galdanor.signer.serpro.desktop.command.crypto.CryptoRequest;
import org.galdanor.signer.serpro.desktop.command.signer.Sign;
import org.galdanor.signer.serpro.desktop.command.signer.SignRequest;
import org.galdanor.signer.serpro.desktop.command.signer.SignResponse;
import org.galdanor.signer.serpro.desktop.pkcs11info.KeystoreSelection;
import org.galdanor.signer.serpro.desktop.ui.PinHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EncrypDecrypt {

	PublicKey pubKey = null;
	PrivateKey privateKey = null;
	final int keySize = 2048;
	/**
	 * Key length of 128 bits, so makeKey returns 16-byte keys.
	 */
	public static final int AES_Key_Size = 128;
	private static final Logger logger = LoggerFactory.getLogger(EncrypDecrypt.class);
	
	public static void main(String[] args) throws IOException, GeneralSecurityException {
		

	}
	
	/**
	 * Expects the layout cryptFile writes: AES ciphertext, then the signed key blob, then the
	 * blob's length as an int. For a 3000-byte blob after N ciphertext bytes, the file is N+3004
	 * bytes long; the length is read at offset N+3000 and the blob starts at offset N.
	 */
	public void decryptFile(File in, File out)  throws Throwable {
		
		// O arquivo termina com a assinatura da chave AES seguida do seu tamanho (int)
		RandomAccessFile f = new RandomAccessFile(in, "rw");
		
		f.seek(f.length() - 4);
		
		// readInt takes four big-endian bytes, the same format writeInt uses in cryptFile.
		long keySize = f.readInt();
		
		f.seek(f.length() - (keySize + 4) );
		
		if( keySize < 0) { 
			JOptionPane.showMessageDialog(null,
					"Arquivo não contém informações protegidas",
					"Erro", JOptionPane.ERROR_MESSAGE);
			f.close();
			return;
		 }
		
		byte [] key = new byte[(int)keySize];
		
		f.read(key);
		
		CAdESChecker checker = new CAdESChecker();
		// The signed content is the wrapped AES key; it is extracted here but unwrapped only after
		// the user accepts the signer.
		byte[] attachedRSA = checker.getAttached(key, false).getExtractedContent();
		List<SignatureInformations> allValues = null;
		
		try {			
			allValues = checker.checkAttachedSignature(key);
			// The signer shown to the user is the first certificate in the chain of the first
			// signature found.
			X509Certificate cert = (allValues.get(0).getChain().getFirst());
			
			BasicCertificate bc = new BasicCertificate(cert);
			
			int confirm = JOptionPane.showConfirmDialog(null, "Este aquivo foi gerado por: " + bc.getName() + " a informação está correta?", "Confirmação", JOptionPane.YES_NO_OPTION);
			
			if(confirm == JOptionPane.NO_OPTION) {
				f.close();
				return;
			} else {
				Main.showLoadingScreen("");
			}
			
		} catch (Exception e) {
			logger.error(e.getMessage());
			JOptionPane.showMessageDialog(null,
					"Erro ao validar o arquivo",
					"Erro", JOptionPane.ERROR_MESSAGE);
			f.close();
			return;
		}
		
		// Unwraps the AES key with the algorithm CryptoRequest provides, the same one cryptFile
		// uses to wrap it.
		byte[] aesKey = new CryptoCommand().decriptByte(
				Base64.toBase64String(attachedRSA),
				new CryptoRequest().getAlgotithm());
		
		// The bare "AES" transformation leaves mode and padding to the provider defaults;
		// cryptFile uses the same string, so both sides match.
		Cipher aesCipher = Cipher.getInstance("AES");
		SecretKeySpec aeskeySpec = new SecretKeySpec(aesKey, "AES");
		
		try {
			// A key that cannot initialise the cipher is reported to the user as a file not made
			// for their key, before the file is changed.
			aesCipher.init(Cipher.DECRYPT_MODE, aeskeySpec);
		} catch(InvalidKeyException e) {
			logger.error(e.getMessage());
			Main.hideLoadingScreen();
			JOptionPane.showMessageDialog(null,
					"Este arquivo não foi gerado para sua chave",
					"Erro", JOptionPane.ERROR_MESSAGE);
			f.close();
			return;
		}
		
		// Remove temporariamente a assinatura do final para decifrar apenas o conteúdo
		f.setLength(f.length() - (keySize + 4) );
		// The file is cut down to just the ciphertext so CipherInputStream does not treat the
		// trailer as data; it is closed so the stream below opens the shortened file.
		f.close();
		
		try (CipherInputStream is = new CipherInputStream( new FileInputStream(in), aesCipher );
				FileOutputStream os = new FileOutputStream(out)) {
			copy(is, os);
		} finally {
			// Runs even when decryption fails, so the input file gets its blob and length back and
			// keeps the layout this method expects.
			Main.hideLoadingScreen();
			// Restaura a assinatura no final do arquivo original
			f = new RandomAccessFile(in, "rw");
			
			f.seek(f.length());
			
			f.write(key);
			
			f.writeInt(key.length);
			f.close();
		}
		
		// Reached only when the copy finishes without an exception.
		JOptionPane.showMessageDialog(null,
				"Arquivo gerado em " + out.getAbsolutePath(),
				"Sucesso", JOptionPane.INFORMATION_MESSAGE);
		
	}

	/**
	 * Signing happens before any output is written, so a canceled or failed signature returns
	 * without creating out.
	 */
	public void cryptFile(File in, File out, PublicKey pk) throws Throwable {

		byte[] aesKey = makeKey();

		SecretKeySpec aeskeySpec = new SecretKeySpec(aesKey, "AES");
		Cipher aesCipher = Cipher.getInstance("AES");
		aesCipher.init(Cipher.ENCRYPT_MODE, aeskeySpec);

		CryptoCommand crypto = new CryptoCommand();
		
		byte []  RSAKey;
		
		// The AES key is wrapped as Base64 text with pk, the recipient's public key.
		RSAKey = crypto.encript(Base64.toBase64String(aesKey), new CryptoRequest().getAlgotithm(), pk);
		
		SignRequest request = new SignRequest();
		
		request.setType("text");
		request.setOutputDataType("text");
		
		byte [] signadFile = null;
		
		try {
			// Throws when the user cancels; the exception is only logged, and the resulting null
			// ends the method below.
			signadFile = makeSignatureFile(RSAKey, "Arquivo seguro");
		} catch(Throwable e) {
			logger.info(e.getMessage());
		}
		
		if(signadFile == null || signadFile.length <= 0) return;
		
		FileInputStream is = new FileInputStream(in);
		
		// Closing this stream flushes the final cipher block, which must happen before the trailer
		// is appended.
		CipherOutputStream os = new CipherOutputStream(new FileOutputStream(out), aesCipher);
			
		copy(is, os);
		
		os.close();
		
		// Anexa a chave AES assinada e o seu tamanho ao final do arquivo cifrado
		RandomAccessFile f = new RandomAccessFile(out, "rw");
		
		byte [] data = new byte[(int) f.length()];
		
		f.read(data);
		
		f.seek(f.length());
		
		// Trailer: the signed key blob, then its length as a 4-byte big-endian int, which
		// decryptFile reads from the end of the file.
		f.write(signadFile);
		
		f.writeInt(signadFile.length);
		
		f.close();

	}

	/**
	 * Copies in 1024-byte chunks until end of stream; neither stream is closed here, so callers
	 * own them.
	 */
	private void copy(InputStream is, OutputStream os) throws IOException {
		
		byte[] b = new byte[1024];  
	    int i;
	    
		while ( (i = is.read(b)) != -1)
	    { 
	            os.write(b, 0, i);
	    }

	}

	/**
	 * Generates a fresh random AES key, AES_Key_Size bits long, with the default KeyGenerator.
	 */
	public  byte[] makeKey() throws NoSuchAlgorithmException {
		
		KeyGenerator kgen;
		kgen = KeyGenerator.getInstance("AES");
		kgen.init(AES_Key_Size);
		SecretKey key = kgen.generateKey();
		
		return key.getEncoded();
	}

	/**
	 * Requests an attached "securefile" signature over the Base64 text of inputData, so the signed
	 * blob carries the data itself; the Base64 signature in the response is decoded to bytes.
	 */
	private byte[] makeSignatureFile(byte[] inputData, String pinHandlerInfo) throws Throwable {
		SignRequest request = new SignRequest();
		SignResponse response = null;

		request.setType("securefile");
		request.setAttached("true");
		request.setInputData(Base64.toBase64String(inputData));

		Sign sign = new Sign();

		response = sign.doCommand(request);

		// Cancellation becomes an exception so callers can tell it apart from a normal result.
		if (response.getActionCanceled())
			throw new Exception("Ação cancelada pelo usuário");

		return Base64.decode(response.getSignature());

	}

	/**
	 * Expects Base64 of an X.509 SubjectPublicKeyInfo encoding and builds an RSA public key from
	 * it.
	 */
	public PublicKey getPublicKeyFromBase64(String publicPem)
			throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
		KeyFactory factory = KeyFactory.getInstance("RSA");

		System.out.println(publicPem);

		byte[] publicBytes = Base64.decode(publicPem.getBytes());

		KeySpec ks = new X509EncodedKeySpec(publicBytes);

		return factory.generatePublic(ks);
	}

	/**
	 * Lets the user pick a keystore and takes the certificate under the alias CryptoCommand
	 * chooses. Writes a signed copy of its public key to the user home directory and returns that
	 * path, or returns null when no keystore is selected.
	 */
	public String exportPublicKey() throws Throwable {
		KeyStore keyStore = null;
		PinHandler pinToken = new PinHandler("", "");
		KeystoreSelection ks = new KeystoreSelection(pinToken);
		keyStore = ks.getKeyStore();

		if (keyStore == null)
			return null;

		CryptoCommand cc = new CryptoCommand();
		String aliasUsado = cc.getAlias("", keyStore);

		PublicKey publicKey = keyStore.getCertificate(aliasUsado).getPublicKey();

		return generateSignatureCertificateFile(publicKey.getEncoded(),
				CertitficateHelper.USER_HOME_DIR + System.getProperty("file.separator") + "_public_key.puk");
	}

	/**
	 * Signs inputData, then reads the signer's subject DN back from the signature to build the
	 * file name.
	 */
	public String generateSignatureCertificateFile(byte[] inputData, String outFile) throws Throwable {
		
		byte []  signatureBytes;
				
		signatureBytes = generateSignatureFile(inputData, "Assinar Identificador");

		CAdESChecker check = new CAdESChecker();

		List<SignatureInformations> lst = check.checkAttachedSignature(signatureBytes);
		
		// The subject DN is split on commas, and the first part starting with "CN" supplies the
		// name.
		String values[] = lst.get(0).getChain().get(0).getSubjectDN().getName().split(",");
		
		// Usa o CN do certificado como prefixo do nome do arquivo
		for (String val : values) {
			if (val.startsWith("CN") && val.split("=").length > 0) {
				
				// Example: "CN=User One:42" gives "User_One_42", so ".../_public_key.puk" becomes
				// ".../User_One_42_public_key.puk".
				String fn = val.split("=")[1]
				        .replace(" ", "_")
				        .replaceAll("[^a-zA-Z0-9_-]", "_");
				
				outFile = outFile.replace("_public_", fn+"_public_");
				break;
			}
		}

		// An empty signature is an error, and nothing is written in that case.
		if(signatureBytes.length > 0) {
			FileOutputStream os;
			
			os = new FileOutputStream(outFile);
			
			os.write(signatureBytes);
			os.flush();
			os.close();
			
			return outFile;
		} else {
			throw new Exception("Erro ao gerar assinatura");
		}
	}

	/**
	 * Public entry point that delegates to makeSignatureFile.
	 */
	public byte[] generateSignatureFile(byte[] inputData, String pinHeadlerInfo) throws Throwable {

		return makeSignatureFile(inputData, pinHeadlerInfo);
	}

}
