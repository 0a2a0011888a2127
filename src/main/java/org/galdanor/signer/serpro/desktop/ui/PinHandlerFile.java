package org.galdanor.signer.serpro.desktop.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.KeyStroke;

import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;
import org.galdanor.signer.serpro.desktop.ui.commons.SignerDialog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Modal dialog that collects a PIN for an A1 certificate. Callers read getPwd() and
 * getActionCanceled() after the dialog closes; pwd starts as an empty array, so a cancel leaves it
 * empty rather than null.
 */
public class PinHandlerFile extends JDialog {

	/**
	 * Serial ID
	 */
	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(PinHandlerFile.class);

	private char[] pwd = new char[0];
	private String action;
	private String fromWeb = "";
	protected boolean actionCanceled = false;
	private String certificateAlias = "";
	/** Início do título, "A1-" para o certificado em arquivo (PinHandler, do token, tem o seu). */
	protected String titlePrefix = "A1-";

	public void init() {
		initUI();
		setVisible(true);
	}

	/**
	 * The dialog is not built here. init() or handle() builds the components, so any
	 * setCertificateAlias call has to come before them to appear in the label.
	 */
	public PinHandlerFile(String action, String connectedHost) {
		this.fromWeb = connectedHost;
		this.action = action;
		setAlwaysOnTop(true);
	}

