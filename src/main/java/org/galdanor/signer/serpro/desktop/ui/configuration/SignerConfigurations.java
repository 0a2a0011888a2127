/*
 * Builds and runs a modal, single-instance settings dialog whose tabs edit a properties file kept
 * in the user's home folder. loadPropertiesFile fills the shared props object first, and every tab
 * then sets its controls from props while the listeners write changes back into it. Most listeners
 * save through ConfigProperties.saveProps, and some also update the SerproSignerConfigurations
 * singleton so the running session sees the change. Certificate in file, select at signing, local
 * driver and chckbxSomenteNeoid are handled as competing options: each listener clears the others'
 * keys and forces user.mscapi.off to true. On close the dialog saves props again and calls
 * ReadConfig.doConfig. If a listener raised the restart flag, it shows a warning and exits the
 * process.
 */
package org.galdanor.signer.serpro.desktop.ui.configuration;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileSystemView;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.galdanor.signer.core.keystore.loader.KeyStoreLoader;
import org.galdanor.signer.core.keystore.loader.factory.KeyStoreLoaderFactory;
import org.galdanor.signer.core.util.Base64Utils;
import org.galdanor.signer.serpro.desktop.ReadConfig;
import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;
import org.galdanor.signer.serpro.desktop.statistics.Statistics;
import org.galdanor.signer.serpro.desktop.ui.FocusTraversalOnArray;
import org.galdanor.signer.serpro.desktop.ui.NewToolsInterface;
import org.galdanor.signer.serpro.desktop.ui.ProgressBar;
import org.galdanor.signer.serpro.desktop.ui.commons.FileSelector;
import org.galdanor.signer.serpro.desktop.ui.commons.SignerDialog;
import org.galdanor.signer.serpro.desktop.ui.configuration.tabs.AcessibilityConfigPanel;
import org.galdanor.signer.serpro.desktop.ui.configuration.tabs.ProxyAndSocksConfigPanel;
import org.galdanor.signer.serpro.desktop.ui.configuration.tabs.SitePermissionsPanel;
import org.galdanor.signer.serpro.desktop.ui.configuration.tabs.StampConfigPanel;
import org.galdanor.signer.serpro.desktop.ui.configuration.tabs.TimeStampConfigPanel;
import org.galdanor.signer.serpro.desktop.utils.FileUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Modal dialog that is built once and kept in a static field, so later getInstance calls reuse the
 * same controls and the same props object. Its anonymous listeners read and write the fields
 * below. A change made in one tab can therefore reach checkboxes on another tab, and it stays in
 * place when the dialog is shown again.
 */
public class SignerConfigurations extends JDialog {

	private static final long serialVersionUID = -705065119423172863L;

	/**
	 * Read once when the class loads. Every path below is built from it, so a change to user.home
	 * after that point has no effect here.
	 */
	private static final String PATH_HOME_USER = System.getProperty("user.home");

	private static final String FOLDER_ASSINADOR = ".serpro";

	/**
	 * Settings file that is loaded and written. For a home of /home/user it resolves to
	 * /home/user/.serpro/signer_config.properties. It is public, so other classes can point at the
	 * same file.
	 */
	public static final Path FULL_PATH_FOLDER_ASSINADOR = Paths.get(PATH_HOME_USER, FOLDER_ASSINADOR,
			"signer_config.properties");

	/**
	 * The folder without the file name. It is stored as user.lcr.cache.local when the LCR cache
	 * box is ticked.
	 */
	private static final Path FULL_PATH_FOLDER_ASSINADOR_LCR = Paths.get(PATH_HOME_USER, FOLDER_ASSINADOR);	

	/**
	 * Receives focus requests from the NTP save handler and at the end of the constructor.
	 */
	private JTextField txtE = new JTextField();

	/**
	 * In-memory copy of the whole settings file, shared by every listener and passed by reference
	 * to the proxy, stamp and time-stamp panels. saveProps writes the full object, so a save from
	 * any handler also writes keys that other handlers changed without saving.
	 */
	private Properties props;

	/**
	 * These controls are fields rather than locals because listeners in other tabs read or change
	 * them. For example, the certificate, driver and SomenteNeoid handlers all tick or untick
	 * chckbxDesabilitarMscapi.
	 */
	private JCheckBox chckbxUsarCacheLCR = new JCheckBox("Usar Cache de LCR");
	private JCheckBox chckbxDesabilitarMscapi = new JCheckBox("Desabilitar MSCAPI");
	private JCheckBox chckbxDesabilitarEstatisticas = new JCheckBox("Desabilitar Estatísticas");
	private JCheckBox chkSalvarSenha;
	private JButton btnSelecionarArquivo;
	private JButton btFecharAbaCertificadoArquivo;
	private JCheckBox chckbxUsarCertificadoEmArquivo;
	private JPasswordField passCertField = new JPasswordField();
	private JTextField textLocalCertificado = new JTextField();
	private JCheckBox chckbxLogoffDoToken;
	private JCheckBox chckbxSomenteNeoid;
	private JCheckBox chckbxUsarPBAD;

	/**
	 * Raised by the MSCAPI, LogOff and reset handlers and checked in windowClosed, which then
	 * shows a warning and calls System.exit. No code here sets it back to false, so once it is
	 * raised it stays raised for this instance.
	 */
	private boolean restart = false;
	/**
	 * Runtime settings singleton. Some handlers update it at the same time as props, so the
	 * current session follows the change before the file is read again.
	 */
	private SerproSignerConfigurations configSigner = SerproSignerConfigurations.getInstance();
	/**
	 * The single dialog instance. Listeners also pass it as the parent of their message and
	 * confirm dialogs.
	 */
	private static SignerConfigurations instanceSignerConfigurations = null;
	/**
	 * Static and set on every getInstance call. When it is false, closing the dialog or saving NTP
	 * shows NewToolsInterface again.
	 */
	private static boolean oldInterface;
	private JPanel carregarDriver;
	private ConfigureTheme carregarTema;
	private JTextField txtLocalDriver;
	private JButton btSalvarDriver;
	private JButton btSelecionarDriver;
	private JCheckBox chckbxCarregarDriverLocal;
	private JPanel manutencao;
	private JButton reset;
	private JCheckBox chckbxSelecionarAoAssinar = new JCheckBox("Selecionar ao Assinar");
	private JTabbedPane tabbedPane = new JTabbedPane(SwingConstants.TOP);
	private ProxyAndSocksConfigPanel proxyPanel;

	// coleta de estatisticas
	private transient Statistics instaSta = new Statistics();

	private static final Logger logger = LoggerFactory.getLogger(SignerConfigurations.class);

	/**
	 * CONFIGURAÇÓES AVANÇADAS
	 */
	private final JSpinner spinnerTamArquivos = new JSpinner(new SpinnerNumberModel(50, 1, 10000, 1));
	/**
	 * The spinner declared above starts at 50 and accepts 1 to 10000 in steps of 1. The
	 * constructor replaces that value with user.pdf.size when the key holds text.
	 */
	private final JLabel lblTamanhoDosArquivos = new JLabel("Tamanho Máximo");

	/**
	 * CONFIGURAÇÕES NTP
	 */
	private final JPanel ntpTab = new JPanel();
	/**
	 * The NTP controls are created at declaration. The constructor only styles them, wires them
	 * and lays them out.
	 */
	private final JLabel lblEnderecoNTP = new JLabel("Endereço ou IP:");
	private final JCheckBox chckbxDesabilitarNTP = new JCheckBox("Desabilitar configuração NTP");
	private final JButton btnSalvarNTP = new JButton("Salvar/Atualizar");
	private final JTextField textFieldNTP = new JTextField();

	/**
	 * Retorna a instancia da interface de configurações
	 * 
	 * @param parent Frame pai
	 * @param parmOldInterfade true ou false para usar a interface antiga
	 * @return a instancia única da tela de configurações
	 */
	public static SignerConfigurations getInstance(Frame parent, boolean parmOldInterfade) {

		// getInstance shows a progress bar on its own thread while the dialog may be under
		// construction. It creates the dialog only on the first call, so parent is used only then.
		// It sets the interface flag on every call, and it closes the progress bar before
		// returning the shared instance.
		String message = "Aguarde...";

		ProgressBar pbConfigurations = new ProgressBar(message);
		// The bar runs on a separate thread, so it keeps running while the current thread performs
		// the long constructor.
		Thread trConfig = new Thread(pbConfigurations);
		trConfig.start();

		// Lazy creation: later calls skip construction and keep the controls and props from the
		// first build.
		if (instanceSignerConfigurations == null) {

			instanceSignerConfigurations = new SignerConfigurations(parent);

		}

		// Set on every call, not only on creation, so the latest caller decides whether the main
		// window is shown again on close.
		setOldInterface(parmOldInterfade);

		// The bar is disposed and its thread interrupted whether or not a new dialog was built.
		pbConfigurations.dispose();
		trConfig.interrupt();
		return instanceSignerConfigurations;
	}

