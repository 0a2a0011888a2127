/*
 * Asks the user whether a requesting site may use the signer's certificate and hands the chosen
 * DialogResult back to a waiting background thread. showAndWait builds the modal dialog on the
 * Event Dispatch Thread with invokeLater, then blocks its caller on a one-count CountDownLatch.
 * Each of the three buttons stores its result and calls dispose, and the overridden dispose
 * releases the latch. The caller therefore wakes only after a choice or a failure while showing
 * the dialog. buildUI stacks the title, an optional insecure-connection warning, the site and
 * certificate rows, the consent text and the buttons in one vertical BoxLayout.
 */
package org.galdanor.signer.serpro.desktop.authorization;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.CountDownLatch;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Modal authorization dialog displayed to the user when a site requests access to the
 * signer's certificate.
 *
 * <p>Designed as short-flow consent semantics:</p>
 * <ul>
 *   <li>Permitir sempre</li>
 *   <li>Não permitir dessa vez</li>
 *   <li>Bloquear sempre</li>
 * </ul>
 *
 * <p>The dialog is modal so it blocks interaction with the other application windows.
 * It uses a {@link CountDownLatch} to block the calling background thread until the user
 * makes a choice.</p>
 */
public class AuthorizationDialog extends JDialog {

    private static final long serialVersionUID = 1L;
    private static final Logger logger = LoggerFactory.getLogger(AuthorizationDialog.class);

    /** User's decision from the dialog. */
    public enum DialogResult {
        PERMITIR_SEMPRE,
        NAO_PERMITIR_AGORA,
        BLOQUEAR_SEMPRE
    }

    private static final Color BG_COLOR = new Color(173, 216, 230); // light blue
    private static final Color LABEL_COLOR = new Color(0, 0, 51); // dark navy
    private static final Color WARNING_COLOR = new Color(180, 60, 0);    // orange-red

    /**
     * Returned when no button stored a choice, for example when setVisible throws after
     * construction. The close control cannot change it because closing is disabled.
     */
    private DialogResult result = DialogResult.NAO_PERMITIR_AGORA;
    /**
     * Counted down by dispose and awaited by the thread in showAndWait.
     */
    private final CountDownLatch latch;


    private AuthorizationDialog(Frame owner, String site, String command, String certName,
            boolean insecureConnection, CountDownLatch latch) {
        // No owner frame is passed; modal true makes setVisible block until the dialog is
        // disposed.
        super(owner, "Solicitação de Acesso — Assinador Serpro", true);
        this.latch = latch;
        buildUI(site, command, certName, insecureConnection);
    }

    private void buildUI(String site, String command, String certName,
            boolean insecureConnection) {

        // Ignoring the close control forces the user to pick one of the three buttons. These are
        // the only paths here that call dispose and release the waiting thread.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        // The extra 50 pixels of height make room for the warning panel added when
        // insecureConnection is true.
        setSize(680, insecureConnection ? 400 : 350);
        setResizable(false);
        setLocationRelativeTo(null);

        // --- Root panel ---
        JPanel root = new JPanel();
        root.setBackground(BG_COLOR);
        root.setLayout(new BoxLayout(root, BoxLayout.Y_AXIS));
        root.setBorder(new EmptyBorder(16, 20, 12, 20));

        // --- Title ---
        JLabel lblTitle = new JLabel("Um sistema está solicitando acesso ao Assinador");
        lblTitle.setFont(new Font("Dialog", Font.BOLD, 15));
        lblTitle.setForeground(LABEL_COLOR);
        lblTitle.setAlignmentX(LEFT_ALIGNMENT);
        root.add(lblTitle);

        root.add(Box.createVerticalStrut(12));

        // --- Insecure connection warning (optional) ---
        if (insecureConnection) {
            JPanel warningPanel = new JPanel(new BorderLayout(6, 0));
            warningPanel.setBackground(new Color(255, 243, 205));
            warningPanel.setBorder(new LineBorder(WARNING_COLOR, 1, true));
            warningPanel.setAlignmentX(LEFT_ALIGNMENT);
            // BoxLayout stretches children up to their maximum size, so capping the height at 52
            // keeps the warning panel from growing into spare vertical space.
            warningPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 52));