	@SuppressWarnings("serial")
	private void initUI() {
		// Configura título do JDialog
		setTitle(titlePrefix + " Informe Sua Senha Para [" + action + "]");

		// Configura resolução e demais aspectos da janela
		setSize(500, 360);
		setLocationRelativeTo(null);
		setLayout(null);
		setResizable(false);
		setForeground(new Color(0, 0, 51));
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		// Inner listeners use this reference to dispose the dialog, since inside an anonymous
		// class "this" is the listener.
		final PinHandlerFile me = this; // For JDialog closure
		JPanel pane = (JPanel) getContentPane();
		final JPasswordField text = new JPasswordField();

		JLabel lblPin = new JLabel("Informe o PIN (Senha):");
		lblPin.setFont(new Font("Arial", Font.PLAIN, 12));
		lblPin.setForeground(new Color(0, 0, 51));
		JLabel lblFromAction = new JLabel("Assinador Desktop");
		if (fromWeb != null && !fromWeb.isEmpty())
			lblFromAction.setText(fromWeb);
		lblFromAction.setHorizontalAlignment(JLabel.CENTER);
		lblFromAction.setFont(new Font("Arial", Font.BOLD, 12));
		lblFromAction.setForeground(new Color(0, 0, 51));
		// certificateAlias is read only at build time, so a later change will not update the
		// label.
		JLabel lblAction = new JLabel("Para: " + certificateAlias + " Solicita a ação:");
		lblAction.setHorizontalAlignment(JLabel.CENTER);
		lblAction.setFont(new Font("Arial", Font.PLAIN, 12));
		lblAction.setForeground(new Color(0, 0, 51));
		JLabel lblActionUser = new JLabel(action);
		lblActionUser.setHorizontalAlignment(JLabel.CENTER);
		lblActionUser.setFont(new Font("Arial", Font.BOLD, 16));
		setForeground(new Color(0, 0, 51));
		JButton btnValidate = new JButton("Confirmar");
		btnValidate.setFont(new Font("Arial", Font.BOLD, 12));
		btnValidate.setForeground(new Color(0, 0, 51));
		btnValidate.setIcon(new ImageIcon(PinHandlerFile.class.getResource("/images/check_small.png")));
		btnValidate.setBorder(BorderFactory.createLineBorder(new Color(0, 90, 170), 1, true));

		JButton btnCancel = new JButton("Cancelar");
		btnCancel.setFont(new Font("Arial", Font.BOLD, 12));
		btnCancel.setForeground(new Color(0, 0, 51));
		btnCancel.setIcon(new ImageIcon(PinHandlerFile.class.getResource("/images/cancel.png")));
		btnCancel.setBorder(BorderFactory.createLineBorder(new Color(0, 90, 170), 1, true));

		pane.setBackground(new Color(173, 216, 230));
		BufferedImage img = null;
		try {
			InputStream path = null;

			// An empty theme map falls back to the bundled logo. Otherwise the default theme's "pin.image" path is
			// used only if that file exists, and any failure while checking it also falls back to
			// the bundled logo.
			if (SerproSignerConfigurations.getInstance().getTheme().isEmpty()) {
				path = getClass().getClassLoader().getResourceAsStream("images/logo-signer-hor.png");
			} else { 
				try {
					if (new File(SerproSignerConfigurations.getInstance().getTheme().get(SerproSignerConfigurations.getInstance().getDefaultTheme() + ".pin.image")).exists())
						path = new FileInputStream(SerproSignerConfigurations.getInstance().getTheme().get(SerproSignerConfigurations.getInstance().getDefaultTheme() + ".pin.image"));
					else {
						logger.error("Arquivo de imagem do tema não existe");
						path = getClass().getClassLoader().getResourceAsStream("images/logo-signer-hor.png");
					}
				} catch (Exception e) {
					logger.error(e.getMessage());
					logger.error("Arquivo de imagem do tema não existe");
					path = getClass().getClassLoader().getResourceAsStream("images/logo-signer-hor.png");
				}
			}

			// If the image cannot be read, img stays null after IOException is logged, and the
			// icon below is then built empty.
			img = ImageIO.read(path);
		} catch (IOException e1) {
			logger.error(e1.getMessage());
		}
		ImageIcon icon = (img != null) ? new ImageIcon(img) : new ImageIcon();
		JLabel lblImg = new JLabel(icon);
		lblImg.setHorizontalAlignment(JLabel.CENTER);
		btnValidate.setFocusPainted(false);
		btnValidate.setContentAreaFilled(false);
		btnCancel.setFocusPainted(false);
		btnCancel.setContentAreaFilled(false);
		pane.add(lblImg);
		pane.add(btnValidate);
		pane.add(btnCancel);
		pane.add(lblFromAction);
		pane.add(lblAction);
		pane.add(lblActionUser);
		pane.add(lblPin);
		pane.add(text);
		lblImg.setBounds(0, 0, 500, 200);
		lblFromAction.setBounds(0, 175, 500, 20);

		lblAction.setBounds(0, 200, 500, 15);
		lblActionUser.setBounds(0, 225, 500, 20);
		lblPin.setBounds(100, 260, 155, 25);
		// The width is derived from the dialog width. With 500 and a label width of 155, the field
		// is 500 - 335 = 165 px wide, which places its right edge at 410.
		text.setBounds(245, 260, this.getWidth() - (180 + lblPin.getWidth()), 25);
		// Both buttons are right-aligned to the field's right edge. With maxX 410, Cancel starts
		// at 200 and Confirm at 310, giving a 10 px gap.
		btnCancel.setBounds((int) (text.getBounds().getMaxX() - 210), 290, 100, 30);
		btnValidate.setBounds((int) (text.getBounds().getMaxX() - 100), 290, 100, 30);

		// Criação do evento do botão cancelar
		btnCancel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				btnCancel.setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			public void mouseExited(MouseEvent e) {
				btnCancel.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}

			@Override
			public void mouseClicked(MouseEvent e) {

				// Setting the flag before dispose lets the caller tell a cancel apart from an
				// empty password, because pwd stays empty in both cases.
				actionCanceled = true;
				dispose();
			}
		});

		// Atribui o botão btnValidate como o botão default e deste modo, permite que quando pressionada a tecla enter, o botão btnValidate
		// seja pressionado
		getRootPane().setDefaultButton(btnValidate);

		@SuppressWarnings("serial")
		AbstractAction escapeAction = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				actionCanceled = true;
				dispose();
			}
		};
		// A tecla ESC cancela e fecha o diálogo
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE_KEY");
		getRootPane().getActionMap().put("ESCAPE_KEY", escapeAction);

		// Criação do evento do botão btnValidate
		btnValidate.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				btnValidate.setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			public void mouseExited(MouseEvent e) {
				btnValidate.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		});
		btnValidate.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {

				// getPassword returns a fresh array on each call, and it is kept as the result.
				pwd = text.getPassword();

				// An empty entry keeps the dialog open. Only a non-empty password closes it
				// through this button.
				if ((pwd != null) && (pwd.length < 1)) {
					SignerDialog.showMessageDialog(null, "Deve informar a senha!", "Erro", JOptionPane.ERROR_MESSAGE);
					text.requestFocusInWindow();
				} else {
					me.dispose();
				}
			}
		});

		// Modal mode is set before setVisible is called in init() or handle(). That makes
		// setVisible block until dispose, and only then is pwd read.
		setModal(true);
	}

	public char[] getPwd() {
		return pwd;
	}
	
	public boolean getActionCanceled() {
		return this.actionCanceled;
	}

	/*
	 * Este método trata o PasswordCallback que, quando recebido, realiza o tratamento da criação da janela quando o setup é chamado.
	 * 
	 * @param callbacks vetor de callbacks usados neste tratador
	 * 
	 * @throws IOException necessário para o tratamento de exceções de I/O
	 * 
	 * @throws UnsupportedCallbackException necessário para informar se um CallBack não é conhecido
	 */
	public void handle(Callback callbacks[]) throws IOException, UnsupportedCallbackException {
		// Each PasswordCallback rebuilds the UI and shows the dialog again. Any other callback
		// type aborts with UnsupportedCallbackException.
		for (Callback callback : callbacks) {
			if (callback instanceof PasswordCallback) {
				initUI();

				// Blocks until the dialog is disposed because it is modal. On cancel, the callback
				// receives the previous pwd value, which is the empty array if nothing was
				// entered.
				setVisible(true);
				
				((PasswordCallback) callback).setPassword(pwd);
			} else {
				throw new UnsupportedCallbackException(callback, "Callback not supported " + callback.getClass().getName());
			}
		}

	}

	public String getCertificateAlias() {
		return certificateAlias;
	}

	public void setCertificateAlias(String certificateAlias) {
		this.certificateAlias = certificateAlias;
	}

}
