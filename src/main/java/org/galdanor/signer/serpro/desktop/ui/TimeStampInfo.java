/*
 * Shows a modal dialog that reports whether a time stamp is valid, either a detached time stamp
 * checked against its content file or one embedded in a PDF. The constructor used sets the mode:
 * the two-path constructor stores both file names, and the PDF constructor stores the document and
 * sets the PDF flag. init() builds the window through initUI(), which runs the verification first
 * and stores the resulting Timestamp in a field; a null field after that step means failure. On
 * failure a short error view is laid out and initUI() returns early; on success a tree of Nodes
 * entries lists the issue time, authority and serial number.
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
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

import org.galdanor.signer.policy.impl.cades.pkcs7.impl.CAdESTimeStampSigner;
import org.galdanor.signer.serpro.desktop.Main;
import org.galdanor.signer.serpro.desktop.statistics.Statistics;
import org.galdanor.signer.serpro.desktop.ui.pdf.VerifyPDFTimeStamp;
import org.galdanor.signer.serpro.desktop.utils.FileUtil;
import org.galdanor.signer.serpro.desktop.utils.NetUtil;
import org.galdanor.signer.timestamp.Timestamp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeStampInfo extends JDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * Path of the file whose bytes the time stamp covers; it is read only when the dialog is not
	 * in PDF mode.
	 */
	private String contentFileName;
	
	/**
	 * Path of the detached time-stamp file, read together with the content file.
	 */
	private String timeStampFileName;
	
	/**
	 * Chooses the verification branch in initUI(); it becomes true through the PDF constructor or
	 * setPDF.
	 */
	private boolean isPDF=false;
	
	/**
	 * Holds the verification result; it stays null until a check succeeds, and initUI() treats
	 * null as an invalid time stamp.
	 */
	private Timestamp timestamp=null;
	
	/**
	 * Source of the embedded time stamp in PDF mode; the result of its verifyTimeStamp() is stored
	 * in the timestamp field.
	 */
	private VerifyPDFTimeStamp PDFDoc;
	
	private DefaultMutableTreeNode titleChain;
	
	private static final Logger logger = LoggerFactory
			.getLogger(TimeStampInfo.class);
	
	/**
	 * Builds the layout and then shows the window; because initUI() makes the dialog modal,
	 * setVisible(true) blocks the caller until the dialog is disposed.
	 */
	public void init() {
		initUI();
		this.setVisible(true);
	}

	/**
	 * Sets up detached-file mode: the window is disposed when closed and blocks input to the whole
	 * application while open.
	 */
	public TimeStampInfo(String contentFileName, String timeStampFileName) {
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		setModalityType(ModalityType.APPLICATION_MODAL);
		this.contentFileName = contentFileName;
		this.timeStampFileName = timeStampFileName;
	}
	
	/**
	 * Sets up PDF mode; the file-name fields stay null because the PDF branch of initUI() does not
	 * read them.
	 */
	public TimeStampInfo(VerifyPDFTimeStamp doc) {
		this.PDFDoc = doc;
		this.isPDF=true;
	}

	/**
	 * Runs the verification, then lays out components with absolute bounds under a null layout, so
	 * every component needs an explicit setBounds call; the error branch shrinks the window and
	 * returns before the success layout is built.
	 */
	private void initUI() {
		this.setTitle("Informa\u00e7\u00f5es do Carimbo do Tempo");
		this.setSize(700, 440);
		this.setLocationRelativeTo(null);
		this.getContentPane().setLayout(null);
		this.setResizable(false);
		this.setAlwaysOnTop(true);
		final TimeStampInfo dialog = this;
		JPanel pane = (JPanel) this.getContentPane();
		
		byte[] content = null;
		byte[] timeStamp = null;
		// This signer instance is used only in the file branch, where it is passed to
		// validateTimeStamp.
		CAdESTimeStampSigner signer = new CAdESTimeStampSigner();
		try {
			if (!this.isPDF) {
				Main.showLoadingScreen("");
				content = FileUtil.readContent(this.contentFileName);
				timeStamp = FileUtil.readContent(this.timeStampFileName);
				// validateTimeStamp logs its own failures instead of throwing, so the null check
				// below is how a failed or mismatched check reaches this method.
				this.validateTimeStamp(content, timeStamp, signer);
				Main.hideLoadingScreen();
				if (getVarTimestamp() == null) {
					Main.hideLoadingScreen();
					// The message is HTML, so its <br> breaks show as line breaks once it is
					// placed in the error label below.
					throw new Exception("Falha ao validar Carimbo do Tempo! <br> O arquivo n\u00e3o corresponde ao carimbo ou foi modificado ap\u00f3s ser carimbado!");
				}
			} else {//Verifica o TimeStamp do PDF
				try {
					Main.showLoadingScreen("");
					this.setVarTimestamp(PDFDoc.verifyTimeStamp());
					Main.hideLoadingScreen();
				}catch (Exception error){
					Main.hideLoadingScreen();
					logger.error(error.getMessage());
				} finally {
					if (getVarTimestamp() == null) {
						Main.hideLoadingScreen();
						throw new Exception("Falha ao validar Carimbo do Tempo no PDF! <br> O arquivo pode ter sido modificado ap\u00f3s ser carimbado!<br> Ou n\u00e3o possui um Carimbo do tempo");
					}
				}
			 }
		} catch (Exception e) {
			// Every failure above ends here, including unreadable files, and the exception message
			// becomes the visible explanation.
			Main.hideLoadingScreen();
			logger.error(e.getMessage());
			// Class-loader lookups take paths without a leading slash, while the Class.getResource
			// call for the close button below uses one; both resolve from the classpath root.
			URL urlCheck = getClass().getClassLoader().getResource(
					"images/invalid.png");
			ImageIcon iconCheck = new ImageIcon(urlCheck);
			JLabel check = new JLabel(iconCheck);
			

			JLabel status = new JLabel("<html><span style='font-size:18px;font-weight: bold; color:#ff0000'> Carimbo do Tempo inv\u00e1lido</span></html>");
			
			StringBuilder sbTxtInfo = new StringBuilder();
			sbTxtInfo.append("<html><span style='font-size:12px;font-weight: bold; color:#000000'>");
			sbTxtInfo.append(e.getMessage());
			sbTxtInfo.append("</span></html>");
			JLabel info = new JLabel(
					sbTxtInfo.toString());
			pane.add(status);
			pane.add(check);
			pane.add(info);
			status.setBounds(100, 10, 500, 45);
			info.setBounds(100, 55, 500, 55);
			check.setBounds(20, 10, 50, 55);
			
			//adiciona botão
			JButton btnOk = new JButton();
			btnOk.setIcon(new ImageIcon(getClass().getResource("/images/btnFechar.png")));
			btnOk.setToolTipText("Clique para fechar essa janela");
			btnOk.setContentAreaFilled(false);
			btnOk.setBorderPainted(false);
			btnOk.setOpaque(false);
			btnOk.setBounds(100, 120, 150, 40);

			btnOk.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					dispose();
				}
			});
			btnOk.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseEntered(MouseEvent e) {
					setCursor(new Cursor(Cursor.HAND_CURSOR));
				}

				@Override
				public void mouseExited(MouseEvent e) {
					setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				}
			});
			pane.add(btnOk);
			// Shrinks the 700x440 window to fit the error view; the return below skips the whole
			// success layout.
			this.setSize(600, 220);

			this.setModal(true);
			return;
		}

		GridBagConstraints cIcon = new GridBagConstraints();
		cIcon.weightx = 0.0;
		cIcon.gridx = 0;
		cIcon.anchor = GridBagConstraints.WEST;

		GridBagConstraints cText = new GridBagConstraints();
		cText.weightx = 1.0;
		cText.gridx = 1;
		cText.anchor = GridBagConstraints.WEST;
		
		
		DefaultMutableTreeNode certTree = null;
		
		
		StringBuilder sbText = new StringBuilder();
		sbText.append("<html><span style='font-size:11px;font-weight: normal;'> ");
		sbText.append("Carimbo do Tempo Confere");
		sbText.append("</span></html>");
		// The root node holds the success headline, and each of the three children added below
		// holds one detail line with the same check-mark icon.
		certTree = new DefaultMutableTreeNode(new Nodes(sbText.toString(),
				"images/timestamp1.png"));

		sbText = new StringBuilder();
		sbText.append("<html><span style='font-size:11px;font-weight: normal;'>");
		sbText.append("Emitido em :");
		// Reaching this point means the field is non-null, so these getters are called without a
		// check.
		sbText.append(getVarTimestamp().getTimeStamp());
		sbText.append("</span></html>");
		certTree.add(new DefaultMutableTreeNode(new Nodes(sbText
				.toString(), "images/Actions-dialog-ok-icon.png")));
		
		sbText = new StringBuilder();
		sbText.append("<html><span style='font-size:11px;font-weight: normal;'>");
		sbText.append("Pela autoridade:");
		sbText.append(getVarTimestamp().getTimeStampAuthorityInfo());
		sbText.append("</span></html>");
		certTree.add(new DefaultMutableTreeNode(new Nodes(sbText
				.toString(), "images/Actions-dialog-ok-icon.png")));

		sbText = new StringBuilder();
		sbText.append("<html><span style='font-size:11px;font-weight: normal;'>");
		sbText.append("N\u00famero de s\u00e9rie:");
		sbText.append(getVarTimestamp().getSerialNumber());
		sbText.append("</span></html>");
		certTree.add(new DefaultMutableTreeNode(new Nodes(sbText.toString(),
				"images/Actions-dialog-ok-icon.png")));
	
		JTree tree = new JTree(certTree);
		tree.setCellRenderer(new NodeTreeCellRenderer());
		tree.setLargeModel(true);// for improved scrolling
		tree.setBounds(15, 60, 670, 220);
		// The scroll pane's bounds decide the placement, since the tree is its viewport view and
		// not a direct child of the content pane.
		JScrollPane scroll = new JScrollPane(tree);
		scroll.setBounds(15, 60, 670, 220);
		pane.add(scroll);

		JLabel status = new JLabel(
				"<html><span style='font-size:14px;font-weight: bold; color:#008000ff'> Resultado da valida\u00e7\u00e3o do Carimbo do Tempo </span></html>");

		JButton btnClose = new JButton("Fechar");
		btnClose.setBackground(Color.LIGHT_GRAY);
		status.setBounds(15, 60, 670, 20);
		pane.setBackground(new Color(255, 255, 255));
		btnClose.setFocusPainted(false);
		btnClose.setContentAreaFilled(false);
		pane.add(status);
		pane.add(btnClose);

		btnClose.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
			}
		});
		
		//gif de soluções para cidadão
				ImageIcon iconProdSerpro = null;
				// If the image fails to load, the error is logged and the label below is created
				// without an icon.
				try {
					iconProdSerpro = new ImageIcon(getClass().getClassLoader().getResource("images/solucoesCidadao.gif"));
				}
				catch (Exception error){
					sbText = new StringBuilder();
					sbText.append("N\u00e3o carregou o gif de solu\u00e7\u00f5es para cidad\u00e3o");
					sbText.append(error.getMessage());
					logger.error(sbText.toString());
				} 
				final JLabel lblProdSerpro = new JLabel(iconProdSerpro);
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
						// Clicking the image opens an external web page through NetUtil.
						NetUtil.openLink("http://www.vendor.example/para-cidadao?source=desktop");
					}
				});
				lblProdSerpro.setBounds(15, 280, 300, 120);
				lblProdSerpro.setHorizontalAlignment(SwingConstants.CENTER);
				pane.add(lblProdSerpro);
		
		AbstractAction escapeAction = new AbstractAction() {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		};

		// Binding Escape in the root pane's WHEN_IN_FOCUSED_WINDOW map closes the dialog no matter
		// which component has focus.
		this.getRootPane()
				.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
						"ESCAPE_KEY");
		this.getRootPane().getActionMap().put("ESCAPE_KEY", escapeAction);
		

		// This is the headline's final placement, overriding the earlier bounds and moving it from
		// y=60 to the top of the window.
		status.setBounds(100, 10, 480, 55);
		// Positions the button from the window width: with the 700-pixel width set above, x = 700
		// - 120 = 580.
		btnClose.setBounds(this.getWidth() - 120, 350, 100, 30);
		this.setModal(true);
	}

	/**
	 * Checks the time stamp against the content, stores the result in the timestamp field, and
	 * times the check for a Statistics record. Exceptions are logged and swallowed and the field
	 * keeps its old value, so callers must test getVarTimestamp() afterwards.
	 */
	public void validateTimeStamp(byte[] content, byte[] timeStamp, CAdESTimeStampSigner signer) {
		try {
			Statistics instaSta = new Statistics();
			long start = System.currentTimeMillis();
			instaSta.setStart(start);
			instaSta.setAction("verify-time-stamp");
			// Null inputs are recorded with a length of 0 rather than failing here.
			instaSta.setLengthOriginalContent(content != null ? content.length
					: 0);
			instaSta.setLengthSignature(timeStamp != null ? timeStamp.length : 0);
			// The time stamp bytes are passed first and the content second.
			this.setVarTimestamp(signer.checkTimeStampWithContent(timeStamp, content));
			long end = System.currentTimeMillis();
			instaSta.setEnd(end);
			// Statistics runs on its own thread, off the calling thread; it is started only when
			// the check did not throw.
			Thread trTimeStamp = new Thread(instaSta);
			trTimeStamp.start();
		} catch (Exception error) {
			StringBuilder msg = new StringBuilder();
			msg.append("Erro ao checar assinatura: \n");
			msg.append(error.getMessage());
			logger.error(msg.toString());
		}
	}

	public String getContentFileName() {
		return contentFileName;
	}

	public void setContentFileName(String contentFileName) {
		this.contentFileName = contentFileName;
	}
	
	public boolean isPDF() {
		return isPDF;
	}

	public void setPDF(boolean isPDF) {
		this.isPDF = isPDF;
	}

	/**
	 * Renders every node with one shared JLabel that is reconfigured on each call; a Nodes entry
	 * gets its text and classpath icon, and any other value gets its string form with no icon.
	 */
	class NodeTreeCellRenderer implements TreeCellRenderer {

		private JLabel label;

		NodeTreeCellRenderer() {
			label = new JLabel();
		}

		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value,
				boolean selected, boolean expanded, boolean leaf, int row,
				boolean hasFocus) {
			Object o = ((DefaultMutableTreeNode) value).getUserObject();
			if (o instanceof Nodes) {
				Nodes node = (Nodes) o;
				URL imageUrl = getClass().getClassLoader().getResource(
						node.getNodeIcon());
				// When the icon path resolves to nothing, setIcon is skipped and the label keeps
				// the icon it had for the previous cell.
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
	 * Tree entry that pairs HTML display text with an icon path, which the renderer resolves
	 * through the class loader relative to the classpath root.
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

	public String getTimeStampFileName() {
		return timeStampFileName;
	}

	public void setTimeStampFileName(String timeStampFileName) {
		this.timeStampFileName = timeStampFileName;
	}

	/**
	 * Null until a verification succeeds; initUI() relies on this to choose the error view.
	 */
	public Timestamp getVarTimestamp() {
		return timestamp;
	}

	public void setVarTimestamp(Timestamp timestamp) {
		this.timestamp = timestamp;
	}

	public VerifyPDFTimeStamp getPDFDoc() {
		return PDFDoc;
	}
	
	public void setPDFDoc(VerifyPDFTimeStamp pDFDoc) {
		PDFDoc = pDFDoc;
	}
	
	public DefaultMutableTreeNode getTitleChain() {
		return titleChain;
	}

	public void setTitleChain(DefaultMutableTreeNode titleChain) {
		this.titleChain = titleChain;
	}
}
