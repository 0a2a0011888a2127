/*
 * Shows a modal dialog offering an AppImage update from currentVersion to newVersion, and runs the
 * update in the background when the user clicks Download. The constructor calls initComponents,
 * setupLayout and setupKeyBindings in that order, because the layout step fetches the title as the
 * first child and positions fields that the first step creates. startUpdate hides the choices,
 * then a SwingWorker calls AppImageUpdater.performUpdate with a listener whose progress and
 * completion callbacks are posted to the event thread to update the bar and status text. The
 * auto-update checkbox is saved both when the update starts and when Close is clicked.
 */
package org.galdanor.signer.serpro.desktop;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Janela de dialogo para atualizacao de AppImage
 */
public class AppImageUpdateDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = LoggerFactory.getLogger(AppImageUpdateDialog.class);

	/**
	 * progressBar and statusLabel are changed by the update callbacks, which always go through
	 * SwingUtilities.invokeLater.
	 */
	private JProgressBar progressBar;
	private JLabel statusLabel;
	private JButton btnDownload;
	private JButton btnLater;
	private JButton btnClose;
	private JCheckBox chkAutoUpdate;
	private String newVersion;
	private String currentVersion;

	/**
	 * Both versions must be stored before initComponents runs, because it puts them into label
	 * text.
	 */
	public AppImageUpdateDialog(String newVersion, String currentVersion) {
		this.newVersion = newVersion;
		this.currentVersion = currentVersion;

		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setTitle("Atualização Disponível - Assinador Serpro");
		setSize(550, 450);
		setLocationRelativeTo(null);
		setResizable(false);
		setAlwaysOnTop(true);
		// Modal, so the thread that shows this dialog blocks until the dialog is disposed.
		setModal(true);

		final JPanel pane = (JPanel) getContentPane();
		UIManager.put("OptionPane.background", Color.WHITE);
		UIManager.put("Panel.background", Color.WHITE);
		this.setBackground(Color.WHITE);
		pane.setBackground(Color.WHITE);

		// Order matters: setupLayout reads the title as component 0 and places components that
		// initComponents assigns, and the Escape action reads btnLater.
		initComponents();
		setupLayout();
		setupKeyBindings();
	}

	private void initComponents() {
		// Titulo
		JLabel title = new JLabel("<html><span style='font-size:14px; font-weight:bold;'>" +
				"Nova versão disponível: " + newVersion + "</span></html>");
		title.setHorizontalAlignment(SwingConstants.CENTER);
		// Only the title is added here; setupLayout gets it back by index 0, so it must stay the
		// first child added.
		getContentPane().add(title);

		// Versão atual
		JLabel currentVersionLabel = new JLabel("<html><span style='font-size:12px; color:red;'>" +
				"Versão atual: " + currentVersion + "</span></html>");
		currentVersionLabel.setHorizontalAlignment(SwingConstants.CENTER);

		// Status
		statusLabel = new JLabel("<html><span style='font-size:11px;'>" +
				"Clique em 'Baixar e Instalar' para atualizar automaticamente" + "</span></html>");
		statusLabel.setHorizontalAlignment(SwingConstants.CENTER);

		// Barra de progresso
		progressBar = new JProgressBar(0, 100);
		progressBar.setStringPainted(true);
		progressBar.setVisible(false);

		// Botao Baixar e Instalar
		btnDownload = new JButton("Baixar e Instalar");
		btnDownload.setToolTipText("Baixa e instala a atualização automaticamente");
		btnDownload.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				btnDownload.setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			@Override
			public void mouseExited(MouseEvent e) {
				btnDownload.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				startUpdate();
			}
		});

		// Botao Lembrar Depois
		btnLater = new JButton("Lembrar Depois");
		btnLater.setToolTipText("Fechar e perguntar novamente mais tarde");
		btnLater.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				btnLater.setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			@Override
			public void mouseExited(MouseEvent e) {
				btnLater.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				// Closes without saving the checkbox preference.
				AppImageUpdateDialog.this.dispose();
			}
		});

		// Botao Fechar (aparece apos conclusao)
		btnClose = new JButton("Fechar");
		// Hidden until updateComplete shows it, so it never appears beside Download and Later,
		// which share its row.
		btnClose.setVisible(false);
		btnClose.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				btnClose.setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			@Override
			public void mouseExited(MouseEvent e) {
				btnClose.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				// Saves again before closing. The checkbox is hidden once startUpdate runs, so
				// this writes the value already saved there.
				saveAutoUpdatePreference();
				AppImageUpdateDialog.this.dispose();
			}
		});

		// Checkbox para atualizacao automatica
		chkAutoUpdate = new JCheckBox("Sempre atualizar automaticamente (não perguntar novamente)");
		chkAutoUpdate.setBackground(Color.WHITE);
		chkAutoUpdate.setToolTipText("Se marcado, futuras atualizações serão instaladas automaticamente sem perguntar");
	}

	/**
	 * Acts only when the box is checked, so unchecking never writes false. It sets the in-memory
	 * configuration and writes user.appimage.auto.update=true to the file at
	 * getFullPathFolderAssinador.
	 */
	private void saveAutoUpdatePreference() {
		if (chkAutoUpdate.isSelected()) {
			try {
				SerproSignerConfigurations config = SerproSignerConfigurations.getInstance();
				config.setAutoUpdateAppImage(true);

				// Salvar no arquivo de configuracao
				File configFile = new File(
						SerproSignerConfigurations.getFullPathFolderAssinador().toString());

				Properties props = new Properties();
				// Existing keys are loaded first because store rewrites the whole file; without
				// this, other saved settings would be lost.
				if (configFile.exists()) {
					try (FileInputStream fis = new FileInputStream(configFile)) {
						props.load(fis);
					}
				}

				props.setProperty("user.appimage.auto.update", "true");

				try (FileOutputStream fos = new FileOutputStream(configFile)) {
					props.store(fos, "Configurações do usuário");
				}

				logger.info("Atualização automática habilitada pelo usuário");
			} catch (Exception e) {
				logger.error("Erro ao salvar preferência de auto-update: " + e.getMessage(), e);
			}
		}
	}

	private void setupLayout() {
		// The cast depends on initComponents having added the title first; a different first child
		// would throw ClassCastException here.
		JLabel title = (JLabel) ((JPanel)getContentPane()).getComponent(0);

		// JDialog forwards setLayout to its content pane, so every component needs explicit
		// bounds.
		setLayout(null);

		title.setBounds(20, 20, 510, 60);
		statusLabel.setBounds(20, 90, 510, 40);
		progressBar.setBounds(50, 140, 450, 30);
		chkAutoUpdate.setBounds(50, 180, 450, 30);
		btnDownload.setBounds(80, 230, 180, 40);
		btnLater.setBounds(280, 230, 180, 40);
		btnClose.setBounds(200, 230, 150, 40);

		// Adding the title again moves it within the same container rather than duplicating it.
		getContentPane().add(title);
		getContentPane().add(statusLabel);
		getContentPane().add(progressBar);
		getContentPane().add(chkAutoUpdate);
		getContentPane().add(btnDownload);
		getContentPane().add(btnLater);
		getContentPane().add(btnClose);
	}

	private void setupKeyBindings() {
		final AbstractAction escapeAction = new AbstractAction() {
			private static final long serialVersionUID = 1L;
			@Override
			public void actionPerformed(ActionEvent e) {
				// Escape closes the dialog only before the update starts; startUpdate hides
				// btnLater, and after that Escape does nothing.
				if (btnLater.isVisible()) {
					AppImageUpdateDialog.this.dispose();
				}
			}
		};

		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE_KEY");
		getRootPane().getActionMap().put("ESCAPE_KEY", escapeAction);
	}

	private void startUpdate() {
		// Saved first, while the checkbox still shows the user's choice and before it is hidden
		// below.
		saveAutoUpdatePreference();

		// Desabilitar botoes de acao
		btnDownload.setEnabled(false);
		btnLater.setEnabled(false);
		btnDownload.setVisible(false);
		btnLater.setVisible(false);
		chkAutoUpdate.setVisible(false);

		// Mostrar barra de progresso
		progressBar.setVisible(true);
		progressBar.setValue(0);

		// Executar atualizacao em background
		SwingWorker<Boolean, Void> worker = new SwingWorker<Boolean, Void>() {
			@Override
			protected Boolean doInBackground() throws Exception {
				AppImageUpdater updater = AppImageUpdater.getInstance();
				return updater.performUpdate(new AppImageUpdater.UpdateListener() {
					@Override
					public void onProgress(int percentage, String message) {
						updateProgress(percentage, message);
					}

					@Override
					public void onComplete(boolean success, String message) {
						updateComplete(success, message);
					}
				});
			}

			@Override
			protected void done() {
				// get() rethrows any exception from doInBackground, and that path reports a
				// failure in the dialog. A false or null result is only logged, so the visible
				// status comes from onComplete.
				try {
					Boolean success = get();
					if (success == null || !success) {
						logger.warn("Atualização não completou com sucesso");
					}
				} catch (Exception e) {
					logger.error("Erro no worker de atualização: " + e.getMessage(), e);
					updateComplete(false, "Erro inesperado: " + e.getMessage());
				}
			}
		};

		worker.execute();
	}

	/**
	 * Posts the change to the event thread; for example, onProgress(40, msg) sets the bar to 40%
	 * and shows msg as the status.
	 */
	private void updateProgress(final int percentage, final String message) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				progressBar.setValue(percentage);
				statusLabel.setText("<html><span style='font-size:11px;'>" + message + "</span></html>");
			}
		});
	}

	/**
	 * On success the bar jumps to 100 and a green message adds a restart note. On failure the text
	 * turns red and the bar is hidden. In both cases the Close button appears.
	 */
	private void updateComplete(final boolean success, final String message) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (success) {
					progressBar.setValue(100);
					statusLabel.setText("<html><span style='font-size:11px; color:green;'>" +
							message + "<br>Reinicie a aplicação para usar a nova versão.</span></html>");
				} else {
					statusLabel.setText("<html><span style='font-size:11px; color:red;'>" + message + "</span></html>");
					progressBar.setVisible(false);
				}

				// Mostrar botao fechar
				btnClose.setVisible(true);
				btnClose.setEnabled(true);
			}
		});
	}
}
