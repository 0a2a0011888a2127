/*
 * Swing tab that collects an API consumer key and secret, tests them by requesting an access
 * token, and records the outcome for the rest of the application. The key lives in the shared
 * Properties object and is saved with it, while the secret is kept through ConfiguracoesVolateis
 * and is never put into props by this class. Pressing Salvar checks both fields, stores them, then
 * calls testarObtencaoTokenAndClose, which fetches a token through obterToken. On success it saves
 * props, reloads configuration and closes the parent dialog; on failure it clears the secret and
 * saves the disabled flag. Every outcome, and closing the dialog with the window button, sets the
 * chosen timestamp method in ConfiguracoesVolateis, and isValidatedSuccessfully reports the result
 * to the caller.
 */
package org.galdanor.signer.serpro.desktop.ui.configuration.tabs;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.Properties;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;

import org.galdanor.signer.serpro.desktop.ReadConfig;
import org.galdanor.signer.serpro.desktop.ui.MetodoCarimboAPI;
import org.galdanor.signer.serpro.desktop.ui.commons.SignerDialog;
import org.galdanor.signer.serpro.desktop.ui.configuration.ConfigProperties;
import org.galdanor.signer.serpro.desktop.utils.ConfiguracoesVolateis;
import org.galdanor.signer.serpro.desktop.utils.TimeStampRequestUtil;
import org.galdanor.signer.timestamp.utils.TimeStampConfigUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeStampConfigPanel extends JPanel {

    private static final long serialVersionUID = 1L;
    private static final Logger logger = LoggerFactory.getLogger(TimeStampConfigPanel.class);

    private static final String FONT_UBUNTU = "Ubuntu";
    private static final Color BACKGROUND_COLOR = new Color(173, 216, 230);
    private static final Color LABEL_COLOR = new Color(0, 0, 51);

    private final JDialog parentDialog;
    /**
     * False until a token request succeeds; every failure path and a window-close request set it
     * back to false.
     */
    private boolean validatedSuccessfully = false;
    /**
     * Shared with the caller; holds the consumer key and the API usage flag and is written to disk
     * by ConfigProperties.saveProps.
     */
    private final Properties props;

    private JPasswordField txtConsumerKey;
    private JPasswordField txtConsumerSecret;

    /**
     * Components are built and prefilled before the listener is attached, so the fields already
     * show any stored key and secret when the tab first appears.
     */
    public TimeStampConfigPanel(JDialog parentDialog, Properties props) {
        this.parentDialog = parentDialog;
        this.props = props;
        initializeComponents();
        setupParentDialogListener();
    }

    public boolean isValidatedSuccessfully() {
        return validatedSuccessfully;
    }

    /**
     * windowClosing fires only when the user asks to close the window, not on dispose, so the
     * dispose done after a successful validation keeps the API selection while the X button resets
     * it.
     */
    private void setupParentDialogListener() {
        // A null parent is accepted; then nothing resets the selection on close and no dialog is
        // disposed after success.
        if (parentDialog != null) {
            parentDialog.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    validatedSuccessfully = false;
                    ConfiguracoesVolateis.setMetodoCarimboSelecionado(MetodoCarimboAPI.NENHUM_SELECIONADO);
                    logger.info("TimeStampConfigPanel dialog closed by user (X). API selection reset.");
                }
            });
        }
    }

    public void addToTabbedPane(JTabbedPane tabbedPane) {
        tabbedPane.addTab("Carimbo do Tempo", null, this, "Configurar credenciais da API de Carimbo do Tempo");
    }

    /**
     * Returns an empty string rather than null when the key is absent, so the text field and the
     * token request never receive null.
     */
    public String getConsumerKey() {
        String key = props.getProperty("user.timestamp.api.consumerKey");
        return key != null ? key : "";
    }

    /**
     * Only updates the Properties object; the value reaches disk when testarObtencaoTokenAndClose
     * calls saveProps.
     */
    public void setConsumerKey(String key) {
        props.setProperty("user.timestamp.api.consumerKey", key);
    }

    public void setConsumerSecret(String secret) {
        ConfiguracoesVolateis.setConsumerSecret(secret);
    }

    public String getConsumerSecret() {
        String secret = ConfiguracoesVolateis.getConsumerSecret();
        return secret != null ? secret : "";
    }

    /**
     * Resolves the token endpoint in two steps: the api_auth_url system property, or a built-in
     * default, comes first, then any non-empty URL from TimeStampConfigUtil replaces it. Any
     * Throwable from that lookup, Errors included, is swallowed so the earlier value stays. The
     * credentials are read through getConsumerKey and getConsumerSecret, so the setters must run
     * first, and only the first element of the returned array is used as the token.
     */
    public String obterToken() {
        String endpoint = System.getProperty("api_auth_url", "https://gateway.apiserpro.serpro.gov.br/token");
        try {
            String urlUtil = TimeStampConfigUtil.getInstance().getApiAuthUrl();
            if (urlUtil != null && !urlUtil.isEmpty()) {
                endpoint = urlUtil;
            }
        } catch (Throwable e) {
            // keeps the default endpoint when the timestamp configuration is unavailable
        }
        TimeStampRequestUtil ts = new TimeStampRequestUtil();
        String[] dados = ts.requestToken(endpoint, getConsumerKey(), getConsumerSecret(), false);
        return dados[0];
    }

    /**
     * Stored as the text "true" or "false".
     */
    private void setPropertyUsageOfSerproAPI(boolean useSerproAPI) {
        props.setProperty("user.api.serpro", String.valueOf(useSerproAPI));
    }

    private void initializeComponents() {
        JLabel lblConsumerKey = new JLabel("Consumer Key:");
        lblConsumerKey.setForeground(LABEL_COLOR);
        // The key also uses a password field, so neither credential is displayed in clear text.
        txtConsumerKey = new JPasswordField();
        txtConsumerKey.setColumns(30);

        JLabel lblConsumerSecret = new JLabel("Consumer Secret:");
        lblConsumerSecret.setForeground(LABEL_COLOR);
        txtConsumerSecret = new JPasswordField();
        txtConsumerSecret.setColumns(30);

        JButton btnSalvar = new JButton("Salvar");
        btnSalvar.setFont(new Font(FONT_UBUNTU, Font.BOLD, 15));
        btnSalvar.setBackground(new Color(51, 153, 255));

        // Prefill from the stored values; both getters return empty strings when nothing is set.
        String consumerKey = getConsumerKey();
        String consumerSecret = getConsumerSecret();
        txtConsumerKey.setText(consumerKey);
        txtConsumerSecret.setText(consumerSecret);

        btnSalvar.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // getPassword returns a char array; it becomes a String because the setters
                    // and Properties take strings.
                    String key = new String(txtConsumerKey.getPassword());
                    String secret = new String(txtConsumerSecret.getPassword());

                    // An empty field in either box sets the API flag in props to false without
                    // saving it, clears the method selection and leaves the dialog open for
                    // correction.
                    if (key.isEmpty() || secret.isEmpty()) {
                        setPropertyUsageOfSerproAPI(false);
                        validatedSuccessfully = false;
                        ConfiguracoesVolateis.setMetodoCarimboSelecionado(MetodoCarimboAPI.NENHUM_SELECIONADO);
                        SignerDialog.showMessageDialog(parentDialog, "Preencha ambos os campos.", "Aviso", JOptionPane.WARNING_MESSAGE);
                        return;
                    }

                    // Both values must be stored before the test, since obterToken reads them back
                    // through the getters rather than from the fields.
                    setConsumerSecret(secret);
                    setConsumerKey(key);

                    testarObtencaoTokenAndClose();

                } catch (Exception ex) {
                    // Any exception escaping the steps above is treated like a failed validation:
                    // flag cleared, method reset, message shown, dialog left open.
                    validatedSuccessfully = false;
                    ConfiguracoesVolateis.setMetodoCarimboSelecionado(MetodoCarimboAPI.NENHUM_SELECIONADO);
                    logger.error("Erro ao salvar credenciais de carimbo de tempo: {}", ex.getMessage());
                    SignerDialog.showMessageDialog(parentDialog,
                            "Erro ao salvar credenciais: " + ex.getMessage(),
                            "Erro", JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        setBackground(BACKGROUND_COLOR);
        // GroupLayout with automatic gaps between components and around the container edges.
        GroupLayout layout = new GroupLayout(this);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);

        // Horizontal: a label column and a field column 18 pixels apart, fields fixed at 300
        // pixels, and the 172-pixel button below aligned to the left edge; the trailing container
        // gap absorbs extra width.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(layout.createSequentialGroup()
                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addComponent(lblConsumerKey)
                                                        .addComponent(lblConsumerSecret))
                                                .addGap(18)
                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addComponent(txtConsumerKey, GroupLayout.PREFERRED_SIZE, 300, GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(txtConsumerSecret, GroupLayout.PREFERRED_SIZE, 300, GroupLayout.PREFERRED_SIZE)))
                                        .addComponent(btnSalvar, GroupLayout.PREFERRED_SIZE, 172, GroupLayout.PREFERRED_SIZE))
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        )
        );

        // Vertical: each label shares a baseline with its field, the rows and the 41-pixel button
        // are separated by 18-pixel gaps, and the final gap takes any remaining height.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addGap(18)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(lblConsumerKey)
                                        .addComponent(txtConsumerKey, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addGap(18)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(lblConsumerSecret)
                                        .addComponent(txtConsumerSecret, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addGap(18)
                                .addComponent(btnSalvar, GroupLayout.PREFERRED_SIZE, 41, GroupLayout.PREFERRED_SIZE)
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)

                        )
        );

        setLayout(layout);
    }

    /**
     * A token request that throws is logged and falls through with a null token, so the else
     * branch below also runs for it.
     */
    private void testarObtencaoTokenAndClose() {
        String accessToken = null;
        try {
            accessToken = obterToken();
        } catch (Exception e) {
            // Clearing the secret both in ConfiguracoesVolateis and in the field makes the user
            // type it again before the next attempt.
            ConfiguracoesVolateis.setMetodoCarimboSelecionado(MetodoCarimboAPI.NENHUM_SELECIONADO);
            logger.error("Erro ao obter token de acesso: {}", e.getMessage());
            setConsumerSecret("");
            txtConsumerSecret.setText("");
            validatedSuccessfully = false;
        }

        // Only a non-null, non-empty token counts as success.
        if (accessToken != null && !accessToken.isEmpty()) {
            // The flag is set before saveProps so the written file includes it, and
            // ReadConfig.doConfig runs only when that save did not throw.
            setPropertyUsageOfSerproAPI(true);
            try {
                ConfigProperties.saveProps(props);
                ReadConfig.doConfig();
            } catch (IOException ex) {
                // The error is only reported; execution continues, so the panel is still marked
                // validated, the API method is selected and the dialog closes even when saving
                // failed.
                logger.error("Erro ao salvar propriedades após validação: {}", ex.getMessage());
                SignerDialog.showMessageDialog(parentDialog,
                        "Erro ao salvar configurações: " + ex.getMessage(),
                        "Erro de Gravação", JOptionPane.ERROR_MESSAGE);
            }
            validatedSuccessfully = true;
            ConfiguracoesVolateis.setMetodoCarimboSelecionado(MetodoCarimboAPI.API_SERPRO);
            SignerDialog.showMessageDialog(parentDialog,
                    "Credenciais validadas com sucesso!", "Login da API",
                    JOptionPane.INFORMATION_MESSAGE);
            logger.debug("Token de acesso obtido com sucesso no teste.");

            // dispose does not trigger the windowClosing listener, so the selection made above
            // stands.
            if (parentDialog != null) {
                parentDialog.dispose();
            }
        } else {
            // The secret is wiped, the method reset and the API flag saved as false, so a
            // previously enabled setting does not survive a failed test.
            setConsumerSecret("");
            txtConsumerSecret.setText("");
            ConfiguracoesVolateis.setMetodoCarimboSelecionado(MetodoCarimboAPI.NENHUM_SELECIONADO);
            setPropertyUsageOfSerproAPI(false);
            try {
                ConfigProperties.saveProps(props);
            } catch (IOException ex) {
                logger.error("Erro ao salvar propriedades após falha na validação: {}", ex.getMessage());
                SignerDialog.showMessageDialog(parentDialog,
                        "Erro ao salvar configurações (após falha na validação): " + ex.getMessage(),
                        "Erro de Gravação", JOptionPane.ERROR_MESSAGE);
            }
            validatedSuccessfully = false;
            SignerDialog.showMessageDialog(parentDialog,
                    "Não foi possível validar as credenciais.<BR>Verifique os dados informados e a conexão de rede.", "Falha no login da API",
                    JOptionPane.WARNING_MESSAGE);
            logger.warn("Não foi possível obter o token de acesso no teste. Resposta foi nula ou vazia, ou API retornou erro.");
        }
    }
}
