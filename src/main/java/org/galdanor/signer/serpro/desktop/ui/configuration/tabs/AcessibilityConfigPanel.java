/*
 * Builds a light-blue settings panel with a bold label, a "+" and a "-" button that change the
 * font size across the application's windows, and a "Salvar" button. Each size button calls
 * FontAdjustement.adjustFontSize with a step of 1 or -1 and the window list read from
 * NewToolsInterface, so the change happens on click rather than on save. All three buttons switch
 * the panel's cursor to a hand while the mouse is over them. A GroupLayout places the label and
 * both size buttons in one centered row above the save button.
 */
package org.galdanor.signer.serpro.desktop.ui.configuration.tabs;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;

import org.galdanor.signer.serpro.desktop.ui.NewToolsInterface;
import org.galdanor.signer.serpro.desktop.utils.FontAdjustement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AcessibilityConfigPanel extends JPanel {

    private static final long serialVersionUID = 1L;
    private static final Logger logger = LoggerFactory.getLogger(AcessibilityConfigPanel.class);

    // Background color
    private static final Color BACKGROUND_COLOR = new Color(173, 216, 230);
    // Label font color
    private static final Color LABEL_COLOR = new Color(0, 0, 51);

    /**
     * Create the panel.
     */
    public AcessibilityConfigPanel(JDialog parentDialog) {
        setBackground(BACKGROUND_COLOR);

        JLabel lblAumentarAFonte = new JLabel("Alterar tamanho da fonte:");
        lblAumentarAFonte.setFont(new Font("Dialog", Font.BOLD, 14));
        lblAumentarAFonte.setForeground(LABEL_COLOR);
        lblAumentarAFonte.setPreferredSize(new Dimension(180, 30));

        // Used for the size buttons' preferred size and again in both layout axes, so each button
        // stays a 48 by 48 square; changing this one value resizes them everywhere.
        final int btnSize = 48;
        JButton btnAumentar = new JButton("+");
        btnAumentar.setFont(new Font("Dialog", Font.BOLD, 24));
        btnAumentar.setToolTipText("Aumentar fonte");
        btnAumentar.setPreferredSize(new Dimension(btnSize, btnSize));
        btnAumentar.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// getInstance is called and its result dropped before the static getWindows list
				// is read; that list and the step of +1 go to adjustFontSize.
				NewToolsInterface.getInstance();
				FontAdjustement.adjustFontSize(1, NewToolsInterface.getWindows());
			}
        });
        // setCursor resolves to the enclosing panel, because MouseAdapter has no such method, so
        // the hand cursor is set on the panel while the pointer is over the button, and
        // mouseExited puts the default back.
        btnAumentar.addMouseListener(new MouseAdapter() {
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
            }

            public void mouseExited(java.awt.event.MouseEvent evt) {
                setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
            }
        });

        JButton btnDiminuir = new JButton("-");
        btnDiminuir.setFont(new Font("Dialog", Font.BOLD, 24));
        btnDiminuir.setToolTipText("Diminuir fonte");
        btnDiminuir.setPreferredSize(new Dimension(btnSize, btnSize));
        btnDiminuir.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Same path as the increase button, with a step of -1.
				NewToolsInterface.getInstance();
				FontAdjustement.adjustFontSize(-1, NewToolsInterface.getWindows());
			}
        });
        btnDiminuir.addMouseListener(new MouseAdapter() {
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
            }

            public void mouseExited(java.awt.event.MouseEvent evt) {
                setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
            }
        });

        JButton btnSalvar = new JButton("Salvar");
        btnSalvar.setFont(new Font("Ubuntu", Font.BOLD, 15));
        btnSalvar.addActionListener(new ActionListener() {
        	@Override
        	public void actionPerformed(ActionEvent e) {
        	}
        });        
        btnSalvar.addMouseListener(new MouseAdapter() {
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
            }

            public void mouseExited(java.awt.event.MouseEvent evt) {
                setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
            }
        });

        // Each addComponent below passes PREFERRED_SIZE as both min and max, which fixes the
        // component at the middle value: the label is 200 wide here even though its own preferred
        // width is 180, and 30 high on the vertical axis.
        GroupLayout glAcessibilidade = new GroupLayout(this);
        // The first row needs a container gap, 200, two unrelated gaps, 48, 48 and 160; the second
        // row needs 240 + 120 + 240 = 600. The trailing gaps have a max of Short.MAX_VALUE, so
        // they take up any extra width.
        glAcessibilidade.setHorizontalGroup(
            glAcessibilidade.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(glAcessibilidade.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(lblAumentarAFonte, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)                    
                    .addComponent(btnAumentar, GroupLayout.PREFERRED_SIZE, btnSize, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                    .addComponent(btnDiminuir, GroupLayout.PREFERRED_SIZE, btnSize, GroupLayout.PREFERRED_SIZE)
                    .addContainerGap(160, Short.MAX_VALUE)
                )
                .addGroup(glAcessibilidade.createSequentialGroup()
                    .addGap(240)
                    .addComponent(btnSalvar, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE)
                    .addContainerGap(240, Short.MAX_VALUE)
                )
        );
        // Preferred height traces to 34 + 48 (the tallest item in the centered row: label 30,
        // buttons 48) + 66 + 39 + 23 = 210, and only the bottom gap grows when the panel is
        // taller.
        glAcessibilidade.setVerticalGroup(
            glAcessibilidade.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(glAcessibilidade.createSequentialGroup()
                    .addGap(34)
                    .addGroup(glAcessibilidade.createParallelGroup(GroupLayout.Alignment.CENTER)
                        .addComponent(lblAumentarAFonte, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                        .addComponent(btnAumentar, GroupLayout.PREFERRED_SIZE, btnSize, GroupLayout.PREFERRED_SIZE)
                        .addComponent(btnDiminuir, GroupLayout.PREFERRED_SIZE, btnSize, GroupLayout.PREFERRED_SIZE)
                    )
                    .addGap(66)
                    .addComponent(btnSalvar, GroupLayout.PREFERRED_SIZE, 39, GroupLayout.PREFERRED_SIZE)
                    .addContainerGap(23, Short.MAX_VALUE)
                )
        );
        // GroupLayout makes each component passed to addComponent a child of the panel, so no
        // explicit add calls are needed before installing it.
        setLayout(glAcessibilidade);
    }
}
