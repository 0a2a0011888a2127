package org.galdanor.signer.serpro.desktop.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;
import org.galdanor.signer.serpro.desktop.command.cert.Certificate;
import org.galdanor.signer.serpro.desktop.command.cert.ListCertsResponse;
import org.galdanor.signer.serpro.desktop.ui.util.IconUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Diálogo modal para o usuário escolher um dos certificados de uma {@link ListCertsResponse}
 * (token ou certificado em arquivo com mais de um certificado). Depois de {@link #init()},
 * {@link #isSelected()} diz se houve escolha e {@link #getAlias()} devolve o alias escolhido, ou
 * null quando o usuário cancelou.
 * <p>
 * Quando a configuração de testes ({@code -test-config}) informa o índice do certificado, o
 * certificado desse índice é escolhido sem mostrar o diálogo.
 */
public class ListCertificateData extends JDialog {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(ListCertificateData.class);

	private final List<Certificate> certificates = new ArrayList<Certificate>();
	private boolean selected = false;
	private String alias = null;

	/**
	 * Liga cada botão ao certificado que ele representa, para ler a escolha ao confirmar.
	 */
	private final Map<JRadioButton, Certificate> certButtons = new LinkedHashMap<JRadioButton, Certificate>();

	/**
	 * @param response certificados disponíveis
	 */
	public ListCertificateData(ListCertsResponse response) {
		// The certificates are copied into this dialog's own list, so later changes to the
		// response's list are not seen.
		certificates.addAll(response.getCertificates());
	}

	/**
	 * Mostra o diálogo e espera a escolha (o diálogo é modal).
	 */
	public void init() {
		int testIndex = SerproSignerConfigurations.getInstance().getTestTokenCertIndex();
		// A negative index, or one at or beyond the number of certificates, falls through to
		// showing the dialog.
		if (testIndex >= 0 && testIndex < certificates.size()) {
			choose(certificates.get(testIndex));
			logger.info("[TestConfig] Certificado escolhido pelo índice {}: {}", testIndex, alias);
			return;
		}
		initUI();
		// This blocks until the dialog is disposed, because initUI made it modal.
		setVisible(true);
	}

	private void choose(Certificate certificate) {
		this.alias = certificate.getAlias();
		// alias and selected are set together. They stay null and false when the dialog closes
		// without a choice.
		this.selected = true;
	}

	private void initUI() {
		setTitle("Seleção de Certificado");
		IconUtil.setIcon(this);
		// The size is set before setLocationRelativeTo so that centering uses it. The setBounds
		// calls below also read getWidth and getHeight.
		setSize(700, 330);
		setLocationRelativeTo(null);
		setForeground(new Color(0, 0, 0x33));
		setBackground(new Color(0xad, 0xd8, 0xe6));
		setAlwaysOnTop(true);
		// Closing the window behaves like Cancelar, so alias stays null.
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		// Layout absoluto: os componentes são posicionados com setBounds a partir do tamanho
		// 700x330.
		setLayout(null);
		setResizable(false);

		// Used by the listeners below, where this refers to the listener rather than the dialog.
		final ListCertificateData me = this;
		JPanel pane = (JPanel) getContentPane();
		pane.setForeground(new Color(0, 0, 0x33));
		pane.setBackground(new Color(0xad, 0xd8, 0xe6));

		JLabel title = new JLabel("<html><span style='font-size:15px;'>Selecione o certificado</span></html>");
		title.setForeground(new Color(0, 0, 0x33));

		JPanel panelScroll = new JPanel(new GridBagLayout());
		panelScroll.setBackground(Color.WHITE);
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.weightx = 1;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(4, 6, 4, 6);
		ButtonGroup bg = new ButtonGroup();

		for (int i = 0; i < certificates.size(); i++) {
			Certificate cert = certificates.get(i);
			JRadioButton btn = new JRadioButton(describe(cert));
			btn.setToolTipText(cert.getSubject());
			btn.setForeground(new Color(0, 0, 0x33));
			btn.setBackground(Color.WHITE);
			btn.setFocusPainted(true);
			bg.add(btn);
			// The map keeps the order of the certificates. The confirm handler takes the first
			// selected button it finds.
			certButtons.put(btn, cert);
			// O primeiro certificado já vem marcado: Enter confirma sem precisar do mouse.
			if (i == 0) {
				btn.setSelected(true);
			}
			// Um duplo clique escolhe o certificado e fecha o diálogo.
			btn.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					if (e.getClickCount() == 2) {
						// The source is the clicked button, which is itself a key in certButtons.
						choose(certButtons.get((JRadioButton) e.getSource()));
						me.dispose();
					}
				}
			});
			c.gridy = i;
			panelScroll.add(btn, c);
		}
		// Empurra as linhas para o topo quando há poucos certificados.
		c.gridy = certificates.size();
		c.weighty = 1;
		panelScroll.add(new JLabel(), c);

		JScrollPane scrollPane = new JScrollPane(panelScroll);
		// Each wheel or arrow step scrolls 16 pixels.
		scrollPane.getVerticalScrollBar().setUnitIncrement(16);

		JButton btnValidate = new JButton("Selecionar");
		btnValidate.setBackground(Color.GREEN);
		btnValidate.setBorderPainted(true);
		btnValidate.setFocusPainted(true);
		JButton btnCancel = new JButton("Cancelar");
		btnCancel.setBackground(Color.RED);
		btnCancel.setBorderPainted(true);
		btnCancel.setFocusPainted(true);
		MouseAdapter handCursor = new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			@Override
			public void mouseExited(MouseEvent e) {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		};
		btnValidate.addMouseListener(handCursor);
		btnCancel.addMouseListener(handCursor);

		pane.add(title);
		pane.add(scrollPane);
		pane.add(btnCancel);
		pane.add(btnValidate);
		title.setBounds(22, 10, 500, 25);
		scrollPane.setBounds(20, 45, 660, 180);
		// Buttons are placed from the 700x330 size. Cancelar goes at x 430, y 250, and Selecionar
		// at x 560, y 250.
		btnCancel.setBounds(getWidth() - 270, getHeight() - 80, 120, 30);
		btnValidate.setBounds(getWidth() - 140, getHeight() - 80, 120, 30);

		btnCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				me.dispose();
			}
		});

		btnValidate.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Sem certificado marcado o diálogo continua aberto.
				for (Map.Entry<JRadioButton, Certificate> entry : certButtons.entrySet()) {
					if (entry.getKey().isSelected()) {
						choose(entry.getValue());
						me.dispose();
						return;
					}
				}
			}
		});

		// Enter triggers Selecionar whichever control has focus, which confirms the first entry
		// marked by default.
		getRootPane().setDefaultButton(btnValidate);

		AbstractAction escapeAction = new AbstractAction() {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				// ESC, como Cancelar, deixa o alias nulo: quem chamou entende como desistência.
				me.dispose();
			}
		};
		// WHEN_IN_FOCUSED_WINDOW makes Escape work no matter which component has focus.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE_KEY");
		getRootPane().getActionMap().put("ESCAPE_KEY", escapeAction);

		// LOGO SERPRO
		try (InputStream path = getClass().getClassLoader().getResourceAsStream("images/logo_serpro_min.png")) {
			// A missing resource yields null, and the dialog shows without the logo. A read error
			// is only logged.
			if (path != null) {
				JLabel lblImg = new JLabel(new ImageIcon(ImageIO.read(path)));
				// Same row as the buttons, at y 250, on the left edge.
				lblImg.setBounds(20, getHeight() - 80, 70, 30);
				pane.add(lblImg);
			}
		} catch (Exception e) {
			logger.warn("Não foi possível carregar o logotipo: {}", e.getMessage());
		}

		// This must come before setVisible in init. Only a modal dialog makes setVisible wait, so
		// that init returns after a choice or a cancel.
		setModal(true);
	}

	/**
	 * Texto de um certificado na lista: o nome do titular (CN) em destaque, a validade e o
	 * dispositivo onde ele está.
	 */
	private static String describe(Certificate cert) {
		String nome = commonName(cert.getSubject());
		StringBuilder sb = new StringBuilder("<html><b>");
		// Every part is escaped because the label is rendered as HTML, where a < in a name would
		// otherwise start a tag.
		sb.append(escape(nome));
		sb.append("</b><br><span style='font-size:9px'>Válido de ");
		sb.append(escape(cert.getNotBefore())).append(" até ").append(escape(cert.getNotAfter()));
		sb.append(" &middot; ").append(escape(cert.getProvider()));
		sb.append("</span></html>");
		return sb.toString();
	}

	/**
	 * CN do nome do titular; sem CN (ou com um nome que não se consegue ler), o nome inteiro.
	 */
	private static String commonName(String subject) {
		try {
			// LdapName lists RDNs from right to left. For example, CN=X,O=Y gives X, but with
			// CN=A,CN=B the B is found first.
			for (Rdn rdn : new LdapName(subject).getRdns()) {
				if ("CN".equalsIgnoreCase(rdn.getType())) {
					return String.valueOf(rdn.getValue());
				}
			}
		} catch (InvalidNameException | IllegalArgumentException e) {
			// usa o nome inteiro
		}
		return subject;
	}

	static String escape(String text) {
		// & is replaced first. Replacing it later would turn the & of &lt; into &amp;lt;.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public String getAlias() {
		return alias;
	}

	public boolean isSelected() {
		return selected;
	}

}
