/*
 * Shows a fixed-size, always-on-top notice that the running signer is older than the current
 * release, built entirely in the constructor from the two version strings it receives. The image
 * and the link label both pass the same download address to NetUtil.openLink. The close button,
 * the Esc key and the opt-out button all end in dispose. The opt-out button writes the current day
 * into the user's properties file under user.new.version.noshow and mirrors it into the
 * SerproSignerConfigurations singleton. Every label, button and the layout depend on the image
 * resource being read; if that read fails, the dialog keeps only its title, size and Esc binding.
 */
package org.galdanor.signer.serpro.desktop;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import org.galdanor.signer.serpro.desktop.utils.NetUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewVersion extends JDialog {

    private static final long serialVersionUID = 1L;
    /**
     * logging instance
     */
    private static final Logger logger = LoggerFactory.getLogger(NewVersion.class);

    /**
     * Both arguments are concatenated as-is into HTML label text, so a null argument shows as the
     * word null. The constructor does not make the dialog visible; the caller must call
     * setVisible.
     */
    public NewVersion(String newVersion, String oldVersion) {

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Assinador Orbis Desatualizado");
        setSize(501, 504);
        // Called after setSize so the centering uses the final 501 by 504 size; passing null
        // centers the dialog on the screen.
        setLocationRelativeTo(null);
        setResizable(false);

        setAlwaysOnTop(true);

        JPanel pane = (JPanel) getContentPane();

        // UIManager keys are application-wide defaults, so these also apply to option panes and
        // panels created after this point elsewhere in the program, not just to this dialog.
        UIManager.put("OptionPane.background", Color.WHITE);
        UIManager.put("Panel.background", Color.WHITE);

        setBackground(Color.WHITE);
        pane.setBackground(Color.WHITE);

        // The <br> puts the new version number on its own line below the sentence.
        JLabel title = new JLabel("<html><span style='font-size:14px; font-weight:bold;'>A versão atual do Assinador Orbis é a <br> " + newVersion + "</span></html>");
        title.setHorizontalAlignment(SwingConstants.CENTER);

        try {

            BufferedImage imgLogoSigner = null;
            // Loaded through the class loader, so the path has no leading slash. The close button
            // icon further down goes through getClass().getResource instead, which needs the
            // leading slash to resolve from the classpath root.
            InputStream path = this.getClass().getClassLoader().getResourceAsStream("images/newVersion.png");
            imgLogoSigner = ImageIO.read(path);
            ImageIcon icon = new ImageIcon(imgLogoSigner);

            JLabel lblImg = new JLabel(icon);
            lblImg.setHorizontalAlignment(SwingConstants.CENTER);

            // Linker to download new version
            lblImg.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent e) {
                    // The cursor is switched on enter and restored on exit so the image behaves
                    // like a link; the link text and both buttons repeat the same pattern.
                    lblImg.setCursor(new Cursor(Cursor.HAND_CURSOR));
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    lblImg.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                }

                @Override
                public void mouseClicked(MouseEvent e) {
                    // Same address as the link label below; both copies must be changed together.
                    NetUtil.openLink("http://www.orbis.example/assinador-digital");
                }
            });

            JLabel txtpnVocTemXx = new JLabel();
            txtpnVocTemXx.setText("<html><span style='font-size:12px; color:red;'>Está usando a versão: " + oldVersion + " que pode estar sujeita a erros já corrigidos!</span></html>");

            JLabel txtpnParaSaberComo = new JLabel();
            txtpnParaSaberComo.setText("<html><span style='font-size:11px;'>Para baixar a nova versão clique no link abaixo:</span></html>");

            JLabel txtpnLink = new JLabel();
            txtpnLink.setText("<html><span style='font-size:11px; color:blue;'>http://www.orbis.example/assinador-digital</span></html>");
            txtpnLink.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent e) {
                    txtpnLink.setCursor(new Cursor(Cursor.HAND_CURSOR));
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    txtpnLink.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                }

                @Override
                public void mouseClicked(MouseEvent e) {
                    NetUtil.openLink("http://www.orbis.example/assinador-digital");
                }
            });

            // Icon-only button: the border, the content fill and the opacity are all turned off so
            // that only the image is drawn.
            JButton btnFechar = new JButton();
            btnFechar.setIcon(new ImageIcon(getClass().getResource("/images/btnFechar.png")));
            btnFechar.setToolTipText("Clique para fechar essa janela");
            btnFechar.setBorderPainted(false);
            btnFechar.setContentAreaFilled(false);
            btnFechar.setOpaque(false);
            btnFechar.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent e) {
                    btnFechar.setCursor(new Cursor(Cursor.HAND_CURSOR));
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    btnFechar.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                }

                @Override
                public void mouseClicked(MouseEvent e) {
                    // Closing is wired to a mouse listener rather than an ActionListener, so the
                    // button reacts to mouse clicks but not to keyboard activation.
                    dispose();
                }
            });

            JButton btnNoMostrarEssa = new JButton("Não mostrar essa tela novamente (por 30 dias)");
            btnNoMostrarEssa.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent e) {
                    btnNoMostrarEssa.setCursor(new Cursor(Cursor.HAND_CURSOR));
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    btnNoMostrarEssa.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                }

                @Override
                public void mouseClicked(MouseEvent e) {
                    try {
                        SerproSignerConfigurations configSigner = SerproSignerConfigurations.getInstance();

                        // The day is formatted as day-month-year text and written in that form. It
                        // is then parsed back further down, so the in-memory value is midnight of
                        // today in the default time zone rather than the exact current instant.
                        String dataFormatada = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
                        Properties props = new Properties();
                        File arqConf = new File(SerproSignerConfigurations.getFullPathFolderAssinador().toString()); //arquivo de propriedades com as configurações do usuário
                        // The existing entries are loaded first because store rewrites the whole
                        // file; this keeps the user's other settings and only adds or replaces the
                        // no-show key. A missing or unreadable file raises IOException here, so
                        // nothing is written and the in-memory configuration stays unchanged.
                        FileInputStream is = new FileInputStream(arqConf);
                        props.load(is);
                        props.setProperty("user.new.version.noshow", dataFormatada);
                        FileOutputStream fos = new FileOutputStream(arqConf);
                        props.store(fos, "Configurações do usuário");
                        fos.close();
                        // Runs only after the file has been stored, so the in-memory value changes
                        // only when the write succeeded.
                        configSigner.setVersionOldNoShow(new SimpleDateFormat("dd-MM-yyyy").parse(dataFormatada));
                    } catch (IOException e1) {
                        logger.error("Erro de leitura ou escrita no arquivos de configurações: \n" + e1.getMessage());
                    } catch (ParseException e1) {
                        logger.error("Erro de parser \n" + e1.getMessage());
                    }
                    // This call sits outside the try, so the dialog closes even when saving the
                    // preference failed; the failure is only logged.
                    dispose();
                }
            });

            // Layout painel
            GroupLayout groupLayout = new GroupLayout(getContentPane());
            // The title starts after the default container gap at a width of 468. The link starts
            // at an offset of 58 with a width of 342, and the two text lines start at 48. The
            // image and the button row start at 33, and the image is 419 wide. The gap between the
            // opt-out button and the close button stretches, which keeps the close button 26 from
            // the right edge.
            groupLayout.setHorizontalGroup(
                    groupLayout.createParallelGroup(Alignment.LEADING)
                            .addGroup(groupLayout.createSequentialGroup()
                                    .addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
                                            .addGroup(groupLayout.createSequentialGroup()
                                                    .addContainerGap()
                                                    .addComponent(title, GroupLayout.PREFERRED_SIZE, 468, GroupLayout.PREFERRED_SIZE))
                                            .addGroup(groupLayout.createSequentialGroup()
                                                    .addGap(58)
                                                    .addComponent(txtpnLink, GroupLayout.PREFERRED_SIZE, 342, GroupLayout.PREFERRED_SIZE))
                                            .addGroup(groupLayout.createSequentialGroup()
                                                    .addGap(48)
                                                    .addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
                                                            .addComponent(txtpnVocTemXx, GroupLayout.PREFERRED_SIZE, 382, GroupLayout.PREFERRED_SIZE)
                                                            .addComponent(txtpnParaSaberComo, GroupLayout.PREFERRED_SIZE, 299, GroupLayout.PREFERRED_SIZE))))
                                    .addContainerGap(17, Short.MAX_VALUE))
                            .addGroup(groupLayout.createSequentialGroup()
                                    .addGap(33)
                                    .addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
                                            .addGroup(groupLayout.createSequentialGroup()
                                                    .addComponent(lblImg, GroupLayout.PREFERRED_SIZE, 419, GroupLayout.PREFERRED_SIZE)
                                                    .addContainerGap())
                                            .addGroup(groupLayout.createSequentialGroup()
                                                    .addComponent(btnNoMostrarEssa)
                                                    .addPreferredGap(ComponentPlacement.RELATED, 44, Short.MAX_VALUE)
                                                    .addComponent(btnFechar)
                                                    .addGap(26)))));
            // Everything is stacked in one column: 30 above a title fixed at 54 high, then the
            // image at its natural height, then the three text labels separated by gaps of 18.
            // After 42 more comes a row where both buttons align on their bottom edges and the
            // opt-out button is fixed at 47 high.
            groupLayout.setVerticalGroup(
                    groupLayout.createParallelGroup(Alignment.LEADING)
                            .addGroup(groupLayout.createSequentialGroup()
                                    .addGap(30)
                                    .addComponent(title, GroupLayout.PREFERRED_SIZE, 54, GroupLayout.PREFERRED_SIZE)
                                    .addPreferredGap(ComponentPlacement.RELATED)
                                    .addComponent(lblImg)
                                    .addGap(18)
                                    .addComponent(txtpnVocTemXx, GroupLayout.PREFERRED_SIZE, 63, GroupLayout.PREFERRED_SIZE)
                                    .addGap(18)
                                    .addComponent(txtpnParaSaberComo)
                                    .addGap(18)
                                    .addComponent(txtpnLink)
                                    .addGap(42)
                                    .addGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
                                            .addComponent(btnFechar)
                                            .addComponent(btnNoMostrarEssa, GroupLayout.PREFERRED_SIZE, 47, GroupLayout.PREFERRED_SIZE))
                                    .addContainerGap()));
            // The GroupLayout was created for getContentPane(), so it has to be installed on that
            // same container.
            getContentPane().setLayout(groupLayout);

        } catch (IOException e) {
            // image could not be read: the dialog stays without its content
        }

        // Close the dialog when Esc is pressed
        AbstractAction escapeAction = new AbstractAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        };
        // WHEN_IN_FOCUSED_WINDOW makes Esc work no matter which component inside the dialog has
        // focus. The ESCAPE_KEY name in the input map must match the name registered in the action
        // map.
        getRootPane()
                .getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ESCAPE, 0), "ESCAPE_KEY");
        getRootPane().getActionMap().put("ESCAPE_KEY", escapeAction);
    }
}
