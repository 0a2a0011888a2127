/*
 * Dialog that encrypts a user-chosen file for a recipient picked from a list of known
 * certificates. The constructor first asks for the content file and builds the window only if one
 * is chosen. initUi loads the recipient names through showInstaledFiles, which fills both the list
 * model and hashKeys. Pressing Criptografar resolves the output name, maps the selected name back
 * to its Base64 public key with getKeyByValue and hands input, output and key to EncrypDecrypt.
 */
package org.galdanor.signer.serpro.desktop.ui.crypto;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.PublicKey;
import java.util.HashMap;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

import org.galdanor.signer.serpro.desktop.cert.CertitficateHelper;
import org.galdanor.signer.serpro.desktop.crypto.EncrypDecrypt;
import org.galdanor.signer.serpro.desktop.ui.commons.FileSelector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Certificate Selection Window
 *
 *
 */
public class CertificateSelection extends JDialog {
	private static final long serialVersionUID = 1L;

	private static final Logger logger = LoggerFactory.getLogger(CertificateSelection.class);

	DefaultListModel<String> listModel;
	JList<String> listCert;
	JScrollPane listScroller;
	String RSAKey = "";
	/**
	 * Maps each Base64 key to its display name, so lookups by name must scan the values.
	 */
	HashMap<String, String> hashKeys;
	File inputFile;

	public static void main(String[] args) {
		new CertificateSelection();
	}

	public CertificateSelection() {
		FileSelector fileSelector = new FileSelector("Selecione o arquivo de conteúdo", null);
		FileSelector.Result fileResult = fileSelector.selectFile();
		// Cancelling or choosing nothing leaves the dialog unbuilt and never shown.
		if (fileResult.getButtonResult() == FileSelector.ButtonResult.OK && fileResult.getSelectedFile() != null) {
			inputFile = fileResult.getSelectedFile();
			initUi();
		}

	}

	private void initUi() {
		// Closing is routed through the listener, which disposes the dialog, instead of through
		// the default close operation.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				dispose();
			}
		});

		setTitle("Selecionar Certificado");
		setSize(350, 300);
		setLocationRelativeTo(null);
		// Absolute positioning; the bounds below come from the 350 x 300 size, e.g. the list at
		// (25, 20) sized 300 x 190 and both buttons at y = 220.
		setLayout(null);

		try {
			// listCert is created before the file is read, so after an IOException it still exists
			// for setBounds but is not added to the window.
			showInstaledFiles();
			add(listCert);
		} catch (IOException e) {

			e.printStackTrace();
		}

		JButton btOk = new JButton("Criptografar");
		JButton btCancel = new JButton("Fechar");

		listCert.setBounds(25, 20, getWidth() - 50, getHeight() - 110);
		btCancel.setBounds(getWidth() - 150, getHeight() - 80, 130, 30);
		btOk.setBounds(getWidth() - 320, getHeight() - 80, 150, 30);

		final CertificateSelection me = this;

		btCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				me.dispose();
			}
		});

		btOk.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				File out;
				File in = inputFile;
				// The default output is the input path plus .cry, for example report.pdf becomes
				// report.pdf.cry.
				String strOut = inputFile.getAbsolutePath() + ".cry";
				out = new File(strOut);

				// The options map to 0 Sim, 1 Não, 2 Cancelar. Sim keeps the name and Cancelar
				// closes the dialog. Não, or closing the prompt, opens a chooser: a chosen name
				// gets .cry appended if missing and is checked again, while cancelling the chooser
				// asks about the same file again.
				while (out.exists()) {
					Object[] options = { "Sim", "Não", "Cancelar" };
					int resp = JOptionPane.showOptionDialog(null,
							"Arquivo " + out.getAbsolutePath() + " já existe, deseja substituir",
							"Criar arquivo seguro", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null,
							options, options[1]);

					if (resp == JOptionPane.YES_OPTION) {
						break;
					} else if (resp == JOptionPane.CANCEL_OPTION) {
						dispose();
						return;
					} else {

						FileSelector fileSelector = new FileSelector("Selecione o novo nome do arquivo", null);
						FileSelector.Result fileResult = fileSelector.selectFile();
						if (fileResult.getButtonResult() == FileSelector.ButtonResult.OK && fileResult.getSelectedFile() != null) {
							strOut = fileResult.getSelectedFile().getAbsolutePath();
							if (!strOut.endsWith(".cry"))
								strOut += ".cry";
							out = new File(strOut);
						}

					}
				}

				// The overwrite check runs first, so the user may confirm a name and only then be
				// told to pick a recipient.
				if (listCert.getSelectedValue() == null) {
					JOptionPane.showMessageDialog(null, "Selecione o nome do destinatário do arquivo", "Selecione",
							JOptionPane.ERROR_MESSAGE);
					return;
				}

				try {
					EncrypDecrypt encDec = new EncrypDecrypt();
					PublicKey pk = null;

					logger.info("Key to Encrypt: " + getKeyByValue(listCert.getSelectedValue()));
					pk = encDec.getPublicKeyFromBase64(getKeyByValue(listCert.getSelectedValue()));
					encDec.cryptFile(in, out, pk);

					JOptionPane.showMessageDialog(null, "Arquivo seguro gerado em " + strOut + "\n", "Arquivo Seguro",
							JOptionPane.INFORMATION_MESSAGE);

					me.dispose();
				} catch (Throwable e1) {
					// Any failure in the lookup, key decoding or encryption shows one generic
					// message and leaves the dialog open for another try.
					JOptionPane.showMessageDialog(null, "Erro ao criptografar o arquivo", "Criptografia",
							JOptionPane.ERROR_MESSAGE);

				}
			}
		});

		add(btOk);
		add(btCancel);
		setVisible(true);
	}

	/**
	 * Reverse lookup over hashKeys; returns the first key whose name equals value, or null. When
	 * several keys share a name, which one wins follows HashMap iteration order.
	 */
	private String getKeyByValue(String value) {
		for (String name : hashKeys.keySet()) {
			if (value.equals(hashKeys.get(name))) {
				return name;
			}
		}

		return null;
	}

	/**
	 * Reads known_certs from the application configuration directory, one entry per line as
	 * name|base64key; lines without a separator are skipped and a missing file yields an empty
	 * list. A repeated key keeps the last name in hashKeys while both names appear in the list.
	 */
	private void showInstaledFiles() throws IOException {
		hashKeys = new HashMap<String, String>();

		File f = new File(CertitficateHelper.APP_CONF_DIR + "/known_certs");

		listModel = new DefaultListModel<String>();
		listCert = new JList<String>(listModel);

		if (!f.exists())
			return;

		BufferedReader b = new BufferedReader(new FileReader(f));

		String readLine = "";
		while ((readLine = b.readLine()) != null) {
			String splited[] = readLine.split("\\|");
			if (splited.length > 1) {
				listModel.addElement(splited[0]);
				hashKeys.put(splited[1], splited[0]);
			}
		}

		b.close();

	}

}
