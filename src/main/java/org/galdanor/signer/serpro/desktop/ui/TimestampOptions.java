/*
 * Shows a window of signing and timestamping actions, along with a panel for registering API
 * credentials; the signing actions all pass the policy string "RT". getInstance keeps one static
 * dialog and records the owner frame. Closing the dialog clears that reference, so the next call
 * builds a fresh one. commonInit builds the notice, the credential panel, two rows of action tiles
 * and a close tile, then calls atualizarTela. atualizarTela enables the tiles and hides the
 * credential panel only when ConfiguracoesVolateis reports a selected timestamp method. Each
 * tile's click handler hides the dialog, hands the work to Commons, UiFunctions, NewPDFReader or
 * BatchSignature, and then disposes the dialog.
 */
package org.galdanor.signer.serpro.desktop.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.galdanor.signer.serpro.desktop.Main;
import org.galdanor.signer.serpro.desktop.ReadConfig;
import org.galdanor.signer.serpro.desktop.UiFunctions;
import org.galdanor.signer.serpro.desktop.command.signer.SignRequest;
import org.galdanor.signer.serpro.desktop.command.xml.sign.RequestSignXML;
import org.galdanor.signer.serpro.desktop.ui.commons.Commons;
import org.galdanor.signer.serpro.desktop.ui.commons.FileSelector;
import org.galdanor.signer.serpro.desktop.ui.commons.FileSelector.ButtonResult;
import org.galdanor.signer.serpro.desktop.ui.commons.FileSelector.Result;
import org.galdanor.signer.serpro.desktop.ui.commons.SignerDialog;
import org.galdanor.signer.serpro.desktop.ui.configuration.ConfigProperties;
import org.galdanor.signer.serpro.desktop.ui.configuration.tabs.TimeStampConfigPanel;
import org.galdanor.signer.serpro.desktop.ui.pdf.NewPDFReader;
import org.galdanor.signer.serpro.desktop.utils.ConfiguracoesVolateis;
import org.galdanor.signer.serpro.desktop.utils.NetUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends JDialog, so the tiles, layout and close handling belong to the dialog itself; as a
 * Runnable, its run() sets the modality and shows the window.
 */
public class TimestampOptions extends JDialog implements Runnable {


	private static final long serialVersionUID = -2141630684420791536L;
	/**
	 * Shared dialog returned by getInstance; windowClosed sets it back to null, so after any
	 * dispose the next getInstance call constructs a new dialog.
	 */
	private static TimestampOptions instanceTimestampOptions = null;
	/**
	 * Set on every getInstance call and read when the PDF tile opens NewPDFReader; because it is
	 * static, the most recent call decides the value.
	 */
	private static boolean oldInterface = false;
	/**
	 * Owner most recently passed to getInstance, also read by the no-argument constructor. It only
	 * matters when a new dialog is constructed, so passing a different owner while an instance
	 * exists leaves that instance's owner as it was.
	 */
	private static Frame ownerFrame = null;
	private static final Logger logger = LoggerFactory.getLogger(TimestampOptions.class);

	
	/**
	 * Per-instance helper used by the two timestamp-only tiles, both for the work itself and for
	 * their error messages.
	 */
	private UiFunctions uiFunctions  = new UiFunctions();
	/**
	 * Container for the credentials label; atualizarTela shows or hides it as a whole, together
	 * with the label.
	 */
	private JPanel panelBotoesApi;
	/**
	 * Built in buildApiSelection; it stays visible only while no timestamp method is selected.
	 */
	private JLabel lblCadastrarCredenciais;
	/**
	 * This and the seven labels below are the action tiles, built in commonInit and switched
	 * together by atualizarTela; each click handler checks isEnabled and returns early when the
	 * tile is disabled.
	 */
	private JLabel lblAssinarPDF;
	private JLabel lblAssinarXML;
	private JLabel lblAssinarArquivo;
	private JLabel lblAssinarLote;
	private JLabel lblAssinarAtachada;
	private JLabel lblCoAssinar;
	private JLabel lblCarimboTempo;
	private JLabel lblCarimboPDF;


	private static boolean isHabilitadoParaCarimbarComSerproApi() {
		// Depende da API Serpro estar selecionada e de existirem credenciais.
		return ConfiguracoesVolateis.getMetodoCarimboSelecionado() == MetodoCarimboAPI.API_SERPRO && ReadConfig.getApiSerproCredentials() != null;
	}

	/**
	 * Get a instance of TimestampOptions
	 *
	 * @param owner  - parent UI to block on
	 * @param parmOldInteface - whether the old interface is in use
	 * @return a instance of TimestampOptions
	 */
	public static TimestampOptions getInstance(Frame owner, boolean parmOldInteface) {
		ownerFrame = owner;
		// A new dialog is built only on first use or after windowClosed cleared the reference;
		// otherwise the existing dialog is returned with its current owner and button state.
		if (instanceTimestampOptions == null) {
			instanceTimestampOptions = new TimestampOptions(ownerFrame);
		}
		
		// The interface flag is updated on every call, including when an existing instance is
		// returned.
		TimestampOptions.setOldInterface(parmOldInteface);

		return instanceTimestampOptions;

	}

	/**
	 * Get a instance of TimestampOptions
	 *
	 * @param parmOldInteface - whether the old interface is in use
	 * @return a instance of TimestampOptions
	 */
	public static TimestampOptions getInstance(boolean parmOldInteface) {
		// Delegates with a null owner frame to the overload above.
		return getInstance(null, parmOldInteface);
	}


