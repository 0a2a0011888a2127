/*
 * Builds a Swing panel for picking a signing theme, previewing its images and saving it as the
 * default. The constructor lists the built-in entry "Padrão" followed by client names fetched from
 * a remote JSON list. Changing the selection runs newTheme, which fills four preview labels. The
 * Save button runs progressBar, which writes or removes the default-theme file. Both handlers
 * treat index 0 as the built-in theme and read image paths from the shared
 * SerproSignerConfigurations theme map.
 */
package org.galdanor.signer.serpro.desktop.ui.configuration;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.galdanor.signer.serpro.desktop.Main;
import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;
import org.galdanor.signer.serpro.desktop.ui.ProgressBar;
import org.galdanor.signer.serpro.desktop.ui.commons.SignerDialog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigureTheme extends JPanel {

	private static final long serialVersionUID = 1L;
	private final JList<String> themes;
	/**
	 * Entry 0 is added before the remote fetch, so the built-in theme keeps index 0 even when the
	 * fetch fails.
	 */
	private final List<String> profiles = new ArrayList<>();
	private static final Logger logger = LoggerFactory.getLogger(ConfigureTheme.class);
	/**
	 * newTheme replaces the icons on these preview labels each time the selection changes.
	 */
	final JLabel stamp = new JLabel();
	final JLabel extraStamp = new JLabel();
	final JLabel pin = new JLabel();
	final JLabel waiting = new JLabel();

	public ConfigureTheme(JDialog parent) {

		int x = (int) parent.getBounds().getWidth();
		int y = (int) parent.getBounds().getHeight();

		JButton salveTheme = new JButton("Salvar");
		salveTheme.setBackground(new Color(51, 153, 255));
		salveTheme.setBorder(BorderFactory.createLineBorder(new Color(0, 90, 170), 1, true));
		salveTheme.setFont(new Font("Ubuntu", Font.BOLD, 15));
		salveTheme.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				// This calls the panel's setCursor, not the button's, and the button shows the
				// panel's hand cursor while it is hovered.
				setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			@Override
			public void mouseExited(MouseEvent e) {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		});

		JLabel title = new JLabel();
		setBackground(new Color(173, 216, 230));

		profiles.add("Padrão");

		try {
			logger.debug("Buscando temas...");

			URL clients = new URL("https://themes-portal.example//list.json");

			// For an https URL, getContent yields an InputStream, hence the cast. The JSON must be
			// an object whose "clients" member is an array of strings, and null entries are
			// skipped.
			JsonElement root = JsonParser.parseReader(new InputStreamReader((InputStream) clients.getContent()));
			JsonArray jsa = root.getAsJsonObject().getAsJsonArray("clients");


			for (int i = 0; i < jsa.size(); i++){
				if (!jsa.get(i).isJsonNull()){
					profiles.add(jsa.get(i).getAsString());
				}
			}

		} catch (MalformedURLException e2) {
			// Fetch and parse failures are only logged, so the list then holds just the built-in
			// entry.
			logger.error(e2.getMessage());
		} catch (JsonIOException e1) {
			logger.error(e1.getMessage());
		} catch (JsonSyntaxException e1) {
			logger.error(e1.getMessage());
		} catch (IOException e1) {
			logger.error(e1.getMessage());
		}

		// The JList gets an array copy, so later additions to profiles do not appear in it.
		themes = new JList<>(profiles.toArray(new String[profiles.size()]));
		themes.setBackground(new Color(173, 216, 230));
		themes.setForeground(new Color(0, 0, 51));

		JScrollPane sp = new JScrollPane(themes);

		// With no layout manager, every component is placed by the setBounds calls below.
		setLayout(null);
		setSize(300, 200);
		sp.setBounds(10, 15, 230, 130);

		stamp.setBounds(250, 10, 130, 40);
		extraStamp.setBounds(250, 65, 130, 70);
		pin.setBounds(420, 10, 110, 100);
		waiting.setBounds(550, 10, 110, 100);

		// The title variable is reused for four captions. Each add keeps its own JLabel, so
		// reassigning the variable does not remove the earlier ones.
		title = new JLabel("Selo Padrão");
		title.setBounds(270, 55, 150, 15);
		title.setForeground(new Color(0, 0, 51));
		add(title);

		title = new JLabel("Selo Com Data");
		title.setForeground(new Color(0, 0, 51));
		title.setBounds(265, 130, 150, 15);
		add(title);

		title = new JLabel("Tela de Pin");
		title.setForeground(new Color(0, 0, 51));
		title.setBounds(440, 110, 150, 15);
		add(title);

		title = new JLabel("Tela Aguardando");
		title.setForeground(new Color(0, 0, 51));
		title.setBounds(550, 110, 150, 15);
		add(title);

		// The button sits 250 px left of and 130 px above the parent's width and height. For
		// example, a 700 x 400 dialog puts it at (450, 270).
		salveTheme.setBounds(x - 250, y - 130, 200, 25);

		add(sp);
		add(extraStamp);
		add(stamp);
		add(pin);
		add(waiting);
		add(salveTheme);

		themes.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				newTheme();
			}
		});

		salveTheme.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				progressBar();
			}

		});
	}

	/**
	 * Saves the selected theme as the default one, writing its name to
	 * the ".default" file in the user's theme folder.
	 */
	private void progressBar() {

		// The ProgressBar runs on its own thread while the saving steps run on the calling thread,
		// and the exit paths below dispose it.
		ProgressBar pbTheme2 = new ProgressBar("Aguarde...");
		Thread trTheme2 = new Thread(pbTheme2);
		trTheme2.start();

		// Builds <user.home>/.serpro/theme and creates any missing folders before .default inside
		// it is written or deleted.
		String themeFileDir = System.getProperty("user.home") + File.separator + ".serpro";

		themeFileDir += File.separator + "theme";

		File f = new File(themeFileDir);

		if (!f.exists()) {
			f.mkdirs();
		}

		themeFileDir = themeFileDir + File.separator + ".default";

		// For the built-in entry, .default is deleted instead of written, and the shared default
		// theme is set to an empty string.
		if (themes.getSelectedIndex() == 0) {

			File file = new File(themeFileDir);
			file.delete();
			SignerDialog.showMessageDialog(null, "Tema padrão atualizado");
			SerproSignerConfigurations.getInstance().setDefaultTheme("");
			pbTheme2.dispose();
			return;
		}

		// The stamp path comes from the entry "<name>.image.stamp". If validateThemeSignature
		// rejects it, nothing is written and the current default stays.
		String img = SerproSignerConfigurations.getInstance().getTheme().get(themes.getSelectedValue() + ".image.stamp");

		if (!Main.validateThemeSignature(img)) {
			SignerDialog.showMessageDialog(null, "Imagem não foi emitida pelo Assinador Serpro");
			pbTheme2.dispose();
			return;
		}

		try {
			// The file holds only the theme name, with no newline. The in-memory default is set
			// only after a successful write.
			FileWriter fw = new FileWriter(themeFileDir);
			String selected = themes.getSelectedValue();

			fw.write(selected.toCharArray());
			fw.flush();
			fw.close();
			SerproSignerConfigurations.getInstance().setDefaultTheme(selected);

			pbTheme2.dispose();
			SignerDialog.showMessageDialog(null, "Tema padrão atualizado");

		} catch (IOException e1) {
			pbTheme2.dispose();
			logger.error(e1.getMessage());
		}
		trTheme2.interrupt();
		pbTheme2.dispose();
	}

	private void newTheme() {

		BufferedImage img = null;
		logger.debug("Listando temas");

		ProgressBar pbTheme = new ProgressBar("Aguarde...");
		Thread trTheme = new Thread(pbTheme);
		trTheme.start();

		try {

			// Index 0 loads the four bundled images, each scaled to its preview size, and returns
			// without reading the theme map.
			if (themes.getSelectedIndex() == 0) {
				InputStream is = getClass().getClassLoader().getResourceAsStream("images/logo-signer-hor.png");
				ImageIcon icon = new ImageIcon(new ImageIcon(ImageIO.read(is)).getImage().getScaledInstance(110, 70, Image.SCALE_SMOOTH));
				pin.setIcon(icon);

				is = getClass().getClassLoader().getResourceAsStream("images/logo_serpro_small.png");
				icon = new ImageIcon(new ImageIcon(ImageIO.read(is)).getImage().getScaledInstance(100, 60, Image.SCALE_SMOOTH));
				waiting.setIcon(icon);

				is = getClass().getClassLoader().getResourceAsStream("images/stampInfo.png");
				icon = new ImageIcon(new ImageIcon(ImageIO.read(is)).getImage().getScaledInstance(130, 30, Image.SCALE_SMOOTH));
				stamp.setIcon(icon);

				is = getClass().getClassLoader().getResourceAsStream("images/stampExtraInfo.png");
				icon = new ImageIcon(new ImageIcon(ImageIO.read(is)).getImage().getScaledInstance(130, 50, Image.SCALE_SMOOTH));
				extraStamp.setIcon(icon);
				extraStamp.setVisible(true);

				trTheme.interrupt();
				pbTheme.dispose();
				return;
			}
			
			pbTheme.dispose();

			// Runs before the lookups below, which read theme map entries keyed by the selected
			// name plus ".load.image", ".pin.image", ".image.stamp" and ".image.stamp.extra".
			Main.getTheme(themes.getSelectedValue());

			String imageFile = SerproSignerConfigurations.getInstance().getTheme().get(themes.getSelectedValue() + ".load.image");

			// The load image first goes to both pin and waiting. pin is then overwritten with the
			// pin image, so only waiting keeps the load image. A missing key falls back to a
			// bundled image.
			ImageIcon icon = setIcon(imageFile, "images/logo_serpro_small.png");

			pin.setIcon(icon);
			waiting.setIcon(icon);

			imageFile = SerproSignerConfigurations.getInstance().getTheme().get(themes.getSelectedValue() + ".pin.image");

			icon = setIcon(imageFile, "images/logo-signer-hor.png");
			pin.setIcon(icon);

			// The stamp has no bundled fallback and is read directly from its path.
			imageFile = SerproSignerConfigurations.getInstance().getTheme().get(themes.getSelectedValue() + ".image.stamp");
			InputStream is = new FileInputStream(imageFile);
			img = ImageIO.read(is);
			icon = new ImageIcon(new ImageIcon(img).getImage().getScaledInstance(130, 50, Image.SCALE_SMOOTH));
			stamp.setIcon(icon);

			// A present key shows the extra stamp and an absent key hides its label. The index-0
			// branch makes it visible again.
			if (SerproSignerConfigurations.getInstance().getTheme().get(themes.getSelectedValue() + ".image.stamp.extra") != null) {
				imageFile = SerproSignerConfigurations.getInstance().getTheme().get(themes.getSelectedValue() + ".image.stamp.extra");
				is = new FileInputStream(imageFile);
				img = ImageIO.read(is);
				icon = new ImageIcon(new ImageIcon(img).getImage().getScaledInstance(130, 50, Image.SCALE_SMOOTH));
				extraStamp.setIcon(icon);
				extraStamp.setVisible(true);
			} else {
				extraStamp.setVisible(false);
			}
			pbTheme.dispose();
		} catch (IOException e1) {
			// An unreadable file stops the preview partway, and the labels set so far stay as they
			// are.
			pbTheme.dispose();
			logger.error(e1.getMessage());
		}
	}

	/**
	 * Loads the icon from the given file, or the bundled default image when
	 * no file is given.
	 */
	private ImageIcon setIcon(String imageFile, String defaultImg) throws IOException {

		BufferedImage img = null;

		// A given file is scaled to 100 x 60 and the bundled fallback to 110 x 70. If ImageIO
		// cannot decode the file, read returns null and an empty icon is returned.
		if (imageFile != null) {
			InputStream is = new FileInputStream(imageFile);
			img = ImageIO.read(is);
			return (img != null) ? new ImageIcon(new ImageIcon(img).getImage().getScaledInstance(100, 60, Image.SCALE_SMOOTH))
					: new ImageIcon();
		} else {
			InputStream is = getClass().getClassLoader().getResourceAsStream(defaultImg);
			return new ImageIcon(new ImageIcon(ImageIO.read(is)).getImage().getScaledInstance(110, 70, Image.SCALE_SMOOTH));
		}
	}

	/**
	 * @return the themes
	 */
	public JList<String> getTheme() {
		return themes;
	}

	public List<String> getProfiles() {
		// Returns the panel's own list, not a copy.
		return profiles;
	}

}
