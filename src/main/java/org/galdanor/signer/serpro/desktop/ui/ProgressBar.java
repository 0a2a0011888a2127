/*
 * Shows a small undecorated, centered window with a logo and a progress bar that appears as soon
 * as either argument constructor finishes. The no-argument constructor only creates and styles the
 * bar, and each other constructor first chains to it. The text constructor makes the bar
 * indeterminate with that caption, while the count constructor makes it determinate with that
 * count as maximum. Both then call init, which lays out the content through initialize and makes
 * the window visible.
 */
package org.galdanor.signer.serpro.desktop.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProgressBar extends JDialog implements Runnable {

	private static final long serialVersionUID = -851969049439257531L;
	private static final Logger logger = LoggerFactory.getLogger(ProgressBar.class);

	private JPanel painel = null;
	private int qtTotal;
	private int qtPassed;

	JProgressBar pbar = null;

	String varSO = System.getProperty("os.name");

	@Override
	public void run() {
	}

	public ProgressBar() {

		if (pbar == null) {
			pbar = new JProgressBar();
			pbar.setStringPainted(true);
			pbar.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		}
	}

	/**
	 * Indeterminate mode: the bar animates without a value and shows the given text as its
	 * caption.
	 */
	public ProgressBar(String text) {
		this();
		pbar.setIndeterminate(true);
		pbar.setString(text);
		init();
	}

	/**
	 * Determinate mode: the maximum is set once here, so a later setQtTotal changes only the
	 * stored field and not the bar's range.
	 */
	public ProgressBar(int qtTotal) {
		this();
		this.qtTotal = qtTotal;
		pbar.setIndeterminate(false);
		pbar.setMaximum(this.qtTotal);
		init();
	}

	public void setFont(String fontName) {
		pbar.setFont(new Font(fontName, Font.PLAIN, 12));
	}

	public void setBackgroudColor(Color backgroudColor) {
		pbar.setBackground(backgroudColor);
	}

	public void setForegroundColor(Color foregroundColor) {
		this.pbar.setForeground(foregroundColor);
	}

	public int getQtTotal() {
		return qtTotal;
	}

	public void setQtTotal(int qtTotal) {
		this.qtTotal = qtTotal;
	}

	public int getQtPassed() {
		return qtPassed;
	}

	public void setQtPassed(int qtPassed) {
		pbar.setValue(qtPassed);
	}

	public void setText(String text) {
		pbar.setString(text);
	}

	private void init() {
		initialize();

		// Matches os.name values such as "Windows 10"; only those systems leave the window not
		// always-on-top.
		if (varSO.contains("indows")) {
			setAlwaysOnTop(false);
		} else {
			setAlwaysOnTop(true);
		}

		// Pega as dimensões da tela do usuário
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();

		// Determina a localização da janela, usando como referência as dimensões da tela do usuário.
		int hor = (dim.width / 2) - 150;
		// Offsets of 150 and 100 roughly center the 305x155 window, e.g. a 1920x1080 screen gives
		// hor 810 and ver 440.
		int ver = (dim.height / 2) - 100;

		// Must run before the window becomes displayable, so it precedes setVisible at the end of
		// this method.
		setUndecorated(true);

		GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
		boolean isUniformTranslucencySupported = gd.isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.TRANSLUCENT);

		// setOpacity is applied only when uniform translucency is supported, since setting it
		// otherwise raises an exception.
		if (isUniformTranslucencySupported) {
			setOpacity(0.70f);
		}

		this.setBounds(hor, ver, 305, 155);
		this.setVisible(true);
	}

	private void initialize() {
		painel = (JPanel) this.getContentPane();
		painel.setLayout(null);
		painel.setOpaque(true);
		Color bordaBranca = new Color(255, 255, 255);
		painel.setBorder(BorderFactory.createLineBorder(bordaBranca, 10));
		painel.setBounds(1, 1, 300, 150);

		pbar.setBounds(25, 115, 255, 25);
		BufferedImage imgLogoSerpro = null;

		// If reading the logo throws IOException, only the logo label and window icon are skipped;
		// the bar is still added below.
		try {
			InputStream pathSerpro = this.getClass().getClassLoader().getResourceAsStream("images/logo_serpro_min.png");
			imgLogoSerpro = ImageIO.read(pathSerpro);
			ImageIcon iconSerpro = new ImageIcon(imgLogoSerpro);
			Image img = iconSerpro.getImage();
			setIconImage(img);
			JLabel lblImgSerpro = new JLabel(iconSerpro);
			lblImgSerpro.setHorizontalAlignment(JLabel.CENTER);
			lblImgSerpro.setBounds(1, 1, 300, 150);
			painel.add(lblImgSerpro);
		} catch (IOException e1) {
			logger.error(e1.getMessage());
		}

		painel.add(pbar);

		this.setContentPane(painel);
		pbar.setVisible(true);
		painel.setVisible(true);
	}

}