	/**
	 * Styles a tile as active or greyed. Enabled gives the blue text and cyan border the tiles are
	 * built with; disabled gives light grey text and a grey border. A null label is ignored.
	 */
	private void setEnabled(JLabel label, boolean enabled) {
		if (label != null) {
			label.setEnabled(enabled);
			label.setForeground(enabled ? new Color(0, 90, 170) : Color.LIGHT_GRAY);
			label.setBorder(BorderFactory.createLineBorder(enabled ? new Color(0, 255, 255) : Color.GRAY, 1));
		}
	}

	/**
	 * Null-safe visibility toggle; its two parameters keep it apart from the dialog's own
	 * setVisible(boolean), which the click handlers call.
	 */
	private void setVisible(JLabel label, boolean visible) {
		if (label != null) {
			label.setVisible(visible);
		}
	}

	/**
	 * Derives the whole button state from the selected timestamp method, not from stored
	 * credentials. Any value other than NENHUM_SELECIONADO hides the credential panel and enables
	 * all eight tiles; NENHUM_SELECIONADO does the reverse. The close tile is not touched here.
	 * Called at the end of commonInit and after the credential dialog closes.
	 */
	private void atualizarTela() {
		// Habilitado se um método de API foi selecionado.
		boolean apiConfigurada = ConfiguracoesVolateis.getMetodoCarimboSelecionado() != MetodoCarimboAPI.NENHUM_SELECIONADO;

		// O botão de cadastro é mostrado apenas se NENHUMA API estiver configurada/selecionada.
		setVisible(lblCadastrarCredenciais, !apiConfigurada);
		// The panel is hidden along with the label; GroupLayout ignores invisible components by
		// default, so its row drops out of the layout instead of leaving an empty strip.
		if (panelBotoesApi != null) {
		    panelBotoesApi.setVisible(!apiConfigurada);
		}


		setEnabled(lblAssinarPDF, apiConfigurada);
		setEnabled(lblAssinarXML, apiConfigurada);
		setEnabled(lblAssinarArquivo, apiConfigurada);
		setEnabled(lblAssinarLote, apiConfigurada);
		setEnabled(lblAssinarAtachada, apiConfigurada);
		setEnabled(lblCoAssinar, apiConfigurada);
		setEnabled(lblCarimboTempo, apiConfigurada);
		setEnabled(lblCarimboPDF, apiConfigurada);
	}



