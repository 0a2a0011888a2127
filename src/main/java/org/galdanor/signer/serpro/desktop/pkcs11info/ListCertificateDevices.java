/*
 * Modal dialog that lists the devices reported by LoadLib as radio buttons, each with a small
 * token image, and records the driver path and label of the device the user confirms. init builds
 * the UI and shows it. Because the dialog is modal, setVisible blocks until the dialog goes away,
 * so callers read getDriver and getLabel right after init returns. Cancel and Escape dispose the
 * dialog without setting anything, and so does closing the window, which leaves driver null.
 */
package org.galdanor.signer.serpro.desktop.pkcs11info;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

public class ListCertificateDevices extends JDialog {

	private String driver;
	public static List<String> drivers;

	private static final long serialVersionUID = 1L;
	/**
	 * Becomes true only when Selecionar is pressed with a radio button selected.
	 */
	private boolean selected = false;
	private String label;
	List<DeviceInfo> di;
	LoadLib loadLib;
	/**
	 * Maps each radio button to the device it shows, so the confirm handler can get from the
	 * selected button back to its device.
	 */
	HashMap<JRadioButton, DeviceInfo> diButtons = new HashMap<JRadioButton, DeviceInfo>();

	public ListCertificateDevices(LoadLib loadLib) {
		this.loadLib = loadLib;
		// The device list is read once here and used by initUI to build the rows.
		di = loadLib.getDevicesInfo();
	}

	public void init() {
		initUI();
		setVisible(true);
	}

