/*
 * Builds and shows a modal dialog that reports the results of XML signature checks. A caller
 * constructs it with a VerifyXMLSignature and then calls init. init runs initUI and then makes the
 * dialog visible. initUI calls verifySignature: if that fails or returns nothing, it lays out a
 * small error panel; otherwise it turns each returned XMLSignatureInformations into a branch of a
 * JTree, under a root named after the checked file. Tree rows hold Nodes objects (HTML text plus
 * an icon resource path), which NodeTreeCellRenderer draws, and every component is placed with
 * absolute bounds.
 */
package org.galdanor.signer.serpro.desktop.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

import org.galdanor.signer.core.extension.BasicCertificate;
import org.galdanor.signer.policy.engine.factory.PolicyFactory;
import org.galdanor.signer.policy.impl.cades.SignatureInformations;
import org.galdanor.signer.policy.impl.cades.pkcs7.impl.CAdESChecker;
import org.galdanor.signer.policy.impl.xades.XMLSignatureInformations;
import org.galdanor.signer.policy.impl.xades.util.PolicyUtils;
import org.galdanor.signer.serpro.desktop.Main;
import org.galdanor.signer.serpro.desktop.utils.NetUtil;
import org.galdanor.signer.timestamp.Timestamp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Janela responsável se sobrepor a tela principal do assinador e apresentar em 
 * estruturas do tipo nos as informações relativas aos certificados icp-br das 
 * assinaturas xml validadas.
 *
 */
