/*
 * A modal Swing dialog that verifies a digital signature and shows the result as a tree with one
 * branch per signature. One of three constructors picks the mode: detached (a content file plus a
 * signature file), attached (a signature file that carries its content) or PDF (an already opened
 * VerifyPDFSignature). init builds the window through initUI and then shows it. initUI first
 * collects a list of SignatureInformations from a CAdESChecker or from the PDF, switching to a
 * short error layout on any exception, and then lays out the tree. Each tree cell is drawn by
 * NodeTreeCellRenderer from a Nodes text-and-icon pair.
 */
package org.galdanor.signer.serpro.desktop.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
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
import org.galdanor.signer.policy.impl.cades.SignatureInformations;
import org.galdanor.signer.policy.impl.cades.SignerAlgorithmEnum;
import org.galdanor.signer.policy.impl.cades.pkcs7.impl.CAdESChecker;
import org.galdanor.signer.serpro.desktop.Main;
import org.galdanor.signer.serpro.desktop.statistics.Statistics;
import org.galdanor.signer.serpro.desktop.ui.pdf.VerifyPDFSignature;
import org.galdanor.signer.serpro.desktop.utils.FileUtil;
import org.galdanor.signer.serpro.desktop.utils.NetUtil;
import org.galdanor.signer.timestamp.Timestamp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignatureInfo extends JDialog {

	private static final long serialVersionUID = 1L;
	/**
	 * Label of the tree's root node; in PDF mode it is replaced by the document's file name after
	 * verification.
	 */
	private String contentFileName = ".";
	private String signatureFileName;
	/**
	 * Mode flags set by the constructors; initUI checks isPDF first, so isAttached only matters
	 * when isPDF is false.
	 */
	private boolean isPDF = false;
	private boolean isAttached = false;
	/**
	 * Read only when isPDF is true.
	 */
	private VerifyPDFSignature PDFDoc;
	/**
	 * Heading node of the certificate chain for the signature being built; it is created at the
	 * first certificate after the signer and reused for the rest of that chain.
	 */
	private DefaultMutableTreeNode titleChain;
	
	private static final Logger logger = LoggerFactory.getLogger(SignatureInfo.class);

	/**
	 * Must be called after a constructor, because nothing is built before it; setVisible on a
	 * modal dialog blocks the caller until the dialog is disposed.
	 */
	public void init() throws CertificateException, IOException {
		initUI();
		setVisible(true);
	}

	/**
	 * Detached mode. Only this constructor sets the close operation and modality type; in every
	 * mode initUI later calls setModal(true).
	 */
	public SignatureInfo(String contentFileName, String signatureFileName) {
		super();
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		this.contentFileName = contentFileName;
		this.signatureFileName = signatureFileName;
	}

	/**
	 * PDF mode; no file names are needed because the document supplies its own.
	 */
	public SignatureInfo(VerifyPDFSignature document) {
		this.PDFDoc = document;
		this.isPDF = true;
	}

	/**
	 * Attached mode; the signature file holds the signed content, so no content file is read.
	 */
	public SignatureInfo(String signatureFileName) {
		this.signatureFileName = signatureFileName;
		this.isAttached = true;
	}

	/**
	 * Runs in two phases: verification, which fills allValues or falls into the error layout, then
	 * building the tree and controls. The content pane uses no layout manager, so every component
	 * is placed with setBounds.
	 */
	private void initUI() throws CertificateException, IOException {
		this.setTitle("Informações da Assinatura");
		this.setSize(700, 440);
		this.setLocationRelativeTo(null);
		getContentPane().setLayout(null);
		this.setResizable(false);
		this.setAlwaysOnTop(true);
		// Kept so the anonymous listeners below can dispose the dialog and change its cursor,
		// since this inside them refers to the listener.
		final SignatureInfo me = this;
		JPanel pane = (JPanel) this.getContentPane();
		byte[] content = null;
		byte[] signature = null;
		// validateSignature stores its results in this checker and getCertData reads them back, so
		// the check must run before getCertData.
		CAdESChecker checker = new CAdESChecker();
		List<SignatureInformations> allValues = null;
		try {
			if (!isPDF) {
				if (isAttached) {
					Main.showLoadingScreen("");
					// Attached: read the bytes, check them, then take the collected signature data
					// from the checker.
					signature = FileUtil.readContent(signatureFileName);					
					validateSignature(signature, checker);
					allValues = getCertData(checker);
					Main.hideLoadingScreen();
				} else {
					Main.showLoadingScreen("");
					// Detached: both files are read before the check; a read or check failure
					// jumps to the error layout below.
					content = FileUtil.readContent(contentFileName);
					signature = FileUtil.readContent(signatureFileName);
					validateSignature(content, signature, checker);
					allValues = getCertData(checker);
					Main.hideLoadingScreen();
				}
			} else {
				// Any Throwable from PDF verification is only logged here; the finally block then
				// turns a null or empty result into an Exception that reaches the outer catch. For
				// example, a PDF with no signatures gives an empty list and shows the failure
				// message.
				try {
					Main.showLoadingScreen("");
					allValues = PDFDoc.verifySignature();
					contentFileName = PDFDoc.getFileName();
					Main.hideLoadingScreen();
				} catch (Throwable error) {
					Main.hideLoadingScreen();
					logger.error(error.getMessage());
				} finally {
					if (allValues == null || allValues.isEmpty()) {
						Main.hideLoadingScreen();
						throw new Exception("Falha ao validar assinaturas PADeS!");
					}
				}
			}

		} catch (Exception e) {
			Main.hideLoadingScreen();
			logger.error(e.getMessage());
			URL urlCheck = getClass().getClassLoader().getResource("images/invalid.png");
			ImageIcon iconCheck = new ImageIcon(urlCheck);
			JLabel check = new JLabel(iconCheck);
			JLabel status = new JLabel(
					"<html><span style='font-size:18px;font-weight: bold; color:#ff0000'> Assinatura digital inválida</span></html>");
			StringBuilder sbTxtInfo = new StringBuilder();
			sbTxtInfo.append("<html><span style='font-size:12px;font-weight: bold; color:#000000'>");
			// The message is inserted into the HTML label as given; a null message appears as the
			// text "null".
			sbTxtInfo.append(e.getMessage());
			sbTxtInfo.append("</span></html>");
			JLabel info = new JLabel(sbTxtInfo.toString());
			pane.add(status);
			pane.add(check);
			pane.add(info);
			status.setBounds(100, 10, 500, 45);
			info.setBounds(100, 55, 500, 55);
			check.setBounds(20, 10, 50, 55);

			/* Botão fechar */
			JButton btnOk = new JButton();
			btnOk.setIcon(new ImageIcon(getClass().getResource("/images/btnFechar.png")));
			btnOk.setToolTipText("Clique para fechar essa janela");

			// Only the button's icon is drawn; border and background are hidden.
			btnOk.setBorderPainted(false); 
			btnOk.setContentAreaFilled(false);
			btnOk.setOpaque(false); 

			btnOk.setBounds(100, 120, 150, 40);
			btnOk.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					me.dispose();
				}
			});
			btnOk.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseEntered(MouseEvent e) {
					me.setCursor(new Cursor(Cursor.HAND_CURSOR));
				}

				@Override
				public void mouseExited(MouseEvent e) {
					me.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				}
			});

			pane.add(btnOk);
			this.setSize(600, 220);
			this.setModal(true);
			return;

		}
		// The loading screen is shown again while the tree is built and hidden at the end of this
		// method.
		Main.showLoadingScreen("");
		GridBagConstraints cIcon = new GridBagConstraints();
		cIcon.weightx = 0;
		cIcon.gridx = 0;
		cIcon.anchor = GridBagConstraints.LINE_START;

		GridBagConstraints cText = new GridBagConstraints();
		cText.weightx = 1;
		cText.gridx = 1;
		cText.anchor = GridBagConstraints.LINE_START;
		
		// Orders signatures by signing date, earliest first. Any pair where either side or its
		// date is null compares as equal. Collections.sort is stable, so such entries keep their
		// input order relative to each other.
		Collections.sort(allValues, new Comparator<SignatureInformations>() {
		    public int compare(SignatureInformations m1, SignatureInformations m2) {
		    	if (m1!= null && m1.getSignDate() != null) {
		    		if (m2!= null && m2.getSignDate() != null) {
		    			return m1.getSignDate().compareTo(m2.getSignDate());
		    		} else {
		    			return 0;
		    		}
		    	} else {
		    		return 0;
		    	}
		    }
		});

		String textSig = "<html><span style='font-size:12px;color:blue;font-weight:bold'>" + contentFileName
				+ "</span></html>";

		DefaultMutableTreeNode top = new DefaultMutableTreeNode(textSig);
		// Both flags are reset for every signature at the top of the loop and then set from that
		// signature's chain root.
		boolean isNeoSigner = false;
		boolean isITI = false;
		for (SignatureInformations signatureObject : allValues) {
			isNeoSigner = false;
			isITI = false;
			// first marks the signer certificate, which is the first entry in the chain;
			// firstChain marks the next certificate, which opens the chain heading.
			boolean first = true;
			boolean firstChain = true;
			DefaultMutableTreeNode certTree = null;
			LinkedList<String> validatorErros = signatureObject.getValidatorErrors();
			LinkedList<String> validatorWarings = signatureObject.getValidatorWarnins();
			// With a null or empty chain no signer node is made, certTree stays null, and the
			// result section below makes its first node the branch root.
			if (signatureObject.getChain() != null && !signatureObject.getChain().isEmpty()) {
				// The last certificate in the chain is treated as the root. Both flags start false
				// for each signature and are set from the root of its chain.
				isNeoSigner = signatureObject.getChain().getLast().getSubjectDN().getName()
						.toLowerCase().contains("serpro");

				isITI = signatureObject.getChain().getLast().getSubjectDN().getName().toLowerCase()
						.contains("raiz do governo federal");


				for (X509Certificate cert : signatureObject.getChain()) {
					// The registration authority name and number are only logged; they do not
					// appear in the tree.
					BasicCertificate bc = new BasicCertificate(cert);
					if (bc.getCnpjAR() != null || bc.getNameAR() != null) {	
						if (bc.getNameAR() != null) {
							logger.info("Nome da Autoridade de Registro (AR): " + bc.getNameAR());
						}
						if (bc.getCnpjAR() != null) {
							logger.info("CNPJ da Autoridade de Registro (AR): " + bc.getCnpjAR());
						}
					}
					// Signer header. Its colour follows the validator output: black when there are
					// no errors and no warnings, or when the first root-name flag is set; gray
					// with a marker when there are only warnings and neither flag is set; red when
					// the signature is flagged invalid; orange otherwise. Example: errors present,
					// no flags, not flagged invalid, gives orange with {!!}.
					if (first) {
						StringBuilder sbText = new StringBuilder();

						/* Sem erros nem avisos na validação, ou assinatura NeoSigner */
						if (((validatorErros.isEmpty() && validatorWarings.isEmpty()) || (isNeoSigner))) {
							sbText.append("<html><span style='font-size:11px;font-weight:bold;'>");
							if (bc.hasCertificateSE()) {
								sbText.append(ListCertificateData.escape(bc.getName()));
							} else if (bc.hasCertificatePJ()) {
								// For legal-entity and equipment certificates the responsible
								// person's name is added in parentheses, as "Name (Responsible)",
								// and the whole string is escaped together before any marker is
								// appended.
								String resp = bc.getICPBRCertificatePJ().getResponsibleName();
								sbText.append(ListCertificateData.escape(bc.getName() + ((resp != null) ? (" (" + resp + ")") : "")));
							} else if (bc.hasCertificateEquipment()) {
								String resp = bc.getICPBRCertificateEquipment().getResponsibleName();
								sbText.append(ListCertificateData.escape(bc.getName() + ((resp != null) ? (" (" + resp + ")") : "")));
							} else {
								sbText.append(ListCertificateData.escape(bc.getName()));
							}
							// The trailing span of white underscores does not show on the white
							// background but makes the label text wider.
							sbText.append(
									"</span><span style='font-size:11px;color:white;'>________________________________________________________________________</span></html>");
						} else if (validatorErros.isEmpty() && !validatorWarings.isEmpty() && !isNeoSigner && !isITI) {
							sbText.append("<html><span style='font-size:11px;font-weight: bold; color:gray;'>");
							if (bc.hasCertificateSE()) {
								sbText.append(ListCertificateData.escape(bc.getName()) + "{!}");
							} else if (bc.hasCertificatePJ()) {
								String resp = bc.getICPBRCertificatePJ().getResponsibleName();
								sbText.append(ListCertificateData.escape(bc.getName() + ((resp != null) ? (" (" + resp + ")") : "")) + "{!}");
							} else if (bc.hasCertificateEquipment()) {
								String resp = bc.getICPBRCertificateEquipment().getResponsibleName();
								sbText.append(ListCertificateData.escape(bc.getName() + ((resp != null) ? (" (" + resp + ")") : "")) + "{!}");
							} else {
								sbText.append(ListCertificateData.escape(bc.getName()) + "(!)");
							}
							sbText.append(
									"</span><span style='font-size:11px;color:white;'>________________________________________________________________________</span></html>");
						} else if (signatureObject.isInvalidSignature()) {
							sbText.append("<html><span style='font-size:11px;font-weight: bold; color:red;'>");
							if (bc.hasCertificateSE()) {
								sbText.append(ListCertificateData.escape(bc.getName()) + "{Inválida}");
							} else if (bc.hasCertificatePJ()) {
								String resp = bc.getICPBRCertificatePJ().getResponsibleName();
								sbText.append(ListCertificateData.escape(bc.getName() + ((resp != null) ? (" (" + resp + ")") : "")) + "{Inválida}");
							} else if (bc.hasCertificateEquipment()) {
								String resp = bc.getICPBRCertificateEquipment().getResponsibleName();
								sbText.append(ListCertificateData.escape(bc.getName() + ((resp != null) ? (" (" + resp + ")") : "")) + "{Inválida}");
							} else {
								sbText.append(ListCertificateData.escape(bc.getName()) + "(Inválida)");
							}
							sbText.append(
									"</span><span style='font-size:11px;color:white;'>________________________________________________________________________</span></html>");
						} else {
							sbText.append("<html><span style='font-size:11px;font-weight: bold; color:orange;'>");
							if (bc.hasCertificateSE()) {
								sbText.append(ListCertificateData.escape(bc.getName()) + "{!!}");
							} else if (bc.hasCertificatePJ()) {
								String resp = bc.getICPBRCertificatePJ().getResponsibleName();
								sbText.append(ListCertificateData.escape(bc.getName() + ((resp != null) ? (" (" + resp + ")") : "")) + "{!!}");
							} else if (bc.hasCertificateEquipment()) {
								String resp = bc.getICPBRCertificateEquipment().getResponsibleName();
								sbText.append(ListCertificateData.escape(bc.getName() + ((resp != null) ? (" (" + resp + ")") : "")) + "{!!}");
							} else {
								sbText.append(ListCertificateData.escape(bc.getName()) + "(!!)");
							}
							sbText.append(
									"</span><span style='font-size:11px;color:white;'>________________________________________________________________________</span></html>");
						}
					
						// The signer node, with the blue signer icon, becomes the root of this
						// signature's branch.
						Nodes node = new Nodes(sbText.toString(), "images/icon-signer-blue-22x22.png");
						certTree = new DefaultMutableTreeNode(node);
						// The date child stores a StringBuilder rather than a Nodes, so the
						// renderer shows it as plain text with no icon.
						if (signatureObject.getSignDate() != null) {
							String signData = new SimpleDateFormat("dd/MM/yyyy 'às' HH:mm")
									.format(signatureObject.getSignDate());
							sbText = new StringBuilder();
							sbText.append(
									"<html><span style='font-size:11px; font-style:italic; font-weight:normal;'>Data da geração: ");
							sbText.append(signData);
							sbText.append(" (Horário oficial de Brasília)</span></html>");
							DefaultMutableTreeNode textDate = new DefaultMutableTreeNode(sbText);
							certTree.add(textDate);
						}
						if (signatureObject.getSignaturePolicy() != null) {
							String policy = signatureObject.getSignaturePolicy().getSignPolicyURI();
							String policyName = policy;
							// Only the part after the last slash is shown: "a/b/c" becomes "c". A
							// URI without a slash is shown whole, and a null URI appends "null".
							if (policy != null && policy.lastIndexOf("/") >= 0) {
								policyName = policy.substring(policy.lastIndexOf("/") + 1);
							}
							sbText = new StringBuilder();
							sbText.append(
									"<html><span style='font-size:11px;font-weight: normal;'> Política da Assinatura: ");
							sbText.append(policyName);
							sbText.append("</span></html>");
							DefaultMutableTreeNode textDate = new DefaultMutableTreeNode(sbText);
							certTree.add(textDate);
						}

						first = false;
					} else {
						StringBuilder sbText = new StringBuilder();
						// Example: the chain [signer, intermediate, root] gives the signer node
						// holding one "Cadeia do Certificado" heading, with intermediate and root
						// as its children in chain order.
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
							sbText.append("<html><span style='font-size:11px;font-weight:normal;'>");
							sbText.append(ListCertificateData.escape(bc.getName()));
							sbText.append("</span></html>");
							Nodes node = new Nodes(sbText.toString(), "images/certificate.png");
							DefaultMutableTreeNode textChain = new DefaultMutableTreeNode(node);
							titleChain.add(textChain);
						}

					}

				}

				// The timestamp line is added only when a chain exists, because certTree is
				// created only in that block.
				Timestamp timeStamp = signatureObject.getTimeStampSigner();
				if (timeStamp != null) {
					StringBuilder sbText = new StringBuilder();
					sbText.append(
							"<html><span style='font-size:11px;font-weight: normal;'> Carimbo do Tempo[Data com validade jurídica]  emitido em:");
					sbText.append(timeStamp.getTimeStamp());
					sbText.append(", Pela autoridade:");
					sbText.append(timeStamp.getTimeStampAuthorityInfo());
					sbText.append(") Número de série:");
					sbText.append(timeStamp.getSerialNumber());
					sbText.append(")</span></html>");
					Nodes node = new Nodes(sbText.toString(), "images/timestamp1.png");
					DefaultMutableTreeNode textTimeStamp = new DefaultMutableTreeNode(node);
					certTree.add(textTimeStamp);
				}

			}
			
			
			// Result section, first match wins: no errors and no warnings gives a valid node;
			// flagged invalid lists each error and ends with a red line; only warnings and no root
			// flags shows expiry warnings and a conformity line; errors with no root flags lists
			// them and ends with a partial-validation line; any other case adds one valid node for
			// each root flag that is set.
			if (validatorWarings.isEmpty() && validatorErros.isEmpty()) {
				String text = "<html><span style='font-size:11px;font-weight: normal;'>Assinatura Eletrônica válida</span></html>";
				Nodes node = new Nodes(text, "images/icpbrasil_small.png");
				DefaultMutableTreeNode textICPOK = new DefaultMutableTreeNode(node);
				// With no chain this node itself becomes the branch root, and textICPOK is not
				// used.
				if (certTree == null) {
					certTree = new DefaultMutableTreeNode(node);
				} else {
					certTree.add(textICPOK);
				}

			} else if   ((signatureObject.isInvalidSignature())) {
				// One node is added per error; with no chain the first error node becomes the
				// branch root instead of a child.
				for (String valError : validatorErros) {
					StringBuilder sbText = new StringBuilder();
					sbText.append("<html><span style='font-size:10px;font-weight: normal color:#ff0000;'>Assinatura Inválida, apresentou o seguintes erros: </br>");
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
				DefaultMutableTreeNode textResult = new DefaultMutableTreeNode(node);
				certTree.add(textResult);
			
			
			}else if   ((!(validatorWarings.isEmpty()) && validatorErros.isEmpty() && !isNeoSigner && !isITI))  {
				// Every warning is logged, but only those containing the phrase about being out of
				// the validity date are shown, rewritten by reformatarMensagemExpirado.
				for (String valWarn : validatorWarings) {

					logger.info("Assinatura confere com o documento, porém apresenta a seguinte inconformidade com o DOC-IPC-15:" + valWarn);
					
					if (valWarn.contains("fora da data de validade")) {
						String mensagemFormatada = reformatarMensagemExpirado(valWarn);
						StringBuilder sbText = new StringBuilder();
						sbText.append("<html><span style='font-size:10px;font-weight: normal;'>Assinatura confere com o documento, porém apresenta a seguinte inconformidade com o DOC-IPC-15: </br>");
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

				String text = "<html><span style='font-size:11px;font-weight: normal;'>Assinatura digital em conformidade com a MP 2.200-2/2001</span></html>";
				Nodes node = new Nodes(text, "images/Actions-help-about-icon.png");
				DefaultMutableTreeNode textResult = new DefaultMutableTreeNode(node);
				certTree.add(textResult);
				
				
			} else if   ((!validatorErros.isEmpty() && !isNeoSigner && !isITI))   {
				for (String valError : validatorErros) {
					StringBuilder sbText = new StringBuilder();
					sbText.append("<html><span style='font-size:10px;font-weight: normal color:#ff0000;'>Assinatura confere com o documento, porém apresenta a seguinte inconformidade com a MP 2.200-2/2001: </br>");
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
				DefaultMutableTreeNode textResult = new DefaultMutableTreeNode(node);
				certTree.add(textResult);

			}
			else {

				if (isNeoSigner) {	
					String text = "<html><span style='font-size:11px;font-weight: normal;'>Assinatura Eletrônica válida</span></html>";
					Nodes node = new Nodes(text, "images/icone-neosigner.png");
					DefaultMutableTreeNode textResult = new DefaultMutableTreeNode(node);
					certTree.add(textResult);

				}
				if (isITI) {
					String text = "<html><span style='font-size:11px;font-weight: normal;'>Assinatura Eletrônica válida</span></html>";
					Nodes node = new Nodes(text, "images/gov_br.jpeg");
					DefaultMutableTreeNode textResult = new DefaultMutableTreeNode(node);
					certTree.add(textResult);
				}
			}
			// Adds the finished branch for this signature under the file-name root.
			top.add(certTree);
		}
		JTree tree = new JTree(top);
		tree.setCellRenderer(new NodeTreeCellRenderer());
		tree.setLargeModel(true);
		// getRowCount grows as rows are expanded, so the loop also reaches the newly shown child
		// rows and every node ends up expanded.
		for (int i = 0; i < tree.getRowCount(); i++) {
			tree.expandRow(i);
		}
		tree.setBounds(15, 60, 670, 220);
		// Inside the scroll pane, the scroll pane's bounds decide where the tree appears.
		JScrollPane scroll = new JScrollPane(tree);
		scroll.setBounds(15, 60, 670, 220);
		pane.add(scroll);
		// This heading is positioned twice; the later setBounds call near the end of the method is
		// the one that takes effect.
		JLabel status = new JLabel(
				"<html><span style='font-size:14px;font-weight: bold; color:#008000ff'> Resultado da validação da(s) assinatura(s) </span></html>");

		/* Botão fechar */
		JButton btnClose = new JButton();
		btnClose.setIcon(new ImageIcon(getClass().getResource("/images/btnFechar.png")));
		btnClose.setToolTipText("Clique para fechar essa janela");

		status.setBounds(15, 60, 670, 20);
		pane.setBackground(new Color(255,255,255));

		btnClose.setFocusPainted(false); 
		btnClose.setContentAreaFilled(false);
		btnClose.setOpaque(false);

		pane.add(status);

		pane.add(btnClose);
		btnClose.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				me.dispose();
			}
		});
		btnClose.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				me.setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			@Override
			public void mouseExited(MouseEvent e) {
				me.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		});

		// Any Throwable while loading the banner image is logged, and the label below is then
		// created with a null icon and shows nothing.
		ImageIcon iconProdSerpro = null;
		try {
			iconProdSerpro = new ImageIcon(getClass().getClassLoader().getResource("images/solucoesCidadao.gif"));
		} catch (Throwable error) {
			StringBuilder sbText = new StringBuilder();
			sbText.append("Não carregou o gif de soluções para cidadão");
			sbText.append(error.getMessage());
			logger.error(sbText.toString());
		}

		final JLabel lblProdSerpro = new JLabel(iconProdSerpro);

		// Clicking the banner opens a fixed web page through NetUtil.openLink; entering and
		// leaving the banner switch the cursor.
		lblProdSerpro.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				lblProdSerpro.setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			@Override
			public void mouseExited(MouseEvent e) {
				lblProdSerpro.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				NetUtil.openLink(
						"http://www.portal.example/menu/nosso-portfolio/por-publico/para-cidadao?source=assinador-desktop");
			}
		});
		lblProdSerpro.setBounds(15, 280, 300, 120);
		lblProdSerpro.setHorizontalAlignment(SwingConstants.CENTER);
		pane.add(lblProdSerpro);
		

		// Bound on the root pane with WHEN_IN_FOCUSED_WINDOW, so Escape closes the dialog
		// whichever child has focus.
		AbstractAction escapeAction = new AbstractAction() {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				me.dispose();
			}
		};

		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				"ESCAPE_KEY");
		getRootPane().getActionMap().put("ESCAPE_KEY", escapeAction);
		status.setBounds(100, 10, 480, 55);
		// The button's x position comes from the dialog width set at the top of initUI: 700 - 120
		// = 580.
		btnClose.setBounds(this.getWidth() - 120, 350, 100, 30);

		this.setModal(true);
		Main.hideLoadingScreen();
	}

	/**
	 * Checks a detached signature and fills the checker that getCertData reads later. The check
	 * runs before the try block, so its exceptions propagate to initUI and show the error layout.
	 * Failures while filling statistics are only logged. For each result, one Statistics object is
	 * filled and run on a new thread.
	 */
	public void validateSignature(byte[] content, byte[] signed, CAdESChecker checker) {
		long start = System.currentTimeMillis();
		// The elapsed time between start and end measures only this check and is reported as the
		// statistic's start and end.
		List<SignatureInformations> result = checker.checkDetachedSignature(content, signed);
		long end = System.currentTimeMillis();
		Statistics instaSta = new Statistics();
		try {
			for (SignatureInformations info : result) {
				instaSta.setAction("verify");
				// A null array is counted as length 0.
				instaSta.setLengthOriginalContent(content != null ? content.length : 0);
				instaSta.setLengthSignature(signed != null ? signed.length : 0);
				if (info.getSignaturePolicy() != null) {
					String policy = info.getSignaturePolicy().getSignPolicyURI();
					String policyName = policy;
					if (policy != null && policy.lastIndexOf("/") >= 0) {
						policyName = policy.substring(policy.lastIndexOf("/") + 1);
					}
					instaSta.setSignaturePolicy(policyName);
					// Maps the policy's hash algorithm identifier to a SignerAlgorithmEnum
					// constant and records the constant's name.
					instaSta.setAlgorithm(SignerAlgorithmEnum
							.getSignerOIDAlgorithmHashEnum(info.getSignaturePolicy().getSignPolicyHashAlg()
									.getAlgorithm().getValue())
							.name());
				}
				// Only the first authority-information-access entry of the signer certificate is
				// recorded.
				instaSta.setCaURL(info.getIcpBrasilcertificate().getAuthorityInfoAccess().iterator().next());
				instaSta.setStart(start);
				instaSta.setEnd(end);
				// Statistics is run as a Runnable on its own thread, so recording does not hold up
				// the dialog.
				Thread trSigInf1 = new Thread(instaSta);
				trSigInf1.start();
			}
		} catch (Throwable error) {
			StringBuilder msg = new StringBuilder();
			msg.append("Erro ao checar assinatura: \n");
			msg.append(error.getMessage());
			logger.error(msg.toString());
		}
	}

	/**
	 * Checks an attached signature. It follows the same flow as the detached overload, but the
	 * original length is reported as 0 because the content is embedded, and the policy is recorded
	 * from its identifier value rather than from the last URI segment.
	 */
	public void validateSignature(byte[] signature, CAdESChecker checker) {
		long start = System.currentTimeMillis();
		List<SignatureInformations> result = checker.checkAttachedSignature(signature);
		long end = System.currentTimeMillis();
		Statistics instaSta = new Statistics();
		try {
			for (SignatureInformations info : result) {
				instaSta.setAction("verify");
				instaSta.setLengthOriginalContent(0);
				instaSta.setLengthSignature(signature != null ? signature.length : 0);
				instaSta.setSignaturePolicy(info.getSignaturePolicy().getSignPolicyInfo().getSignPolicyIdentifier().getValue());
				instaSta.setCaURL(info.getIcpBrasilcertificate().getAuthorityInfoAccess().iterator().next());
				instaSta.setStart(start);
				instaSta.setEnd(end);
				Thread trSigInf2 = new Thread(instaSta);
				trSigInf2.start();
			}
		} catch (Throwable error) {
			StringBuilder msg = new StringBuilder();
			msg.append("Erro ao checar assinatura: \n");
			msg.append(error.getMessage());
			logger.error(msg.toString());
		}
	}

	/**
	 * Returns whatever the checker gathered during its most recent check; it is empty of meaning
	 * before validateSignature has run.
	 */
	public <T> List<SignatureInformations> getCertData(CAdESChecker checker) {
		return checker.getSignaturesInfo();
	}

	public String getContentFileName() {
		return contentFileName;
	}

	public void setContentFileName(String contentFileName) {
		this.contentFileName = contentFileName;
	}

	public String getSignatureFileName() {
		return signatureFileName;
	}

	public void setSignatureFileName(String signatureFileName) {
		this.signatureFileName = signatureFileName;
	}

	public boolean isPDF() {
		return isPDF;
	}

	/**
	 * The mode flags are read only inside initUI, so changing them after init has no effect on a
	 * dialog already built.
	 */
	public void setPDF(boolean isPDF) {
		this.isPDF = isPDF;
	}

	public boolean isAttached() {
		return isAttached;
	}

	public void setAttached(boolean isAttached) {
		this.isAttached = isAttached;
	}

	/**
	 * One JLabel is reused for every cell. A Nodes value gets its icon loaded from the classpath
	 * path and its HTML text. Any other value gets no icon and the text of the node's toString,
	 * which for DefaultMutableTreeNode is its user object's text.
	 */
	class NodeTreeCellRenderer implements TreeCellRenderer {
		private JLabel label;

		public NodeTreeCellRenderer() {
			label = new JLabel();
		}

		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
				boolean leaf, int row, boolean hasFocus) {

			Object o = ((DefaultMutableTreeNode) value).getUserObject();
			if (o instanceof Nodes) {

				Nodes node = (Nodes) o;
				URL imageUrl = this.getClass().getClassLoader().getResource(node.getNodeIcon());
				// The icon is replaced only when the resource path resolves.
				if (imageUrl != null) {
					label.setIcon(new ImageIcon(imageUrl));
				}
				label.setText(node.getName());
			} else {
				label.setIcon(null);
				label.setText("" + value);
			}

			return label;
		}

	}

	/**
	 * User object for tree cells: HTML label text plus a classpath-relative icon path, which the
	 * renderer resolves on each paint.
	 */
	class Nodes {
		private String name;
		private String nodeIcon;

		Nodes(String name, String nodeIcon) {
			this.name = name;
			this.nodeIcon = nodeIcon;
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
	 * Shortens an expiry warning to "Certificado expirado em <date>". If the text contains "até ",
	 * it looks after it for dd/mm/yyyy or dd.mm.yyyy, optionally followed by " às HH:mm", and
	 * keeps only the date with dots turned into slashes. Example: "... até 12.34.5678 às 10:20"
	 * gives "Certificado expirado em 12/34/5678". Null input is returned as null.
	 */
	private String reformatarMensagemExpirado(String mensagemOriginal) {
        if (mensagemOriginal == null) {
            return mensagemOriginal;
        }
        int ateIndex = mensagemOriginal.indexOf("até ");
        if (ateIndex != -1) {
            // The 4 skips the four characters of "até " so the search starts at the date.
            String restoDaMensagem = mensagemOriginal.substring(ateIndex + 4);
            Pattern pattern = Pattern.compile("(\\d{2}[/\\.]\\d{2}[/\\.]\\d{4})(?:\\s+às\\s+\\d{2}:\\d{2})?");
            Matcher matcher = pattern.matcher(restoDaMensagem);
            if (matcher.find()) {
                String dataExtrairda = matcher.group(1).replace('.', '/');
                return "Certificado expirado em " + dataExtrairda;
            } else {
                // With no matching date, the text after "até " is cut at its last dot and the
                // remaining dots become slashes: "até amanhã." gives "amanhã".
                int pontoIndex = restoDaMensagem.lastIndexOf('.');
                String dataFinal = (pontoIndex != -1) ? restoDaMensagem.substring(0, pontoIndex) : restoDaMensagem;
                dataFinal = dataFinal.replace('.', '/');
                return "Certificado expirado em " + dataFinal.trim();
            }
        }
        // Messages without "até " are returned unchanged.
        return mensagemOriginal;
    }
	
	
}
