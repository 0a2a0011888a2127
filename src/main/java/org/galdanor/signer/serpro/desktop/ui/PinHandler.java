package org.galdanor.signer.serpro.desktop.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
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
import javax.security.auth.callback.CallbackHandler;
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
import org.galdanor.signer.serpro.desktop.ui.util.IconUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Diálogo modal que pede o PIN do token (certificado A3) quando o carregador do repositório de
 * chaves o solicita por um {@link PasswordCallback}. É o irmão de {@link PinHandlerFile}, que pede
 * a senha do certificado em arquivo.
 * <p>
 * Quando o arquivo de configuração de testes ({@code -test-config}) informa o PIN do token, esse
 * PIN é a resposta e o diálogo não aparece.
 * <p>
 * Ao cancelar, nenhuma senha é entregue ao callback (ela fica nula): o carregador entende isso como
 * cancelamento e não tenta o login, que com uma senha vazia contaria como tentativa errada no token.
 * Quem chamou consulta {@link #getActionCanceled()} depois.
 */
public class PinHandler extends JDialog implements CallbackHandler {

	/**
	 * Serial ID
	 */
	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(PinHandler.class);

	private char[] pwd = new char[0];
	private String action;
	private String fromWeb = "";
	private boolean actionCanceled = false;
	private String certificateAlias = "";

	/**
	 * O diálogo não é montado aqui, e sim em {@link #handle(Callback[])}; por isso
	 * setCertificateAlias tem de vir antes para aparecer no texto.
	 *
	 * @param action        ação que pede o PIN (por exemplo "Assinar Arquivo")
	 * @param connectedHost site que pediu a ação, ou vazio quando ela parte do próprio Assinador
	 */
	public PinHandler(String action, String connectedHost) {
		this.fromWeb = connectedHost;
		this.action = action;
		setAlwaysOnTop(true);
		// Fechar pelo X da janela também é cancelar.
		addWindowListener(new java.awt.event.WindowAdapter() {
			@Override
			public void windowClosing(java.awt.event.WindowEvent e) {
				actionCanceled = true;
				dispose();
			}
		});
	}

	@SuppressWarnings("serial")
	private void initUI() {
		// Cada pedido de PIN recomeça do zero: um diálogo reaberto não guarda o estado anterior.
		getContentPane().removeAll();
		pwd = new char[0];
		actionCanceled = false;

		// Configura título do JDialog
		setTitle("Token - Informe Seu PIN Para [" + action + "]");
		IconUtil.setIcon(this);

		// Configura resolução e demais aspectos da janela
		setSize(500, 360);
		setLocationRelativeTo(null);
		setLayout(null);
		setResizable(false);
		setForeground(new Color(0, 0, 51));
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		final PinHandler me = this;
		JPanel pane = (JPanel) getContentPane();
		final JPasswordField text = new JPasswordField();

		JLabel lblPin = new JLabel("Informe o PIN do Token:");
		lblPin.setFont(new Font("Arial", Font.PLAIN, 12));
		lblPin.setForeground(new Color(0, 0, 51));
		JLabel lblFromAction = new JLabel("Assinador Desktop");
		if (fromWeb != null && !fromWeb.isEmpty())
			lblFromAction.setText(fromWeb);
		lblFromAction.setHorizontalAlignment(JLabel.CENTER);
		lblFromAction.setFont(new Font("Arial", Font.BOLD, 12));
		lblFromAction.setForeground(new Color(0, 0, 51));
		JLabel lblAction = new JLabel("Para: " + certificateAlias + " Solicita a ação:");
		lblAction.setHorizontalAlignment(JLabel.CENTER);
		lblAction.setFont(new Font("Arial", Font.PLAIN, 12));
		lblAction.setForeground(new Color(0, 0, 51));
		JLabel lblActionUser = new JLabel(action);
		lblActionUser.setHorizontalAlignment(JLabel.CENTER);
		lblActionUser.setFont(new Font("Arial", Font.BOLD, 16));
		final JButton btnValidate = new JButton("Confirmar");
		btnValidate.setFont(new Font("Arial", Font.BOLD, 12));
		btnValidate.setForeground(new Color(0, 0, 51));
		btnValidate.setIcon(new ImageIcon(PinHandler.class.getResource("/images/check_small.png")));
		btnValidate.setBorder(BorderFactory.createLineBorder(new Color(0, 90, 170), 1, true));

		final JButton btnCancel = new JButton("Cancelar");
		btnCancel.setFont(new Font("Arial", Font.BOLD, 12));
		btnCancel.setForeground(new Color(0, 0, 51));
		btnCancel.setIcon(new ImageIcon(PinHandler.class.getResource("/images/cancel.png")));
		btnCancel.setBorder(BorderFactory.createLineBorder(new Color(0, 90, 170), 1, true));

		pane.setBackground(new Color(173, 216, 230));
		JLabel lblImg = new JLabel();
		BufferedImage img = readImage();
		if (img != null) {
			lblImg.setIcon(new ImageIcon(img));
		}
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
		text.setBounds(245, 260, this.getWidth() - (180 + lblPin.getWidth()), 25);
		btnCancel.setBounds((int) (text.getBounds().getMaxX() - 210), 290, 100, 30);
		btnValidate.setBounds((int) (text.getBounds().getMaxX() - 100), 290, 100, 30);

		// Criação do evento do botão cancelar
		btnCancel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				btnCancel.setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			@Override
			public void mouseExited(MouseEvent e) {
				btnCancel.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				actionCanceled = true;
				dispose();
			}
		});

		// O botão Confirmar é o padrão: a tecla Enter o aciona.
		getRootPane().setDefaultButton(btnValidate);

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

		// Enter (botão padrão) e clique passam pela mesma ação.
		btnValidate.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				pwd = text.getPassword();

				// Um PIN vazio mantém o diálogo aberto.
				if ((pwd != null) && (pwd.length < 1)) {
					SignerDialog.showMessageDialog(null, "Deve informar o PIN!", "Erro", JOptionPane.ERROR_MESSAGE);
					text.requestFocusInWindow();
				} else {
					me.dispose();
				}
			}
		});
		btnValidate.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				btnValidate.setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			@Override
			public void mouseExited(MouseEvent e) {
				btnValidate.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		});

		// Modal: setVisible bloqueia até o dispose, e só então pwd é lido.
		setModal(true);
	}

	/**
	 * Imagem do topo: a "pin.image" do tema padrão, se o arquivo existir, ou o logotipo do Assinador.
	 */
	private BufferedImage readImage() {
		InputStream path = null;
		try {
			if (!SerproSignerConfigurations.getInstance().getTheme().isEmpty()) {
				String themeImage = (String) SerproSignerConfigurations.getInstance().getTheme().get(SerproSignerConfigurations.getInstance().getDefaultTheme() + ".pin.image");
				if (themeImage != null && new File(themeImage).exists()) {
					path = new FileInputStream(themeImage);
				} else {
					logger.error("Arquivo de imagem do tema não existe");
				}
			}
			if (path == null) {
				path = getClass().getClassLoader().getResourceAsStream("images/logo-signer-hor.png");
			}
			return path != null ? ImageIO.read(path) : null;
		} catch (IOException | RuntimeException e) {
			logger.error(e.getMessage());
			return null;
		} finally {
			if (path != null) {
				try {
					path.close();
				} catch (IOException e) {
					// nada a fazer
				}
			}
		}
	}

	public boolean getActionCanceled() {
		return this.actionCanceled;
	}

	public void setActionCanceled(boolean actionCanceled) {
		this.actionCanceled = actionCanceled;
	}

	/**
	 * Trata o PasswordCallback do carregador do token: entrega o PIN da configuração de testes,
	 * quando houver, ou mostra o diálogo e entrega o PIN digitado. Cancelado o diálogo, o callback
	 * fica sem senha.
	 *
	 * @param callbacks callbacks a tratar
	 * @throws UnsupportedCallbackException para qualquer callback que não seja PasswordCallback
	 */
	@Override
	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
		for (Callback callback : callbacks) {
			if (callback instanceof PasswordCallback) {
				char[] testPin = SerproSignerConfigurations.getInstance().getTestTokenPin();
				if (testPin != null && testPin.length > 0) {
					logger.info("[TestConfig] Usando o PIN do token da configuração de testes para [{}]", action);
					actionCanceled = false;
					((PasswordCallback) callback).setPassword(testPin);
					continue;
				}

				initUI();
				// Bloqueia até o dispose, pois o diálogo é modal.
				setVisible(true);

				if (actionCanceled) {
					logger.info("Pedido de PIN do token cancelado pelo usuário");
					continue;
				}
				((PasswordCallback) callback).setPassword(pwd);
				// PasswordCallback guarda uma cópia: a senha deste diálogo é apagada.
				java.util.Arrays.fill(pwd, '\0');
				pwd = new char[0];
			} else {
				throw new UnsupportedCallbackException(callback, "Callback not supported " + callback.getClass().getName());
			}
		}
	}

	public void setCertificateAlias(String certificateAlias) {
		this.certificateAlias = certificateAlias;
	}

}
