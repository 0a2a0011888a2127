/*
 * Edits proxy settings that are kept in a Properties object shared with the caller. A radio group
 * chooses none, HTTP proxy or SOCKS5, and text fields hold the host, port, user and password.
 * Construction first fills the fields from the user.proxy.* keys, then selects the radio that
 * matches user.proxy.type and enables or disables the inputs to match. Pressing Salvar writes the
 * current choice back into the same Properties, removes keys that no longer apply, passes the
 * object to ConfigProperties.saveProps and reports success or failure in a SignerDialog. The
 * password is stored as Base64 of its UTF-8 bytes and decoded the same way on load.
 */
package org.galdanor.signer.serpro.desktop.ui.configuration.tabs;

import java.awt.Color;
import java.awt.Font;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.galdanor.signer.core.util.Base64Utils;
import org.galdanor.signer.serpro.desktop.ui.commons.SignerDialog;
import org.galdanor.signer.serpro.desktop.ui.configuration.ConfigProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyAndSocksConfigPanel extends JPanel {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(ProxyAndSocksConfigPanel.class);

	// Constants
	private static final String FONT_UBUNTU = "Ubuntu";

	// Background color
	private static final Color BACKGROUND_COLOR = new Color(173, 216, 230);
	// Label font color
	private static final Color LABEL_COLOR = new Color(0, 0, 51);

	// Properties to store settings
	private final Properties props;
	private JTextField txtHost;
	private JTextField txtPort;
	private JTextField txtUsuario;
	private JPasswordField pwdSenha;
	private JButton btnSalvarProxy;
	private JLabel lblHost;
	private JLabel lblPort;
	private JLabel lblUsuario;
	private JLabel lblSenha;
	/**
	 * These three radios share groupTipoProxy, so selecting one deselects the others; the
	 * constructor selects one in every case.
	 */
	private JRadioButton rdbtnDesabilitar;
	private JRadioButton rdbtnProxy;
	private JRadioButton rdbtnSocks;
	private ButtonGroup groupTipoProxy;

	/**
	 * Constructor for the JPanel.
	 *
	 * @param props The properties object to store and retrieve proxy/socks settings.
	 */
	public ProxyAndSocksConfigPanel(Properties props) {
		// props must be assigned before initializeComponents, which reads the saved values from
		// it. The Salvar handler later changes this same object in place, so the changes are
		// visible to whoever passed it in.
		this.props = props;
		initializeComponents();

		// Carrega o tipo de proxy salvo ou desabilitado por padrão
		String tipoProxy = props.getProperty("user.proxy.type", "none");
		// Any other value selects Desabilitar, including a missing key, which defaults to "none".
		if ("socks".equals(tipoProxy)) {
			rdbtnSocks.setSelected(true);
		} else if ("http".equals(tipoProxy)) {
			rdbtnProxy.setSelected(true);
		} else {
			rdbtnDesabilitar.setSelected(true);
		}
		// Needed because setSelected does not fire the radios' ActionListeners; without this call
		// the inputs would keep the enabled state left by initializeComponents.
		updateFieldsEnabled();
	}

	/**
     * Initializes the UI components and sets up their properties.
     */
    private void initializeComponents() {        
    	// Host/IP field
        lblHost = new JLabel("Host/IP:");
        lblHost.setForeground(LABEL_COLOR);
        lblHost.setToolTipText("Digite o endereço ou IP do proxy/SOCKS");
        txtHost = new JTextField();
        txtHost.setBackground(Color.WHITE);
        txtHost.setToolTipText("Preencha com o endereço do servidor proxy/SOCKS ou número do IP");
        txtHost.setColumns(10);

        // Port field
        lblPort = new JLabel("Porta:");
        lblPort.setForeground(LABEL_COLOR);
        txtPort = new JTextField();
        txtPort.setToolTipText("Digite o número da porta do proxy/SOCKS");
        txtPort.setColumns(10);

        // Username field
        lblUsuario = new JLabel("Usuário: ");
        lblUsuario.setForeground(LABEL_COLOR);
        txtUsuario = new JTextField();
        txtUsuario.setToolTipText("Digite o nome do usuário para o proxy/SOCKS");
        txtUsuario.setColumns(10);

        // Password field
        lblSenha = new JLabel("Senha: ");
        lblSenha.setForeground(LABEL_COLOR);
        pwdSenha = new JPasswordField();
        pwdSenha.setToolTipText("Digite a senha");

        // Save button
        btnSalvarProxy = new JButton("Salvar");
        btnSalvarProxy.setFont(new Font(FONT_UBUNTU, Font.BOLD, 15));
        btnSalvarProxy.setToolTipText("Clique para Salvar ou Atualizar os dados");
        btnSalvarProxy.setBackground(new Color(51, 153, 255)); // azul claro
        btnSalvarProxy.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(new Color(0, 90, 170), 1, true),
            BorderFactory.createEmptyBorder(5, 10, 5, 10)
        ));
        
        // Radio buttons para tipo de proxy
        rdbtnDesabilitar = new javax.swing.JRadioButton("Desabilitar Proxy/SOCKS5");
        rdbtnProxy = new javax.swing.JRadioButton("Proxy");
        rdbtnSocks = new javax.swing.JRadioButton("SOCKS5");
        rdbtnDesabilitar.setBackground(BACKGROUND_COLOR);
        rdbtnProxy.setBackground(BACKGROUND_COLOR);
        rdbtnSocks.setBackground(BACKGROUND_COLOR);
        rdbtnDesabilitar.setForeground(LABEL_COLOR);
        rdbtnProxy.setForeground(LABEL_COLOR);
        rdbtnSocks.setForeground(LABEL_COLOR);
        groupTipoProxy = new javax.swing.ButtonGroup();
        groupTipoProxy.add(rdbtnDesabilitar);
        groupTipoProxy.add(rdbtnProxy);
        groupTipoProxy.add(rdbtnSocks);

        // Load values from props
        String tipoProxy = props.getProperty("user.proxy.type", "none");
        if ("socks".equals(tipoProxy)) {
            txtHost.setText(props.getProperty("user.proxy.host", ""));
            txtPort.setText(props.getProperty("user.proxy.port", ""));
        } else if ("http".equals(tipoProxy)) {
            txtHost.setText(props.getProperty("user.proxy.host", ""));
            txtPort.setText(props.getProperty("user.proxy.port", ""));
        } else {
            txtHost.setText("");
            txtPort.setText("");
        }
        txtUsuario.setText(props.getProperty("user.proxy.user", ""));
        // Only a value that is present is Base64-decoded into UTF-8 text; a missing key leaves
        // senha null when it is passed to setText.
        String senha = props.getProperty("user.proxy.password");
        if (senha != null) {
            byte[] varBytes = Base64Utils.base64Decode(senha);
            senha = new String(varBytes, StandardCharsets.UTF_8);
        }
        pwdSenha.setText(senha);

        // Mouse listener for cursor change
        btnSalvarProxy.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
            }

            @Override
            public void mouseExited(java.awt.event.MouseEvent evt) {
                setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
            }
        });

        // Atualiza o estado dos campos ao selecionar radio
        rdbtnDesabilitar.addActionListener(e -> updateFieldsEnabled());
        rdbtnProxy.addActionListener(e -> updateFieldsEnabled());
        rdbtnSocks.addActionListener(e -> updateFieldsEnabled());

        btnSalvarProxy.addActionListener(e -> {
            try {
                // Desabilitar clears every related key, so a later load finds type none and
                // nothing else, and the fields come up empty.
                if (rdbtnDesabilitar.isSelected()) {
                    props.setProperty("user.proxy.type", "none");
                    props.remove("user.proxy.host");
                    props.remove("user.proxy.port");
                    props.remove("user.proxy.user");
                    props.remove("user.proxy.password");
                } else {
                    String host = txtHost.getText().trim();
                    String port = txtPort.getText().trim();
                    // Only emptiness after trimming is checked. For example, host "  " and port
                    // "8080" show the warning, and the early return leaves props unchanged and
                    // saves nothing.
                    if (host.isEmpty() || port.isEmpty()) {
                        SignerDialog.showMessageDialog(this, "Os campos Host e Porta são obrigatórios para Proxy ou SOCKS5.", "Atenção", JOptionPane.WARNING_MESSAGE);
                        return;
                    }
                    // The type is written only for these two radios; host and port are then stored
                    // trimmed.
                    if (rdbtnProxy.isSelected()) {
                        props.setProperty("user.proxy.type", "http");
                    } else if (rdbtnSocks.isSelected()) {
                        props.setProperty("user.proxy.type", "socks");
                    }
                    props.setProperty("user.proxy.host", host);
                    props.setProperty("user.proxy.port", port);
                    // The user name is stored as typed, without trimming, and an empty name is
                    // still written as an empty value, unlike the password.
                    props.setProperty("user.proxy.user", txtUsuario.getText());
                    // The char array from getPassword becomes a String. An empty password removes
                    // the key rather than storing an empty encoding, so on reload the field shows
                    // empty again.
                    String senha1 = new String(pwdSenha.getPassword());
                    if (!senha1.isEmpty()) {
                        props.setProperty("user.proxy.password", Base64Utils.base64Encode(senha1.getBytes(StandardCharsets.UTF_8)));
                    } else {
                        props.remove("user.proxy.password");
                    }
                }
                // props has already been changed in memory by this point. If saveProps throws,
                // those changes stay in the shared object and the catch reports the error.
                ConfigProperties.saveProps(props);
                SignerDialog.showMessageDialog(this, "Configurações salvas com sucesso!\nÉ necessário reiniciar o Assinador para aplicar as mudanças.", "Sucesso", JOptionPane.INFORMATION_MESSAGE);
            } catch (Exception ex1) {
                showErrorDialogAndLog("Erro ao salvar configurações de proxy/socks:", ex1);
            }
        });

        setBackground(BACKGROUND_COLOR);

        // Layout configuration
        try {
            // Layout building sits in a try block, so an exception is logged and shown in a dialog
            // instead of escaping the constructor.
            GroupLayout layout = new GroupLayout(this);
            // Automatic gaps handle the spacing, so the only explicit spacing is the 10-pixel gap
            // above the button.
            layout.setAutoCreateGaps(true);
            layout.setAutoCreateContainerGaps(true);

            // Three horizontal bands share one leading edge: the radios side by side, a
            // right-aligned label column beside a field column, and the button centered between
            // two zero-minimum gaps that stretch equally.
            layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(rdbtnDesabilitar)
                        .addComponent(rdbtnProxy)
                        .addComponent(rdbtnSocks)
                    )
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                            .addComponent(lblHost)
                            .addComponent(lblPort)
                            .addComponent(lblUsuario)
                            .addComponent(lblSenha))
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(txtHost)
                            .addComponent(txtPort)
                            .addComponent(txtUsuario)
                            .addComponent(pwdSenha))
                    )
                    .addGroup(layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(btnSalvarProxy)
                        .addGap(0, 0, Short.MAX_VALUE)
                    )
            );

            // Rows stack top to bottom in the same order as the horizontal bands, each
            // baseline-aligned so every label lines up with its field.
            layout.setVerticalGroup(
                layout.createSequentialGroup()
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(rdbtnDesabilitar)
                        .addComponent(rdbtnProxy)
                        .addComponent(rdbtnSocks)
                    )
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(lblHost)
                        .addComponent(txtHost)
                    )
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(lblPort)
                        .addComponent(txtPort)
                    )
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(lblUsuario)
                        .addComponent(txtUsuario)
                    )
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(lblSenha)
                        .addComponent(pwdSenha)
                    )
                    .addGap(10)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(btnSalvarProxy)
                    )
            );

            setLayout(layout);
            // No radio is selected yet at this point, so this call leaves every input enabled. The
            // constructor calls it again after choosing the saved radio.
            updateFieldsEnabled();
        } catch (Exception e) {
            logger.error("Erro ao configurar layout do painel de proxy/socks", e);
            SignerDialog.showMessageDialog(this, "Erro ao configurar layout do painel de proxy/socks:\n" + e.getMessage(), "Erro", JOptionPane.ERROR_MESSAGE);
        }
    }

    // Atualiza o estado dos campos conforme o radio selecionado

    private void updateFieldsEnabled() {
        // Labels are disabled together with their fields, so the whole form looks inactive under
        // Desabilitar. The button stays enabled in every state, so choosing Desabilitar can still
        // be saved.
        boolean enabled = !rdbtnDesabilitar.isSelected();
        txtHost.setEnabled(enabled);
        txtPort.setEnabled(enabled);
        txtUsuario.setEnabled(enabled);
        pwdSenha.setEnabled(enabled);
        lblHost.setEnabled(enabled);
        lblPort.setEnabled(enabled);
        lblUsuario.setEnabled(enabled);
        lblSenha.setEnabled(enabled);
        btnSalvarProxy.setEnabled(true); // O botão sempre está habilitado
    }

    /**
     * Shows an error dialog and logs the error.
     *
     * @param message The error message to display.
     * @param e The exception that caused the error.
     */
    private void showErrorDialogAndLog(String message, Exception e) {
        logger.error(message, e);
        // With a null exception only the message is shown; otherwise the exception's getMessage
        // text follows on a new line.
        SignerDialog.showMessageDialog(this, message + (e != null ? "\n" + e.getMessage() : ""), "Erro", JOptionPane.ERROR_MESSAGE);
    }
}
