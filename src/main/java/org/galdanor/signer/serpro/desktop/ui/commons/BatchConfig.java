/*
 * Lets the user keep named stamp positions and pick one as the result. The positions live in the
 * given Properties under "user.pdf.positions" as comma-separated "name|x|y" entries. The
 * constructor splits that property into configValue, and showDialog builds a modal, fixed-layout
 * form whose list mirrors configValue. The add and delete handlers rewrite configValue, the
 * property and the list together, so list indexes keep matching array indexes. Confirming an entry
 * parses its X and Y into retPosition and closes the dialog; showSelectDialog then returns
 * retPosition, which stays {-1, -1} if no entry was confirmed.
 */
package org.galdanor.signer.serpro.desktop.ui.commons;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.text.NumberFormat;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

public class BatchConfig extends JDialog {

    private static final long serialVersionUID = 1L;

    /**
     * Raw "name|x|y" entries in list order. Index i here is index i in lstReg, which every handler
     * relies on when it reads the selected entry. It stays empty when the property is missing or
     * empty.
     */
    private String[] configValue = new String[0];
    /**
     * X and Y of the confirmed entry. {-1, -1} means nothing was confirmed, for example after
     * Escape or after closing the window.
     */
    private int[] retPosition = new int[]{-1, -1};

    /**
     * Shared with the caller and changed in place by the add and delete handlers; this class
     * writes the positions nowhere else.
     */
    private Properties props;

    /**
     * Opens the dialog on an empty Properties and prints the returned array with its default
     * toString, not its two values.
     */
    public static void main(String[] args) {
        System.out.println(BatchConfig.showSelectDialog(new Properties()));
    }

    /**
     * Example: "A|10|20,B|30|40" gives configValue {"A|10|20", "B|30|40"}. A null or empty
     * property leaves configValue as the empty array.
     */
    public BatchConfig(Properties props) {
        this.props = props;
        String result = props.getProperty("user.pdf.positions");
        if (result != null && !result.isEmpty()) {
            configValue = result.split(",");
        }
    }

    /**
     * Turns {"A", "10", "20"} into "A (10, 20)"; the array needs at least three elements.
     */
    private String formatedValue(String[] values) {
        return values[0] + " (" + values[1] + ", " + values[2] + ")";
    }

    /**
     * Builds one display string per entry so that list positions match configValue. An entry with
     * fewer than three "|"-separated parts leaves a null at its index instead of being dropped,
     * which keeps the indexes aligned.
     */
    private String[] listValues(String[] configValue) {
        String[] strReg = new String[configValue.length];
        for (int i = 0; i < configValue.length; i++) {
            String[] values = configValue[i].split("\\|");
            if (values.length > 2) {
                strReg[i] = formatedValue(values);
            }
        }
        return strReg;
    }

    /**
     * Because the dialog is modal, setVisible(true) inside showDialog blocks, so retPosition is
     * read only after the dialog has been disposed.
     */
    public static int[] showSelectDialog(Properties props) {
        BatchConfig bs = new BatchConfig(props);
        bs.showDialog("Assinatura em Lote", "", 0, 0);
        return bs.retPosition;
    }