public class SignatureInfoXML extends JDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * Set and read only through its accessors; the tree root label takes its name from
	 * xmlVerifier.getFileName(), not from this field.
	 */
	private String signatureFileName;

	/**
	 * Source of the signature data; verifySignature is called once per initUI, so the verifier
	 * must be supplied through the constructor before init.
	 */
	private VerifyXMLSignature xmlVerifier;
	
	/**
	 * Chain-title node of the signature currently being built; it is replaced when the second
	 * certificate of each chain is reached, and later certificates of that chain are attached
	 * under it.
	 */
	private DefaultMutableTreeNode titleChain;

	private static final Logger logger = LoggerFactory.getLogger(SignatureInfo.class);

	/**
	 * Builds the whole UI before showing it; both result paths call setModal(true) first, so
	 * setVisible blocks the caller until the dialog is disposed.
	 */
	public void init() throws CertificateException, IOException {
		initUI();
		setVisible(true);
	}
	
	/**
	 * Only stores the verifier; no components exist until init runs.
	 */
	public SignatureInfoXML(VerifyXMLSignature verifier) {
		xmlVerifier = verifier;
	}

	/**
	 * Runs verification and builds every component; the error path returns early with a smaller
	 * dialog, so the code after the outer catch runs only when at least one signature record came
	 * back.
	 */
	private void initUI() throws CertificateException, IOException {

		setTitle("Informações da Assinatura");
		setSize(700, 440);
		setLocationRelativeTo(null);
		// With a null layout, each component added below needs explicit setBounds, or it stays at
		// zero size.
		getContentPane().setLayout(null);
		setResizable(false);
		setAlwaysOnTop(true);

		// Referência para ser usada dentro dos listeners
		final SignatureInfoXML me = this;
		
		JPanel pane = (JPanel) this.getContentPane();
		List<XMLSignatureInformations> inform = null;
		
		// The nested try lets the inner catch absorb any Throwable from verification, logging only
		// its message, while the null/empty check still sends the outcome to the outer error
		// branch.
		try {
			try {
				Main.showLoadingScreen("");
				inform = xmlVerifier.verifySignature();
				Main.hideLoadingScreen();
			} catch (Throwable error) {
				// Hides the loading screen even when verification throws, so it does not stay over
				// this dialog.
				Main.hideLoadingScreen();
				logger.error(error.getMessage());
			}
					
			// A thrown verification error and an empty result both end here, so the user sees this
			// fixed message and not the original exception text.
			if (inform == null || inform.isEmpty()) {
				Main.hideLoadingScreen();
				throw new Exception("Falha ao validar assinaturas XADeS!");
			}
			
		} catch (Exception exception) {
			Main.hideLoadingScreen();
			logger.error(exception.getMessage());

			// Error layout: a red title, the invalid icon and the exception message, at fixed
			// coordinates along the top left.
			URL urlCheck = getClass().getClassLoader().getResource("images/invalid.png");
			ImageIcon iconCheck = new ImageIcon(urlCheck);
			JLabel check = new JLabel(iconCheck);
			JLabel status = new JLabel(
					"<html><span style='font-size:18px;font-weight: bold; color:#ff0000'> Assinatura digital inválida</span></html>");
			StringBuilder sbTxtInfo = new StringBuilder();
			sbTxtInfo.append(
					"<html><span style='font-size:12px;font-weight: bold; color:#000000'>");
			sbTxtInfo.append(exception.getMessage());
			sbTxtInfo.append("</span></html>");
			JLabel info = new JLabel(sbTxtInfo.toString());
			pane.add(status);
			pane.add(check);
			pane.add(info);
			status.setBounds(100, 10, 500, 45);
			info.setBounds(100, 55, 500, 55);
			check.setBounds(20, 10, 50, 55);

			JButton btnOk = new JButton();
			btnOk.setIcon(new ImageIcon(getClass().getResource("/images/btnFechar.png")));
			btnOk.setToolTipText("Clique para fechar essa janela");
			btnOk.setBorderPainted(false);
			btnOk.setContentAreaFilled(false);
			btnOk.setOpaque(false);
			btnOk.setBounds(100, 120, 150, 40);

			btnOk.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					dispose();
				}
			});

			btnOk.addMouseListener(new MouseAdapter() {
				public void mouseEntered(MouseEvent e) {
					setCursor(new Cursor(Cursor.HAND_CURSOR));
				}

				public void mouseExited(MouseEvent e) {
					setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				}

			});

			pane.add(btnOk);
			// Shrinks the dialog to 600x220 to fit the error panel.
			setSize(600, 220);
			// Made modal before returning, so init's setVisible blocks the caller just as on the
			// normal path.
			setModal(true);

			// Skips tree construction; init still shows this error dialog.
			return;
		}

		// Shown again while the tree is built and hidden at the end of initUI.
		Main.showLoadingScreen("");

		GridBagConstraints cIcon = new GridBagConstraints();
		cIcon.weightx = 0.0;
		cIcon.gridx = 0;
		cIcon.anchor = GridBagConstraints.LINE_START;

		GridBagConstraints cText = new GridBagConstraints();
		cText.weightx = 1.0;
		cText.gridx = 1;
		cText.anchor = GridBagConstraints.LINE_START;

		// Sorts by signing date in ascending order, so the earliest signature is listed first. A
		// record without a date compares equal to any other, so where it ends up depends on the
		// input order (Collections.sort is stable).
		Collections.sort(inform, new Comparator<XMLSignatureInformations>() {
			@Override
			public int compare(XMLSignatureInformations m1, XMLSignatureInformations m2) {
				if (m1 == null || m1.getSignDate() == null) {
					return 0;
				}
				if (m2 == null || m2.getSignDate() == null) {
					return 0;
				}
				return m1.getSignDate().compareTo(m2.getSignDate());
			}
		});

		// Root label: the verifier's file name in bold blue HTML.
		String textSig = ("<html><span style='font-size:12px;color:blue;font-weight:bold'>" + xmlVerifier.getFileName()
				+ "</span></html>");

	    boolean isNeoSigner = false;
		DefaultMutableTreeNode top = new DefaultMutableTreeNode(textSig);
		Iterator<XMLSignatureInformations> iterator = inform.iterator();
		while (iterator.hasNext()) {			
		    XMLSignatureInformations signatureObject = iterator.next();
			isNeoSigner = false;
			// first marks the head of the chain (the signer certificate); firstChain marks the
			// certificate after it, which also creates the chain-title node.
			boolean first = true;
			boolean firstChain = true;
			DefaultMutableTreeNode certTree = null;
			StringBuilder sbText = null;

			// Both lists are read with isEmpty below without null checks, so each record must
			// supply non-null lists.
			LinkedList<String> validatorErros = signatureObject.getValidatorErrors();
			LinkedList<String> validatorWarings = signatureObject.getValidatorWarnins();

			// With a missing or empty chain, no signer, date, policy or timestamp node is added;
			// certTree stays null until a verdict node takes its place.
			if (signatureObject.getChain() != null && !signatureObject.getChain().isEmpty()) {
			    // Tests the subject DN of the last certificate in the chain, in lower case, for a
			    // fixed substring. On a match the signer label uses the plain style, and the
			    // verdict takes the last branch unless the signature is marked invalid.
			    isNeoSigner = signatureObject.getChain().getLast().
			            getSubjectDN().getName().toLowerCase().contains("serpro");
				Iterator<X509Certificate> chainIterator = signatureObject.getChain().iterator();
				while (chainIterator.hasNext()) {
					X509Certificate cert = chainIterator.next();
					// Wraps each certificate to read its display name and its PJ or equipment
					// data.
					BasicCertificate bc = new BasicCertificate(cert);
					// Cria o nó do certificado
					if (first) {
						// Signer label style: no errors and no warnings, or the flag set, gives
						// bold default text; warnings only gives gray with {!}. Otherwise an
						// invalid signature is red with {Inválida} and any other case is orange
						// with {!!}. Example: one error, not marked invalid, flag unset gives
						// orange.
						sbText = new StringBuilder();
						if (((validatorErros.isEmpty()) && (validatorWarings.isEmpty())) || isNeoSigner) {
							sbText.append("<html><span style='font-size:11px;font-weight:bold;'>");
							if (bc.hasCertificatePJ()) {
								// For PJ and equipment certificates the responsible person's name
								// follows in parentheses; escape covers the name, " (" and that
								// person's name, and the closing suffix is appended after
								// escaping.
								sbText.append(ListCertificateData.escape(bc.getName() + " (" + bc.getICPBRCertificatePJ().getResponsibleName())
										+ ")");
							} else if (bc.hasCertificateEquipment()) {
								sbText.append(ListCertificateData.escape(bc.getName() + " ("
										+ bc.getICPBRCertificateEquipment().getResponsibleName()) + ")");
							} else {
								sbText.append(ListCertificateData.escape(bc.getName()));
							}
							// The trailing underscores are drawn in white, so on a white row
							// background they add width without visible text.
							sbText.append(
									"</span><span style='font-size:11px;color:white;'>________________________________________________________________________</span></html>");
						} else if ((validatorErros.isEmpty()) && (!validatorWarings.isEmpty()) && !isNeoSigner) {
							sbText.append("<html><span style='font-size:11px;font-weight: bold; color:gray;'>");
							if (bc.hasCertificatePJ()) {
								sbText.append(ListCertificateData.escape(bc.getName() + " (" + bc.getICPBRCertificatePJ().getResponsibleName())
										+ "){!}");
							} else if (bc.hasCertificateEquipment()) {
								sbText.append(ListCertificateData.escape(bc.getName() + " ("
										+ bc.getICPBRCertificateEquipment().getResponsibleName()) + "){!}");
							} else {
								sbText.append(ListCertificateData.escape(bc.getName()) + "(!)");
							}
							sbText.append(
									"</span><span style='font-size:11px;color:white;'>________________________________________________________________________</span></html>");
						} else if (signatureObject.isInvalidSignature()) {
							sbText.append("<html><span style='font-size:11px;font-weight: bold; color:red;'>");
							if (bc.hasCertificatePJ()) {
								sbText.append(ListCertificateData.escape(bc.getName() + " (" + bc.getICPBRCertificatePJ().getResponsibleName())
										+ "){Inválida}");
							} else if (bc.hasCertificateEquipment()) {
								sbText.append(ListCertificateData.escape(bc.getName() + " ("
										+ bc.getICPBRCertificateEquipment().getResponsibleName()) + "){Inválida}");
							} else {
								sbText.append(ListCertificateData.escape(bc.getName()) + "(Inválida)");
							}
							sbText.append(
									"</span><span style='font-size:11px;color:white;'>________________________________________________________________________</span></html>");
						} else {
							sbText.append("<html><span style='font-size:11px;font-weight: bold; color:orange;'>");
							if (bc.hasCertificatePJ()) {
								sbText.append(ListCertificateData.escape(bc.getName() + " (" + bc.getICPBRCertificatePJ().getResponsibleName())
										+ "){!!}");
							} else if (bc.hasCertificateEquipment()) {
								sbText.append(ListCertificateData.escape(bc.getName() + " ("
										+ bc.getICPBRCertificateEquipment().getResponsibleName()) + "){!!}");
							} else {
								sbText.append(ListCertificateData.escape(bc.getName()) + "(!!)");
							}
							sbText.append(
									"</span><span style='font-size:11px;color:white;'>________________________________________________________________________</span></html>");
						}

						// The signer node, with the blue signer icon, becomes the branch root for
						// this signature.
						Nodes node = new Nodes(sbText.toString(), "images/icon-signer-blue-22x22.png");
						certTree = new DefaultMutableTreeNode(node);

						// hora da assinatura
						if (signatureObject.getSignDate() != null) {
							// Formats the signing date as day/month/year, 'às', then
							// hours:minutes; SimpleDateFormat uses the JVM default time zone here.
							String signData = new SimpleDateFormat("dd/MM/yyyy 'às' HH:mm")
									.format(signatureObject.getSignDate());

							sbText = new StringBuilder();
							sbText.append(
									"<html><span style='font-size:11px; font-style:italic; font-weight:normal;'>Data da geração [sem validade legal]: ");
							sbText.append(signData);
							sbText.append(" (Horário oficial de Brasília)</span></html>");
							// The user object here is the StringBuilder, not a Nodes, so the
							// renderer takes its fallback branch: no icon, and the node's toString
							// text.
							DefaultMutableTreeNode textDate = new DefaultMutableTreeNode(sbText);

							certTree.add(textDate);
						}

						// detalhes da politica de assinatura
						String policyDisplay = null;
						// The policy is shown by its enum name when the identifier resolves to a
						// known policy OID, and otherwise as the raw identifier.
						if (signatureObject.getSignaturePolicy() != null) {
							policyDisplay = signatureObject.getSignaturePolicy().getIdentifier();
							try {
								String policyOID = policyDisplay;
								if (policyOID != null && policyOID.contains("urn:oid:")) {
									// Keeps only the part after the last colon, e.g.
									// 'urn:oid:1.2.3' becomes '1.2.3'.
									policyOID = policyOID.substring(policyOID.lastIndexOf(":") + 1);
								}
								// Any exception from the lookup is swallowed below, which leaves
								// policyDisplay as the raw identifier.
								PolicyFactory.Policies pEnum = PolicyUtils.getPolicyByOid(policyOID);
								if (pEnum != null) {
									policyDisplay = pEnum.name();
								}
							} catch (Exception ex) {
								// mantém o identificador original da política
							}
						}

						// No policy node is added when the identifier is null or empty.
						if ((policyDisplay != null) && (!policyDisplay.isEmpty())) {
							sbText = new StringBuilder();
							sbText.append(
									"<html><span style='font-size:11px;font-weight: normal;'> Política da Assinatura: ");
							sbText.append(policyDisplay);
							sbText.append("</span></html>");
							DefaultMutableTreeNode textPolicy = new DefaultMutableTreeNode(sbText);
							certTree.add(textPolicy);
						}

						// Every later certificate in this chain goes to the else branch.
						first = false;
					} else {
						sbText = new StringBuilder();
						// Second certificate: adds the chain title under the signer node and
						// stores it in titleChain, then puts this certificate under it. certTree
						// is non-null here because the first iteration created it.
						if (firstChain) {
							String text = "<html><span style='font-size:11px;font-weight:normal;'>Cadeia do Certificado:</span></html>";
							Nodes node = new Nodes(text, "images/certificate.png");
							titleChain = new DefaultMutableTreeNode(node);
							certTree.add(titleChain);

							sbText.append("<html><span style='font-size:11px;font-weight:normal;'>");
							sbText.append(ListCertificateData.escape(bc.getName()));
							sbText.append("</span></html>");
							node = new Nodes(sbText.toString(), "images/certificate.png");
							DefaultMutableTreeNode textChain = new DefaultMutableTreeNode(node);
							titleChain.add(textChain);
							firstChain = false;
						} else {
							// The remaining certificates are added in chain order under the same
							// title node.
							sbText.append("<html><span style='font-size:11px;font-weight:normal;'>");
							sbText.append(ListCertificateData.escape(bc.getName()));
							sbText.append("</span></html>");
							Nodes node = new Nodes(sbText.toString(), "images/certificate.png");
							DefaultMutableTreeNode textChain = new DefaultMutableTreeNode(node);
							titleChain.add(textChain);
						}
					}
				}

				// The timestamp node exists only for records with a chain; it shows the time, the
				// authority and the serial number.
				Timestamp varTimeStamp = signatureObject.getTimeStampSigner();
				if (varTimeStamp != null) {

					sbText = new StringBuilder();
					sbText.append(
							"<html><span style='font-size:11px;font-weight: normal;'> Carimbo do Tempo emitido em:");
					sbText.append(varTimeStamp.getTimeStamp());
					sbText.append(", Pela autoridade:");
					sbText.append(varTimeStamp.getTimeStampAuthorityInfo());
					sbText.append(") Número de série:");
					sbText.append(varTimeStamp.getSerialNumber());
					sbText.append(")</span></html>");

					Nodes node = new Nodes(sbText.toString(), "images/timestamp1.png");
					DefaultMutableTreeNode textTimeStamp = new DefaultMutableTreeNode(node);
					certTree.add(textTimeStamp);
				}

			}

			// Verdict nodes, tested in this order: no errors and no warnings; marked invalid;
			// warnings only without the flag; errors without the flag; otherwise the flag set,
			// with issues.
			if (validatorWarings.isEmpty() && validatorErros.isEmpty()) {
				String text = "<html><span style='font-size:11px;font-weight: normal;'>Assinatura Eletrônica válida</span></html>";
				Nodes node = new Nodes(text, "images/icpbrasil_small.png");
				DefaultMutableTreeNode textICPOK = new DefaultMutableTreeNode(node);
				// With no chain, the verdict node itself becomes the branch for this signature.
				if (certTree == null) {
					certTree = new DefaultMutableTreeNode(node);
				} else {
					certTree.add(textICPOK);
				}
			} else if (signatureObject.isInvalidSignature()) {
				
				// One node per error, each added under the signer branch.
				for (String valError : validatorErros) {
					sbText = new StringBuilder();
					sbText.append(
							"<html><span style='font-size:10px;font-weight: normal color:#ff0000;'>Assinatura Inválida, apresentou o seguintes erros: </br>");
					sbText.append(valError);
					sbText.append(")</span></html>");
					Nodes node = new Nodes(sbText.toString(), "images/warn2.png");
					DefaultMutableTreeNode textError = new DefaultMutableTreeNode(node);

					if (certTree == null) {
						certTree = new DefaultMutableTreeNode(node);
					} else {
						certTree.add(textError);
					}
				}

				String text = "<html><span style='font-size:11px;font-weight: normal; color:#ff0000'>Assinatura inválida!</span></html>";
				Nodes node = new Nodes(text, "images/Actions-help-about-icon.png");
				DefaultMutableTreeNode textResult = new DefaultMutableTreeNode((Object) node);
				// The final invalid-result node is added after all the error nodes.
				certTree.add(textResult);

			} else if ((!validatorWarings.isEmpty()) && (validatorErros.isEmpty()) && !isNeoSigner) {

				// Every warning is logged, but only warnings that contain the expiry phrase get a
				// tree node, after reformatarMensagemExpirado shortens them.
				for (String valWarn : validatorWarings) {
					logger.info("Assinatura confere com o documento, porém apresenta a seguinte inconformidade com o DOC-IPC-15:" + valWarn);
					if (valWarn.contains("fora da data de validade")) {
						String mensagemFormatada = reformatarMensagemExpirado(valWarn);

						sbText = new StringBuilder();
						sbText.append(
								"<html><span style='font-size:10px;font-weight: normal;'>Assinatura confere com o documento, porém apresenta a seguinte inconformidade com o DOC-IPC-15: </br>");
						sbText.append(mensagemFormatada);
						sbText.append(")</span></html>");
						Nodes node = new Nodes(sbText.toString(), "images/warn2.png");
						DefaultMutableTreeNode textError = new DefaultMutableTreeNode(node);

						if (certTree == null) {
							certTree = new DefaultMutableTreeNode(node);
						} else {
							certTree.add(textError);
						}
					}
				}

				// Closing node for the warnings-only case, added after any expiry nodes.
				String text = "<html><span style='font-size:11px;font-weight: normal;'>Assinatura digital em conformidade com a MP 2.200-2/2001</span></html>";
				Nodes node = new Nodes(text, "images/Actions-help-about-icon.png");
				DefaultMutableTreeNode textResult = new DefaultMutableTreeNode((Object) node);
				certTree.add(textResult);
			}

			else if ((!validatorErros.isEmpty()) && !isNeoSigner) {

				// Errors on a signature not marked invalid are listed as nonconformities, then
				// followed by a partial-validation result node.
				for (String valError : validatorErros) {
					sbText = new StringBuilder();
					sbText.append(
							"<html><span style='font-size:10px;font-weight: normal color:#ff0000;'>Assinatura confere com o documento, porém apresenta a seguinte inconformidade com a MP 2.200-2/2001: </br>");
					sbText.append(valError);
					sbText.append(")</span></html>");
					Nodes node = new Nodes(sbText.toString(), "images/warn2.png");
					DefaultMutableTreeNode textError = new DefaultMutableTreeNode(node);

					if (certTree == null) {
						certTree = new DefaultMutableTreeNode(node);
					} else {
						certTree.add(textError);
					}
				}

				String text = "<html><span style='font-size:11px;font-weight: normal; color:#ff0000'>Assinatura não pôde ser validada completamente</span></html>";
				Nodes node = new Nodes(text, "images/Actions-help-about-icon.png");
				DefaultMutableTreeNode textResult = new DefaultMutableTreeNode((Object) node);
				certTree.add(textResult);
			}
			else if ( isNeoSigner ) {
			    // Flag set with warnings or errors, signature not marked invalid: shown as valid,
			    // with its own icon.
			    String text = "<html><span style='font-size:11px;font-weight: normal;'>Assinatura Eletrônica válida</span></html>";
			    Nodes node = new Nodes(text, "images/icone-neosigner.png");
			    DefaultMutableTreeNode textResult = new DefaultMutableTreeNode((Object) node);
			    certTree.add(textResult);
			}

			// Each signature's branch is attached to the root in sorted order.
			top.add(certTree);
		}

		JTree tree = new JTree(top);
		tree.setCellRenderer(new NodeTreeCellRenderer());
		tree.setLargeModel(true);

		// expande a arvore
		for (int i = 0; i < tree.getRowCount(); i++) {
			// getRowCount is read again on every pass and grows as rows expand, so the loop opens
			// nested levels as well as the top one.
			tree.expandRow(i);
		}

		// Placement comes from the scroll pane's bounds, since its viewport sizes the tree it
		// wraps.
		tree.setBounds(15, 60, 670, 220);
		JScrollPane scroll = new JScrollPane(tree);
		scroll.setBounds(15, 60, 670, 220);

		pane.add(scroll);

		JLabel status = new JLabel(
				"<html><span style='font-size:14px;font-weight: bold; color:#008000ff'> Resultado da validação da(s) assinatura(s) </span></html>");
	
		JButton btnClose = new JButton();
		btnClose.setIcon(new ImageIcon(getClass().getResource("/images/btnFechar.png")));
		btnClose.setToolTipText("Clique para fechar essa janela");
		btnClose.setBackground(Color.BLUE);

		status.setBounds(15, 60, 670, 20);
		// Parses the hex FFFFFF, giving a white background.
		pane.setBackground(new Color(Integer.parseInt("FFFFFF", 16)));
		btnClose.setFocusPainted(false);
		btnClose.setContentAreaFilled(false);
		btnClose.setOpaque(false);
		pane.add(status);
		pane.add(btnClose);
		// me refers to the dialog, because this inside the anonymous listener is the listener.
		btnClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				me.dispose();
			}
		});

		btnClose.addMouseListener(new MouseAdapter() {
			public void mouseEntered(MouseEvent e) {
				// This setCursor is the dialog's, so the whole window shows the hand while the
				// pointer is over the button.
				setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			public void mouseExited(MouseEvent e) {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		});

		ImageIcon iconProdSerpro = null;
		
		// Any Throwable while loading the image is logged and leaves the icon null; the label is
		// still added, with no image.
		try {
			iconProdSerpro = new ImageIcon(getClass().getClassLoader().getResource("images/solucoesCidadao.gif"));
		}catch (Throwable error) {
			StringBuilder sbText = new StringBuilder();
			sbText.append("Não carregou o gif de soluções para cidadão");
			sbText.append(error.getMessage());
			logger.error(sbText.toString());
		}
		
		JLabel lblProdSerpro = new JLabel(iconProdSerpro);
		// The label changes the cursor on hover and opens a fixed web page through
		// NetUtil.openLink when clicked.
		lblProdSerpro.addMouseListener(new MouseAdapter() {
			public void mouseEntered(MouseEvent e) {
				lblProdSerpro.setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			public void mouseExited(MouseEvent e) {
				lblProdSerpro.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}

			public void mouseClicked(MouseEvent e) {
				NetUtil.openLink(
						"http://www.portal.example/menu/nosso-portfolio/por-publico/para-cidadao?source=assinador-desktop");
			}
		});

		lblProdSerpro.setBounds(15, 280, 300, 120);
		lblProdSerpro.setHorizontalAlignment(SwingConstants.CENTER);
		pane.add(lblProdSerpro);

		// Adiciona ouvinte da tecla Esc
		AbstractAction escapeAction = new AbstractAction() {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		};

		// Escape disposes the dialog whenever focus is anywhere inside it, through the root pane's
		// input and action maps.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				"ESCAPE_KEY");
		getRootPane().getActionMap().put("ESCAPE_KEY", escapeAction);

		// posiciona os componentes
		status.setBounds(100, 10, 480, 55);
		// Placed relative to the current width: with 700 it is 700 - 120 = 580.
		btnClose.setBounds(getWidth() - 120, 350, 100, 30);
		// Made modal before init calls setVisible, so the caller waits until the dialog closes.
		setModal(true);

		// Hides the loading screen shown before tree construction.
		Main.hideLoadingScreen();
	}


	// Retorna os dados das assinaturas verificadas pelo checker
	public <T> List<SignatureInformations> getCertData(CAdESChecker checker) {
		// Delegates to the checker and uses none of this dialog's state.
		return checker.getSignaturesInfo();
	}

	public String getSignatureFileName() {
		return signatureFileName;
	}

	public void setSignatureFileName(String signatureFileName) {
		this.signatureFileName = signatureFileName;
	}

	/**
	 * Renderizador do nó da arvore para que possamos definir ícones
	 * diferentes para cada instância do tipo NODES
	 *
	 */
	class NodeTreeCellRenderer implements TreeCellRenderer {
		/**
		 * One label reused for every row. Each call overwrites its text, but it replaces the icon
		 * only when the image resource is found, so a Nodes with a missing icon keeps the previous
		 * row's icon.
		 */
		private JLabel label;

		public NodeTreeCellRenderer() {
			label = new JLabel();
		}

		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
				boolean leaf, int row, boolean hasFocus) {
			// Each value is cast to DefaultMutableTreeNode, which holds for every node this dialog
			// builds.
			Object o = ((DefaultMutableTreeNode) value).getUserObject();
			if (o instanceof Nodes) {
				Nodes c = (Nodes) o;
				// Icon paths resolve as class-path resources from the root, e.g.
				// images/certificate.png.
				URL imageUrl = getClass().getClassLoader().getResource(c.getNodeIcon());
				if (imageUrl != null) {
					label.setIcon(new ImageIcon(imageUrl));
				}
				label.setText(c.getName());
			} else {
				label.setIcon(null);
				// Fallback rows (the root String and the StringBuilder date and policy nodes) show
				// their text with the icon cleared.
				label.setText("" + value);
			}
			return label;
		}
	}

	/**
	 * Estrutura para armazenar os elementos e componentes da arvoreizados
	 *
	 */
	class Nodes {
		/**
		 * HTML label text shown by the renderer.
		 */
		private String name;
		/**
		 * Class-path resource path of the row's icon.
		 */
		private String nodeIcon;

		Nodes(String name, String icon) {
			this.name = name;
			this.nodeIcon = icon;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getNodeIcon() {
			return nodeIcon;
		}

		public void setNodeIcon(String nodeIcon) {
			this.nodeIcon = nodeIcon;
		}

	}
	
	/**
	 * Shortens an expiry warning to 'Certificado expirado em ' plus the date found after 'até '.
	 * Null, and text without 'até ', come back unchanged.
	 */
	private String reformatarMensagemExpirado(String mensagemOriginal) {
        if (mensagemOriginal == null) {
            return mensagemOriginal;
        }
        
        // Encontra o índice de "até "
        int ateIndex = mensagemOriginal.indexOf("até ");
        if (ateIndex != -1) {
            // Pega a parte após "até "
            String restoDaMensagem = mensagemOriginal.substring(ateIndex + 4);
            
            // Padrão para extrair apenas a data
            // Procura por padrões como DD/MM/YYYY ou DD.MM.YYYY
            Pattern pattern = Pattern.compile("(\\d{2}[/\\.]\\d{2}[/\\.]\\d{4})(?:\\s+às\\s+\\d{2}:\\d{2})?");
            // Finds the first group of two digits, two digits and four digits separated by '/' or
            // '.', optionally followed by 'às' and a time; only group 1, the date, is kept.
            Matcher matcher = pattern.matcher(restoDaMensagem);
            
            if (matcher.find()) {
                // Converte pontos em barras se necessário
                String dataExtrairda = matcher.group(1).replace('.', '/');
                return "Certificado expirado em " + dataExtrairda;
            }
            
            // Se não encontrar o padrão, tenta pegar a data até o último ponto
            int pontoIndex = restoDaMensagem.lastIndexOf('.');
            String dataFinal = (pontoIndex != -1) ? 
                restoDaMensagem.substring(0, pontoIndex) : restoDaMensagem;
            
            // Converte pontos em barras na data final
            dataFinal = dataFinal.replace('.', '/');
            return "Certificado expirado em " + dataFinal.trim();
        }
        
        return mensagemOriginal;
    }
}
