/*
 * Builds a fixed-size, always-on-top warning dialog that shows a certificate's expiry date as
 * day-month-year and a message with the remaining days, both taken from the constructor. The
 * dialog closes through the close button, the Escape key, the window close control or the second
 * button. The second button also records today's date as the point from which the warning is
 * suppressed. With more than five days left it writes that date to the user configuration
 * properties file and to the shared SerproSignerConfigurations instance. With five days or fewer
 * it only updates the shared instance, and its label changes to match. A main method opens the
 * dialog alone on the event thread and blocks until it closes.
 */
package org.galdanor.signer.serpro.desktop;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import javax.swing.AbstractAction;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import org.galdanor.signer.serpro.desktop.utils.MessagesBundle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertificateExpiring extends JDialog {


	private static final long serialVersionUID = 1L;

	private static final Logger logger = LoggerFactory.getLogger(CertificateExpiring.class);
    private static final MessagesBundle	assinadorMessagesBundle = new MessagesBundle();
    
	
	/**
	 * @wbp.parser.constructor
	 */
	public CertificateExpiring(Date dataVencimento,long diasVencimento) {
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);	
		setTitle(assinadorMessagesBundle.getString("title.certificate.expiring"));
		
		// The size is set before centering because setLocationRelativeTo(null) centers the window
		// using its current size; turning resizing off keeps it at 400 by 250.
		setSize(400, 250);
		setLocationRelativeTo(null);
		setResizable(false);
		setAlwaysOnTop(true);
		
		JPanel pane = (JPanel) this.getContentPane();
        // These UIManager entries change global defaults, so panels and option panes created
        // afterwards anywhere in the application also get a white background, not only this
        // dialog.
        UIManager.put("OptionPane.background", Color.WHITE);
        UIManager.put("Panel.background", Color.WHITE);
        
        this.setBackground(Color.WHITE);
        pane.setBackground(Color.WHITE);
		
        JLabel title = new JLabel(
                "<html><span style='font-size:12px; font-weight: bold; color:red;'>" 
                		+ assinadorMessagesBundle.getString("title.certificate.expiring") + 
                		"</span></html>");
		title.setHorizontalAlignment(SwingConstants.CENTER);
		
		
		
		JTextPane txtpnOVencimentoDo = new JTextPane();
		txtpnOVencimentoDo.setForeground(new Color(0, 0, 128));
		txtpnOVencimentoDo.setText(assinadorMessagesBundle.getString("info.certificate.expiring.date"));

		JFormattedTextField frmtdtxtfldTexto = new JFormattedTextField();
		frmtdtxtfldTexto.setForeground(new Color(0, 0, 128));
		// Formats in the default time zone as two-digit day, two-digit month and four-digit year,
		// separated by hyphens.
		String dataFormatada = new SimpleDateFormat("dd-MM-yyyy").format(dataVencimento);
		frmtdtxtfldTexto.setText(dataFormatada);

		JTextPane txtpnVocTemXx = new JTextPane();
		txtpnVocTemXx.setForeground(new Color(0, 0, 128));
		// The day count is passed as an argument to the bundle lookup so the message can include
		// it, for example 15.
		txtpnVocTemXx.setText(assinadorMessagesBundle.getString("info.certificate.expiring.days",diasVencimento));

		JButton btnFechar = new JButton("Fechar");
		btnFechar.setForeground(new Color(0, 0, 128));
		// Closing is bound to mouseClicked rather than to an action listener, so this button
		// closes the dialog only on a mouse click; Escape is handled separately at the end of the
		// constructor.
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
				dispose();
			}
		});

		final JButton btnNoMostrarEssa = new JButton(assinadorMessagesBundle.getString("button.certificate.expiring.dont.show"));
		btnNoMostrarEssa.setForeground(new Color(0, 0, 128));
		// This five-day threshold matches the check in the click handler. At 5 days or fewer the
		// label uses the session wording and the click does not write the file, so the suppression
		// lives only in the shared configuration object.
		if(diasVencimento <= 5) {
			btnNoMostrarEssa.setText(assinadorMessagesBundle.getString("button.certificate.expiring.dont.show.session"));
		}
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

					// Today's date is formatted once and reused for both the file entry and,
					// parsed back, the in-memory value, so both hold the same day. Parsing the
					// day-month-year text drops the time of day, which yields midnight of today in
					// the default time zone.
					String dataFormatada = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
					if(diasVencimento > 5) {
						// The existing file is loaded first because Properties.store rewrites the
						// whole file from this object; skipping the load would erase every other
						// setting. With 15 days left, user.certificate.exp.show becomes today's
						// formatted text alongside the existing keys.
						Properties props = new Properties();
						File arqConf = new File(SerproSignerConfigurations.getFullPathFolderAssinador().toString());
				        FileInputStream is = new FileInputStream(arqConf);
				        props.load(is);
				        is.close();
						props.setProperty("user.certificate.exp.show",dataFormatada);
						FileOutputStream fos = new FileOutputStream(arqConf);
						props.store(fos,assinadorMessagesBundle.getString("text.user.configuration.file"));
				        fos.close();
					}
					// Runs for any day count. If reading or writing the file throws an
					// IOException, control jumps past this line to the catch, so the shared
					// instance is not updated and only a log entry records the failure.
					configSigner.setCertificateDateExpNoShow(new SimpleDateFormat("dd-MM-yyyy").parse(dataFormatada));
				} catch (IOException e1) {
					logger.error(assinadorMessagesBundle.getString("error.propertie.file.io",e1.getMessage()));
				} catch (ParseException e1) {
					logger.error(assinadorMessagesBundle.getString("error.parse.date",e1.getMessage()));
				}
				
				// Reached after both the success path and the logged-failure paths, so the dialog
				// closes even when saving fails.
				dispose();
			}
		});

		// From top to bottom the rows are the red title, the expiry text, the date field, the days
		// text, and then both buttons on a common baseline; the date field sits 103 pixels from
		// the left edge.
		GroupLayout groupLayout = new GroupLayout(getContentPane());
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.TRAILING)
				.addGroup(groupLayout.createSequentialGroup()
					.addGap(103)
					.addComponent(frmtdtxtfldTexto, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addContainerGap(219, Short.MAX_VALUE))
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(btnNoMostrarEssa)
					.addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addComponent(btnFechar)
					.addGap(62))
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(title, GroupLayout.DEFAULT_SIZE, 388, Short.MAX_VALUE)
					.addGap(37))
				.addGroup(Alignment.LEADING, groupLayout.createSequentialGroup()
					.addGap(37)
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(txtpnVocTemXx, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(txtpnOVencimentoDo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addContainerGap(101, Short.MAX_VALUE))
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addGap(30)
					.addComponent(title)
					.addGap(30)
					.addComponent(txtpnOVencimentoDo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(frmtdtxtfldTexto, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addGap(5)
					.addComponent(txtpnVocTemXx, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addGap(20)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(btnFechar)
						.addComponent(btnNoMostrarEssa))
					.addContainerGap())
		);
		getContentPane().setLayout(groupLayout);

		final AbstractAction escapeAction = new AbstractAction() {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		};

		// WHEN_IN_FOCUSED_WINDOW lets Escape close the dialog whichever child has focus, such as a
		// text pane or the date field.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE_KEY");
		getRootPane().getActionMap().put("ESCAPE_KEY", escapeAction);
	}

	// Abre o dialogo isoladamente e aguarda o seu fechamento
	public static void main(String[] args) throws InterruptedException {
        // The latch lets the main thread wait until the dialog closes; without it, main would
        // return right after scheduling the dialog on the event thread.
        final CountDownLatch latch = new CountDownLatch(1);
        SwingUtilities.invokeLater(() -> {
            CertificateExpiring dialog = new CertificateExpiring(new Date(),15);
            dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            // windowClosed fires after dispose, which every close path here calls, and counting
            // the latch down releases the waiting main thread.
            dialog.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent e) {
                    latch.countDown();
                }
            });
            dialog.setVisible(true);
        });
        latch.await();
    }
	
	
}