	/**
	 * Constructor da classe
	 * 
	 * @param parent `Frame` pai da tela de configurações.
	 */
	private SignerConfigurations(Frame parent) {
		// Private constructor, reached only through getInstance. The true flag makes the dialog
		// modal, so setVisible blocks the caller until the dialog closes. The window listener is
		// registered first, but it only acts on close. The order that matters is
		// loadPropertiesFile before the first tab, because every tab reads props while it is
		// built.
		super(parent, "Configurações do Assinador", true);
		setIconImage(Toolkit.getDefaultToolkit()
                .getImage(SignerConfigurations.class.getClassLoader().getResource("images/icon-signer-blue-16x16.png")));
		setBackground(new Color(173, 216, 230));
		setAlwaysOnTop(true);
		addWindowListener(new WindowAdapter() {

			// windowClosed runs after the dialog is disposed, either by the title-bar close under
			// DISPOSE_ON_CLOSE or by the sc.dispose() calls in the save buttons. It saves props
			// first, then calls ReadConfig.doConfig, then exits if restart is set, then shows the
			// main window again.
			public void windowClosed(final WindowEvent e) {
				// quando fechar a janela, gravar e recarregar as configurações
				try {
					// This save also persists keys that some listeners change without saving, such
					// as PBAD, LPA online, debug, LCR off and the chosen certificate or driver
					// path.
					ConfigProperties.saveProps(props);
				} catch (IOException e1) {
					logger.error("Houve erro ao gravar no arquivo de propriedades: " + e1.getMessage());
					// The warning and the exit run on a new thread, so windowClosed itself
					// returns; System.exit is reached only after the message call returns on that
					// thread.
					Thread th = new Thread(new Runnable() {
						public void run() {
							int msgType = JOptionPane.WARNING_MESSAGE;
							String msgErro = "ATENÇÃO! \n" + "Houve erro ao gravar no arquivo de propriedades \n"
									+ "Execute novamente o Assinador ";
							SignerDialog.showMessageDialog(instanceSignerConfigurations, msgErro, "Aviso", msgType);
							// encerrar aplicativo
							System.exit(0);
						}
					});
					th.start();
				}
				// Runs after the save attempt whether or not it succeeded, so it reloads whatever
				// the file holds at that point.
				ReadConfig.doConfig();
				// encerrar aplicativo para que as mudanças sejam aplicadas
				if (restart) {
					// The exit runs on its own thread after the warning, so the new settings take
					// effect on the next start of the process.
					Thread th = new Thread(new Runnable() {
						public void run() {
							int msgType = JOptionPane.WARNING_MESSAGE;
							String msgErro = "ATENÇÃO! \n"
									+ "Será preciso reiniciar o aplicativo para que as mudanças seja efetivadas \n"
									+ "Execute novamente o Assinador ";
							SignerDialog.showMessageDialog(instanceSignerConfigurations, msgErro, "Aviso",
									msgType);
							// encerrar aplicativo
							System.exit(0);
						}
					});
					th.start();
				}
				// exibir novamente a interface principal
				if (!oldInterface) {
					// Skipped when the old interface flag is set.
					NewToolsInterface.getInstance().setVisible(true);
				}
			}

		});

		// Must run before any tab reads props. If reading fails, props is still an empty
		// Properties, every getProperty below returns null, and each control keeps its default
		// state.
		loadPropertiesFile();

		setTitle("Configurações do Assinador");
		// Closing from the title bar disposes the dialog, which fires windowClosed and its save
		// and reload.
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setResizable(false);
		SignerConfigurations sc = this;
		//Set bounds of the window size and location
		setBounds(15, 115, 743, 390);
        // setBounds fixes the 743x390 size. setLocationRelativeTo(null) centres the window, and
        // the later setLocationByPlatform(true) asks the platform to choose the position when it
        // is shown, so the last call decides the placement.
        setLocationRelativeTo(null);
        setLocationByPlatform(true);
		// UIManager defaults are global, so every option pane and panel created afterward anywhere
		// in the application gets this background, not only this dialog.
		UIManager.put("OptionPane.background", new Color(173, 216, 230));
		UIManager.put("Panel.background", new Color(173, 216, 230));

		tabbedPane.setBackground(new Color(173, 216, 230));
		tabbedPane.setToolTipText("");
		getContentPane().add(tabbedPane);

		// Aba de Proxy e SOCKS
		proxyPanel = new ProxyAndSocksConfigPanel(props);
		// Tabs appear in the order of the addTab calls. The proxy panel receives the same props
		// reference, so its edits land in the same save.
		tabbedPane.addTab("Proxy e SOCKS", null, proxyPanel, "Configuração de Proxy e SOCKS");

		//
		// CONFIGURAÇÕES NTP
		//

		textFieldNTP.setForeground(new Color(0, 0, 51));
		textFieldNTP.setToolTipText("Preencha com o endereço do servidor NTP ou número do IP");
		// Starts empty; the address is entered by hand and saved with the button below.
		textFieldNTP.setText((String) null);
		textFieldNTP.setColumns(10);

		btnSalvarNTP.setFont(new Font("Ubuntu", Font.BOLD, 15));
		btnSalvarNTP.setToolTipText("Clique para Salvar ou Atualizar");
		btnSalvarNTP.setBorder(BorderFactory.createLineBorder(new Color(0, 90, 170), 1, true));
		btnSalvarNTP.setBackground(new Color(51, 153, 255));

		chckbxDesabilitarNTP.setForeground(new Color(0, 0, 51));
		chckbxDesabilitarNTP.setBackground(new Color(173, 216, 230));
		lblEnderecoNTP.setForeground(new Color(0, 0, 51));
		lblEnderecoNTP.setToolTipText("Digite o endereço ou ip do servidor NTP");

		// MouseAdapter has no setCursor, so the call resolves to the enclosing dialog. Hovering a
		// control therefore switches the whole dialog's cursor to a hand, and leaving restores the
		// default. The same pair is repeated on most controls below.
		btnSalvarNTP.addMouseListener(new MouseAdapter() {
			public void mouseEntered(final MouseEvent e) {
				setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			public void mouseExited(final MouseEvent e) {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		});

		// Save-NTP handler. An empty address shows a warning and returns with the dialog still
		// open. Otherwise it stores user.ntp.local, saves, disposes the dialog, which also fires
		// windowClosed, and shows the main window again. A failed save is reported, and the dialog
		// is still disposed afterward.
		btnSalvarNTP.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				try {
					String varEndereco = textFieldNTP.getText();
					if (varEndereco == null || varEndereco.isEmpty()) {
						SignerDialog.showMessageDialog(instanceSignerConfigurations,
								"Forneça o endereço do servidor NTP ou desabilite o mesmo!", "Aviso",
								JOptionPane.WARNING_MESSAGE);
						txtE.requestFocus();
						return;
					}
					// Stored exactly as typed; no format check is made on the address.
					props.setProperty("user.ntp.local", varEndereco);
					ConfigProperties.saveProps(props);
				} catch (Exception e1) {
					logger.error("Erro ao gravar arquivo de configuração local:" + e1.getMessage());
					SignerDialog.showMessageDialog(instanceSignerConfigurations, "Erro",
							"Erro ao gravar arquivo de configuração local:" + e1.getMessage(),
							JOptionPane.ERROR_MESSAGE);
				}
				// Disposing fires windowClosed, so props is saved a second time and
				// ReadConfig.doConfig runs.
				sc.dispose();
				// exibir novamente a interface principal
				if (!oldInterface) {
					NewToolsInterface.getInstance().setVisible(true);
				}
			}
		});

