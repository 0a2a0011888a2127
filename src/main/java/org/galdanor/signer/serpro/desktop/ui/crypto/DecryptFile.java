/*
 * Swing flow that lets the user pick a .cry file and writes its decrypted content beside it. The
 * constructor runs the file choosers, and decriptation picks an output name that does not collide,
 * or one the user accepts, then delegates the work to EncrypDecrypt.decryptFile. decrypt reads a
 * layout where the encrypted data is followed by a key blob and its length. It unwraps the AES key
 * from that blob with CAdESChecker and streams the plaintext to the output through copy.
 */
package org.galdanor.signer.serpro.desktop.ui.crypto;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import org.galdanor.signer.policy.impl.cades.pkcs7.impl.CAdESChecker;
import org.galdanor.signer.serpro.desktop.crypto.EncrypDecrypt;
import org.galdanor.signer.serpro.desktop.ui.commons.FileChooserSigner;

public class DecryptFile {

	public static void main(String[] args) {
		new DecryptFile();

	}

	DecryptFile() {
		FileChooserSigner fileChooserFile = new FileChooserSigner();
		fileChooserFile.setFileFilter(new FileFilter() {

			@Override
			public boolean accept(File f) {
				// Directories pass the filter so the user can navigate into them.
				if (f.isDirectory()) {
					return true;
				}
				String name = f.getName();
				return (name.endsWith(".cry"));
			}

			@Override
			public String getDescription() {
				return null;
			}
		});
		fileChooserFile.setDialogTitle("Selecione o Arquivo Criptografado");
		int returnValue = fileChooserFile.showOpenDialog(null);
		if (returnValue == JFileChooser.APPROVE_OPTION) {

			FileChooserSigner fileKeyChooser = new FileChooserSigner();
			fileKeyChooser.setFileFilter(new FileFilter() {

				@Override
				public boolean accept(File f) {
					if (f.isDirectory()) {
						return true;
					}
					String name = f.getName();
					return (name.endsWith(".key"));
				}

				@Override
				public String getDescription() {
					return null;
				}
			});

			try {
				// Passing null as the output makes decriptation derive the name from the input
				// file.
				decriptation(fileChooserFile.getSelectedFile(), null, fileKeyChooser.getSelectedFile());
			} catch (Throwable e) {
				// Only errors that decriptation does not handle itself reach here, and they are
				// just printed.
				e.printStackTrace();
			}

		}

	}


	private void decriptation(File in, File outDec, File aes) throws Throwable {
		boolean ignore = false;
		if (outDec == null) {
			// The output name drops a trailing .cry, e.g. report.pdf.cry becomes report.pdf.
			outDec = new File(in.getAbsolutePath().replaceAll(".cry$", ""));
			// ignore ends the loop once the user agrees to overwrite. Cancelar returns without
			// decrypting, and Não or closing the prompt opens a save chooser preset to the current
			// name, whose approved choice is checked again.
			while (outDec.exists() && !ignore) {
				Object[] options = { "Sim", "Não", "Cancelar" };
				int resp = JOptionPane.showOptionDialog(null,
						"Arquivo " + outDec.getAbsolutePath() + " já existe, deseja substituir",
						"Processo de Validação de Assinatura", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE,
						null, options, options[1]);

				if (resp == JOptionPane.YES_OPTION) {
					ignore = true;
					continue;
				} else if (resp == JOptionPane.CANCEL_OPTION) {
					return;
				} else {

					FileChooserSigner fileOutputChooser = new FileChooserSigner();
					fileOutputChooser.setControlButtonsAreShown(true);
					fileOutputChooser.setDialogTitle("Selecione o novo nome do arquivo");
					fileOutputChooser.setSelectedFile(outDec);
					int returnValue = fileOutputChooser.showSaveDialog(null);
					if (returnValue == JFileChooser.APPROVE_OPTION) {
						outDec = new File(fileOutputChooser.getSelectedFile().getAbsolutePath());
					}
				}
			}
		}

		try {
			EncrypDecrypt me = new EncrypDecrypt();
			me.decryptFile(in, outDec);
		} catch ( GeneralSecurityException | IOException e) {
			// Security and I/O failures are shown to the user and printed; decriptation then
			// returns normally.
			JOptionPane.showMessageDialog(null, "Falha ao decriptografar a mensagem, verifique selecionou o arquivo correto",
					"Falha",
					JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();

		}

	}

	/**
	 * Expected layout: encrypted data, then the key blob, then a 4-byte big-endian blob length.
	 * For a 1000-byte file ending with the value 200, the blob is bytes 796 to 995 and the data is
	 * the first 796 bytes.
	 */
	public void decrypt(File in, File out, PrivateKey privKey) throws IOException, GeneralSecurityException {
		RandomAccessFile f = new RandomAccessFile(in, "rw");
		f.seek(f.length() - 4);
		long keySize = f.readInt();
		f.seek(f.length() - (keySize + 4));
		byte[] key = new byte[(int) keySize];
		f.read(key);
		byte[] data = new byte[(int) (f.length() - (keySize + 4))];
		f.seek(0);
		f.readFully(data);

		CAdESChecker checker = new CAdESChecker();
		// The blob is an attached CAdES structure whose extracted content is the raw AES key.
		byte[] aes = checker.getAttached(key, false).getExtractedContent();

		// The blob is also written to a sibling file whose last three name characters become 000,
		// e.g. doc.cry becomes doc.000.
		RandomAccessFile kf = new RandomAccessFile(new File(in.getAbsolutePath().replaceFirst(".{3}$", "000")), "rw");
		kf.write(key);
		kf.close();

		f.close();

		// Cipher.getInstance("AES") uses the provider's default mode and padding for AES.
		SecretKeySpec aeskeySpec = new SecretKeySpec(aes, "AES");

		Cipher aesCipher = Cipher.getInstance("AES");
		aesCipher.init(Cipher.DECRYPT_MODE, aeskeySpec);

		// The whole ciphertext is already in memory, so decryption streams from a byte array
		// rather than from the file.
		CipherInputStream is = new CipherInputStream(new ByteArrayInputStream(data), aesCipher);

		FileOutputStream os = new FileOutputStream(out);
		copy(is, os);
		is.close();
		os.close();
	}

	/**
	 * Copies in 1024-byte chunks until end of stream; neither stream is closed here, and decrypt
	 * closes both.
	 */
	private void copy(InputStream is, OutputStream os) throws IOException {
		byte[] b = new byte[1024];
		int i;
		while ((i = is.read(b)) != -1) {
			os.write(b, 0, i);
		}
	}
}