            JLabel lblWarnIcon = new JLabel("⚠");
            lblWarnIcon.setFont(new Font("Dialog", Font.BOLD, 20));
            lblWarnIcon.setForeground(WARNING_COLOR);
            lblWarnIcon.setBorder(new EmptyBorder(4, 8, 4, 0));

            JLabel lblWarnText = new JLabel("<html>Conexão não segura. A identidade deste site não pode ser verificada por certificado digital. Confirme que confia na aplicação antes de permitir.</html>");
            lblWarnText.setFont(new Font("Dialog", Font.PLAIN, 11));
            lblWarnText.setForeground(WARNING_COLOR);
            lblWarnText.setBorder(new EmptyBorder(4, 4, 4, 8));

            warningPanel.add(lblWarnIcon, BorderLayout.WEST);
            warningPanel.add(lblWarnText, BorderLayout.CENTER);

            root.add(warningPanel);
            root.add(Box.createVerticalStrut(10));
        }

        // --- Detail table ---
        JPanel infoPanel = new JPanel(new GridBagLayout());
        infoPanel.setBackground(BG_COLOR);
        infoPanel.setAlignmentX(LEFT_ALIGNMENT);

        GridBagConstraints gbcLabel = new GridBagConstraints();
        gbcLabel.gridx = 0;
        gbcLabel.anchor = GridBagConstraints.NORTHWEST;
        gbcLabel.insets = new Insets(2, 0, 2, 8);
        gbcLabel.fill = GridBagConstraints.NONE;
        gbcLabel.weightx = 0;

        GridBagConstraints gbcValue = new GridBagConstraints();
        gbcValue.gridx = 1;
        gbcValue.anchor = GridBagConstraints.NORTHWEST;
        gbcValue.insets = new Insets(2, 0, 2, 0);
        gbcValue.fill = GridBagConstraints.HORIZONTAL;
        gbcValue.weightx = 1;
        // REMAINDER makes each value the last cell of its row, so the next label starts a new row.
        // Only the value column has weight and absorbs extra width.
        gbcValue.gridwidth = GridBagConstraints.REMAINDER;

        addInfoRow(infoPanel, "Sistema:", site, gbcLabel, gbcValue);
        // A null certificate name shows a placeholder; a null site becomes an empty label inside
        // addInfoRow.
        addInfoRow(infoPanel, "Certificado:", certName != null ? certName : "(não identificado)",
                gbcLabel, gbcValue);

        root.add(infoPanel);

        root.add(Box.createVerticalStrut(10));

        // --- Consent message ---
        JLabel lblConsent = new JLabel("<html>" + getMensagemConsentimento(command) + "</html>");
        lblConsent.setFont(new Font("Dialog", Font.PLAIN, 14));
        lblConsent.setForeground(new Color(60, 60, 60));
        lblConsent.setAlignmentX(LEFT_ALIGNMENT);
        root.add(lblConsent);

        root.add(Box.createVerticalStrut(10));

        // --- Buttons ---
        JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        btnPanel.setBackground(BG_COLOR);
        btnPanel.setAlignmentX(LEFT_ALIGNMENT);

        JButton btnBloquear = new JButton("Bloquear sempre");
        btnBloquear.setFont(new Font("Dialog", Font.PLAIN, 12));
        btnBloquear.setForeground(WARNING_COLOR);

        JButton btnNegar = new JButton("Não permitir dessa vez");
        btnNegar.setFont(new Font("Dialog", Font.PLAIN, 12));

        JButton btnPermitir = new JButton("Permitir sempre");
        btnPermitir.setFont(new Font("Dialog", Font.BOLD, 12));

        btnPanel.add(btnBloquear);
        btnPanel.add(btnNegar);
        btnPanel.add(btnPermitir);

        root.add(btnPanel);

        root.add(Box.createVerticalStrut(10));

        JSeparator sepFooter = new JSeparator();
        sepFooter.setAlignmentX(LEFT_ALIGNMENT);
        sepFooter.setMaximumSize(new Dimension(Integer.MAX_VALUE, 1));
        root.add(sepFooter);

        root.add(Box.createVerticalStrut(6));

        JLabel lblFooter = new JLabel("As opções definidas aqui podem ser alteradas em Configurações → Permissões de Sistemas");
        lblFooter.setFont(new Font("Dialog", Font.ITALIC, 11));
        lblFooter.setForeground(new Color(80, 80, 80));
        lblFooter.setAlignmentX(LEFT_ALIGNMENT);
        root.add(lblFooter);
        
        // --- Actions ---
        btnPermitir.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                result = DialogResult.PERMITIR_SEMPRE;
                logger.info("[AUTH] Usuário permitiu sempre: site={} command={}", site, command);
                dispose();
            }
        });
        btnNegar.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                result = DialogResult.NAO_PERMITIR_AGORA;
                logger.info("[AUTH] Usuário não permitiu dessa vez: site={} command={}", site, command);
                dispose();
            }
        });
        btnBloquear.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                result = DialogResult.BLOQUEAR_SEMPRE;
                logger.info("[AUTH] Usuário bloqueou sempre: site={}", site);
                dispose();
            }
        });

        setContentPane(root);
    }

    /**
     * dispose may run more than once; after the first call the latch is already at zero and
     * further countDown calls do nothing.
     */
    @Override
    public void dispose() {
        super.dispose();
        if (latch != null) {
            latch.countDown();
        }
    }

    /** Returns the decision chosen by the user. */
    public DialogResult getResult() {
        return result;
    }

    /**
     * Displays the dialog on the Event Dispatch Thread and blocks the calling thread until the
     * user makes a choice.
     *
     * @param site              requesting site origin
     * @param command           requested command
     * @param certName          certificate name (may be null)
     * @param insecureConnection {@code true} to show the insecure connection warning
     * @return the dialog, or {@code null} if it could not be shown
     */
    public static AuthorizationDialog showAndWait(final String site, final String command,
            final String certName, final boolean insecureConnection) {
        // Must be called off the Event Dispatch Thread. Awaiting the latch there would block the
        // queue that has to run the Runnable showing the dialog, so the latch would never reach
        // zero.
        final CountDownLatch latch = new CountDownLatch(1);
        // The one-element array lets the Runnable hand the dialog it creates back to this method.
        final AuthorizationDialog[] ref = new AuthorizationDialog[1];

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    ref[0] = new AuthorizationDialog(null, site, command, certName,
                            insecureConnection, latch);
                    ref[0].setAlwaysOnTop(true);
                    // For a modal dialog setVisible returns only after dispose, which has already
                    // counted down the latch.
                    ref[0].setVisible(true); // blocks until the dialog is disposed
                } catch (Exception e) {
                    logger.error("[AUTH] Erro ao exibir diálogo de autorização: {}", e.getMessage());
                    latch.countDown();
                }
            }
        });

        try {
            // The countDown/await pair makes the Event Dispatch Thread's writes to ref[0] and
            // result visible to this thread.
            latch.await();
        } catch (InterruptedException e) {
            // The interrupt flag is restored and the method returns at once. It may return null if
            // the dialog was not yet created, while a created dialog may still be open.
            Thread.currentThread().interrupt();
            logger.warn("[AUTH] Thread interrompida aguardando resposta do diálogo");
        }

        // Callers must handle null; for a non-null dialog, getResult gives the choice.
        return ref[0];
    }

    /**
     * @param command internal command name
     * @return a consent message to show to the user
     */
    private String getMensagemConsentimento(String command) {
        return "Ao permitir, você autoriza o sistema requisitante a executar assinaturas com seu certificado digital.";
    }

    private void addInfoRow(JPanel panel, String label, String value, GridBagConstraints gbcLabel,
            GridBagConstraints gbcValue) {
        JLabel lbl = new JLabel(label);
        lbl.setFont(new Font("Dialog", Font.BOLD, 12));
        lbl.setForeground(LABEL_COLOR);
        // A null value is shown as an empty label.
        JLabel val = new JLabel(value != null ? value : "");
        val.setFont(new Font("Dialog", Font.PLAIN, 12));
        val.setForeground(LABEL_COLOR);
        panel.add(lbl, gbcLabel);
        panel.add(val, gbcValue);
    }
    
}