	private void initUI() {

		setTitle("Seleção de Certificado");
		setSize(700, 330);
		setLocationRelativeTo(null);
		setForeground(new Color(0, 0, 0x33));
		setBackground(new java.awt.Color(0xad, 0xd8, 0xe6));
		setAlwaysOnTop(true);
		// With a null layout every child needs explicit bounds. The buttons and logo are placed
		// using getWidth and getHeight, which reflect the 700x330 size set above.
		setLayout(null);
		setResizable(false);

		ListCertificateDevices me = this;
		JPanel pane = (JPanel) getContentPane();
		pane.setForeground(new Color(0, 0, 0x33));
		pane.setBackground(new java.awt.Color(0xad, 0xd8, 0xe6));
		JLabel title = new JLabel("<html><span style='font-size:15px;'>Selecione o dispositivo</span></html>");
		title.setForeground(new Color(0, 0, 0x33));
		title.setBackground(new java.awt.Color(0xad, 0xd8, 0xe6));
		JButton btnValidate = new JButton("Selecionar");
		btnValidate.setBackground(Color.GREEN);
		btnValidate.setBorderPainted(true);
		btnValidate.setFocusPainted(true);
		// Hover listeners switch the dialog's cursor to a hand while the pointer is over the
		// button and back to the default when it leaves.
		btnValidate.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseEntered(MouseEvent e) {
				setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			@Override
			public void mouseExited(MouseEvent e) {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}

		});
		JButton btnCancel = new JButton("Cancelar");
		btnCancel.setBackground(Color.RED);
		btnCancel.setBorderPainted(true);
		btnCancel.setFocusPainted(true);
		btnCancel.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseEntered(MouseEvent e) {
				setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			@Override
			public void mouseExited(MouseEvent e) {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}

		});

		// Background calls repeat, and each one replaces the last. The content pane ends up white
		// and the list panel ends up light blue.
		pane.setBackground(new java.awt.Color(0xff, 0xff, 0xff));
		JPanel panelScroll = new JPanel(new GridBagLayout());
		panelScroll.setForeground(new Color(0, 0, 0x33));
		panelScroll.setBackground(new java.awt.Color(0xad, 0xd8, 0xe6));
		GridBagConstraints c = new GridBagConstraints();
		ButtonGroup bg = new ButtonGroup();
		panelScroll.setBackground(new java.awt.Color(0xff, 0xff, 0xff));
		panelScroll.setForeground(new Color(0, 0, 0x33));
		panelScroll.setBackground(new java.awt.Color(0xad, 0xd8, 0xe6));

		// Each device gets grid row i, with its radio button in column 0 and its image in column
		// 1. All buttons share one ButtonGroup, so at most one can be selected.
		for (int i = 0; i < di.size(); i++) {
			JRadioButton btn = new JRadioButton(di.get(i).getLabel() + " : " + di.get(i).getModel());
			btn.setForeground(new Color(0, 0, 0x33));
			btn.setBackground(new java.awt.Color(0xad, 0xd8, 0xe6));
			bg.add(btn);
			diButtons.put(btn, di.get(i));
			JLabel picLabel = new JLabel("");
			try {
				// LoadLib gives the image file name for the device's driver, and the file is read
				// from the images/e_tokens classpath folder. On IOException the row keeps an empty
				// label.
				String img = loadLib.getTokenImage(di.get(i).getDriver());
				BufferedImage myPicture = ImageIO.read(getClass().getClassLoader().getResource("images/e_tokens/" + img));
				picLabel.setIcon(
						new ImageIcon(new ImageIcon(myPicture).getImage().getScaledInstance(30, 30, Image.SCALE_DEFAULT)));
				picLabel.setBackground(new java.awt.Color(0xff, 0xff, 0xff));
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			c.weightx = 0.5;
			c.gridy = i;
			c.gridx = 0;
			c.anchor = GridBagConstraints.WEST;
			panelScroll.add(btn, c);
			// The image column gets the larger weight (1.5 against 0.5), so it takes most of the
			// spare horizontal space.
			c.weightx = 1.5;
			c.gridy = i;
			c.gridx = 1;
			panelScroll.add(picLabel, c);

		}

		// The scroll pane has fixed bounds of 660x180, so a long device list scrolls instead of
		// growing the dialog.
		JScrollPane scrollPane = new JScrollPane(panelScroll);
		scrollPane.setBounds(20, 45, 660, 180);
		setForeground(new Color(0, 0, 0x33));
		setBackground(new java.awt.Color(0xad, 0xd8, 0xe6));

		pane.add(scrollPane);
		pane.add(title);
		pane.add(btnValidate);
		pane.add(btnCancel);

		title.setBounds(22, 10, 500, 25);
		// With width 700 and height 330, Cancelar sits at x=430 and Selecionar at x=560, both at
		// y=250.
		btnCancel.setBounds(getWidth() - 270, getHeight() - 80, 120, 30);
		btnValidate.setBounds(getWidth() - 140, getHeight() - 80, 120, 30);

		btnCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				me.dispose();
			}
		});

		btnValidate.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Scans every button for the selected one. If none is selected the handler does
				// nothing and the dialog stays open.
				for (JRadioButton jb : diButtons.keySet()) {
					if (jb.isSelected()) {
						me.driver = diButtons.get(jb).getDriver();
						me.label = diButtons.get(jb).getLabel();
						// driver and label are set before dispose, so they are ready when the
						// blocked setVisible call in init returns.
						setSelected(true);
						me.dispose();
					}
				}
			}
		});

		// Pressing Enter triggers Selecionar because it is the default button.
		this.getRootPane().setDefaultButton(btnValidate);

		AbstractAction escapeAction = new AbstractAction() {

			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				ListCertificateDevices.this.dispose();
			}
		};
		// Tecla ESC fecha o diálogo
		this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE_KEY");
		// Escape is bound at window level, so it closes the dialog from any focused component,
		// just like Cancelar.
		this.getRootPane().getActionMap().put("ESCAPE_KEY", escapeAction);

		// LOGO SERPRO

		BufferedImage imgLogoSerpro = null;
		// The logo is read from the classpath and placed at the bottom left, level with the
		// buttons at y = height - 80.
		InputStream path = getClass().getClassLoader().getResourceAsStream("images/logo_serpro_min.png");
		try {
			imgLogoSerpro = ImageIO.read(path);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		ImageIcon icon = new ImageIcon(imgLogoSerpro);
		JLabel lblImg = new JLabel(icon);
		lblImg.setBounds(20, getHeight() - 80, 70, 30);
		pane.add(lblImg);

		// Modality is set before init calls setVisible, and this is what makes that call block
		// until the dialog is closed.
		this.setModal(true);
	}

	/**
	 * Stays null unless a device was confirmed with Selecionar.
	 */
	public String getDriver() {
		return this.driver;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

}