	/**
	 * Builds lblCadastrarCredenciais and panelBotoesApi. It must run before the content-pane
	 * layout is assembled in commonInit, because that layout adds panelBotoesApi and would
	 * otherwise receive a null component.
	 */
	private void buildApiSelection() {
		lblCadastrarCredenciais = new JLabel();
		lblCadastrarCredenciais.setText("<html><center>Cadastrar credenciais<br>da API Serpro</center></html>");
		lblCadastrarCredenciais.setToolTipText("Cadastrar credenciais da API Serpro para Carimbo do Tempo");
		lblCadastrarCredenciais.setHorizontalAlignment(SwingConstants.CENTER);
		lblCadastrarCredenciais.setForeground(new Color(0, 90, 170));
		lblCadastrarCredenciais.setFont(new Font("Open Sans", Font.BOLD, 12));
		// Compound border: a rounded one-pixel blue line on the outside, with 5 pixels of vertical
		// and 10 of horizontal padding inside.
		lblCadastrarCredenciais.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(new Color(0, 90, 170), 1, true), BorderFactory.createEmptyBorder(5, 10, 5, 10)));
		lblCadastrarCredenciais.setOpaque(true);
		lblCadastrarCredenciais.setBackground(Color.WHITE);
		// Unlike the tiles, which change the dialog's cursor on hover, this label sets its own
		// hand cursor permanently.
		lblCadastrarCredenciais.setCursor(new Cursor(Cursor.HAND_CURSOR));

		// Click flow: make sure the properties are loaded, open a modal credential dialog, and
		// once it closes, set the timestamp method from the panel's validation flag and refresh
		// the buttons.
		lblCadastrarCredenciais.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				try {
					// Obter as propriedades da aplicação
					Properties props = ReadConfig.getProps();
					// ReadConfig.doConfig() is tried once when no properties are loaded; if they
					// are still null, an error dialog is shown and nothing else happens.
					if (props == null) {
						// Tentar recarregar as propriedades se estiverem nulas
						ReadConfig.doConfig(); // Garante que as configs sejam carregadas
						props = ReadConfig.getProps();
					}
					if (props == null) {
						logger.error("Falha ao carregar as propriedades para configurar o carimbo de tempo.");
						SignerDialog.showMessageDialog(TimestampOptions.this, "Erro crítico: Não foi possível carregar as configurações.", "Erro", JOptionPane.ERROR_MESSAGE);
						return;
					}


					// Criar diálogo específico para configuração de carimbo
					final JDialog configDialog = new JDialog(TimestampOptions.this, "Configurar Carimbo do Tempo", true);

					// Criar painel de configuração focado apenas na API Serpro
					final TimeStampConfigPanel configPanel = new TimeStampConfigPanel(configDialog, props);

					// Adicionar painel ao diálogo
					configDialog.getContentPane().add(configPanel);
					// The config dialog is modal (third constructor argument true), so the
					// setVisible call below blocks until it closes, and the validation check
					// afterwards sees the final result. pack runs first so that centering uses the
					// real size.
					configDialog.pack();

					// Centralizar em relação a TimestampOptions
					configDialog.setLocationRelativeTo(TimestampOptions.this);

					// Exibir diálogo
					configDialog.setVisible(true);

					// Após o diálogo ser fechado, verificar se as credenciais foram validadas com sucesso
					// através do flag no painel de configuração.
					if (configPanel.isValidatedSuccessfully()) {
						// atualizarTela reads this value. It is set before the save, so even if
						// saving fails the actions stay enabled for the rest of the session.
						ConfiguracoesVolateis.setMetodoCarimboSelecionado(MetodoCarimboAPI.API_SERPRO);
						logger.info("Credenciais da API Serpro validadas e configuradas.");

						// Definir USER_API_SERPRO como true após configuração bem-sucedida
						try {
							// The properties are fetched again instead of reusing props, with the
							// same single reload attempt if they are null.
							Properties currentPropsData = ReadConfig.getProps();
							if (currentPropsData == null) {
								 ReadConfig.doConfig();
								 currentPropsData = ReadConfig.getProps();
							}
							if(currentPropsData != null) {
								// Persists the choice by writing the string "true" under
								// user.api.serpro and then saving the whole Properties object.
								currentPropsData.setProperty("user.api.serpro", "true");
								ConfigProperties.saveProps(currentPropsData);
								logger.info("Configurado para usar API Serpro para carimbo de tempo.");
							} else {
								logger.warn("Properties não puderam ser carregadas para definir USER_API_SERPRO como true.");
							}
						} catch (final Exception exSave) {
							// A save failure only produces a warning: the method stays selected
							// and atualizarTela still runs below.
							logger.error("Erro ao salvar USER_API_SERPRO como true: {}", exSave.getMessage());
							SignerDialog.showMessageDialog(TimestampOptions.this, "Erro ao salvar configuração da API: " + exSave.getMessage(), "Erro de Configuração", JOptionPane.WARNING_MESSAGE);
						}
						atualizarTela(); // Atualiza a tela para habilitar opções de carimbo e ocultar botão de cadastro
					} else {
						logger.info("Configuração de credenciais da API Serpro não concluída ou cancelada.");
						// Garantir que o método de carimbo seja NENHUM_SELECIONADO se a configuração da API falhou ou foi cancelada.
						ConfiguracoesVolateis.setMetodoCarimboSelecionado(MetodoCarimboAPI.NENHUM_SELECIONADO);
						// USER_API_SERPRO não é gravado como false aqui, pois o usuário pode ter apenas cancelado o diálogo.
						atualizarTela(); // Atualiza a tela para manter opções desabilitadas e botão de cadastro visível
					}

				} catch (final Exception ex) {
					// Catches anything thrown while loading properties or building, showing or
					// handling the credential dialog; only the message is logged, not the stack
					// trace.
					logger.error("Erro ao abrir configuração de carimbo de tempo: {}", ex.getMessage());
					SignerDialog.showMessageDialog(TimestampOptions.this, "Erro ao abrir configuração: " + ex.getMessage(), "Erro", JOptionPane.ERROR_MESSAGE);
				}
			}
		});

		this.panelBotoesApi = new JPanel();
		panelBotoesApi.setBackground(Color.WHITE);
		GroupLayout gl_panelBotoesApi = new GroupLayout(panelBotoesApi);
		// The two container gaps can each grow to Short.MAX_VALUE, so they split the spare width
		// evenly and keep the label centred horizontally.
		gl_panelBotoesApi.setHorizontalGroup(
				gl_panelBotoesApi.createSequentialGroup()
				.addContainerGap(-1, Short.MAX_VALUE)
				.addComponent(lblCadastrarCredenciais)
				.addContainerGap(-1, Short.MAX_VALUE)
		);
		// A single-row vertical group, so the panel's height is the label's preferred height.
		gl_panelBotoesApi.setVerticalGroup(
				gl_panelBotoesApi.createParallelGroup(GroupLayout.Alignment.CENTER)
				.addComponent(lblCadastrarCredenciais)
		);
		panelBotoesApi.setLayout(gl_panelBotoesApi);
	}

	/**
	 * Creates the timestamp options dialog
	 */
	public TimestampOptions(Frame owner) { 
		// Always application-modal when constructed; run() sets the modality again before showing
		// the window.
		super(owner, ModalityType.APPLICATION_MODAL);
		commonInit();
	}

	/**
	 * Takes its owner from the static ownerFrame, the value getInstance last recorded.
	 */
	public TimestampOptions() { 
		this(ownerFrame);
	}

	/**
	 * Builds everything in a fixed order: notice pane, credential panel, the two tile panels and
	 * the close tile, the layout, the eight tiles added to panel1 and panel2, then pack, centering
	 * and atualizarTela. Creating the tiles after the layout works because the layout refers only
	 * to the panels that hold them.
	 */
	private void commonInit() { 


		setBackground(UIManager.getColor("Menu.acceleratorForeground"));
		setTitle("Funções com Carimbo do Tempo");
		// The icon is looked up through the class loader without a leading slash, while the tiles
		// use getClass().getResource with a leading slash; both forms resolve from the classpath
		// root.
		setIconImage(Toolkit.getDefaultToolkit().getImage(TimestampOptions.class.getClassLoader().getResource("images/icon-signer-blue-16x16.png")));
		// With DISPOSE_ON_CLOSE, the window's close control disposes the dialog and fires
		// windowClosed, just like the dispose() calls in the click handlers.
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				logger.info("Janela TimestampOptions fechada pelo usuário (X).");
			}

			// Fires after any dispose, whether from the close control, the Fechar tile or an
			// action tile, and is where the shared instance is cleared.
			@Override
			public void windowClosed(WindowEvent e) {
				if (!isOldInterface() && getOwner() != null) {
				}
				// Definir a instância como null para permitir recriação se necessário
				instanceTimestampOptions = null;
			}
		});
		setResizable(false);

		// Apply the blue theme to the OptionPane
		UIManager.put("OptionPane.background", Color.WHITE);
		// UIManager.put changes global look-and-feel defaults, so every OptionPane and Panel
		// created afterwards anywhere in the application gets a white background, not just this
		// dialog's.
		UIManager.put("Panel.background", Color.WHITE);

		// HTML notice for the editor pane; its inline CSS sets the heading colour, paragraph
		// margins and justification, and the last paragraph holds the single link.
		final String infoText = "<html><head><style>h1{text-align: left; color:#0075dd}p {text-align: left;}div {text-align: left;} p{margin:5px; color:black; text-align: justify; text-justify: inter-word;}</style></head>"
				+ "<body><h1 style='text-align: center;'>AVISO</h1><p>O carimbo do tempo aplicado a uma assinatura digital prova que ela existia a partir da data de sua emissão.</p>"
				+ "<p>Para utilização do Carimbo do Tempo é necessária a contratação do serviço, conforme orientações disponíveis em:</p>"
				+ "<p style='text-align: center;'><a href='https://loja.serpro.gov.br/carimbodetempo'>https://loja.serpro.gov.br/carimbodetempo</a></p></body></html>";

		getContentPane().setBackground(Color.WHITE);

		// Read-only HTML pane; keeping it non-editable is also what allows hyperlink events to
		// fire when a link is clicked.
		final JEditorPane editorPane = new JEditorPane();
		editorPane.setContentType("text/html");
		editorPane.setText(infoText);
		editorPane.setEditable(false);
		editorPane.setBackground(new Color(255, 255, 255));
		editorPane.addHyperlinkListener(new HyperlinkListener() {

			@Override
			public void hyperlinkUpdate(final HyperlinkEvent e) {
				// Only ACTIVATED events (clicks) open the link, so hover ENTERED and EXITED events
				// are ignored. The address is fixed in code, matching the one in the notice, and
				// is not read from the event.
				if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
					NetUtil.openLink("https://loja.serpro.gov.br/carimbodetempo");
				}
			}
		});
		editorPane.setBorder(new EmptyBorder(10, 10, 10, 10));

		// ---------------------- Inicialização do lblCadastrarCredenciais e panelBotoesApi ----------------------
		buildApiSelection();
		// --------------------------------------------------------------------------------------------------


		// -----  Two areas for panels ----------------

		final JPanel panel1 = new JPanel();
		panel1.setBackground(new Color(221, 239, 255));
		final JPanel panel2 = new JPanel();
		panel2.setBackground(new Color(221, 239, 255));



		// --------------------- The close button box ---------------------
		final JLabel lblFechar = new JLabel();
		lblFechar.setFont(new Font("Open Sans", Font.BOLD, 12));
		lblFechar.setHorizontalAlignment(SwingConstants.CENTER);
		lblFechar.setToolTipText("Fechar essa Tela");
		lblFechar.setBackground(new Color(255, 255, 255));
		lblFechar.setOpaque(true);
		lblFechar.setText("<html>Fechar</html>");
		lblFechar.setForeground(new Color(0, 90, 170));
		lblFechar.setBorder(BorderFactory.createLineBorder(new Color(0, 255, 255), 1));
		// Minimum, preferred and maximum are all 80x40, so the layout can neither stretch nor
		// shrink the close tile.
		lblFechar.setMinimumSize(new Dimension(80, 40));
		lblFechar.setPreferredSize(new Dimension(80, 40));
		lblFechar.setMaximumSize(new Dimension(80, 40));
		lblFechar.setIcon(new ImageIcon(getClass().getResource("/images/tools/btnExit.png")));

		lblFechar.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(final MouseEvent e) {
				// This setCursor belongs to the dialog, not the label, so the hand cursor covers
				// the whole window until mouseExited resets it.
				setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			@Override
			public void mouseExited(final MouseEvent e) {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}

			@Override
			public void mouseClicked(final MouseEvent e) {
				// dispose() fires windowClosed, which clears the shared instance.
				dispose();

			}
		});

		// Horizontally, the editor pane (fixed width 545) and the two tile panels (default 528,
		// stretchable) share a leading column 10 pixels from the left. The close tile aligns to
		// the trailing edge with 19 pixels after it. panelBotoesApi has its own full-width row
		// between container gaps.
		final GroupLayout groupLayout = new GroupLayout(getContentPane());
		groupLayout.setHorizontalGroup(
				groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
						.addGap(10)
						.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
								.addGroup(groupLayout.createSequentialGroup()
										.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
												.addComponent(editorPane, GroupLayout.PREFERRED_SIZE, 545, GroupLayout.PREFERRED_SIZE)
												.addGroup(groupLayout.createSequentialGroup()
														.addPreferredGap(ComponentPlacement.RELATED)
														.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
																.addComponent(panel2, GroupLayout.DEFAULT_SIZE, 528, Short.MAX_VALUE)
																.addComponent(panel1, GroupLayout.DEFAULT_SIZE, 528, Short.MAX_VALUE))))
										.addContainerGap())
								.addGroup(GroupLayout.Alignment.TRAILING, groupLayout.createSequentialGroup()
										.addPreferredGap(ComponentPlacement.RELATED)
										.addComponent(lblFechar, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
										.addGap(19))))
				.addGroup(groupLayout.createSequentialGroup()
						.addContainerGap()
						.addComponent(panelBotoesApi, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addContainerGap())
		);
		// Vertically, after an 11-pixel top gap: the editor pane fixed at 188 high, the credential
		// panel, panel1, panel2 (the only row that can grow), 18 pixels, the close tile, and 28
		// pixels at the bottom.
		groupLayout.setVerticalGroup(
				groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
						.addGap(11)
						.addGroup(groupLayout.createSequentialGroup()
								.addComponent(editorPane, GroupLayout.PREFERRED_SIZE, 188, GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(ComponentPlacement.RELATED)
								.addComponent(panelBotoesApi, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(ComponentPlacement.UNRELATED)
								.addComponent(panel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(ComponentPlacement.RELATED)
								.addComponent(panel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addGap(18)
								.addComponent(lblFechar, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
								.addGap(28)))
		);

		// --------------------- the button Atached Sign ---------------------
		lblAssinarAtachada = new JLabel();
		lblAssinarAtachada.setFont(new Font("Open Sans", Font.BOLD, 12));
		lblAssinarAtachada.setHorizontalAlignment(SwingConstants.CENTER);
		lblAssinarAtachada.setToolTipText("Gerar uma assinatura com conteúdo anexado");
		lblAssinarAtachada.setBackground(new Color(255, 255, 255));
		lblAssinarAtachada.setOpaque(true);
		lblAssinarAtachada.setText("<html>Assinatura <br> Atachada</html>");
		lblAssinarAtachada.setForeground(new Color(0, 90, 170));
		lblAssinarAtachada.setBorder(BorderFactory.createLineBorder(new Color(0, 255, 255), 1));
		// Every tile gets equal minimum, preferred and maximum sizes of 100x80, so the panels'
		// default FlowLayout lays them out as uniform tiles.
		lblAssinarAtachada.setMinimumSize(new Dimension(100, 80));
		lblAssinarAtachada.setPreferredSize(new Dimension(100, 80));
		lblAssinarAtachada.setMaximumSize(new Dimension(100, 80));
		lblAssinarAtachada.setIcon(new ImageIcon(getClass().getResource("/images/tools/btnAtachedSign.png")));

		lblAssinarAtachada.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(final MouseEvent e) {
				// The hand cursor appears only over an enabled tile, so disabled tiles give no
				// click cue.
				if (lblAssinarAtachada.isEnabled()) {
					setCursor(new Cursor(Cursor.HAND_CURSOR));
				}
			}

			@Override
			public void mouseExited(final MouseEvent e) {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}

			@Override
			public void mouseClicked(final MouseEvent e) {
				// This check is the real gate: the listener stays attached whatever the state, so
				// the handler must return early when atualizarTela has disabled the tile.
				if (!lblAssinarAtachada.isEnabled())
					return;

				// Steps run in this order: show the loading screen, build the request, hide this
				// dialog, run the signing, then hide the loading screen and dispose.
				Main.showLoadingScreen("");
				final SignRequest request = new SignRequest();
				request.setType("file");
				request.setOutputDataType("file");
				// Apart from this attached flag, the request matches the one built by the Assinar
				// Arquivo tile.
				request.setAttached("true");
				// "RT" is the policy string that every signing tile in this dialog passes, unlike
				// the two timestamp-only tiles.
				request.setSignaturePolicy("RT");
				setVisible(false);
				Commons.SignOrdinaryFiles(request);
				Main.hideLoadingScreen();
				dispose();
			}
		});
		// panel2 is the lower row of tiles, below panel1 in the vertical layout.
		panel2.add(lblAssinarAtachada);

		// --------------------- the Button CoSign ---------------------
		lblCoAssinar = new JLabel();
		lblCoAssinar.setFont(new Font("Open Sans", Font.BOLD, 12));
		lblCoAssinar.setHorizontalAlignment(SwingConstants.CENTER);
		lblCoAssinar.setToolTipText("Co-Asssinar uma assinatura desanexada");
		lblCoAssinar.setBackground(new Color(255, 255, 255));
		lblCoAssinar.setOpaque(true);
		lblCoAssinar.setText("<html>Co-Assinar <br></html>");
		lblCoAssinar.setForeground(new Color(0, 90, 170));
		lblCoAssinar.setBorder(BorderFactory.createLineBorder(new Color(0, 255, 255), 1));
		lblCoAssinar.setMinimumSize(new Dimension(100, 80));
		lblCoAssinar.setPreferredSize(new Dimension(100, 80));
		lblCoAssinar.setMaximumSize(new Dimension(100, 80));

		lblCoAssinar.setIcon(new ImageIcon(getClass().getResource("/images/tools/btnCoSign.png")));

		lblCoAssinar.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(final MouseEvent e) {
				if (lblCoAssinar.isEnabled()) {
					setCursor(new Cursor(Cursor.HAND_CURSOR));
				}
			}

			@Override
			public void mouseExited(final MouseEvent e) {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}

			@Override
			public void mouseClicked(final MouseEvent e) {
				if (!lblCoAssinar.isEnabled()) {return;}
				Main.showLoadingScreen("");
				final SignRequest request = new SignRequest();
				// Only the policy is set on the co-signing request; type and output type are left
				// unset here.
				request.setSignaturePolicy("RT");

				setVisible(false);
				try {
					Commons.coSigner(request);
					Main.hideLoadingScreen();
				} catch (final Throwable e1) {
					Main.hideLoadingScreen();
					logger.error("Co Assinatura com carimbo do Tempo " + e1.getMessage());
					SignerDialog.showMessageDialog(TimestampOptions.this, "Erro", "Processo de Co Assinatura:" + e1.getMessage(), JOptionPane.ERROR_MESSAGE);
				}
				dispose();
			}
		});
		panel2.add(lblCoAssinar);


		// --------------------- the Button Gerar Carimbo do Tempo ---------------------

		lblCarimboTempo = new JLabel();
		lblCarimboTempo.setFont(new Font("Open Sans", Font.BOLD, 12));
		lblCarimboTempo.setHorizontalAlignment(SwingConstants.CENTER);
		lblCarimboTempo.setVerticalAlignment(SwingConstants.CENTER);
		lblCarimboTempo.setToolTipText("Gerar um Carimbo do Tempo");
		lblCarimboTempo.setBackground(new Color(255, 255, 255));
		lblCarimboTempo.setOpaque(true);
		lblCarimboTempo.setText("<html>Gerar <br> Carimbo <br> do Tempo</html>");
		lblCarimboTempo.setForeground(new Color(0, 90, 170));
		lblCarimboTempo.setBorder(BorderFactory.createLineBorder(new Color(0, 255, 255), 1));        
		lblCarimboTempo.setMinimumSize(new Dimension(100, 80));
		lblCarimboTempo.setPreferredSize(new Dimension(100, 80));
		lblCarimboTempo.setMaximumSize(new Dimension(100, 80));
		lblCarimboTempo.setIcon(new ImageIcon(getClass().getResource("/images/tools/btnOnlyTimestamp.png")));

		lblCarimboTempo.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(final MouseEvent e) {
				if (lblCarimboTempo.isEnabled()) {
					setCursor(new Cursor(Cursor.HAND_CURSOR));
				}
			}

			@Override
			public void mouseExited(final MouseEvent e) {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}

			@Override
			public void mouseClicked(final MouseEvent e) {
				if (!lblCarimboTempo.isEnabled()) {return;}
				Main.showLoadingScreen("");
				setVisible(false);
				try {
					// Timestamp only: no request or policy is built here, and the work is done by
					// UiFunctions.fileTimestamp.
					uiFunctions.fileTimestamp();
					Main.hideLoadingScreen();
				} catch (final Exception error) {
					Main.hideLoadingScreen();
					logger.error("Erro na geração de carimbo do tempo apenas: " + error.getMessage());
					// Errors here go through uiFunctions.errorMessage rather than SignerDialog.
					uiFunctions.errorMessage("Erro", error.getMessage());
				}
				dispose();
			}
		});
		panel2.add(lblCarimboTempo);

		// --------------------- The CarimboTimePDF Button ---------------------

		lblCarimboPDF = new JLabel();
		lblCarimboPDF.setFont(new Font("Open Sans", Font.BOLD, 12));
		lblCarimboPDF.setHorizontalAlignment(SwingConstants.CENTER);
		lblCarimboPDF.setVerticalAlignment(SwingConstants.CENTER);
		lblCarimboPDF.setToolTipText("Inserir um Carimbo do tempo em um arquivo PDF");
		lblCarimboPDF.setBackground(new Color(255, 255, 255));
		lblCarimboPDF.setOpaque(true);
		lblCarimboPDF.setText("<html>Carimbo <br>do Tempo <br> em PDF</html>");
		lblCarimboPDF.setForeground(new Color(0, 90, 170));
		lblCarimboPDF.setBorder(BorderFactory.createLineBorder(new Color(0, 255, 255), 1));        
		lblCarimboPDF.setMinimumSize(new Dimension(100, 80));
		lblCarimboPDF.setPreferredSize(new Dimension(100, 80));
		lblCarimboPDF.setMaximumSize(new Dimension(100, 80));

		lblCarimboPDF.setIcon(new ImageIcon(getClass().getResource("/images/tools/btnTimestamp.png")));

		lblCarimboPDF.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(final MouseEvent e) {
				if (lblCarimboPDF.isEnabled()) {
					setCursor(new Cursor(Cursor.HAND_CURSOR));
				}
			}

			@Override
			public void mouseExited(final MouseEvent e) {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}

			@Override
			public void mouseClicked(final MouseEvent e) {
				if (!lblCarimboPDF.isEnabled()) {return;}
				// The dialog is hidden before pdfTimestamp runs; this handler shows no loading
				// screen of its own beforehand.
				setVisible(false);
				try {
					uiFunctions.pdfTimestamp();
					Main.hideLoadingScreen();
				} catch (final Exception error) {
					Main.hideLoadingScreen();
					// Logged with the exception object, so the stack trace is kept, whereas most
					// other handlers log only the message.
					logger.error("Erro ao tentar inserir carimbo do tempo em PDF", error); // Log stack trace
					// If the exception has a null or empty message, a generic restart message is
					// shown instead, so the user never sees a blank error.
					if (error.getMessage() != null && !error.getMessage().equals("")) {
						uiFunctions.errorMessage("Erro", error.getMessage());
					} else {
						uiFunctions.errorMessage("Erro", "Um erro inesperado ocorreu, reinicie o aplicativo.");
					}
				}
				dispose();
			}
		});
		panel2.add(lblCarimboPDF);


		// --------------------- button Sign PDF ---------------------

		lblAssinarPDF = new JLabel();
		lblAssinarPDF.setIcon(new ImageIcon(getClass().getResource("/images/tools/btnSignPDF.png")));
		lblAssinarPDF.setFont(new Font("Open Sans", Font.BOLD, 12));
		lblAssinarPDF.setHorizontalAlignment(SwingConstants.CENTER);
		lblAssinarPDF.setVerticalAlignment(SwingConstants.CENTER);
		lblAssinarPDF.setVerticalTextPosition(SwingConstants.CENTER);
		lblAssinarPDF.setBackground(new Color(255, 255, 255));
		lblAssinarPDF.setOpaque(true);
		lblAssinarPDF.setToolTipText("Assinar um arquivo PDF");
		lblAssinarPDF.setText("<html> Assinar <br> PDF</html>");
		lblAssinarPDF.setForeground(new Color(0, 90, 170));
		lblAssinarPDF.setBorder(BorderFactory.createLineBorder(new Color(0, 255, 255), 1));        
		lblAssinarPDF.setMinimumSize(new Dimension(100, 80));
		lblAssinarPDF.setPreferredSize(new Dimension(100, 80));
		lblAssinarPDF.setMaximumSize(new Dimension(100, 80));


		lblAssinarPDF.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(final MouseEvent e) {
				if (lblAssinarPDF.isEnabled()) {
					setCursor(new Cursor(Cursor.HAND_CURSOR));
				}
			}

			@Override
			public void mouseExited(final MouseEvent e) {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}

			@Override
			public void mouseClicked(final MouseEvent e) {
				if (!lblAssinarPDF.isEnabled()) {return;}
				// The dialog is hidden first, and no loading screen is shown before the file is
				// chosen.
				setVisible(false);

				// The selector filters on the "pdf" extension, and its parent window is this
				// dialog's owner rather than the now-hidden dialog.
				final FileSelector fileSelector = new FileSelector("Escolha o arquivo PDF", "pdf");
				fileSelector.setParentWindow(getOwner()); // Usa o owner diretamente

				FileSelector.ButtonResult returnValue = null;
				final Result fileResult = fileSelector.selectFile();
				returnValue = fileResult.getButtonResult();
				// Continues only when the user pressed OK and a file came back; cancelling, or
				// getting a null file, goes straight to hideLoadingScreen and dispose.
				if (returnValue == ButtonResult.OK && fileResult.getSelectedFile() != null) {
					final File selectedFile = fileResult.getSelectedFile();
					final String fileName = selectedFile.getAbsolutePath();
					try {
						// NewPDFReader receives this dialog as parent, the absolute path, the
						// policy "RT" and the static interface flag.
						new NewPDFReader(TimestampOptions.this, fileName, "RT", TimestampOptions.isOldInterface());
					} catch (final Exception e1) {
						Main.hideLoadingScreen();
						logger.error("PDF carimbo do Tempo " + e1.getMessage());
						uiFunctions.errorMessage("Erro", e1.getMessage());
						SignerDialog.showMessageDialog(TimestampOptions.this, "Erro", "Geração de PDF Assinado com Carimbo do Tempo :" + e1.getMessage(), JOptionPane.ERROR_MESSAGE);
					}
				}
				// Runs on every path, whether a file was chosen or the selection was cancelled.
				Main.hideLoadingScreen();
				dispose();
			}

		});
		panel1.add(lblAssinarPDF);

		// --------------------- the button  Sign XML---------------------

		lblAssinarXML = new JLabel();
		lblAssinarXML.setFont(new Font("Open Sans", Font.BOLD, 12));
		lblAssinarXML.setHorizontalAlignment(SwingConstants.CENTER);
		lblAssinarXML.setToolTipText("Assinar um arquivo XML");
		lblAssinarXML.setBackground(new Color(255, 255, 255));
		lblAssinarXML.setOpaque(true);
		lblAssinarXML.setText("<html>Assinar <br>XML</html>");
		lblAssinarXML.setForeground(new Color(0, 90, 170));
		lblAssinarXML.setBorder(BorderFactory.createLineBorder(new Color(0, 255, 255), 1));        
		lblAssinarXML.setMinimumSize(new Dimension(100, 80));
		lblAssinarXML.setPreferredSize(new Dimension(100, 80));
		lblAssinarXML.setMaximumSize(new Dimension(100, 80));
		lblAssinarXML.setIcon(new ImageIcon(getClass().getResource("/images/tools/btnXml.png")));

		lblAssinarXML.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(final MouseEvent e) {
				if (lblAssinarXML.isEnabled()) {
					setCursor(new Cursor(Cursor.HAND_CURSOR));
				}
			}

			@Override
			public void mouseExited(final MouseEvent e) {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}

			@Override
			public void mouseClicked(final MouseEvent e) {

				if (!lblAssinarXML.isEnabled())
					return;

				Main.showLoadingScreen("");
				// XML signing uses its own request type, with the same file type, file output and
				// RT policy as the ordinary signing tiles.
				final RequestSignXML requestSignXML = new RequestSignXML();
				requestSignXML.setType("file");
				requestSignXML.setOutputDataType("file");
				requestSignXML.setSignaturePolicy("RT");
				setVisible(false);
				Commons.SignXMLFiles(requestSignXML);
				Main.hideLoadingScreen();
				dispose();
			}
		});
		panel1.add(lblAssinarXML);

		// -------------------------- the button Detached Sign ------------------
		lblAssinarArquivo = new JLabel();
		lblAssinarArquivo.setFont(new Font("Open Sans", Font.BOLD, 12));
		lblAssinarArquivo.setHorizontalAlignment(SwingConstants.CENTER);
		lblAssinarArquivo.setToolTipText("Gerar uma assinatura Desanexada");
		lblAssinarArquivo.setBackground(new Color(255, 255, 255));
		lblAssinarArquivo.setOpaque(true);
		lblAssinarArquivo.setText("<html>Assinar <br> Arquivo</html>");
		lblAssinarArquivo.setForeground(new Color(0, 90, 170));
		lblAssinarArquivo.setBorder(BorderFactory.createLineBorder(new Color(0, 255, 255), 1));        
		lblAssinarArquivo.setMinimumSize(new Dimension(100, 80));
		lblAssinarArquivo.setPreferredSize(new Dimension(100, 80));
		lblAssinarArquivo.setMaximumSize(new Dimension(100, 80));
		lblAssinarArquivo.setIcon(new ImageIcon(getClass().getResource("/images/tools/btnSign.png")));

		lblAssinarArquivo.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(final MouseEvent e) {
				if (lblAssinarArquivo.isEnabled()) {
					setCursor(new Cursor(Cursor.HAND_CURSOR));
				}
			}

			@Override
			public void mouseExited(final MouseEvent e) {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}

			@Override
			public void mouseClicked(final MouseEvent e) {
				if (!lblAssinarArquivo.isEnabled())
					return;

				Main.showLoadingScreen("");
				// Detached signing: the same request as the Atachada tile, but without
				// setAttached.
				final SignRequest request = new SignRequest();
				request.setType("file");
				request.setOutputDataType("file");
				request.setSignaturePolicy("RT");
				setVisible(false);
				Commons.SignOrdinaryFiles(request);
				Main.hideLoadingScreen();
				dispose();

			}
		});
		panel1.add(lblAssinarArquivo);

		// --------------------------------- the button Batch sign ------------------------
		lblAssinarLote = new JLabel();
		lblAssinarLote.setFont(new Font("Open Sans", Font.BOLD, 12));
		lblAssinarLote.setHorizontalAlignment(SwingConstants.CENTER);
		lblAssinarLote.setToolTipText("Assinar arquivos em lote");
		lblAssinarLote.setBackground(new Color(255, 255, 255));
		lblAssinarLote.setOpaque(true);
		lblAssinarLote.setText("<html> Assinar <br> em Lote</html>");
		lblAssinarLote.setForeground(new Color(0, 90, 170));
		lblAssinarLote.setBorder(BorderFactory.createLineBorder(new Color(0, 255, 255), 1));        
		lblAssinarLote.setMinimumSize(new Dimension(100, 80));
		lblAssinarLote.setPreferredSize(new Dimension(100, 80));
		lblAssinarLote.setMaximumSize(new Dimension(100, 80));
		lblAssinarLote.setIcon(new ImageIcon(getClass().getResource("/images/tools/btnBatchSign.png")));

		lblAssinarLote.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(final MouseEvent e) {
				if (lblAssinarLote.isEnabled()) {
					setCursor(new Cursor(Cursor.HAND_CURSOR));
				}
			}

			@Override
			public void mouseExited(final MouseEvent e) {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}

			@Override
			public void mouseClicked(final MouseEvent e) {
				if (!lblAssinarLote.isEnabled()) {return;}
				try {
					Main.showLoadingScreen("");
					setVisible(false);
					// The batch flow starts by constructing BatchSignature with the policy; the
					// loading screen is hidden as soon as the constructor returns.
					new BatchSignature("RT");
					Main.hideLoadingScreen();
				} catch (final Exception ex) {
					Main.hideLoadingScreen();
					logger.error("Assinaturas em lote com carimbo do Tempo: " + ex.getMessage());
					SignerDialog.showMessageDialog(TimestampOptions.this, "Erro",
							"Geração de Assinaturas em lote:" + ex.getMessage(), JOptionPane.ERROR_MESSAGE);
				}
				dispose();
			}
		});
		panel1.add(lblAssinarLote);
		// The layout is installed only after all tiles are in their panels, so pack can size the
		// dialog from it; atualizarTela runs last, giving the tiles, which were all built with
		// enabled styling, their real state before the first show.
		getContentPane().setLayout(groupLayout);
		pack();

		// Centralizar em relação ao proprietário
		if (getOwner() != null) {
			setLocationRelativeTo(getOwner());
		} else {
			setLocationRelativeTo(null); // Centraliza na tela
		}

		// Atualizar estado dos botões baseado na configuração
		atualizarTela();
	}

	/**
	 * Static accessor for the flag that getInstance sets on each call.
	 */
	public static boolean isOldInterface() {
		return oldInterface;
	}

	public static void setOldInterface(final boolean oldInterface) {
		TimestampOptions.oldInterface = oldInterface;
	}

	@Override
	public void run() {
		logger.debug("TimestampOptions.run() chamado");

		// Modality is decided again at show time: application-modal when getOwner() returns a
		// window, MODELESS otherwise.
		if (getOwner() != null) {
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		} else {
			// Sem owner, a janela não bloqueia a aplicação
			setModalityType(Dialog.ModalityType.MODELESS);
		}

		// When modal, execution continues past this line only after the dialog is hidden or
		// disposed, so the method read below reflects whatever the credential flow set in the
		// meantime.
		setVisible(true); // Torna a janela visível e bloqueia até que seja fechada (se MODAL)

		final MetodoCarimboAPI selectedMethod = ConfiguracoesVolateis.getMetodoCarimboSelecionado();
		logger.info("Método de carimbo selecionado ao final do diálogo: {}", selectedMethod);

		// Only logs the outcome; no action is taken here, since each tile's handler has already
		// done its own work.
		if (selectedMethod != MetodoCarimboAPI.NENHUM_SELECIONADO && selectedMethod != null) {
			logger.debug("TimestampOptions.run() concluído. Ação de carimbo (se houver) foi iniciada pelo respectivo botão.");
		} else {
			logger.warn("Nenhum método de carimbo efetivamente usado para uma ação, ou diálogo fechado pelo usuário (X/Fechar) antes de uma ação.");
		}
	}
}
