/*
 * Modal chooser for a batch signing mode. It returns one of the PDF, ATTACHED, DETACHED, XML or
 * CANCEL codes and, when a fixed stamp is configured, also a chosen stamp position.
 * showSelectDialog seeds stampPosition from the configured default, then showDialog builds the
 * fixed-layout form and blocks until Confirm, Cancel or Escape disposes it. While the dialog is
 * open, the radio listeners write selectedButton and the combo listener writes stampPosition.
 * alowRV decides whether the PDF and XML choices are enabled. A malformed stamp option clears the
 * fixed configuration instead of producing a combo.
 */
package org.galdanor.signer.serpro.desktop.ui.commons;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchSelection extends JDialog {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = LoggerFactory.getLogger(BatchSelection.class);

    /**
     * Codes that showSelectDialog returns. CANCEL also comes back when PDF is unavailable and no
     * other mode was picked.
     */
    public static final int CANCEL = -1;

    public static final int PDF = 1;

    public static final int ATTACHED = 2;

    public static final int DETACHED = 3;

    public static final int XML = 4;
    
    
    /**
     * Read by showDialog to enable or disable the PDF and XML choices; the constructor sets it.
     */
    private boolean alowRV = true;

    /**
     * Starts as PDF. showDialog sets it to CANCEL when alowRV is false and the PDF option is
     * disabled, so confirming with no choice returns CANCEL.
     */
    private int selectedButton = PDF;

    /**
     * Raw "name|x|y" entries behind the combo box, in combo order. Entry 0 is the default position
     * and entry 1 is automatic (-1, -1).
     */
    private String[] options = new String[0];

    /**
     * Stays {-1, -1} when no fixed stamp applies. The combo listener writes into this same array,
     * so getStampPosition shows the final choice after showSelectDialog returns.
     */
    private int[] stampPosition = new int[]{-1, -1};

    public BatchSelection(boolean parmIsRV) {
    	setAlowRV(parmIsRV);
    	setAlowRV(parmIsRV);
    }

    /**
     * Returns the live array itself; read it after showSelectDialog has returned.
     */
    public int[] getStampPosition() {
        return stampPosition;
    }

    /**
     * Copying the two configured values gives this dialog its own array for the combo listener to
     * overwrite. Call this before getStampPosition, because the position is only seeded and chosen
     * here.
     */
    public int showSelectDialog() {
        if (SerproSignerConfigurations.getInstance().isFixedStamp()) {
            int[] pos = SerproSignerConfigurations.getInstance().getStampPosition();
            this.stampPosition = new int[]{pos[0], pos[1]};
        }
        showDialog("Assinatura em Lote", "", 0, 0);
        return selectedButton;
    }

    /**
     * Requires exactly three "|"-separated parts, a non-blank name, and an integer X and Y after
     * trimming. Otherwise it throws IllegalArgumentException, or NumberFormatException from
     * parseInt. It returns the parts untrimmed. Example: "Topo|10|20" gives {"Topo","10","20"},
     * while "Topo|10" throws.
     */
    private String[] parseStampOption(String option) {
        String[] values = option.split("\\|");
        if (values.length != 3) {
            throw new IllegalArgumentException("Formato inválido para posição de selo: " + option);
        }
        if (values[0].trim().isEmpty()) {
            throw new IllegalArgumentException("Posição de selo sem nome identificador: " + option);
        }
        // These calls only validate; the parsed values are discarded.
        Integer.parseInt(values[1].trim());
        Integer.parseInt(values[2].trim());
        return values;
    }

    /**
     * message, buttons and iconId are not read.
     */
    public void showDialog(String title, String message, int buttons, int iconId) {

        int width = 300;
        int height = 270;

        setSize(width, height);

        try {
                InputStream pathSerpro = getClass().getClassLoader().getResourceAsStream("images/tools/btnSign.png");
                this.setIconImage(ImageIO.read(pathSerpro));
        } catch (IOException e1) {
                e1.printStackTrace();
        } 

        // Clicking the title-bar close does nothing, so only Confirm, Cancel and Escape dispose
        // the dialog and end the blocking setVisible.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        setTitle(title);

        setLocationRelativeTo(null);
        setLayout(null);
        setResizable(false);
        setAlwaysOnTop(true);
        setModal(true);

        JPanel pane = (JPanel) getContentPane();

        setBackground(Color.WHITE);
        pane.setBackground(Color.WHITE);

        // An IOException while reading the logo only leaves the logo out; the dialog still opens.
        try {
                BufferedImage imgLogoSerpro = null;
                InputStream path = getClass().getClassLoader().getResourceAsStream("images/logo_serpro_min.png");
                imgLogoSerpro = ImageIO.read(path);
                ImageIcon icon = new ImageIcon(imgLogoSerpro);
                JLabel lblImg = new JLabel(icon);
                lblImg.setHorizontalAlignment(SwingConstants.CENTER);
                // Placed relative to the size set above: with 300 x 270, the logo sits at (205,
                // 200), in the lower right.
                lblImg.setBounds(getWidth() - 95, getHeight() - 70, 100, 35);
                pane.add(lblImg);
        } catch (IOException e1) {
        }

        ButtonGroup bgroup = new ButtonGroup();
        JRadioButton pdfOnly = new JRadioButton("Arquivos PDF");
        JRadioButton attached = new JRadioButton("Assinaturas com conteúdo anexado");
        JRadioButton deattached = new JRadioButton("Assinaturas desanexadas");
        JRadioButton rbXML = new JRadioButton("Assinaturas em XML");

        pdfOnly.setBounds(10, 20, 120, 30);
        attached.setBounds(10, 50, width - 20, 30);
        deattached.setBounds(10, 80, width - 20, 30);
        rbXML.setBounds(10, 110, width - 20, 30);
                
        pdfOnly.setBackground(Color.white);
        attached.setBackground(Color.white);
        deattached.setBackground(Color.white);
        rbXML.setBackground(Color.white);
        
        // Without alowRV, the PDF and XML choices are disabled and nothing is preselected.
        // selectedButton then starts as CANCEL until the user picks attached or detached.
        pdfOnly.setEnabled(isAlowRV());
        pdfOnly.setSelected(isAlowRV());
        selectedButton = isAlowRV() ? PDF : CANCEL;
        rbXML.setEnabled(isAlowRV());

        pdfOnly.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                selectedButton = PDF;
            }
        });
        attached.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                selectedButton = ATTACHED;
            }
        });
        deattached.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                selectedButton = DETACHED;
            }
        });
        rbXML.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                selectedButton = XML;
            }
        });
        // The group makes the four choices exclusive, and the listeners above record the last one
        // clicked.
        bgroup.add(pdfOnly);
        bgroup.add(attached);
        bgroup.add(deattached);
        bgroup.add(rbXML);

        JButton btConfirm = new JButton();
        btConfirm.setIcon(new ImageIcon(getClass().getResource("/images/btnConfirmar.png")));
        btConfirm.setToolTipText("Confirmar a operação Selecionada");
        btConfirm.setBounds(10, height - 110, 100, 35);
        btConfirm.setBorderPainted(false);
        btConfirm.setContentAreaFilled(false);
        btConfirm.setOpaque(false);

        // These listeners change the cursor of the whole dialog, not just of the button, while the
        // pointer is over the button.
        btConfirm.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent evt) {
                setCursor(new Cursor(Cursor.HAND_CURSOR));
            }

            @Override
            public void mouseExited(MouseEvent evt) {
                setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            }
        });

        // Closes without touching selectedButton, so the last recorded choice, or the initial PDF
        // or CANCEL, is returned.
        btConfirm.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                dispose();
            }
        });

        JButton btCancel = new JButton();
        btCancel.setIcon(new ImageIcon(getClass().getResource("/images/btnCancelar.png")));
        btCancel.setToolTipText("Cancelar a operação");
        btCancel.setBounds(180, height - 110, 100, 35);
        btCancel.setBorderPainted(false);
        btCancel.setContentAreaFilled(false);
        btCancel.setOpaque(false);

        btCancel.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseEntered(MouseEvent evt) {
                setCursor(new Cursor(Cursor.HAND_CURSOR));
            }

            @Override
            public void mouseExited(MouseEvent evt) {
                setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            }
        });

        // Cancel forces CANCEL whatever radio choice was made.
        btCancel.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                selectedButton = CANCEL;
                dispose();
            }
        });

        pane.add(pdfOnly);
        pane.add(attached);
        pane.add(deattached);
        pane.add(rbXML);

        // The stamp combo appears only when a fixed stamp is configured. Its entries are the
        // default position, then automatic (-1, -1), then the configured options. Example: default
        // (100, 200) and {"Topo|10|20"} give "Padrão (100, 200)", "Automático (-1, -1)" and "Topo
        // (10, 20)".
        if (SerproSignerConfigurations.getInstance().isFixedStamp()) {
            this.options = SerproSignerConfigurations.getInstance().getStampPositionOptions();
            String[] tmp = new String[this.options.length + 2];

            int[] defaultPos = SerproSignerConfigurations.getInstance().getStampPosition();
            tmp[0] = "Padrão|" + defaultPos[0] + "|" + defaultPos[1];
            tmp[1] = "Automático|-1|-1";
            for (int i = 0; i < this.options.length; i++) {
                tmp[i + 2] = this.options[i];
            }
            this.options = tmp;
            String[] splitedOptions = new String[this.options.length];
            // Every entry is checked before the combo is built. A single bad option clears the
            // fixed stamp configuration, resets stampPosition to automatic and skips the combo
            // entirely.
            try {
                for (int i = 0; i < this.options.length; i++) {
                    String[] values = parseStampOption(this.options[i]);
                    splitedOptions[i] = values[0] + " (" + values[1] + ", " + values[2] + ")";
                }
            } catch (RuntimeException ex) {
                logger.error("Configuração inválida de selo detectada ao abrir a assinatura em lote. Tratamento: a configuração fixa será desabilitada nesta execução para evitar a falha.", ex);
                logger.warn("Tratamento aplicado: assinatura em lote seguirá com posicionamento automático do selo.");
                SerproSignerConfigurations.getInstance().clearStampConfiguration();
                this.stampPosition = new int[]{-1, -1};
                this.options = new String[0];
                splitedOptions = null;
            }

            if (splitedOptions != null) {
                final JComboBox<String> selectPosition = new JComboBox<String>(splitedOptions);
                selectPosition.addActionListener(new java.awt.event.ActionListener() {
                    @Override
                    public void actionPerformed(java.awt.event.ActionEvent e) {
                        // Index 0, or -1 when nothing is selected, maps to the default entry.
                        // Other indexes map straight into options, which follows the combo order.
                        if (selectPosition.getSelectedIndex() < 1) {//OPCAO PADRAO
                            String[] value = parseStampOption(options[0]);
                            try {
                                // The untrimmed parts are parsed here; any parse failure is logged
                                // and leaves stampPosition as it was.
                                stampPosition[0] = Integer.parseInt(value[1]);
                                stampPosition[1] = Integer.parseInt(value[2]);
                            } catch (Exception ex) {
                                logger.error("Erro ao restaurar posição Padrão: " + ex.getMessage(), ex);
                            }
                            return;
                        }
                        String[] value = parseStampOption(options[selectPosition.getSelectedIndex()]);
                        try {
                            stampPosition[0] = Integer.parseInt(value[1]);
                            stampPosition[1] = Integer.parseInt(value[2]);
                        } catch (Exception ex) {
                            logger.error("Erro ao aplicar posição configurada do selo: " + ex.getMessage(), ex);
                        }
                    }
                });
                // Sits to the right of the PDF radio button, which starts at x 10 and is 120 wide.
                selectPosition.setBounds(130, 20, 150, 30);
                pane.add(selectPosition);
            }
        }

        pane.add(btConfirm);
        pane.add(btCancel);

        AbstractAction escapeAction = new AbstractAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                selectedButton = CANCEL;
                dispose();
            }
        };

        // Escape sets selectedButton to CANCEL and disposes the dialog.
        this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 00),
                        "ESCAPE_KEY");

        this.getRootPane().getActionMap().put("ESCAPE_KEY", escapeAction);

        // Blocks until one of the disposing actions runs, because the dialog is modal;
        // showSelectDialog then reads selectedButton.
        setVisible(true);

    }

	public boolean isAlowRV() {
		return alowRV;
	}

	/**
	 * Only affects dialogs built after the call, since showDialog reads the flag while building
	 * the form.
	 */
	public void setAlowRV(boolean alowRV) {
		this.alowRV = alowRV;
	}

}