		chckbxDesabilitarNTP.addMouseListener(new MouseAdapter() {
			public void mouseEntered(final MouseEvent e) {
				setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			public void mouseExited(final MouseEvent e) {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		});

		// Ticking disables the field, clears it and removes user.ntp.local. Unticking only
		// re-enables the field and focuses it, so no address is restored until Save is pressed.
		// Both branches save immediately.
		chckbxDesabilitarNTP.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				try {
					if (e.getStateChange() == ItemEvent.SELECTED) {
						textFieldNTP.setEnabled(false);
						textFieldNTP.setText(""); //$NON-NLS-1$
						props.remove("user.ntp.local");
					} else {
						textFieldNTP.setEnabled(true);
						textFieldNTP.requestFocus();
					}
					ConfigProperties.saveProps(props);
				} catch (Exception e1) {
					logger.error("Erro ao gravar arquivo de configuração local:" + e1.getMessage());
					SignerDialog.showMessageDialog(instanceSignerConfigurations, "Erro",
							"Erro ao gravar arquivo de configuração local:" + e1.getMessage(),
							JOptionPane.ERROR_MESSAGE);
				}

			}
		});

		ntpTab.setBackground(new Color(173, 216, 230));

		tabbedPane.addTab("NTP", null, ntpTab, "Configure um servidor NTP");

		GroupLayout glNtpTab = new GroupLayout(ntpTab);
		glNtpTab.setHorizontalGroup(glNtpTab.createParallelGroup(Alignment.LEADING).addGroup(glNtpTab
				.createSequentialGroup().addContainerGap().addComponent(lblEnderecoNTP)
				.addPreferredGap(ComponentPlacement.RELATED)
				.addGroup(glNtpTab.createParallelGroup(Alignment.LEADING).addGroup(glNtpTab.createSequentialGroup()
						.addComponent(btnSalvarNTP, GroupLayout.PREFERRED_SIZE, 190, GroupLayout.PREFERRED_SIZE)
						.addContainerGap())
						.addGroup(glNtpTab.createParallelGroup(Alignment.LEADING)
								.addGroup(glNtpTab.createSequentialGroup()
										.addComponent(chckbxDesabilitarNTP).addContainerGap())
								.addGroup(glNtpTab.createSequentialGroup().addComponent(textFieldNTP,
										GroupLayout.DEFAULT_SIZE, 441, Short.MAX_VALUE).addGap(163))))));
		glNtpTab.setVerticalGroup(glNtpTab.createParallelGroup(Alignment.TRAILING).addGroup(glNtpTab
				.createSequentialGroup().addContainerGap()
				.addGroup(glNtpTab.createParallelGroup(Alignment.LEADING).addComponent(textFieldNTP, GroupLayout.PREFERRED_SIZE,
						GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(lblEnderecoNTP))
				.addGap(26).addComponent(chckbxDesabilitarNTP).addGap(38)
				.addComponent(btnSalvarNTP, GroupLayout.PREFERRED_SIZE, 37, GroupLayout.PREFERRED_SIZE)
				.addGap(309)));
		ntpTab.setLayout(glNtpTab);

		//
		// CONFIGURAÇÕES AVANÇADAS
		//

		JPanel pnlConfigAvancadas = new JPanel();
		pnlConfigAvancadas.setBackground(new Color(173, 216, 230));
		tabbedPane.addTab("Configurações Avançadas", null, pnlConfigAvancadas, "Outras configurações");

		// This and the reads below use Boolean.parseBoolean, which yields true only for "true" in
		// any letter case. A missing or empty key leaves the checkbox at its default of unticked.
		String varLCR = props.getProperty("user.lcr.cache");

		chckbxUsarCacheLCR.setForeground(new Color(0, 0, 51));
		chckbxUsarCacheLCR.setBackground(new Color(173, 216, 230));
		chckbxUsarCacheLCR.setToolTipText("Marque essa opção para usar cache local de LCR");
		// Each stored state is applied before the matching addItemListener call. Loading therefore
		// never fires a listener, and it causes no save, dialog or restart. Keep this order when
		// adding options.
		if (varLCR != null && !varLCR.isEmpty()) {
			chckbxUsarCacheLCR.setSelected(Boolean.parseBoolean(varLCR));

		}

		// Ticking stores "true" and the cache folder path. Unticking stores "false" and leaves the
		// folder key in place. Each change is saved at once.
		chckbxUsarCacheLCR.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				try {
					if (e.getStateChange() == ItemEvent.SELECTED) {
						props.setProperty("user.lcr.cache", "true");
						props.setProperty("user.lcr.cache.local", FULL_PATH_FOLDER_ASSINADOR_LCR.toString());
					} else {
						props.setProperty("user.lcr.cache", "false");
					}
					ConfigProperties.saveProps(props);
				} catch (Exception e1) {
					logger.error("Erro ao gravar arquivo de configuração local:" + e1.getMessage());
					SignerDialog.showMessageDialog(instanceSignerConfigurations, "Erro",
							"Erro ao gravar arquivo de configuração local:" + e1.getMessage(),
							JOptionPane.ERROR_MESSAGE);
				}

			}

		});

		chckbxUsarCacheLCR.addMouseListener(new MouseAdapter() {
			public void mouseEntered(final MouseEvent e) {
				setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			public void mouseExited(final MouseEvent e) {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		});

		String varPDFSize = props.getProperty("user.pdf.size");
		if (varPDFSize != null && !varPDFSize.isEmpty()) {
			// The value is parsed with Integer.valueOf. Text that is not a whole number throws
			// NumberFormatException here and stops construction. For example, "200" sets the
			// spinner to 200.
			spinnerTamArquivos.setValue(Integer.valueOf(varPDFSize));

		}

		JButton btnFecharAvancadas = new JButton("Salvar e Fechar");
		btnFecharAvancadas.setFont(new Font("Ubuntu", Font.BOLD, 15));
		btnFecharAvancadas.setBackground(new Color(51, 153, 255));
		btnFecharAvancadas.setBorder(BorderFactory.createLineBorder(new Color(0, 90, 170), 1, true));
		// Writes only the size, as the spinner value's text, for example "50", because the other
		// advanced options are stored by their own listeners. It then disposes the dialog, and
		// windowClosed saves again. The dialog is disposed even if the save fails.
		btnFecharAvancadas.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				try {
					props.setProperty("user.pdf.size", spinnerTamArquivos.getModel().getValue().toString());
					ConfigProperties.saveProps(props);
				} catch (IOException e1) {
					logger.error("Erro ao gravar arquivo de configuração local:" + e1.getMessage());
					SignerDialog.showMessageDialog(instanceSignerConfigurations, "Erro",
							"Erro ao gravar arquivo de configuração local:" + e1.getMessage(),
							JOptionPane.ERROR_MESSAGE);
				}
				sc.dispose();
			}
		});
		btnFecharAvancadas.addMouseListener(new MouseAdapter() {
			public void mouseEntered(final MouseEvent e) {
				setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			public void mouseExited(final MouseEvent e) {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		});

		String varMSCAPI = props.getProperty("user.mscapi.off");
		chckbxDesabilitarMscapi.setForeground(new Color(0, 0, 51));
		chckbxDesabilitarMscapi.setBackground(new Color(173, 216, 230));
		chckbxDesabilitarMscapi.setToolTipText("Clique nesta opção para desabilitar o uso do MSCAPI");

		String varSO = System.getProperty("os.name");
		// Disabled by default and enabled only when os.name contains "indows", which matches names
		// such as "Windows 10". Elsewhere the box still shows the stored value, and other handlers
		// can still tick it in code, which fires its listener.
		chckbxDesabilitarMscapi.setEnabled(false);

		if (varSO.contains("indows")) {
			chckbxDesabilitarMscapi.setEnabled(true);

			chckbxDesabilitarMscapi.addMouseListener(new MouseAdapter() {
				public void mouseEntered(final MouseEvent e) {
					setCursor(new Cursor(Cursor.HAND_CURSOR));
				}

				public void mouseExited(final MouseEvent e) {
					setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				}
			});
		}
		// Applied before the listener is attached, so the initial state causes no restart.
		if (varMSCAPI != null && !varMSCAPI.isEmpty()) {
			chckbxDesabilitarMscapi.setSelected(Boolean.parseBoolean(varMSCAPI));
		}

		// The MSCAPI listener runs on every state change, whether it comes from a click or from
		// setSelected in another handler. Ticking stores "true". Unticking is refused while the
		// certificate-in-file, chckbxSomenteNeoid or local-driver box is ticked, checked in that
		// order with only the first match reported. A refusal re-ticks the box, which re-enters
		// this listener and stores "true". Every pass sets restart and saves.
		chckbxDesabilitarMscapi.addItemListener(new ItemListener() {

			public void itemStateChanged(final ItemEvent e) {
				try {
					if (chckbxDesabilitarMscapi.isSelected()) {
						props.setProperty("user.mscapi.off", "true");
					} else {
						// se estiver marcado exibir msg de impossibilidade de desabilitar o MSCAPI
						if (chckbxUsarCertificadoEmArquivo.isSelected()) {
							// 0 is the value of JOptionPane.ERROR_MESSAGE.
							int msgType = 0;
							String msgErro = "Você configurou um certificado armazenado em arquivo!\n"
									+ " não é possível reabilitar o MSCAPI enquanto houver essa configuração!";
							SignerDialog.showMessageDialog(instanceSignerConfigurations, msgErro,
									"Desabilitar/Habilitar MSCAPI", msgType);
							// Re-ticking fires this same listener again as a selection, so the key
							// is written as "true" and saved before the outer call finishes.
							chckbxDesabilitarMscapi.setSelected(true);
						// se estiver marcado a opção que exige somente o token exibir msg de
						// impossibilidade de desabilitar
						// o MSCAPI
						} else if (chckbxSomenteNeoid.isSelected()) {
							int msgType = 0;
							String msgErro = "A opção Somente SerproID está marcada!\n"
									+ " não é possível reabilitar o MSCAPI enquanto houver essa configuração!";
							SignerDialog.showMessageDialog(instanceSignerConfigurations, msgErro,
									"Desabilitar/Habilitar MSCAPI", msgType);
							chckbxDesabilitarMscapi.setSelected(true);
						// se estiver marcado a opção de carregar driver local e usar token exibir msg
						// de impossibilidade de desabilitar o MSCAPI
						} else if (chckbxCarregarDriverLocal.isSelected()) {
							int msgType = 0;
							String msgErro = "A opção Carregar Driver Local está marcada!\n"
									+ " não é possível reabilitar o MSCAPI enquanto houver essa configuração!";
							SignerDialog.showMessageDialog(instanceSignerConfigurations, msgErro,
									"Desabilitar/Habilitar MSCAPI", msgType);
							chckbxDesabilitarMscapi.setSelected(true);
						} else {
							props.setProperty("user.mscapi.off", "false");
						}

					}

					// Reached on refusals too, so any change to this box, including one made by
					// another tab's handler, leads to the exit prompt on close.
					restart = true;
					ConfigProperties.saveProps(props);
				} catch (Exception e1) {
					logger.error("Erro ao gravar arquivo de configuração local:" + e1.getMessage());
					SignerDialog.showMessageDialog(instanceSignerConfigurations, "Erro",
							"Erro ao gravar arquivo de configuração local:" + e1.getMessage(),
							JOptionPane.ERROR_MESSAGE);
				}

			}
		});

		// Statistics opt-out. The stored value ticks the box before the listener exists, so
		// loading does not ask for confirmation or change collection.
		String varEstatisticas = props.getProperty("user.statistics.off");
		chckbxDesabilitarEstatisticas.setForeground(new Color(0, 0, 51));

		chckbxDesabilitarEstatisticas.setBackground(new Color(173, 216, 230));
		chckbxDesabilitarEstatisticas.setToolTipText("Clique nesta opção para desabilitar o envio de estatísticas de uso");

		if (varEstatisticas != null && !varEstatisticas.isEmpty()) {
			chckbxDesabilitarEstatisticas.setSelected(Boolean.parseBoolean(varEstatisticas));

		}

		chckbxDesabilitarEstatisticas.addMouseListener(new MouseAdapter() {
			public void mouseEntered(final MouseEvent e) {
				setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			public void mouseExited(final MouseEvent e) {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		});

		// Ticking opens a yes/no confirm on a new thread, and this listener carries on and saves
		// at once. That save happens before the answer is known, so the key written by the answer
		// reaches the file on a later save, such as the one in windowClosed. Unticking turns
		// collection back on and saves immediately.
		chckbxDesabilitarEstatisticas.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				try {
					if ((chckbxDesabilitarEstatisticas.isSelected())) {
						Thread th = new Thread(new Runnable() {
							public void run() {
								int op = JOptionPane.showConfirmDialog(instanceSignerConfigurations,
										"A não coleta de estatísticas, além de prejudicar futuras "
												+ "evoluções do produto, pode impedir o suporte do produto "
												+ "em caso de problemas.\n" + "Deseja realmente confirmar esta opção",
										"Confirmar ação", JOptionPane.YES_NO_OPTION);
								/**
								 * SIM = 0 NAO = 1 CANCELAR = 2
								 */
								if (op == JOptionPane.NO_OPTION) {
									// Unticking here fires this listener again as a deselection,
									// which stores "false", resumes collection and saves.
									chckbxDesabilitarEstatisticas.setSelected(false);
									props.setProperty("user.statistics.off", "false");
									instaSta.setCollecting(true);
								} else {
									// Any answer other than NO, including closing the confirm
									// window (CLOSED_OPTION, -1), is taken as a yes.
									props.setProperty("user.statistics.off", "true");
									instaSta.setCollecting(false);
								}
							}
						});
						th.start();
					} else {
						props.setProperty("user.statistics.off", "false");
						instaSta.setCollecting(true);
					}

					ConfigProperties.saveProps(props);
				} catch (Exception e1) {
					logger.error("Erro ao gravar arquivo de configuração local:" + e1.getMessage());
					SignerDialog.showMessageDialog(instanceSignerConfigurations, "Erro",
							"Erro ao gravar arquivo de configuração local:" + e1.getMessage(),
							JOptionPane.ERROR_MESSAGE);
				}

			}

		});

		// LogOff option. The box is created here rather than at declaration, so it exists before
		// the SomenteNeoid handler below refers to it.
		String varLogoffDoToken = props.getProperty("user.logoff.token");

		chckbxLogoffDoToken = new JCheckBox("LogOff do Token");
		chckbxLogoffDoToken.setForeground(new Color(0, 0, 51));
		chckbxLogoffDoToken.setToolTipText("Clique nesta opção para setar LogOff do Token para cada assinatura");
		chckbxLogoffDoToken.setBackground(new Color(173, 216, 230));

		if (varLogoffDoToken != null && !varLogoffDoToken.isEmpty()) {
			chckbxLogoffDoToken.setSelected(Boolean.parseBoolean(varLogoffDoToken));

		}

		chckbxLogoffDoToken.addMouseListener(new MouseAdapter() {
			public void mouseEntered(final MouseEvent e) {
				setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			public void mouseExited(final MouseEvent e) {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		});

		chckbxLogoffDoToken.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				try {
					if (chckbxLogoffDoToken.isSelected()) {
						// The checks and the confirm run on a new thread while the listener goes
						// on to set restart and save. A certificate in file or a ticked
						// SomenteNeoid box blocks the option with an error and unticks it.
						// Otherwise an OK/Cancel confirm decides, and only OK stores "true".
						Thread th = new Thread(new Runnable() {
							public void run() {
								if (chckbxUsarCertificadoEmArquivo.isSelected()) {
									SignerDialog.showMessageDialog(instanceSignerConfigurations,
											"Você configurou um certificado armazenado em arquivo!\n"
													+ "A opção LogOff não é válida enquanto houver essa configuração!",
											"LogOff Token", JOptionPane.ERROR_MESSAGE);
									// Unticking fires this listener again as a deselection, which
									// stores "false", sets restart and saves.
									chckbxLogoffDoToken.setSelected(false);

								} else if (chckbxSomenteNeoid.isSelected()) {
									SignerDialog.showMessageDialog(instanceSignerConfigurations,
											"Você configurou a opção de usar somente SerproID!\n"
													+ "A opção LogOff não é válida enquanto houver essa configuração!",
											"LogOff Token", JOptionPane.ERROR_MESSAGE);
									chckbxLogoffDoToken.setSelected(false);

								} else {
									int op = JOptionPane.showConfirmDialog(instanceSignerConfigurations,
											"Ao marcar essa opção será pedida a senha do Token a cada assinatura, não é aconselhável caso venha a utilizar a função de Assinatura de arquivos em Lote!",
											"AVISO", JOptionPane.OK_CANCEL_OPTION);
									if (op == JOptionPane.OK_OPTION) {
										props.setProperty("user.logoff.token", "true");
									} else {
										// Cancel or closing the confirm both untick the box, which
										// writes "false" through the deselection branch.
										chckbxLogoffDoToken.setSelected(false);
									}
								}
							}
							
						});
						th.start();	
					} else {
						props.setProperty("user.logoff.token", "false");
					}
					// Set whether the option was accepted or not, so any toggle ends in the exit
					// prompt on close.
					restart = true;
					ConfigProperties.saveProps(props);
				} catch (Exception ex1) {
					logger.error("Erro ao setar LogOFF do token: " + ex1.getMessage());
					SignerDialog.showMessageDialog(null, "Erro", ex1.getMessage(), JOptionPane.ERROR_MESSAGE);
				}

			}

		});
		
		String varSomenteNeoid = props.getProperty("user.neoid.on");

		chckbxSomenteNeoid = new JCheckBox("Somente SerproID");
		chckbxSomenteNeoid.setForeground(new Color(0, 0, 51));
		chckbxSomenteNeoid.setToolTipText("Clique nesta opção para usar somente o SerproID");
		chckbxSomenteNeoid.setBackground(new Color(173, 216, 230));

		if (varSomenteNeoid != null && !varSomenteNeoid.isEmpty()) {
			chckbxSomenteNeoid.setSelected(Boolean.parseBoolean(varSomenteNeoid));

		}

		chckbxSomenteNeoid.addMouseListener(new MouseAdapter() {
			public void mouseEntered(final MouseEvent e) {
				setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			public void mouseExited(final MouseEvent e) {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		});

		// Ticking runs on a new thread and checks three cases in order. If any certificate-file
		// setting exists in the singleton or the boxes, an OK confirm clears it. If instead the
		// local driver is ticked, an OK confirm clears it. Otherwise the option is simply applied.
		// Each applied case sets MSCAPI off and SomenteNeoid on and drops LogOff. Cancel unticks
		// the box. Each setSelected inside fires that checkbox's own listener, which can add
		// prompts or write keys of its own.
		chckbxSomenteNeoid.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				try {
					if (chckbxSomenteNeoid.isSelected()) {
						Thread th = new Thread(new Runnable() {
							public void run() {
								// havendo certificado em arquivo configurado, pede confirmação para desabilitá-lo
								if (configSigner.isUseCertificateFile() || chckbxUsarCertificadoEmArquivo.isSelected()
										|| configSigner.isChooseFileCertificate() || chckbxSelecionarAoAssinar.isSelected()) {
									// The condition reads both the singleton flags and the boxes,
									// so a certificate file active in the session counts even when
									// neither box is ticked.
									int op = JOptionPane.showConfirmDialog(instanceSignerConfigurations,
											"Você havia configurado um certificado em arquivo que será desabilitado, confirma ? ",
											"Somente SerproID", JOptionPane.OK_CANCEL_OPTION);
									if (op == JOptionPane.OK_OPTION) {
										props.remove("user.certificate.file.word");
										props.remove("user.certificate.file.path");
										props.remove("user.certificate.file.status");
										// Unticking the certificate box fires its listener. If a
										// path is still shown there, that listener asks its own
										// confirmation before clearing the tab.
										chckbxUsarCertificadoEmArquivo.setSelected(false);
										configSigner.setUseCertificateFile(false);
										props.remove("user.certificate.file.choose");
										configSigner.setChooseFileCertificate(false);
										chckbxSelecionarAoAssinar.setSelected(false);
										props.setProperty("user.mscapi.off", "true");
										props.setProperty("user.neoid.on", "true");									 
										// Unticking LogOff fires its listener, which stores
										// "false", sets restart and saves. The remove on the next
										// lines then deletes the key from props.
										chckbxLogoffDoToken.setSelected(false);
										props.remove("user.logoff.token");
									} else {
										chckbxSomenteNeoid.setSelected(false);
									}
								} else {
									// The driver branch ticks the MSCAPI box explicitly, which
									// fires the MSCAPI listener, sets restart and saves.
									if (chckbxCarregarDriverLocal.isSelected()) {

										int op = JOptionPane.showConfirmDialog(instanceSignerConfigurations,
												"Você havia configurado para carregar um driver local, que será desabilitado, confirma ? ",
												"Somente SerproID", JOptionPane.OK_CANCEL_OPTION);
										if (op == JOptionPane.OK_OPTION) {
											props.remove("user.driver.file.path");
											props.remove("user.driver.path.status");
											chckbxCarregarDriverLocal.setSelected(false);
											configSigner.setSelectedToken(false);
											props.setProperty("user.mscapi.off", "true");
											props.setProperty("user.neoid.on", "true");									 
											chckbxDesabilitarMscapi.setSelected(true);
											chckbxLogoffDoToken.setSelected(false);
											props.remove("user.logoff.token");
										} else {
											chckbxSomenteNeoid.setSelected(false);
										}

									} else {									
										// Plain case with no competing option. It ticks MSCAPI
										// off, stores user.neoid.on as "true" and drops LogOff.
										props.setProperty("user.mscapi.off", "true");
										chckbxDesabilitarMscapi.setSelected(true);
										props.setProperty("user.neoid.on", "true");									 
										chckbxLogoffDoToken.setSelected(false);
										props.remove("user.logoff.token");
									}
								}
							}
						});
						th.start();
					} else {
						// If another source is still ticked, only user.neoid.on is removed and
						// MSCAPI stays off for that source.
						if (chckbxCarregarDriverLocal.isSelected()
								|| chckbxUsarCertificadoEmArquivo.isSelected()
								|| chckbxSelecionarAoAssinar.isSelected()) {
							props.remove("user.neoid.on");
						} else {					
							// With no other source left, both keys are removed and MSCAPI is
							// re-enabled in the box and the singleton. Unticking the box fires the
							// MSCAPI listener, which saves and sets restart.
							props.remove("user.mscapi.off");
							chckbxDesabilitarMscapi.setSelected(false);
							configSigner.setMsCAPIOff(false);
							props.remove("user.neoid.on");
							configSigner.setUseNeoId(false);
						}
					}
					// Runs right after the thread is started, so in the ticking path the values
					// the thread writes can land after this save.
					ConfigProperties.saveProps(props);
				} catch (Exception ex1) {
					logger.error("Erro ao setar somente SerproID" + ex1.getMessage());
					SignerDialog.showMessageDialog(null, "Erro", "Erro ao setar somente SerproID" + ex1.getMessage(), JOptionPane.ERROR_MESSAGE);
				}

			}

		});

		String varPBAD = props.getProperty("user.pbad.on");
		chckbxUsarPBAD = new JCheckBox("Usar PDF PBAD (Sempre que possível)");
		chckbxUsarPBAD.setForeground(new Color(0, 0, 51));
		chckbxUsarPBAD.setToolTipText(
				"Clique nesta opção para que documentos produzidos em versões iguais ou superiores a 1.5 utilize o padrão PBAD");
		chckbxUsarPBAD.setBackground(new Color(173, 216, 230));

		// The length check adds nothing for normal values, since "true" and "false" are both
		// longer than one character. A one-character value leaves the box unticked.
		if (varPBAD != null && !varPBAD.isEmpty() && varPBAD.length() > 1) {
			chckbxUsarPBAD.setSelected(Boolean.parseBoolean(varPBAD));

		}

		chckbxUsarPBAD.addMouseListener(new MouseAdapter() {
			public void mouseEntered(final MouseEvent e) {
				setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			public void mouseExited(final MouseEvent e) {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		});

		// Changes props only. The value reaches the file on the next save from another handler or
		// from windowClosed.
		chckbxUsarPBAD.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					props.setProperty("user.pbad.on", "true");
				} else {
					props.setProperty("user.pbad.on", "false");
				}

			}

		});
		
		String varLpaOnline = props.getProperty("user.lpa.online");
		JCheckBox chckbxLpaOnline = new JCheckBox("LPA Online ");
		chckbxLpaOnline.setForeground(new Color(0, 0, 51));
		chckbxLpaOnline.setToolTipText("Marque essa opção para definir a busca de LPA como online apenas ");
		chckbxLpaOnline.setBackground(new Color(173, 216, 230));

		if (varLpaOnline != null && !varLpaOnline.isEmpty() && varLpaOnline.length() > 1) {
			chckbxLpaOnline.setSelected(Boolean.parseBoolean(varLpaOnline));

		}
		// LPA online works like PBAD: props is updated without a save.
		chckbxLpaOnline.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					props.setProperty("user.lpa.online", "true");
				} else {
					props.setProperty("user.lpa.online", "false");
				}
			}
		});
		chckbxLpaOnline.addMouseListener(new MouseAdapter() {
			public void mouseEntered(final MouseEvent e) {
				setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			public void mouseExited(final MouseEvent e) {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		});
		String varDebugON = props.getProperty("user.debug.on");
		JCheckBox chckbxDebugON = new JCheckBox("Modo Debug");
		chckbxDebugON.setForeground(new Color(0, 0, 51));
		chckbxDebugON.setVerticalAlignment(SwingConstants.TOP);
		chckbxDebugON.setToolTipText("Marque essa opção para gerar logs em modo Debug");
		chckbxDebugON.setBackground(new Color(173, 216, 230));

		if (varDebugON != null && !varDebugON.isEmpty() && varDebugON.length() > 1) {
			chckbxDebugON.setSelected(Boolean.parseBoolean(varDebugON));

		}
		chckbxDebugON.addMouseListener(new MouseAdapter() {
			public void mouseEntered(final MouseEvent e) {
				setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			public void mouseExited(final MouseEvent e) {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		});
		// Switches the log4j root logger between DEBUG and INFO at once, for the running process.
		// The key itself is written only by a later save. Loading a stored "true" ticks the box
		// without changing the level here.
		chckbxDebugON.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					props.setProperty("user.debug.on", "true");
					LogManager.getRootLogger().setLevel(Level.DEBUG);
				} else {
					props.setProperty("user.debug.on", "false");
					LogManager.getRootLogger().setLevel(Level.INFO);
				}
			}
		});
		JCheckBox chckbxLcrOff = new JCheckBox("LCR Off");
		chckbxLcrOff.setForeground(new Color(0, 0, 51));
		chckbxLcrOff.setToolTipText("Marque essa opção para desativar a validação de LCR!! ");
		chckbxLcrOff.setBackground(new Color(173, 216, 230));

		String varLcrOff = props.getProperty("user.lcr.off");
		if (varLcrOff != null && !varLcrOff.isEmpty()) {
			chckbxLcrOff.setSelected(Boolean.parseBoolean(varLcrOff));
		}

		chckbxLcrOff.addMouseListener(new MouseAdapter() {
			public void mouseEntered(final MouseEvent e) {
				setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			public void mouseExited(final MouseEvent e) {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		});

		chckbxLcrOff.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
			
				if (e.getStateChange() == ItemEvent.SELECTED) {
					 // The confirm runs on a new thread. NO unticks the box, which fires this
					 // listener again as a deselection and stores "false". Any other answer,
					 // including closing the window, stores "true". No save happens here, so the
					 // value waits for a later save.
					 Thread th = new Thread(new Runnable() {
							public void run() {
								int op = JOptionPane.showConfirmDialog(instanceSignerConfigurations,
										"Ao desativar a validação de LCR para Assinaturas está assumindo que \n "
												+ " seu certificado não está revogado.\n"
												+ "Assumindo a inteira responsabilidade sobre essa ação! \n"
												+ "Deseja realmente confirmar esta opção?",
										"Confirmar ação", JOptionPane.YES_NO_OPTION);
								/** 
								 * SIM = 0 NAO = 1 CANCELAR = 2
								 */
								if (op == JOptionPane.NO_OPTION) {
									chckbxLcrOff.setSelected(false);
									props.setProperty("user.lcr.off", "false");
								} else {
									props.setProperty("user.lcr.off", "true");
								}
							}
					});
							th.start();
				} else {
					props.setProperty("user.lcr.off", "false");
				}
			}
		});
 
		JCheckBox chckbxUsarJFileChooser = new JCheckBox("Usar seletor de arquivos alternativo");
		chckbxUsarJFileChooser.setForeground(new Color(0, 0, 51));
		chckbxUsarJFileChooser.setToolTipText(
				"Marque esta opção caso encontre problemas ao selecionar arquivos no Windows.");
		chckbxUsarJFileChooser.setBackground(new Color(173, 216, 230));

		String varJFileChooser = props.getProperty("user.jfilechooser.on");
		if (varJFileChooser != null && !varJFileChooser.isEmpty()) {
			chckbxUsarJFileChooser.setSelected(Boolean.parseBoolean(varJFileChooser));
		}

		chckbxUsarJFileChooser.addMouseListener(new MouseAdapter() {
			public void mouseEntered(final MouseEvent e) {
				setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			public void mouseExited(final MouseEvent e) {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		});

		// Alternative file chooser option. Each change is saved at once.
		chckbxUsarJFileChooser.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				try {

					if (e.getStateChange() == ItemEvent.SELECTED) {

						props.setProperty("user.jfilechooser.on", "true");
					} else {
						props.setProperty("user.jfilechooser.on", "false");
					}
					ConfigProperties.saveProps(props);

				} catch (Exception e1) {
					logger.error("Erro ao gravar arquivo de configuração local:" + e1.getMessage());
					SignerDialog.showMessageDialog(instanceSignerConfigurations, "Erro",
							"Erro ao gravar arquivo de configuração local:" + e1.getMessage(),
							JOptionPane.ERROR_MESSAGE);
				}

			}

		});

		JCheckBox chckbxVerificarAposAssinar = new JCheckBox("Verificar assinatura após assinar");
		chckbxVerificarAposAssinar.setForeground(new Color(0, 0, 51));
		chckbxVerificarAposAssinar.setToolTipText(
				"Desmarque para desabilitar a verificação automática da assinatura após cada operação de assinar.");
		chckbxVerificarAposAssinar.setBackground(new Color(173, 216, 230));

		String varVerificarAposAssinar = props.getProperty("user.verify.after.sign");
		// Defaults to ticked when the key is missing. Only "false" in any letter case unticks it.
		// For example, "FALSE" gives unticked while "no" or "" give ticked, unlike the
		// parseBoolean reads above where a missing key means unticked.
		chckbxVerificarAposAssinar.setSelected(varVerificarAposAssinar == null || !"false".equalsIgnoreCase(varVerificarAposAssinar));

		chckbxVerificarAposAssinar.addMouseListener(new MouseAdapter() {
			public void mouseEntered(final MouseEvent e) {
				setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			public void mouseExited(final MouseEvent e) {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		});

		chckbxVerificarAposAssinar.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				try {

					if (e.getStateChange() == ItemEvent.SELECTED) {
						props.setProperty("user.verify.after.sign", "true");
					} else {
						props.setProperty("user.verify.after.sign", "false");
					}
					ConfigProperties.saveProps(props);

				} catch (Exception e1) {
					logger.error("Erro ao gravar arquivo de configuração local:" + e1.getMessage());
					SignerDialog.showMessageDialog(instanceSignerConfigurations, "Erro",
							"Erro ao gravar arquivo de configuração local:" + e1.getMessage(),
							JOptionPane.ERROR_MESSAGE);
				}

			}

		});

		// Horizontally, three columns of checkboxes sit side by side, with the size label, spinner
		// and save button to the right of SomenteNeoid, and the file-chooser, verify and LCR-off
		// boxes spanning the left. Vertically, the rows match the same pairs.
		GroupLayout glConfigAvancadas = new GroupLayout(pnlConfigAvancadas);
		glConfigAvancadas.setHorizontalGroup(
			glConfigAvancadas.createParallelGroup(Alignment.LEADING)
				.addGroup(glConfigAvancadas.createSequentialGroup()
					.addContainerGap()
					.addGroup(glConfigAvancadas.createParallelGroup(Alignment.LEADING)
						.addComponent(chckbxUsarJFileChooser)
						.addComponent(chckbxVerificarAposAssinar)
						.addGroup(glConfigAvancadas.createSequentialGroup()
							.addGroup(glConfigAvancadas.createParallelGroup(Alignment.LEADING)
								.addComponent(chckbxUsarCacheLCR)
								.addComponent(chckbxLogoffDoToken)
								.addComponent(chckbxLpaOnline))
							.addGroup(glConfigAvancadas.createParallelGroup(Alignment.LEADING)
								.addGroup(glConfigAvancadas.createSequentialGroup()
									.addGap(18)
									.addGroup(glConfigAvancadas.createParallelGroup(Alignment.LEADING)
										.addComponent(chckbxDesabilitarEstatisticas)
										.addComponent(chckbxDebugON, GroupLayout.PREFERRED_SIZE, 129, GroupLayout.PREFERRED_SIZE)))
								.addGroup(glConfigAvancadas.createSequentialGroup()
									.addGap(20)
									.addGroup(glConfigAvancadas.createParallelGroup(Alignment.LEADING)
										.addGroup(glConfigAvancadas.createSequentialGroup()
											.addComponent(chckbxDesabilitarMscapi)
											.addGap(26)
											.addComponent(chckbxUsarPBAD, GroupLayout.PREFERRED_SIZE, 294, GroupLayout.PREFERRED_SIZE))
										.addGroup(glConfigAvancadas.createSequentialGroup()
											.addComponent(chckbxSomenteNeoid)
											.addGap(65)
											.addComponent(lblTamanhoDosArquivos)
											.addPreferredGap(ComponentPlacement.UNRELATED)
											.addGroup(glConfigAvancadas.createParallelGroup(Alignment.LEADING)
												.addComponent(btnFecharAvancadas, GroupLayout.PREFERRED_SIZE, 132, GroupLayout.PREFERRED_SIZE)
												.addComponent(spinnerTamArquivos, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))))))
						.addComponent(chckbxLcrOff, GroupLayout.PREFERRED_SIZE, 91, GroupLayout.PREFERRED_SIZE))
					.addContainerGap(72, Short.MAX_VALUE))
		);
		
		lblTamanhoDosArquivos.setForeground(new Color(0, 0, 51));
		spinnerTamArquivos.setForeground(new Color(0, 0, 51));
		glConfigAvancadas.setVerticalGroup(
			glConfigAvancadas.createParallelGroup(Alignment.LEADING)
				.addGroup(glConfigAvancadas.createSequentialGroup()
					.addGap(21)
					.addGroup(glConfigAvancadas.createParallelGroup(Alignment.BASELINE)
						.addComponent(chckbxUsarCacheLCR)
						.addComponent(chckbxDesabilitarMscapi)
						.addComponent(chckbxUsarPBAD))
					.addGap(18)
					.addGroup(glConfigAvancadas.createParallelGroup(Alignment.LEADING)
						.addGroup(glConfigAvancadas.createSequentialGroup()
							.addGroup(glConfigAvancadas.createParallelGroup(Alignment.BASELINE)
								.addComponent(chckbxLogoffDoToken)
								.addComponent(chckbxSomenteNeoid))
							.addGap(18)		
							.addGroup(glConfigAvancadas.createParallelGroup(Alignment.LEADING)
									.addComponent(chckbxLpaOnline)
									.addComponent(chckbxDebugON))		
							.addGap(18)
							.addGroup(glConfigAvancadas.createParallelGroup(Alignment.BASELINE, false)
								.addComponent(chckbxLcrOff)
								.addComponent(chckbxDesabilitarEstatisticas))
							.addGap(18)
							.addComponent(chckbxUsarJFileChooser)
							.addGap(8)
							.addComponent(chckbxVerificarAposAssinar))
						.addGroup(glConfigAvancadas.createParallelGroup(Alignment.BASELINE)
							.addComponent(lblTamanhoDosArquivos)
							.addComponent(spinnerTamArquivos, GroupLayout.DEFAULT_SIZE, 36, Short.MAX_VALUE)))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(btnFecharAvancadas, GroupLayout.PREFERRED_SIZE, 36, GroupLayout.PREFERRED_SIZE)
					.addGap(40))
		);
		lblTamanhoDosArquivos.setBackground(new Color(173, 216, 230));
		lblTamanhoDosArquivos.setToolTipText("Definir o tamanho máximo do arquivo a ser assinado");
		pnlConfigAvancadas.setLayout(glConfigAvancadas);
		// Tab focus cycles through only these three components in this order. The other controls
		// on the panel are left out of the cycle.
		pnlConfigAvancadas.setFocusTraversalPolicy(new FocusTraversalOnArray(
				new Component[] { chckbxUsarCacheLCR, chckbxDesabilitarMscapi, btnFecharAvancadas }));

		//
		// CERTIFICADO EM ARQUIVO
		//

		JPanel pnlCertificadoArquivo = new JPanel();
		pnlCertificadoArquivo.setBackground(new Color(173, 216, 230));
		tabbedPane.addTab("Certificado em Arquivo", null, pnlCertificadoArquivo,
				"Configurar certificado armazenado em arquivo");

		// Save button of the certificate-in-file tab. It handles three cases, which are wired
		// further below.
		btFecharAbaCertificadoArquivo = new JButton("Salvar");
		btFecharAbaCertificadoArquivo.setFont(new Font("Ubuntu", Font.BOLD, 15));
		btFecharAbaCertificadoArquivo.setBackground(new Color(51, 153, 255));
		btFecharAbaCertificadoArquivo
				.setBorder(BorderFactory.createLineBorder(new Color(0, 90, 170), 1, true));

		btFecharAbaCertificadoArquivo.addMouseListener(new MouseAdapter() {
			public void mouseEntered(final MouseEvent e) {
				setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			public void mouseExited(final MouseEvent e) {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		});

		chkSalvarSenha = new JCheckBox("Salvar Senha");
		chkSalvarSenha.setForeground(new Color(0, 0, 51));
		// The password controls and the file button start disabled. They are enabled only when a
		// stored status exists or the certificate box is ticked.
		chkSalvarSenha.setEnabled(false);
		chkSalvarSenha
				.setToolTipText("Marque essa opção para salvar a senha localmente. Não irá pedir para assinar.");
		chkSalvarSenha.setBackground(new Color(173, 216, 230));

		passCertField.setEnabled(false);

		btnSelecionarArquivo = new JButton("Selecionar arquivo...");
		btnSelecionarArquivo.setForeground(new Color(0, 0, 51));
		btnSelecionarArquivo.setEnabled(false);
		btnSelecionarArquivo.addMouseListener(new MouseAdapter() {
			public void mouseEntered(final MouseEvent e) {
				setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			public void mouseExited(final MouseEvent e) {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		});

		// Replaces the instance created at the field declaration. It is read-only and filled only
		// by the file button or by the stored path.
		textLocalCertificado = new JTextField();
		textLocalCertificado.setBackground(new Color(204, 204, 255));
		textLocalCertificado.setEditable(false);
		textLocalCertificado.setColumns(10);

		chckbxUsarCertificadoEmArquivo = new JCheckBox("Definir um certificado em arquivo");
		chckbxUsarCertificadoEmArquivo.setForeground(new Color(0, 0, 51));
		chckbxUsarCertificadoEmArquivo.setBackground(new Color(173, 216, 230));

		String varUsarCertificado = props.getProperty("user.certificate.file.status");

		// The block runs for any non-empty status, "false" included. It enables the file and
		// save-password controls and disables select-at-signing even when the box stays unticked.
		if (varUsarCertificado != null && !varUsarCertificado.isEmpty()) {
			chckbxUsarCertificadoEmArquivo.setSelected(Boolean.parseBoolean(varUsarCertificado));

			String varPath = props.getProperty("user.certificate.file.path");

			textLocalCertificado.setText(varPath);

			String varWord = props.getProperty("user.certificate.file.word");
			btnSelecionarArquivo.setEnabled(true);
			chkSalvarSenha.setEnabled(true);
			chckbxSelecionarAoAssinar.setEnabled(false);

			// A stored password is decoded from Base64 into UTF-8 text and shown in the field. The
			// save-password box is ticked, and the file button is disabled, so changing the file
			// means unticking the box first.
			if (varWord != null && !varWord.isEmpty()) {

				byte[] varBytes = Base64Utils.base64Decode(varWord);
				String strCertPass = new String(varBytes, StandardCharsets.UTF_8);
				passCertField.setText(strCertPass);
				chkSalvarSenha.setEnabled(true);
				chkSalvarSenha.setSelected(true);
				passCertField.setEditable(true);
				passCertField.setEnabled(true);
				btnSelecionarArquivo.setEnabled(false);
			}
		}

		chckbxSelecionarAoAssinar.setForeground(new Color(0, 0, 51));
		chckbxSelecionarAoAssinar.setBackground(new Color(173, 216, 230));

		String varSelecionarAoAssinar = props.getProperty("user.certificate.file.choose");
		// Any non-empty value, "false" included, disables the certificate-in-file box.
		if (varSelecionarAoAssinar != null && !varSelecionarAoAssinar.isEmpty()) {
			chckbxSelecionarAoAssinar.setSelected(Boolean.parseBoolean(varSelecionarAoAssinar));
			chckbxUsarCertificadoEmArquivo.setEnabled(false);

		}

		// Select-at-signing listener. Ticking unticks and disables the certificate box, clears the
		// stored file keys and forces MSCAPI off. Unticking only stores "false" and re-enables the
		// certificate box. Nothing is saved here. The keys reach the file through the MSCAPI
		// listener's save, when that box changes state, or through a later save.
		chckbxSelecionarAoAssinar.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				try {
					if (chckbxSelecionarAoAssinar.isSelected()) {
						// Unticking fires the certificate listener. If a path is shown, that
						// listener may ask to clear the tab first and re-tick the box on Cancel.
						chckbxUsarCertificadoEmArquivo.setSelected(false);
						chckbxUsarCertificadoEmArquivo.setEnabled(false);
						props.setProperty("user.certificate.file.choose", "true");
						props.remove("user.certificate.file.status");
						props.remove("user.certificate.file.path");
						props.remove("user.certificate.file.word");
						// desabilitar o MSCAPI se selecionar a opção de certificado em arquivo
						chckbxDesabilitarMscapi.setSelected(true);
						// The box was ticked in code just above, which fires the MSCAPI listener
						// if its state changed; that listener sets restart and saves.
						props.setProperty("user.mscapi.off", "true");
						configSigner.setChooseFileCertificate(true);
					} else {
						props.setProperty("user.certificate.file.choose", "false");
						configSigner.setChooseFileCertificate(false);
						chckbxUsarCertificadoEmArquivo.setEnabled(true);
					}

				} catch (Exception e1) {
					SignerDialog.showMessageDialog(instanceSignerConfigurations, "Erro", e1.getMessage(),
							JOptionPane.ERROR_MESSAGE);
				}

			}
		});

		GroupLayout glCertificadoArquivo = new GroupLayout(pnlCertificadoArquivo);
		glCertificadoArquivo.setHorizontalGroup(glCertificadoArquivo
				.createParallelGroup(Alignment.TRAILING)
				.addGroup(glCertificadoArquivo.createSequentialGroup().addGap(12)
						.addGroup(glCertificadoArquivo.createParallelGroup(Alignment.LEADING)
								.addGroup(glCertificadoArquivo
										.createSequentialGroup().addComponent(chckbxUsarCertificadoEmArquivo)
										.addGap(30).addComponent(chckbxSelecionarAoAssinar))
								.addComponent(textLocalCertificado, GroupLayout.PREFERRED_SIZE, 578,
										GroupLayout.PREFERRED_SIZE)
								.addComponent(btnSelecionarArquivo)
								.addGroup(glCertificadoArquivo.createSequentialGroup().addComponent(chkSalvarSenha)
										.addGap(18).addComponent(passCertField, GroupLayout.PREFERRED_SIZE, 174,
												GroupLayout.PREFERRED_SIZE)
										.addGap(111).addComponent(btFecharAbaCertificadoArquivo,
												GroupLayout.DEFAULT_SIZE, 172, Short.MAX_VALUE)))
						.addGap(224)));
		glCertificadoArquivo.setVerticalGroup(glCertificadoArquivo.createParallelGroup(Alignment.LEADING)
				.addGroup(glCertificadoArquivo.createSequentialGroup().addGap(24).addGroup(glCertificadoArquivo
						.createParallelGroup(Alignment.BASELINE)
						.addComponent(chckbxUsarCertificadoEmArquivo)
						.addComponent(chckbxSelecionarAoAssinar))
						.addGap(18)
						.addComponent(btnSelecionarArquivo).addPreferredGap(ComponentPlacement.RELATED)
						.addComponent(textLocalCertificado, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addGroup(glCertificadoArquivo.createParallelGroup(Alignment.LEADING).addGroup(
								glCertificadoArquivo.createSequentialGroup().addGap(18)
										.addGroup(glCertificadoArquivo.createParallelGroup(Alignment.BASELINE)
												.addComponent(chkSalvarSenha).addComponent(passCertField,
														GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
														GroupLayout.PREFERRED_SIZE)))
								.addGroup(glCertificadoArquivo.createSequentialGroup().addGap(27)
										.addComponent(btFecharAbaCertificadoArquivo, GroupLayout.PREFERRED_SIZE, 41,
												GroupLayout.PREFERRED_SIZE)))
						.addGap(50)));
		pnlCertificadoArquivo.setLayout(glCertificadoArquivo);

		// Certificate-in-file listener. Ticking enables the password and file controls, drops
		// select-at-signing and forces MSCAPI off, without saving. Unticking with a path shown
		// asks first: OK clears the keys and the fields and re-enables MSCAPI, and Cancel re-ticks
		// the box. Unticking with no path clears the keys and re-enables select-at-signing.
		chckbxUsarCertificadoEmArquivo.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				try {
					if (chckbxUsarCertificadoEmArquivo.isSelected()) {
						chckbxSelecionarAoAssinar.setEnabled(false);
						props.remove("user.certificate.file.choose");
						configSigner.setChooseFileCertificate(false);
						chkSalvarSenha.setEnabled(true);
						btnSelecionarArquivo.setEnabled(true);
						// desabilitar o MSCAPI se selecionar a opção de certificado em arquivo
						chckbxDesabilitarMscapi.setSelected(true);
						props.setProperty("user.mscapi.off", "true");
					} else {
						// The path is trimmed, so a path of only spaces counts as empty and skips
						// the confirm.
						if (!textLocalCertificado.getText().trim().isEmpty()) {
							int op = JOptionPane.showConfirmDialog(instanceSignerConfigurations,
									"Ao desmarcar essa opção as configurações abaixo serão apagadas. \n Confirma?",
									"AVISO", JOptionPane.OK_CANCEL_OPTION);

							if (op == JOptionPane.OK_OPTION) {
								props.remove("user.certificate.file.status");
								chkSalvarSenha.setEnabled(false);
								chkSalvarSenha.setSelected(false);
								btnSelecionarArquivo.setEnabled(false);
								passCertField.setText(""); //$NON-NLS-1$
								textLocalCertificado.setText(""); //$NON-NLS-1$
								props.remove("user.certificate.file.path");
								props.remove("user.certificate.file.word");
								passCertField.setEditable(false);
								passCertField.setEnabled(false);
								// The box is already unticked at this point, so this call fires no
								// event.
								chckbxUsarCertificadoEmArquivo.setSelected(false);
								// Fires the MSCAPI listener. Because the certificate box is
								// already unticked, that listener can still refuse the change if
								// SomenteNeoid or the local driver is ticked.
								chckbxDesabilitarMscapi.setSelected(false);
								props.remove("user.mscapi.off");
							} else {
								// Re-ticking fires this listener as a selection, which enables the
								// controls again and forces MSCAPI off.
								chckbxUsarCertificadoEmArquivo.setSelected(true);
							}
						} else {
							props.remove("user.certificate.file.status");
							props.remove("user.certificate.file.path");
							props.remove("user.certificate.file.word");
							chckbxUsarCertificadoEmArquivo.setSelected(false);
							chkSalvarSenha.setEnabled(false);
							chkSalvarSenha.setSelected(false);
							btnSelecionarArquivo.setEnabled(false);
							chckbxSelecionarAoAssinar.setEnabled(true);
						}

					}
				} catch (Exception e1) {
					logger.error("Erro ao setar A1: " + e1.getMessage());
					SignerDialog.showMessageDialog(instanceSignerConfigurations, "Erro",
							"Erro ao setar A1 " + e1.getMessage(), JOptionPane.ERROR_MESSAGE);
				}

			}

		});

		// Stores the chosen certificate path in props only. It is saved when the tab's Save button
		// succeeds or on close.
		btnSelecionarArquivo.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				File selectedFile = FileUtil.selectA1Certificate();
				textLocalCertificado.setText(selectedFile.getAbsolutePath());
				props.setProperty("user.certificate.file.path", textLocalCertificado.getText());
			}
		});

		// Ticking makes the password field editable. Unticking disables it and clears the text, so
		// Save then stores no password.
		chkSalvarSenha.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				try {
					if (chkSalvarSenha.isSelected()) {
						passCertField.setEditable(true);

						passCertField.setEnabled(true);
					} else {
						passCertField.setEditable(false);

						passCertField.setEnabled(false);
						passCertField.setText(null); //$NON-NLS-1$
					}
				} catch (Exception ex1) {
					logger.error("Erro ao salvar senha: " + ex1.getMessage());
					SignerDialog.showMessageDialog(instanceSignerConfigurations, "Erro", ex1.getMessage(),
							JOptionPane.ERROR_MESSAGE);

				}
			}

		});

		// The Save handler branches on the boxes. With select-at-signing ticked, it stores that
		// choice and drops the file keys. With neither box ticked, it asks to clear the file keys.
		// With the certificate box ticked, it needs a path and, if a password is typed, checks it
		// against the file before storing anything.
		btFecharAbaCertificadoArquivo.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {

				if (chckbxSelecionarAoAssinar.isSelected()) {
					try {
						// desabilitar o MSCAPI se selecionar a opção de certificado em arquivo
						chckbxDesabilitarMscapi.setSelected(true);
						// The singleton is updated as well, so the running session stops using
						// MSCAPI without waiting for the reload.
						props.setProperty("user.mscapi.off", "true");
						configSigner.setMsCAPIOff(true);
						if (chckbxSomenteNeoid.isSelected()) {
							SignerDialog.showMessageDialog(instanceSignerConfigurations,
									"Para usar um certificado em Arquivo, desabilitará o uso Exclusivo do SerproID",
									"Certificado em Arquivo", JOptionPane.WARNING_MESSAGE);
							props.setProperty("user.neoid.on", "false");
							chckbxSomenteNeoid.setSelected(false);
							configSigner.setUseNeoId(false);
						}
						if (chckbxCarregarDriverLocal.isSelected()) {
							SignerDialog.showMessageDialog(instanceSignerConfigurations,
									"Para usar um certificado em Arquivo, desabilitará o driver local",
									"Certificado em Arquivo", JOptionPane.WARNING_MESSAGE);
							props.remove("user.driver.file.path");
							props.remove("user.driver.path.status");
							chckbxCarregarDriverLocal.setSelected(false);
							configSigner.setSelectedToken(false);
						}

						// File-based keys are dropped because the certificate is chosen at each
						// signing. The choose key replaces them, and the singleton file flag is
						// cleared.
						props.remove("user.certificate.file.word");
						props.remove("user.certificate.file.path");
						props.remove("user.certificate.file.status");
						props.setProperty("user.certificate.file.choose", "true");
						configSigner.setUseCertificateFile(false);
						ConfigProperties.saveProps(props);
						SignerDialog.showMessageDialog(instanceSignerConfigurations,
								"Configurações realizadas com sucesso!", "Certificado em Arquivo",
								JOptionPane.INFORMATION_MESSAGE);
						sc.dispose();
					} catch (IOException e1) {
						logger.error("Erro ao gravar arquivo de configuração local:" + e1.getMessage());
						SignerDialog.showMessageDialog(instanceSignerConfigurations, e1.getMessage(),
								"Erro ao gravar arquivo de configuração local:", JOptionPane.ERROR_MESSAGE);
					}

				} else {

					// somente o botão salvar libera o reset de usar arquivo no MSCAPI
					if (!chckbxUsarCertificadoEmArquivo.isSelected()) {

						// Reached when neither option is ticked. OK removes the three file keys
						// and saves. Cancel leaves everything unchanged and the dialog open.
						int op = JOptionPane.showConfirmDialog(instanceSignerConfigurations,
								"Nenhuma configuração de certificado em arquivo foi marcada, confirma ? ",
								"Certificado em Arquivo", JOptionPane.OK_CANCEL_OPTION);

						if (op == JOptionPane.OK_OPTION) {
							props.remove("user.certificate.file.word");
							props.remove("user.certificate.file.path");
							props.remove("user.certificate.file.status");
							try {
								ConfigProperties.saveProps(props);
								SignerDialog.showMessageDialog(instanceSignerConfigurations,
										"Configurações apagadas!", "Certificado em Arquivo",
										JOptionPane.ERROR_MESSAGE);
								sc.dispose();
							} catch (IOException e1) {
								logger.error("Erro ao gravar arquivo de configuração local:" + e1.getMessage());
								SignerDialog.showMessageDialog(instanceSignerConfigurations, e1.getMessage(),
										"Erro ao gravar arquivo de configuração local:", JOptionPane.ERROR_MESSAGE);
							}
						}

					} else {

						// Not trimmed, unlike the check in the certificate listener, although the
						// field is read-only and filled only from a chosen file.
						if (!textLocalCertificado.getText().isEmpty()) {
							try {
								// String.valueOf on a char array never returns null. An empty
								// field gives "", which leads to the else branch.
								String varCharArrayString = String.valueOf(passCertField.getPassword());
								if (varCharArrayString != null && !varCharArrayString.isEmpty()) {
									try {
										File filep12 = new File(textLocalCertificado.getText());
										// The factory picks a loader for the file, and getKeyStore
										// opens it with the typed password. Any exception, such as
										// from a wrong password or an unreadable file, is reported
										// and returns before any key is changed.
										KeyStoreLoader loader = KeyStoreLoaderFactory.factoryKeyStoreLoader(filep12);
										loader.getKeyStore(String.copyValueOf(passCertField.getPassword()));

									} catch (Exception e1) {
										logger.error("Erro ao salvar senha do certificado" + e1.getMessage());
										SignerDialog.showMessageDialog(instanceSignerConfigurations, e1.getMessage(),
												"Erro ao salvar senha do certificado", JOptionPane.ERROR_MESSAGE);
										return;
									}

									// The stored value is the Base64 text of the password's UTF-8 bytes,
									// as ReadConfig reads it. For example, "abc" is stored as "YWJj".
									String varEncodedBase64 = Base64Utils.base64Encode(varCharArrayString.getBytes(StandardCharsets.UTF_8));

									props.setProperty("user.certificate.file.word", varEncodedBase64);
								} else {
									// With no typed password the stored one is removed, so the
									// password is asked at signing instead.
									props.remove("user.certificate.file.word");

								}
								// desabilitar o MSCAPI se selecionar a opção de certificado em arquivo
								chckbxDesabilitarMscapi.setSelected(true);
								// Ticking the box above fires the MSCAPI listener if its state
								// changed. This line also sets the key directly in case it did
								// not.
								props.setProperty("user.mscapi.off", "true");
								if (chckbxSomenteNeoid.isSelected()) {
									SignerDialog.showMessageDialog(instanceSignerConfigurations,
											"Ao configurar um certificado em Arquivo, desabilitará o uso Exclusivo do SerproID",
											"Certificado em Arquivo", JOptionPane.WARNING_MESSAGE);
									props.setProperty("user.neoid.on", "false");
									chckbxSomenteNeoid.setSelected(false);
								}
								if (chckbxCarregarDriverLocal.isSelected()) {
									SignerDialog.showMessageDialog(instanceSignerConfigurations,
											"Ao configurar um certificado em Arquivo, desabilitará o driver local",
											"Certificado em Arquivo", JOptionPane.WARNING_MESSAGE);
									props.remove("user.driver.file.path");
									props.remove("user.driver.path.status");
									chckbxCarregarDriverLocal.setSelected(false);
								}
								// Written last, after the competing options are cleared, so a
								// failed save or exception leaves the dialog open with the error
								// shown.
								props.setProperty("user.certificate.file.status", "true");

								ConfigProperties.saveProps(props);
								SignerDialog.showMessageDialog(instanceSignerConfigurations,
										"Configurações realizadas com sucesso!", "Certificado em Arquivo",
										JOptionPane.INFORMATION_MESSAGE);
								sc.dispose();
							} catch (Exception e1) {
								logger.error("Erro ao gravar arquivo de configuração local:" + e1.getMessage());
								SignerDialog.showMessageDialog(instanceSignerConfigurations, e1.getMessage(),
										"Erro ao gravar arquivo de configuração local:", JOptionPane.ERROR_MESSAGE);
							}
						} else {
							SignerDialog.showMessageDialog(instanceSignerConfigurations,
									"Informe arquivo de Certificado", "Certificado em Arquivo", JOptionPane.WARNING_MESSAGE);
						}
					}
				}
			}
		});

		//
		// CARREGAR DRIVER LOCAL
		//

		carregarDriver = new JPanel();
		// Local driver tab. The path is picked with one button and persisted with another.
		carregarDriver.setBackground(new Color(173, 216, 230));
		tabbedPane.addTab("Carregar Driver", null, carregarDriver, "Definir um driver local ");

		txtLocalDriver = new JTextField();
		txtLocalDriver.setForeground(new Color(0, 0, 51));
		txtLocalDriver.setEditable(false);
		txtLocalDriver.setColumns(10);

		btSalvarDriver = new JButton("Salvar");
		btSalvarDriver.setFont(new Font("Ubuntu", Font.BOLD, 15));
		btSalvarDriver.setBackground(new Color(51, 153, 255));
		btSalvarDriver.setBorder(BorderFactory.createLineBorder(new Color(0, 90, 170), 1, true));

		btSelecionarDriver = new JButton("Selecionar arquivo (.so ou .dll)...");
		btSelecionarDriver.setForeground(new Color(0, 0, 51));
		// Both buttons start disabled. On load only the select button is re-enabled, so Save stays
		// disabled until the checkbox changes state.
		btSelecionarDriver.setEnabled(false);
		btSalvarDriver.setEnabled(false);

		btSalvarDriver.addMouseListener(new MouseAdapter() {
			public void mouseEntered(final MouseEvent e) {
				setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			public void mouseExited(final MouseEvent e) {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		});

		chckbxCarregarDriverLocal = new JCheckBox("Carregar driver local");
		chckbxCarregarDriverLocal.setForeground(new Color(0, 0, 51));
		chckbxCarregarDriverLocal.setBackground(new Color(173, 216, 230));

		String varDriverDefinido = props.getProperty("user.driver.path.status");
		if (varDriverDefinido != null && !varDriverDefinido.isEmpty()) {
			chckbxCarregarDriverLocal.setSelected(Boolean.parseBoolean(varDriverDefinido));
			// The stored path is shown only when the status is "true". A stored path with status
			// "false" stays hidden.
			if (Boolean.parseBoolean(varDriverDefinido)) {
				btSelecionarDriver.setEnabled(true);
				String varDriverFilePah = props.getProperty("user.driver.file.path");
				if (varDriverFilePah != null && !varDriverFilePah.isEmpty()) {
					txtLocalDriver.setText(varDriverFilePah);
				}
			}

		}

		// The save button is right-aligned, with the path field and the select button above it.
		GroupLayout glCarregarDriver = new GroupLayout(carregarDriver);
		glCarregarDriver.setHorizontalGroup(glCarregarDriver.createParallelGroup(Alignment.TRAILING)
				.addGroup(glCarregarDriver.createSequentialGroup().addGroup(glCarregarDriver
						.createParallelGroup(Alignment.TRAILING)
						.addGroup(glCarregarDriver.createSequentialGroup().addContainerGap().addComponent(
								btSalvarDriver, GroupLayout.PREFERRED_SIZE, 117, GroupLayout.PREFERRED_SIZE))
						.addGroup(glCarregarDriver.createParallelGroup(Alignment.TRAILING)
								.addGroup(glCarregarDriver.createSequentialGroup().addContainerGap().addComponent(
										txtLocalDriver, GroupLayout.PREFERRED_SIZE, 578, GroupLayout.PREFERRED_SIZE))
								.addGroup(
										glCarregarDriver.createSequentialGroup().addGap(41)
												.addGroup(glCarregarDriver
														.createParallelGroup(Alignment.LEADING)
														.addComponent(chckbxCarregarDriverLocal)
														.addComponent(btSelecionarDriver, GroupLayout.DEFAULT_SIZE,
																GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))))
						.addGap(117)));
		glCarregarDriver.setVerticalGroup(glCarregarDriver.createParallelGroup(Alignment.TRAILING)
				.addGroup(glCarregarDriver.createSequentialGroup().addGap(22).addComponent(chckbxCarregarDriverLocal)
						.addGap(18).addComponent(btSelecionarDriver, GroupLayout.DEFAULT_SIZE,
								GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addGap(27).addComponent(txtLocalDriver, GroupLayout.PREFERRED_SIZE,
								GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(ComponentPlacement.UNRELATED)
						.addComponent(btSalvarDriver, GroupLayout.PREFERRED_SIZE, 26, GroupLayout.PREFERRED_SIZE)
						.addGap(73)));
		carregarDriver.setLayout(glCarregarDriver);

		//
		// Carregar temas
		//

		carregarTema = new ConfigureTheme(this);
		// Must match the title passed to addTab for the theme tab exactly, or the refresh below
		// never runs.
		final String tableTitle = "Tema Padrão";
		tabbedPane.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(final ChangeEvent e) {
				// On every tab switch, selecting the theme tab re-reads the saved theme file and
				// selects that entry in the theme list, so a change saved elsewhere appears when
				// the tab is opened.
				JTabbedPane jp = (JTabbedPane) e.getSource();
				if (tableTitle.equals(jp.getTitleAt(jp.getSelectedIndex()))) {
					carregarTema.getTheme()
							.setSelectedIndex(selectedTheme(carregarTema.getProfiles()));
				}
			}
		});
		// The initial selection is made once during construction, before the tab is added.
		carregarTema.getTheme().setSelectedIndex(selectedTheme(carregarTema.getProfiles()));

		tabbedPane.addTab("Tema Padrão", null, carregarTema,
				"Defina um tema para os selos em PDF");

		StampConfigPanel stampConfigPanel = new StampConfigPanel(props);
		tabbedPane.addTab("Configurar Selo", null, stampConfigPanel, "Configurar exibição do selo em arquivos PDF"); //$NON-NLS-1$

		// The time-stamp panel gets the dialog and the shared props, and adds its own tab or tabs
		// through addToTabbedPane.
		TimeStampConfigPanel carimboTempoApiTab = new TimeStampConfigPanel(this, props);

		carimboTempoApiTab.addToTabbedPane(tabbedPane);

		manutencao = new JPanel();
		manutencao.setBackground(new Color(173, 216, 230));
		tabbedPane.addTab("Manutenção", null, manutencao, "Redefina as configurações do Assinador Serpro");

		reset = new JButton("Reiniciar o Assinador");
		reset.setFont(new Font("Ubuntu", Font.BOLD, 15));
		reset.setBackground(new Color(51, 153, 255));
		reset.setBorder(BorderFactory.createLineBorder(new Color(0, 90, 170), 1, true));

		reset.addMouseListener(new MouseAdapter() {
			public void mouseEntered(final MouseEvent e) {
				setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			public void mouseExited(final MouseEvent e) {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		});

		reset.setToolTipText("Redefine todas as configurações e permissões");
		GroupLayout glManutencao = new GroupLayout(manutencao);
		glManutencao.setHorizontalGroup(glManutencao.createParallelGroup(Alignment.TRAILING)
				.addGroup(Alignment.LEADING,
						glManutencao.createSequentialGroup().addGap(259)
								.addComponent(reset, GroupLayout.PREFERRED_SIZE, 164, GroupLayout.PREFERRED_SIZE)
								.addContainerGap(313, Short.MAX_VALUE)));
		glManutencao.setVerticalGroup(glManutencao.createParallelGroup(Alignment.LEADING)
				.addGroup(glManutencao.createSequentialGroup().addGap(50)
						.addComponent(reset, GroupLayout.PREFERRED_SIZE, 39, GroupLayout.PREFERRED_SIZE)
						.addContainerGap(156, Short.MAX_VALUE)));
		manutencao.setLayout(glManutencao);

		// Accessibility is added only when os.name does not contain "indows", the opposite of the
		// MSCAPI check.
		if (!varSO.contains("indows")) {
			AcessibilityConfigPanel acessibilidadePanel = new AcessibilityConfigPanel(this);
			tabbedPane.addTab("Acessibilidade", null, acessibilidadePanel, null);
		}

		SitePermissionsPanel sitePermissionsPanel = new SitePermissionsPanel();
		// Site permissions panel, built without props.
		tabbedPane.addTab("Permissões de Sistemas", null, sitePermissionsPanel, "Gerencie as autorizações de sistemas para integração WebSocket");


		txtE.requestFocus();

		// Reset handler. After an OK confirm, it schedules the whole config folder for deletion,
		// sets restart and disposes the dialog. windowClosed then saves, reloads, shows the
		// restart warning and exits, and the deletion happens at that exit. If the folder does not
		// exist, an error is shown and nothing else changes.
		reset.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				try {
					int op = JOptionPane.showConfirmDialog(instanceSignerConfigurations,
							"Essa operação vai apagar todas configurações e autorizações do Assinador!! \n"
									+ "Confirma?",
							"AVISO", JOptionPane.OK_CANCEL_OPTION);
					/**
					 * OK = 0 CANCELAR = 2
					 */
					if (op == JOptionPane.OK_OPTION) {
						// Built from user.home read at this moment, while the static paths above
						// use the value read at class load.
						String appConfDir = System.getProperty("user.home") + File.separator + FOLDER_ASSINADOR;
						
						File signerDir = new File(appConfDir);
						if ((!signerDir.exists())) {
							logger.error("O diretorio de configurações do Assinador Serpro não foi encontrado");
							SignerDialog.showMessageDialog(null,
									"O diretorio de configurações do Assinador Serpro não foi encontrado, reincie o seu computador",
									"ERRO", JOptionPane.ERROR_MESSAGE);
						} else {
							logger.info("Resetando todas as configurações do Assinador!!");
							// commons-io defers the deletion of the folder and its files until the
							// JVM exits. The files stay on disk for the rest of this run.
							FileUtils.forceDeleteOnExit(signerDir);
							// reiniciar aplicativo
							restart = true;
							// Rendered as HTML by the message dialog, so the br tags break the
							// lines.
							String html = "<html>"
									+ "<body width='%1s'>"
									+ "<p>Todas as configurações e permissões do Assinador foram apagadas <br>"
									+ "e o Assinador será reiniciado e será preciso refazer as permissões <br>"
									+ " nos Navegadores caso utilize algum sistema WEB com o Assinador";

							SignerDialog.showMessageDialog(instanceSignerConfigurations,
									html, "Aviso", JOptionPane.INFORMATION_MESSAGE);
							sc.dispose();
						}
					}

				} catch (Exception ex1) {
					logger.error(ex1.getMessage());
					SignerDialog.showMessageDialog(null, "Erro", ex1.getMessage(), JOptionPane.ERROR_MESSAGE);
				}

			}
		});

		// Local-driver listener. Ticking only enables the two buttons, and no key changes until
		// Save. Unticking with a path shown asks first: OK clears the keys and the field, sets
		// MSCAPI back on and saves, and Cancel re-ticks the box. Unticking with no path disables
		// the buttons and sets MSCAPI back on without saving here.
		chckbxCarregarDriverLocal.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				try {
					if (chckbxCarregarDriverLocal.isSelected()) {
						btSelecionarDriver.setEnabled(true);
						btSalvarDriver.setEnabled(true);
						
					} else {
						if (!txtLocalDriver.getText().trim().isEmpty()) {
							int op = JOptionPane.showConfirmDialog(instanceSignerConfigurations,
									"Ao desmarcar essa opção as configurações abaixo serão apagadas. Confirma?", "AVISO",
									JOptionPane.OK_CANCEL_OPTION);

							if (op == JOptionPane.OK_OPTION) {
								props.remove("user.driver.file.path");
								props.remove("user.driver.path.status");
								txtLocalDriver.setText(""); //$NON-NLS-1$
								btSelecionarDriver.setEnabled(false);
								chckbxCarregarDriverLocal.setSelected(false);
								btSalvarDriver.setEnabled(false);
								// Fires the MSCAPI listener, which refuses and re-ticks if the
								// certificate-in-file or SomenteNeoid box is still ticked.
								chckbxDesabilitarMscapi.setSelected(false);
								// This runs after the MSCAPI listener fired by the line above, so
								// the value held in props ends as "false" before the save.
								props.setProperty("user.mscapi.off", "false");
								ConfigProperties.saveProps(props);
								
							} else {
								// Re-ticking fires this listener as a selection, which enables
								// both buttons again.
								chckbxCarregarDriverLocal.setSelected(true);
							}

						} else {
							btSelecionarDriver.setEnabled(false);
							chckbxCarregarDriverLocal.setSelected(false);
							btSalvarDriver.setEnabled(false);
							chckbxDesabilitarMscapi.setSelected(false);
							props.setProperty("user.mscapi.off", "false");
						}
					}
				} catch (Exception e1) {
					logger.error("Erro definir Driver:" + e1.getMessage());
					SignerDialog.showMessageDialog(instanceSignerConfigurations, "Erro",
							"Erro definir Driver:" + e1.getMessage(), JOptionPane.ERROR_MESSAGE);
				}

			}
		});

		// Opens a file selector that lists .so, .dll and .dylib files and starts in the user's
		// home folder. An OK with a file puts the absolute path in the field and in props, without
		// saving. Any other result shows a cancelled message and leaves the previous path
		// unchanged.
		btSelecionarDriver.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				try {

					FileSelector fileSelector = new FileSelector(
							"Escolha o arquivo do driver do token ou leitora",
							"so|dll|dylib");
					fileSelector.setInitialDirectory(FileSystemView.getFileSystemView().getHomeDirectory());
					FileSelector.ButtonResult returnValue = null;
					FileSelector.Result fileResult = fileSelector.selectFile();

					returnValue = fileResult.getButtonResult();

					if (returnValue == FileSelector.ButtonResult.OK && fileResult.getSelectedFile() != null) {
						File selectedFile = fileResult.getSelectedFile();
						txtLocalDriver.setText(selectedFile.getAbsolutePath());
						props.setProperty("user.driver.file.path", txtLocalDriver.getText());
					} else {
						SignerDialog.showMessageDialog(instanceSignerConfigurations,
								"Ação cancelada pelo usuário", "Cancelado",
								JOptionPane.INFORMATION_MESSAGE);
					}
				} catch (Exception e1) {
					logger.error("Erro ao buscar arquivo do driver:" + e1.getMessage());
					SignerDialog.showMessageDialog(instanceSignerConfigurations, "Erro",
							"Erro ao buscar arquivo do driver:" + e1.getMessage(), JOptionPane.ERROR_MESSAGE);
				}

			}
		});
		// Driver Save handler. An empty path only warns. Otherwise it forces MSCAPI off, drops
		// SomenteNeoid and any certificate in file with a warning for each, stores the status as
		// "true", saves and disposes the dialog. Errors are shown, and the dialog stays open.
		btSalvarDriver.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				if (txtLocalDriver.getText().isEmpty()) {
					SignerDialog.showMessageDialog(instanceSignerConfigurations,
							"Informe o arquivo de driver", "Carregar Driver", JOptionPane.WARNING_MESSAGE);
				} else {
					try {

						// desabilitar o MSCAPI se selecionar a opção de carregar Driver
						chckbxDesabilitarMscapi.setSelected(true);
						props.setProperty("user.mscapi.off", "true");
						if (chckbxSomenteNeoid.isSelected()) {
							SignerDialog.showMessageDialog(instanceSignerConfigurations,
									"Ao configurar Driver, desabilitará o uso Exclusivo do SerproID",
									"Carregar Driver", JOptionPane.WARNING_MESSAGE);
							props.setProperty("user.neoid.on", "false");
							chckbxSomenteNeoid.setSelected(false);
														
						}
						
						// The check reads both the singleton and the box, so a certificate file
						// active in the session is cleared too. Unticking the box fires its
						// listener, which may ask its own confirmation if a path is shown.
						if (configSigner.isUseCertificateFile() || chckbxUsarCertificadoEmArquivo.isSelected()) {
							SignerDialog.showMessageDialog(instanceSignerConfigurations,
									"Ao configurar Driver, desabilitará o uso de certificado em arquivo",
									"Carregar Driver", JOptionPane.WARNING_MESSAGE);
							props.remove("user.certificate.file.word");
							props.remove("user.certificate.file.path");
							props.remove("user.certificate.file.status");
							chckbxUsarCertificadoEmArquivo.setSelected(false);
						}

						props.setProperty("user.driver.path.status", "true");

						ConfigProperties.saveProps(props);
						SignerDialog.showMessageDialog(instanceSignerConfigurations,
								"Configurações realizadas com sucesso!", "Carregar Driver",
								JOptionPane.INFORMATION_MESSAGE);
						sc.dispose();
					} catch (Exception e1) {
						logger.error("Erro ao carregar arquivo de Driver" + e1.getMessage());
						SignerDialog.showMessageDialog(instanceSignerConfigurations, e1.getMessage(),
								"Erro ao carregar arquivo de Driver", JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		});
	}

	// ler arquivo de properties
	private void loadPropertiesFile() {
		// Creates the settings file if it is missing, then loads it into a new Properties. If the
		// .serpro folder itself is absent, createNewFile throws, the error is logged, and props
		// stays empty, so every control keeps its default state.
		try {
			props = new Properties();
			File arqConf = new File(FULL_PATH_FOLDER_ASSINADOR.toString());
			if (!arqConf.exists()) {
				arqConf.createNewFile();
			}
			FileInputStream is = new FileInputStream(arqConf);
			props.load(is);
		} catch (IOException e1) {
			logger.error("Erro ao criar ou carregar arquivo de properties" + e1.getMessage());
			logger.error(e1.getMessage());
		}
	}

	/**
	 * Retorna true se estiver utilizando a interface antiga, ou false caso a
	 * interface nova.
	 * 
	 * @return true se a interface antiga estiver em uso
	 */
	public static boolean isOldInterface() {
		return oldInterface;
	}

	public static void setOldInterface(boolean oldInterface) {
		// Static, so the value is shared by every caller and is set again on each getInstance
		// call.
		SignerConfigurations.oldInterface = oldInterface;
	}

		
	// Retorna o índice do tema salvo na lista de perfis, ou 0
	public int selectedTheme(final List<String> profiles) {
		// Returns the position, in profiles, of the theme name saved in the default theme file, or
		// 0 when the file is missing, unreadable or names no listed profile.
		String themeFileDir = SerproSignerConfigurations.DEFAULT_THEME_FILE;
		if (new File(themeFileDir).exists()) {
			try {
				FileReader fr = new FileReader(themeFileDir);
				char[] cbuf = new char[1024];
				// A single read of at most 1024 characters. The text is compared exactly, so a
				// trailing newline or space stops a match. For example, with profiles [A, B, C],
				// the content "B" returns 1, while "B" followed by a newline returns 0.
				int rSize = fr.read(cbuf);
				// arquivo vazio: read devolve -1
				String result = rSize > 0 ? new String(cbuf, 0, rSize) : "";
				fr.close();

				// The first exact match wins, so with duplicate names the lower index is returned.
				for (int i = 0; i < profiles.size(); i++) {
					if (profiles.get(i).equals(result)) {
						return i;
					}
				}
				return 0;
			} catch (IOException e1) {
				logger.error("Erro selecionar Tema:" + e1.getMessage());
				e1.printStackTrace();
			}
		}
		// Also reached after an IOException, which is logged and printed before falling through to
		// the default index 0.
		return 0;
	}

}
