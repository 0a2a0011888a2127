/*
 * Builds a fixed-size, always-on-top about dialog with a centered title, credit text, two logos
 * read from the classpath, the version from AppVersion.VERSION and, when the configured
 * environment name is "hom", an extra label. getInstance creates one shared dialog on first use
 * and overwrites the static oldInterface flag on every call. The window listener reads that flag
 * when the dialog closes and, if it is false, makes the NewToolsInterface instance visible. Escape
 * and the close button both dispose the dialog, and later getInstance calls return that same
 * instance.
 */
package org.galdanor.signer.serpro.desktop;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import org.galdanor.signer.serpro.desktop.ui.NewToolsInterface;
import org.galdanor.signer.serpro.desktop.utils.MessagesBundle;

public class About extends JDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * Shared dialog created on the first getInstance call; it is never reset, so later calls
	 * return the same object even after it has been disposed.
	 */
	private static About instanceAbout = null;
	/**
	 * Read when the dialog closes: false makes the NewToolsInterface window visible again, true
	 * reopens nothing.
	 */
	private static boolean oldInterface = false;

	public static About getInstance(final boolean parmOldInterface) {

		if (About.instanceAbout == null) {
			About.instanceAbout = new About();
		}
		// Set on every call, not only on creation, so the close behaviour follows the most recent
		// caller.
		About.setOldInterface(parmOldInterface);

		return About.instanceAbout;

	}

	private static final MessagesBundle assinadorMessagesBundle = new MessagesBundle();

	/**
	 * Create the dialog.
	 */
	public About() {
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setTitle(About.assinadorMessagesBundle.getString("info.about.signer"));
		setSize(350, 470);
		setLocationRelativeTo(null);
		// With no layout manager, each component below is placed by setBounds inside the
		// 350-pixel-wide content area.
		getContentPane().setLayout(null);
		setResizable(false);
		setAlwaysOnTop(true);
		final JPanel pane = (JPanel) getContentPane();
		// These UIManager entries change the defaults for option panes and panels created
		// afterwards anywhere in the application, not only in this dialog.
		UIManager.put("OptionPane.background", Color.WHITE);
		UIManager.put("Panel.background", Color.WHITE);
		this.setBackground(Color.WHITE);
		pane.setBackground(Color.WHITE);

		final JLabel title = new JLabel("<html><span style='font-size:16px; font-weight: bold;'>"
						+ About.assinadorMessagesBundle.getString("info.about.signer") + "</span></html>");
		title.setBounds(0, 10, 350, 30);
		title.setHorizontalAlignment(SwingConstants.CENTER);
		pane.add(title);

		final JLabel signerLbl = new JLabel("<html><span style='font-size:10px;'>"
				+ About.assinadorMessagesBundle.getString("info.about.developby") + "</span></html>");
		signerLbl.setBounds(0, 70, 350, 30);
		signerLbl.setHorizontalAlignment(SwingConstants.CENTER);
		pane.add(signerLbl);

		BufferedImage imgLogoSigner = null;
		BufferedImage imgLogoSerpro = null;

		try {
			InputStream path = this.getClass().getClassLoader().getResourceAsStream("images/logo_signer.png");

			// If reading throws an IOException, this logo label is skipped and the rest of the
			// dialog is still built.
			imgLogoSigner = ImageIO.read(path);
			final ImageIcon icon = new ImageIcon(imgLogoSigner);
			final JLabel lblImg = new JLabel(icon);
			lblImg.setHorizontalAlignment(SwingConstants.CENTER);
			lblImg.setBounds(0, 100, 350, 71);
			pane.add(lblImg);
		} catch (final IOException e1) {
		}

		try {
			InputStream path = this.getClass().getClassLoader()
					.getResourceAsStream("newImages/AssinaturaProdutoSerproPositivo.png");
			imgLogoSerpro = ImageIO.read(path);
			final ImageIcon icon = new ImageIcon(imgLogoSerpro);
			final JLabel lblImg = new JLabel(icon);
			lblImg.setHorizontalAlignment(SwingConstants.CENTER);
			lblImg.setBounds(0, 230, 350, 86);
			pane.add(lblImg);
		} catch (final IOException e1) {
		}

		final JLabel lblVersion = new JLabel("<html><span style='font-size:10px;color:#000000'>"
				+ About.assinadorMessagesBundle.getString("info.about.version")
				+ "</span> <span style='font-size:12px;color:#000000; font-weight: bold;'>" + AppVersion.VERSION
				+ "</span></html>");
		lblVersion.setHorizontalAlignment(SwingConstants.CENTER);
		// Placed at y=370 so that the optional environment label at y=390 sits just below it.
		lblVersion.setBounds(0, 370, 350, 30);
		pane.add(lblVersion);

		// Indica o ambiente de homologacao
		String envName = SerproSignerConfigurations.envName;
		// Calling equalsIgnoreCase on the literal means a null envName simply skips the label.
		if ("hom".equalsIgnoreCase(envName)) {
			final JLabel envLabel = new JLabel("<html><span style='font-size:10px;color:#000000'>Homologação</span></html>");
			envLabel.setFont(new Font("Arial", Font.BOLD, 12));
			envLabel.setHorizontalAlignment(SwingConstants.CENTER);
			envLabel.setBounds(0, 390, 350, 30);
			pane.add(envLabel);
		}

		final AbstractAction escapeAction = new AbstractAction() {

			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				About.this.dispose();
			}
		};

		// WHEN_IN_FOCUSED_WINDOW makes Escape work whichever child component has focus.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				"ESCAPE_KEY");
		getRootPane().getActionMap().put("ESCAPE_KEY", escapeAction);

		addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosed(WindowEvent e) {
				// windowClosed runs after dispose, so this covers both Escape and the title-bar
				// close button.
				if (!About.oldInterface) {
					NewToolsInterface.getInstance().setVisible(true);
				}
			}

		});

	}

	public static boolean isOldInterface() {
		return oldInterface;
	}

	public static void setOldInterface(boolean oldInterface) {
		About.oldInterface = oldInterface;
	}

	/**
	 * Returns an empty Properties object when agent-desktop.properties is not on the classpath,
	 * and whatever was loaded before the failure if loading throws. The stream is closed in the
	 * finally block in every case where it was opened.
	 */
	private Properties getAgentDesktopProperties() {
		final Properties properties = new Properties();
		InputStream input = this.getClass().getClassLoader().getResourceAsStream("agent-desktop.properties");

		try {
			if (input == null) {
				System.out.println("Sorry, unable to find agent-desktop.properties");
				return properties;
			}

			// load a properties file
			properties.load(input);

		} catch (final IOException ex) {
			ex.printStackTrace();
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}

		return properties;
	}

}
