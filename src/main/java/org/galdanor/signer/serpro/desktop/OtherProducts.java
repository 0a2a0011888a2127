/*
 * Displays a fixed 350 by 450 dialog with three clickable product images; each one passes its own
 * portfolio address to NetUtil.openLink and then disposes the dialog. getInstance creates one
 * shared dialog on first use and, on every call, records whether the old interface is in use, in a
 * static flag shared by all instances. When the dialog closes through a click, Esc or the window
 * control, the window listener reopens NewToolsInterface unless that flag is set.
 */
package org.galdanor.signer.serpro.desktop;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import org.galdanor.signer.serpro.desktop.ui.NewToolsInterface;
import org.galdanor.signer.serpro.desktop.utils.NetUtil;

/**
 * Dialog with links to the other products offered.
 */
public class OtherProducts extends JDialog {

    private static final long serialVersionUID = 1L;

    // singleton
    private static OtherProducts instanceOtherProducts = null;

    // Se a interface antiga está em uso ...
    private static boolean oldInterface = false;

    /**
     * The flag is overwritten on every call, not only when the dialog is created, so the most
     * recent caller decides what happens when the dialog closes.
     */
    public static OtherProducts getInstance(boolean parmOldInterface) {
        if (instanceOtherProducts == null) {
            instanceOtherProducts = new OtherProducts();
        }
        setOldInterface(parmOldInterface);
        return instanceOtherProducts;
    }

    /**
     * Create the dialog
     */
    public OtherProducts() {
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Outras soluções do ORBIS");
        setSize(350, 450);
        setLocationRelativeTo(null);
        // Null layout: each label is placed with setBounds in pixels, so positions and sizes have
        // to be kept inside the 350 by 450 window by hand.
        getContentPane().setLayout(null);
        setResizable(false);

        setAlwaysOnTop(true);

        JPanel pane = (JPanel) getContentPane();

        UIManager.put("OptionPane.background", Color.WHITE);
        UIManager.put("Panel.background", Color.WHITE);

        setBackground(Color.WHITE);
        pane.setBackground(Color.WHITE);

        // Title
        JLabel titleProdSerpro = new JLabel("<html><span>Conheça as outras soluções que o ORBIS oferece para Cidadãos, Empresas e Governo. <br>  Clique no link abaixo e confira!</span></html>");
        titleProdSerpro.setBounds(10, 12, 318, 69);
        titleProdSerpro.setHorizontalAlignment(SwingConstants.CENTER);
        pane.add(titleProdSerpro);

        // getResource is resolved through the class loader, so the path has no leading slash.
        ImageIcon iconProdCidadao = new javax.swing.ImageIcon(this.getClass().getClassLoader().getResource("images/solucoesCidadao.gif"));
        JLabel lblProdCidadao = new JLabel(iconProdCidadao);
        lblProdCidadao.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                lblProdCidadao.setCursor(new Cursor(Cursor.HAND_CURSOR));
            }

            @Override
            public void mouseExited(MouseEvent e) {
                lblProdCidadao.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                // The label is hidden while the link opens and the dialog is disposed, then shown
                // again, so the reused singleton still has it visible the next time it is
                // displayed.
                lblProdCidadao.setVisible(false);
                NetUtil.openLink("http://www.orbis.example/menu/nosso-portfolio/por-publico/para-cidadao?source=assinador-orbis");
                dispose();
                lblProdCidadao.setVisible(true);

            }
        });
        lblProdCidadao.setBounds(10, 85, 328, 104);
        lblProdCidadao.setHorizontalAlignment(SwingConstants.CENTER);
        pane.add(lblProdCidadao);

        ImageIcon iconProdGoverno = new javax.swing.ImageIcon(this.getClass().getClassLoader().getResource("images/solucoesGoverno.gif"));
        JLabel lblProdGoverno = new JLabel(iconProdGoverno);
        lblProdGoverno.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                lblProdGoverno.setCursor(new Cursor(Cursor.HAND_CURSOR));
            }

            @Override
            public void mouseExited(MouseEvent e) {
                lblProdGoverno.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                lblProdGoverno.setVisible(false);
                NetUtil.openLink("http://www.orbis.example/menu/nosso-portfolio/por-publico/para-governo?source=assinador-orbis");
                dispose();
                lblProdGoverno.setVisible(true);
            }
        });
        // The government image is lowest on screen: at y 318 with a height of 90 it ends at 408,
        // below the company image, which spans 190 to 310 even though it is created afterwards.
        lblProdGoverno.setBounds(10, 318, 328, 90);
        lblProdGoverno.setHorizontalAlignment(SwingConstants.CENTER);
        pane.add(lblProdGoverno);

        ImageIcon iconProdEmpresa = new javax.swing.ImageIcon(this.getClass().getClassLoader().getResource("images/solucoesEmpresa.gif"));
        JLabel lblProdEmpresa = new JLabel(iconProdEmpresa);
        lblProdEmpresa.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                lblProdEmpresa.setCursor(new Cursor(Cursor.HAND_CURSOR));
            }

            @Override
            public void mouseExited(MouseEvent e) {
                lblProdEmpresa.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                lblProdEmpresa.setVisible(false);
                NetUtil.openLink("http://www.orbis.example/menu/nosso-portfolio/por-publico/portfolio-para-empresas?source=assinador-orbis");
                dispose();
                lblProdEmpresa.setVisible(true);
            }
        });
        lblProdEmpresa.setBounds(10, 190, 328, 120);
        lblProdEmpresa.setHorizontalAlignment(SwingConstants.CENTER);
        pane.add(lblProdEmpresa);

        // Close the dialog when Esc is pressed
        AbstractAction escapeAction = new AbstractAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        };
        // Esc calls dispose, which fires windowClosed just like the other close paths.
        getRootPane()
                .getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ESCAPE, 0), "ESCAPE_KEY");
        getRootPane().getActionMap().put("ESCAPE_KEY", escapeAction);

        // when closing window
        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                // windowClosed fires after any dispose, whether from a product click, Esc or the
                // title-bar control, because the default close operation is DISPOSE_ON_CLOSE.
                if (!oldInterface) {
                    NewToolsInterface.getInstance().setVisible(true);
                }
            }
        });
    }

    public static boolean isOldInterface() {
        return oldInterface;
    }

    /**
     * Changing the flag while the dialog is open changes what its close listener does when the
     * dialog is closed.
     */
    public static void setOldInterface(boolean oldInterface) {
        OtherProducts.oldInterface = oldInterface;
    }

}
