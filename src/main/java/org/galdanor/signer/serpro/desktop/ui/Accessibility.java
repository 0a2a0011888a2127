/*
 * Dialog that lets the user choose a font increase from 1 to 24 and apply it to the windows
 * returned by NewToolsInterface.getWindows() via FontAdjustement. getInstance keeps one shared
 * dialog and updates the static oldInterface flag on every call. When the dialog closes, through
 * the window control or Esc, the close listener reads that flag to decide whether to show the
 * NewToolsInterface window again.
 */
package org.galdanor.signer.serpro.desktop.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import org.galdanor.signer.serpro.desktop.utils.FontAdjustement;

/**
 * Janela de opções de acessibilidade (ajuste do tamanho da fonte)
 */
public class Accessibility extends JDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * Never cleared, so later calls return the same dialog, even after it was closed and disposed.
	 */
	private static Accessibility instanceAccessibility = null;

	/**
	 * Static and read when the dialog closes, so the value from the latest getInstance call
	 * decides the behaviour.
	 */
	private static boolean oldInterface = false;

	public static Accessibility getInstance(boolean parmOldInterface) {

		if (instanceAccessibility == null) {
			instanceAccessibility = new Accessibility();
		}
		// Applied on every call, not only when the dialog is first created.
		setOldInterface(parmOldInterface);

		return instanceAccessibility;
	}

	public Accessibility() {

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

		setTitle("Opções de Acessibilidade");

		setSize(350, 450);
		setLocationRelativeTo(null);
		// With no layout manager, every component is placed by absolute pixel bounds inside the
		// fixed 350x450 window.
		getContentPane().setLayout(null);
		setResizable(false);
		setAlwaysOnTop(true);

		JPanel pane = (JPanel) getContentPane();

		// UIManager defaults are application-wide, so panels and option panes created later
		// anywhere also get a white background.
		UIManager.put("OptionPane.background", Color.WHITE);
		UIManager.put("Panel.background", Color.WHITE);
		setBackground(Color.WHITE);
		pane.setBackground(Color.WHITE);

		JLabel lblParaFacilitarA2 = new JLabel(
				"<html><span style='font-size:16px; font-weight: bold;'>" + "Acessibilidade</span></html>");
		lblParaFacilitarA2.setBounds(0, 10, 350, 30);
		lblParaFacilitarA2.setHorizontalAlignment(SwingConstants.CENTER);
		pane.add(lblParaFacilitarA2);

		JLabel lblTamanhoDaFonte = new JLabel("Aumentar fonte:");
		lblTamanhoDaFonte.setFont(new Font("Dialog", Font.BOLD, 14));
		lblTamanhoDaFonte.setBounds(22, 73, 168, 22);
		getContentPane().add(lblTamanhoDaFonte);

		SpinnerNumberModel m_numberSpinnerModel = new SpinnerNumberModel(1, // initial
																			// value
				1, // min
				24, // max
				1); // step

		final JSpinner spinner = new JSpinner(m_numberSpinnerModel);
		spinner.setFont(new Font("Dialog", Font.BOLD, 14));
		spinner.setBounds(193, 75, 57, 20);
		getContentPane().add(spinner);

		JButton btnDefinir = new JButton("Definir");
		// setCursor here acts on the dialog, not the button, because the inner class calls the
		// outer instance's method.
		btnDefinir.addMouseListener(new MouseAdapter() {
			public void mouseEntered(MouseEvent e) {

				// Frame atual
				setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			public void mouseExited(MouseEvent e) {

				// Frame atual
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		});
		btnDefinir.setBackground(Color.LIGHT_GRAY);
		btnDefinir.setBounds(208, 347, 117, 25);
		getContentPane().add(btnDefinir);
		btnDefinir.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				NewToolsInterface.getInstance();
				// The model holds an Integer, so a selected 3 becomes "3" and then 3 before it is
				// passed on.
				int ajustarEm = Integer.valueOf(spinner.getModel().getValue().toString());
				FontAdjustement.adjustFontSize(ajustarEm, NewToolsInterface.getWindows());
			}
		});

		AbstractAction escapeAction = new AbstractAction() {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		};
		// Binding at the root pane for WHEN_IN_FOCUSED_WINDOW makes Esc work whichever child
		// component has focus.
		this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE_KEY");
		this.getRootPane().getActionMap().put("ESCAPE_KEY", escapeAction);

		/*
		 * Ao fechar, reexibe a nova interface
		 */
		this.addWindowListener(new WindowAdapter() {
			// Runs after dispose, whether it came from the window control (DISPOSE_ON_CLOSE) or
			// the Esc action.
			public void windowClosed(WindowEvent e) {
				if (!oldInterface) {
					NewToolsInterface.getInstance().setVisible(true);
				}
			}
		});
	}

	public static boolean isOldInterface() {
		return oldInterface;
	}

	public static void setOldInterface(boolean oldInterface) {
		Accessibility.oldInterface = oldInterface;
	}
}