    /**
     * Builds and shows the dialog with absolute positioning; message, buttons and iconId are not
     * read. It returns only once a handler, Escape or the window close has disposed the modal
     * dialog.
     */
    public void showDialog(String title, String message, int buttons, int iconId) {

        //DEFINICAO DO RETANGULO DA JANELA
        int width = 500;
        int height = 350;

        //POSICAO E DIMENSOES DA COLUNA ESQUERDA
        int leftColumnX = 10;
        int leftColumnWidth = 285;

        //POSICAO E DIMENSOES DA COLUNA DIREITA
        int rightColumnX = leftColumnX + leftColumnWidth + 15;
        int rightColumnWidth = 170;

        // Y of the help text, placed just below the list, which ends at 120 + 110 = 230.
        int contentBottomY = 250;

        setSize(width, height);

        // Integer formatting for the X and Y fields. The add handler stores the fields' getText()
        // values as they appear.
        NumberFormat longFormat = NumberFormat.getIntegerInstance();

        JFormattedTextField txtStampX = new JFormattedTextField(longFormat);
        JFormattedTextField txtStampY = new JFormattedTextField(longFormat);
        JTextField txtTitle = new JTextField();
        JLabel fixBathStampX = new JLabel("X:");
        fixBathStampX.setForeground(new Color(0, 0, 0x33));
        JLabel fixBathStampY = new JLabel("Y:");
        fixBathStampY.setForeground(new Color(0, 0, 0x33));

        JLabel position = new JLabel("Posição");
        position.setForeground(new Color(0, 0, 0x33));
        final JLabel titleConfig = new JLabel("Nome:");
        titleConfig.setForeground(new Color(0, 0, 0x33));

        JButton btnAddStampPosition = new JButton("Salvar Posição");
        btnAddStampPosition.setFont(new Font("Ubuntu", Font.BOLD, 12));
        JButton btnConfirmStampPosition = new JButton("Definir como Padrão");
        btnConfirmStampPosition.setFont(new Font("Ubuntu", Font.BOLD, 12));
        JButton btnDeleteStampPosition = new JButton("Excluir");
        btnDeleteStampPosition.setFont(new Font("Ubuntu", Font.BOLD, 12));

        // strReg is captured once here and only fills the list with its initial entries.
        String[] strReg = listValues(configValue);

        final JList<String> lstReg = new JList<String>(strReg);
        JScrollPane scrReg = new JScrollPane(lstReg);
        lstReg.setVisibleRowCount(2);

        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setTitle(title);

        setLocationRelativeTo(null);
        // With a null layout, each component is shown only at the size given by its setBounds call
        // below.
        setLayout(null);
        setResizable(false);
        setAlwaysOnTop(true);
        setModal(true);

        JPanel pane = (JPanel) getContentPane();

        setBackground(Color.WHITE);
        pane.setBackground(Color.WHITE);

        //LABEL de CONFIGURACAO
        titleConfig.setBounds(10, 10, 45, 25);
        txtTitle.setBounds(65, 10, leftColumnWidth - 55, 25);

        //LABEL POSICAO
        position.setBounds(10, 40, 55, 25);
        fixBathStampX.setBounds(65, 40, 15, 25);
        txtStampX.setBounds(90, 40, 45, 25);
        fixBathStampY.setBounds(155, 40, 25, 25);
        txtStampY.setBounds(180, 40, 45, 25);

        btnAddStampPosition.setBounds(rightColumnX, 10, rightColumnWidth, 30);
        btnConfirmStampPosition.setBounds(rightColumnX, 50, rightColumnWidth, 30);
        btnDeleteStampPosition.setBounds(rightColumnX, 90, rightColumnWidth, 30);

        scrReg.setBounds(leftColumnX, 120, leftColumnWidth, 110);//LISTA
        scrReg.getVerticalScrollBar().setUnitIncrement(16);

        txtStampX.setBackground(Color.white);
        txtStampY.setBackground(Color.white);
        fixBathStampX.setBackground(Color.white);
        fixBathStampY.setBackground(Color.white);

        pane.add(position);
        pane.add(titleConfig);
        pane.add(txtTitle);
        pane.add(txtStampX);
        pane.add(fixBathStampX);
        pane.add(txtStampY);
        pane.add(fixBathStampY);
        pane.add(scrReg);
        pane.add(btnAddStampPosition);
        pane.add(btnConfirmStampPosition);
        pane.add(btnDeleteStampPosition);

        JLabel help = new JLabel("A selecao considera apenas a area esquerda da configuracao.");
        help.setForeground(new Color(0, 0, 0x33));
        help.setBounds(leftColumnX, contentBottomY, width - 30, 25);
        pane.add(help);

        // Copies the selected raw entry into the form so it can be edited and saved again under
        // the same name. A deselection (index -1) or a malformed entry leaves the fields as they
        // are.
        lstReg.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            @Override
            public void valueChanged(javax.swing.event.ListSelectionEvent e) {
                if (lstReg.getSelectedIndex() < 0) {
                    return;
                }
                String[] values = configValue[lstReg.getSelectedIndex()].split("\\|");
                if (values.length < 3) {
                    return;
                }
                txtTitle.setText(values[0]);
                txtStampX.setText(values[1]);
                txtStampY.setText(values[2]);
            }
        });

        // Removes the selected entry by copying every other entry into an array one shorter and
        // joining those entries with commas between them. Example: deleting index 1 of
        // {"A|1|2","B|3|4","C|5|6"} writes "A|1|2,C|5|6". The property, configValue and the list
        // are then all replaced so they stay aligned.
        btnDeleteStampPosition.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // A selection also means configValue is non-empty, so new String[listSize - 1]
                // never gets a negative size.
                if (lstReg.getSelectedIndex() < 0) {
                    return;
                }
                String[] values = configValue;
                int listSize = values.length;
                int pos = 0;
                String configText = "";
                String[] saved = new String[listSize - 1];
                for (int i = 0; i < listSize; i++) {
                    if (i != lstReg.getSelectedIndex()) {
                        saved[pos++] = values[i];
                        configText += values[i];
                        if (pos < listSize - 1) {
                            configText += ",";
                        }
                    }
                }
                props.setProperty("user.pdf.positions", configText);
                configValue = saved;
                lstReg.setListData(listValues(saved));
            }
        });

        // Checks that all three fields are filled. It then either overwrites the entry whose name
        // matches exactly, after asking, or appends a new one. Last it rewrites the property,
        // configValue and the list together and clears the form.
        btnAddStampPosition.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                String[] values = configValue;
                String configText = "";
                int listSize = values.length;
                if (txtTitle.getText().isEmpty()) {
                    SignerDialog.showMessageDialog(null, "Informe um nome para identificar a configuração");
                    return;
                }
                if (txtStampX.getText().isEmpty()) {
                    SignerDialog.showMessageDialog(null, "Informe a posição X (horizontal)");
                    return;
                }
                if (txtStampY.getText().isEmpty()) {
                    SignerDialog.showMessageDialog(null, "Informe a posição Y (vertical)");
                    return;
                }
                // insertNew is 1 to append and 0 to overwrite; updatePos is the index to
                // overwrite, or -1 when appending.
                int insertNew = 1;
                int updatePos = -1; // nova posicao
                iguais:
                for (int i = 0; i < configValue.length; i++) {
                    // Titles are compared exactly, including case. Only the first match found
                    // is offered for replacement.
                    if (txtTitle.getText().equals(configValue[i].split("\\|")[0])) {
                        int opt = SignerDialog.showConfirmDialog(null,
                                "Já existe um identificador para estas posições, quer substituir os valores", "", 6);
                        // When the confirm dialog returns 1, the save stops and leaves the data
                        // and the form untouched; any other answer goes on to overwrite the entry.
                        if (opt == 0x01) {
                            return;
                        }
                        insertNew = 0;
                        updatePos = i; // sobrescrita dos dados
                        System.out.println("Iguais: " + configValue[i]);
                        break iguais;
                    }
                }
                // The new array is one slot larger only when appending; an overwrite keeps the
                // same length.
                String[] saved = new String[listSize + (insertNew > 0 ? 1 : 0)];
                for (int i = 0; i < listSize; i++) {
                    saved[i] = values[i];
                    String[] insertValues = values[i].split("\\|");
                    if (updatePos > -1) {
                        if (i == updatePos) {
                            // Names written to the property lose "," and "|" so they cannot split
                            // an entry or its fields. The saved array keeps the name as typed.
                            configText += insertValues[0].replace(",", "").replace("|", "") + "|" + txtStampX.getText() + "|" + txtStampY.getText();
                            saved[i] = txtTitle.getText() + "|" + txtStampX.getText() + "|" + txtStampY.getText();
                        } else {
                            configText += insertValues[0].replace(",", "").replace("|", "") + "|" + insertValues[1] + "|" + insertValues[2];
                        }
                    } else {
                        configText += insertValues[0].replace(",", "").replace("|", "") + "|" + insertValues[1] + "|" + insertValues[2];
                    }
                    if (listSize > 0) {
                        configText += ",";
                    }
                }
                // Example: appending "C", 5, 6 to {"A|1|2"} writes "A|1|2,C|5|6", and saved
                // becomes {"A|1|2", "C|5|6"}.
                if (insertNew > 0) {
                    saved[listSize] = txtTitle.getText() + "|" + txtStampX.getText() + "|" + txtStampY.getText();
                    configText += txtTitle.getText().replace(",", "").replace("|", "") + "|" + txtStampX.getText() + "|" + txtStampY.getText();
                }
                props.setProperty("user.pdf.positions", configText);
                configValue = saved;
                txtTitle.setText("");
                txtStampX.setText("");
                txtStampY.setText("");

                // The list is rebuilt from saved so that it shows the new array's order and
                // indexes.
                lstReg.setListData(listValues(saved));

            }
        });

        // Makes the selected entry the result: its X and Y go into retPosition and the dialog
        // closes, which unblocks showSelectDialog. A non-numeric X or Y makes Integer.parseInt
        // throw before dispose, so the dialog stays open.
        btnConfirmStampPosition.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                if (lstReg.getSelectedIndex() < 0) {
                    SignerDialog.showMessageDialog(null, "Selecione algum item da lista");
                    return;
                }
                String[] values = configValue[lstReg.getSelectedIndex()].split("\\|");
                if (values.length < 3) {
                    return;
                }
                retPosition[0] = Integer.parseInt(values[1]);
                retPosition[1] = Integer.parseInt(values[2]);
                dispose();
            }
        });

        AbstractAction escapeAction = new AbstractAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        };

        // Escape anywhere in the window disposes it without setting retPosition, so
        // showSelectDialog returns {-1, -1}.
        this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 00), "ESCAPE_KEY");

        this.getRootPane().getActionMap().put("ESCAPE_KEY", escapeAction);

        // Blocks here until dispose, since the dialog was made modal above.
        setVisible(true);

    }
}
