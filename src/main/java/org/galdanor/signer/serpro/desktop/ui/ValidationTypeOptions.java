/*
 * Shows a modal dialog where the user picks a long-term signature reference profile and then
 * starts a detached, attached or batch signature, but only once a timestamp method has been
 * chosen. commonInit builds every widget, and it runs buildApiSelection first so the credential
 * label exists before it is placed. atualizarTela reads the shared timestamp setting from
 * ConfiguracoesVolateis and enables or hides controls to match it. The credential label opens a
 * configuration dialog; on success it stores the selection and persists a property before
 * refreshing. Each signing label calls typeChecked to copy the chosen profile into request and the
 * profile fields, then hands off and disposes the dialog, and disposal reopens NewToolsInterface
 * unless the static old-interface flag is set.
 */
package org.galdanor.signer.serpro.desktop.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.galdanor.signer.serpro.desktop.ReadConfig;
import org.galdanor.signer.serpro.desktop.command.signer.SignRequest;
import org.galdanor.signer.serpro.desktop.ui.commons.Commons;
import org.galdanor.signer.serpro.desktop.ui.commons.SignerDialog;
import org.galdanor.signer.serpro.desktop.ui.configuration.ConfigProperties;
import org.galdanor.signer.serpro.desktop.ui.configuration.tabs.TimeStampConfigPanel;
import org.galdanor.signer.serpro.desktop.utils.ConfiguracoesVolateis;
import org.galdanor.signer.serpro.desktop.utils.NetUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValidationTypeOptions extends JDialog {

	
	private static final long serialVersionUID = 1L;
	/**
	 * Single shared dialog handed out by getInstance; it is created on the first call and kept
	 * from then on.
	 */
	private static ValidationTypeOptions instanceValidationTypeOptions = null;
	/**
	 * Static flag rewritten by every getInstance call; windowClosed reads it to decide whether
	 * NewToolsInterface is shown after this dialog goes away.
	 */
	private static boolean oldInterface = false;

	/**
	 * Filled with the signature policy by typeChecked and with type and output settings by the
	 * click handlers, then passed to Commons.SignOrdinaryFiles; transient keeps it out of the
	 * dialog's Java serialization.
	 */
	private transient SignRequest request = new SignRequest();

	/**
	 * Policy code ("RV", "RC" or "RA") and, on the next line, its readable label, both written by
	 * typeChecked; the batch handler passes the code to BatchSignature and puts the label into its
	 * error messages.
	 */
	private String typeSignature = "";
	private String typeSignatureDescription = "";

	/**
	 * Profile choices; RV starts selected and the other two start disabled, as set near the end of
	 * commonInit. They are not grouped, so typeChecked lets a later selected one override an
	 * earlier one.
	 */
	JRadioButton rdbtnRefVal;
	JRadioButton rdbtnRefComp;
	JRadioButton rdbtnRefArq;
	/**
	 * Has no click handler in this class; its enabled state follows atualizarTela and the
	 * radio-button listeners.
	 */
	final JLabel lblAssinarPDF = new JLabel();
	private final JLabel lblAssinarArquivo = new JLabel();
	private final JLabel lblAssinarAtachada = new JLabel();
	private final JLabel lblAssinarLote = new JLabel(); 
	/**
	 * Built by buildApiSelection, which must run before commonInit adds it to panelBotoesApi.
	 */
	private JLabel lblCadastrarCredenciais;
	/**
	 * Replaced by a new panel in commonInit; that later panel is the one laid out and toggled by
	 * atualizarTela.
	 */
	private JPanel panelBotoesApi = new JPanel();


	private static final Logger logger = LoggerFactory.getLogger(ValidationTypeOptions.class);

	/**
	 * Lazily creates the singleton. The owner only matters on the first call, because later calls
	 * return the existing dialog, while the old-interface flag is overwritten on every call. For
	 * example, getInstance(f, false) followed by getInstance(null, true) returns the same dialog,
	 * now flagged as old interface.
	 */
	public static ValidationTypeOptions getInstance(Frame owner, boolean parmOldInteface) {
		if (instanceValidationTypeOptions == null)
			instanceValidationTypeOptions = new ValidationTypeOptions(owner);

		setOldInterface(parmOldInteface);
		
		return instanceValidationTypeOptions;
	}

	/**
	 * Passes a null owner, so if the singleton does not exist yet it is created without a parent
	 * frame.
	 */
	public static ValidationTypeOptions getInstance(boolean parmOldInteface) {
		return getInstance(null, parmOldInteface);
	}
	
	/**
	 * Enabled labels get dark-blue text and a cyan 1-pixel border, and disabled ones get
	 * light-gray text and a gray border, so the look follows the state; a null label is ignored.
	 */
	private void setEnabled(JLabel label, boolean enabled) {
		if (label != null) {
			label.setEnabled(enabled); 
			label.setForeground(enabled ? new Color(0, 90, 170) : Color.LIGHT_GRAY);  
			label.setBorder(BorderFactory.createLineBorder(enabled ? new Color(0, 255, 255) : Color.GRAY, 1));
		}
	}
	
	/**
	 * Overload taking a label; inside the listeners, calls with a single boolean resolve to the
	 * dialog's own setVisible instead.
	 */
	private void setVisible(JLabel label, boolean visible) {
		if (label != null) {
			label.setVisible(visible); 
		}
	}
	
	/**
	 * True only when the volatile timestamp method is API_SERPRO and ReadConfig returns non-null
	 * credentials.
	 */
	private static boolean isHabilitadoParaCarimbarComSerproApi() {
		return ConfiguracoesVolateis.getMetodoCarimboSelecionado() == MetodoCarimboAPI.API_SERPRO &&
			   ReadConfig.getApiSerproCredentials() != null;
	}
	
	/**
	 * Recomputes the UI from the shared timestamp method. With NENHUM_SELECIONADO, the credential
	 * label and its panel show and all four signing labels are disabled. With any other method,
	 * those two hide and the detached, attached and batch labels enable, while PDF enables only if
	 * RV is not selected. Because RV is preselected, PDF stays disabled by default.
	 */
	private void atualizarTela() {
		boolean apiSelecionada = ConfiguracoesVolateis.getMetodoCarimboSelecionado() != MetodoCarimboAPI.NENHUM_SELECIONADO;
		
		setVisible(lblCadastrarCredenciais, !apiSelecionada);
		if (panelBotoesApi != null) panelBotoesApi.setVisible(!apiSelecionada); // Esconde o painel que contém o botão após a seleção
		
		// Habilita/Desabilita outros elementos da UI
		setEnabled(lblAssinarArquivo, apiSelecionada);
		setEnabled(lblAssinarLote, apiSelecionada);
		setEnabled(lblAssinarAtachada, apiSelecionada);

		if (!apiSelecionada) {
			setEnabled(lblAssinarPDF, false); 
		} else {
			if (rdbtnRefVal != null && rdbtnRefVal.isSelected()) {
				setEnabled(lblAssinarPDF, false);
			} else {
				setEnabled(lblAssinarPDF, true);
			}
		}
	}

	//Create the dialog.
	public ValidationTypeOptions() {
		// Delegates with a null owner, so the dialog has no parent frame.
		this( null );
	}

	public ValidationTypeOptions(Frame owner) {
		// APPLICATION_MODAL blocks input to the application's other windows while the dialog is
		// shown, and setVisible(true) does not return until it is hidden.
		super(owner, Dialog.ModalityType.APPLICATION_MODAL);
		commonInit();
	}
	
	private void commonInit() {
		setBackground(UIManager.getColor("Menu.acceleratorForeground"));
		setTitle("Assinaturas de Longa Duração");
	    // Captured for the listeners, where this would refer to the anonymous listener instance.
	    final ValidationTypeOptions me = this;
		
	    // Must come before panelBotoesApi is filled below; otherwise lblCadastrarCredenciais would
	    // still be null and would not be added.
	    buildApiSelection();

	    setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setResizable(false);	
		// These bounds are later replaced by setSize and setLocationRelativeTo at the end of this
		// method.
		setBounds(15, 115, 900, 100);
		// UIManager defaults are global, so option panes and panels created afterwards anywhere in
		// the application also get a white background.
		UIManager.put("OptionPane.background", Color.WHITE);
		UIManager.put("Panel.background", Color.WHITE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				logger.info("Janela ValidationTypeOptions fechada pelo usuário (X). Método de carimbo definido como: {}", ConfiguracoesVolateis.getMetodoCarimboSelecionado());
				atualizarTela();
			}

			@Override
			public void windowClosed(WindowEvent e) {
				if(!isOldInterface()) {
					NewToolsInterface.getInstance().setVisible(true);
				}
			}
		});
		getContentPane().setBackground(new Color(221, 239, 255));

		// Empty left-hand panel that only takes up space in the layout, stretching to the full
		// height.
		final JPanel panel = new JPanel();
		panel.setBackground(new Color(221, 239, 255));
		// HTML notice shown read-only in the editor pane; the heading and the link paragraph are
		// centred through inline styles.
		final String infoText = "<html>"
				+ "<head>"
				+ "<style>h1{text-align: left; color:#0075dd}p {text-align: left;}div {text-align: left;} p{margin:5px; color:black; text-align: justify; text-justify: inter-word;}</style>"
				+ "</head><body>"
				+ "<h1 style=\\'text-align: center;\\'>AVISO</h1>"
				+ "<p>O carimbo do tempo aplicado a uma assinatura digital prova que ela existia a partir da data de sua emissão.</p>"
				+ "<p>Para utilização do Carimbo do Tempo é necessária a contratação do serviço, conforme orientações disponíveis em:</p>"
				+ "<p style=\\'text-align: center;\\'><a href=\\'https://loja.serpro.gov.br/carimbodetempo\\'>https://loja.serpro.gov.br/carimbodetempo</a></p>"
				+ "</body></html>";


		JEditorPane editorPane = new JEditorPane();
		editorPane.setBackground(new Color(221, 239, 255));
		editorPane.setContentType("text/html"); //$NON-NLS-1$
		editorPane.setText(infoText); 
		editorPane.setEditable(false);
		// Any activated link opens the same fixed store address, which matches the single anchor
		// in infoText.
		editorPane.addHyperlinkListener(new HyperlinkListener() {
			@Override
			public void hyperlinkUpdate(HyperlinkEvent e) {
				if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
					NetUtil.openLink( "https://loja.serpro.gov.br/carimbodetempo" );
				}
			}
		});
		editorPane.setBorder(new EmptyBorder(10, 10, 10, 10));

		JPanel panel_1 = new JPanel();
		panel_1.setBackground(new Color(221, 239, 255));

		JPanel panel_2 = new JPanel();
		panel_2.setBackground(new Color(221, 239, 255));
		
		// Holds only the credential label; atualizarTela hides the whole panel once a method is
		// chosen.
		panelBotoesApi = new JPanel();
		panelBotoesApi.setBackground(new Color(221, 239, 255));
        if (lblCadastrarCredenciais != null) {
            panelBotoesApi.add(lblCadastrarCredenciais);
        }

		JLabel lblFechar = new JLabel();
		lblFechar.setFont(new Font("Open Sans", Font.BOLD, 12));
		lblFechar.setHorizontalAlignment(SwingConstants.CENTER);
		lblFechar.setToolTipText("Fechar essa Tela");
		lblFechar.setBackground(new Color(221, 239, 255));
		lblFechar.setOpaque(true);
		lblFechar.setText("<html>Fechar</html>");
		lblFechar.setForeground(new Color (0, 90, 170)); 
		lblFechar.setBorder(BorderFactory.createLineBorder(new Color(0, 255, 255), 1));
		lblFechar.setMinimumSize(new Dimension(80, 40));
		lblFechar.setPreferredSize(new Dimension(80, 40));
		lblFechar.setMaximumSize(new Dimension(80, 40));
		URL fecharIconUrl = getClass().getResource( "/images/tools/btnExit.png" );
		if (fecharIconUrl != null) {
			lblFechar.setIcon(new ImageIcon(fecharIconUrl));
		} else {
			logger.warn("Recurso de ícone para lblFechar não encontrado: /images/tools/btnExit.png");
		}
		lblFechar.addMouseListener( new MouseAdapter() { 
			@Override
			public void mouseEntered( MouseEvent e ) {
				// setCursor here acts on the dialog, not the label, since the listener has no
				// setCursor of its own; the hand cursor covers the whole window until the mouse
				// leaves the label.
				setCursor( new Cursor( Cursor.HAND_CURSOR ) );
			}

			@Override
			public void mouseExited( MouseEvent e ) {
				setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				// dispose triggers windowClosed but not windowClosing, so the close log and
				// atualizarTela are skipped on this path.
				me.dispose();

			}
		});


		GroupLayout groupLayout = new GroupLayout(getContentPane());

		// Horizontally, the empty panel sits at the left, then a column where Fechar is
		// right-aligned 35 pixels from the edge. The notice, credential panel, radio panel and
		// signing buttons share a width that prefers 548 and can grow.
		groupLayout.setHorizontalGroup(
				groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(
						groupLayout.createSequentialGroup()
						.addContainerGap()
						.addComponent(panel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addGroup(
								groupLayout.createParallelGroup(Alignment.LEADING)
								.addGroup(Alignment.TRAILING, groupLayout.createSequentialGroup()
										.addPreferredGap(ComponentPlacement.RELATED)
										.addComponent(lblFechar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
										.addGap(35))
								.addGroup(Alignment.TRAILING,
										groupLayout.createSequentialGroup()
										.addGap(18)
										.addGroup(
												groupLayout.createParallelGroup(Alignment.TRAILING)
												.addComponent(panelBotoesApi, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 548, Short.MAX_VALUE)
												.addComponent(panel_1, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 548, Short.MAX_VALUE) 
												.addComponent(editorPane, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 548, Short.MAX_VALUE) 
												.addComponent(panel_2, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 548, Short.MAX_VALUE))
										.addContainerGap()))));
		// Vertically, the notice takes a fixed 246 pixels, the radio panel prefers 53 and absorbs
		// extra height, and Fechar sits 18 pixels below the signing buttons; the left panel spans
		// the full height with a preferred 465.
		groupLayout.setVerticalGroup(
				groupLayout.createParallelGroup(Alignment.LEADING)
				.addComponent(panel, GroupLayout.DEFAULT_SIZE, 465, Short.MAX_VALUE)
				.addGroup(
						groupLayout.createSequentialGroup()
						.addComponent(editorPane, GroupLayout.PREFERRED_SIZE, 246, GroupLayout.PREFERRED_SIZE) 
						.addPreferredGap(ComponentPlacement.UNRELATED)
						.addComponent(panelBotoesApi, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE) 
						.addPreferredGap(ComponentPlacement.UNRELATED)
						.addComponent(panel_1, GroupLayout.DEFAULT_SIZE, 53, Short.MAX_VALUE)  
						.addPreferredGap(ComponentPlacement.RELATED)
						.addComponent(panel_2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addGap(18)
						.addComponent(lblFechar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)));

		// Disabled from the start; the atualizarTela call at the end of this method reapplies this
		// together with the matching colours.
		lblAssinarPDF.setEnabled(false);
		URL assinarPdfIconUrl = getClass().getResource( "/images/tools/btnSignPDF.png" );
		if (assinarPdfIconUrl != null) {
			lblAssinarPDF.setIcon(new ImageIcon(assinarPdfIconUrl));
		} else {
			logger.warn("Recurso de ícone para lblAssinarPDF não encontrado: /images/tools/btnSignPDF.png");
		}
		lblAssinarPDF.setFont(new Font("Open Sans", Font.BOLD, 12));
		lblAssinarPDF.setHorizontalAlignment(SwingConstants.CENTER);
		lblAssinarPDF.setVerticalAlignment(SwingConstants.CENTER);
		lblAssinarPDF.setVerticalTextPosition(SwingConstants.CENTER);
		lblAssinarPDF.setBackground(new Color(221, 239, 255));
		lblAssinarPDF.setOpaque(true);
		lblAssinarPDF.setToolTipText("Assinar um arquivo PDF");
		lblAssinarPDF.setText("<html> Assinar <br> PDF</html>");
		lblAssinarPDF.setForeground(new Color (0, 90, 170));  
		lblAssinarPDF.setBorder(BorderFactory.createLineBorder(new Color(0, 255, 255), 1));
		lblAssinarPDF.setMinimumSize(new Dimension(100, 80));
		lblAssinarPDF.setPreferredSize(new Dimension(100, 80));
		lblAssinarPDF.setMaximumSize(new Dimension(100, 80));
		panel_2.add(lblAssinarPDF);


		lblAssinarArquivo.setFont(new Font("Open Sans", Font.BOLD, 12));
		lblAssinarArquivo.setHorizontalAlignment(SwingConstants.CENTER);
		lblAssinarArquivo.setToolTipText("Gerar uma assinatura Desanexada");
		lblAssinarArquivo.setBackground(new Color(221, 239, 255));
		lblAssinarArquivo.setOpaque(true);
		lblAssinarArquivo.setText("<html>Assinar <br> Arquivo</html>");
		lblAssinarArquivo.setForeground(new Color (0, 90, 170));  
		lblAssinarArquivo.setBorder(BorderFactory.createLineBorder(new Color(0, 255, 255), 1));
		lblAssinarArquivo.setMinimumSize(new Dimension(100, 80));
		lblAssinarArquivo.setPreferredSize(new Dimension(100, 80));
		lblAssinarArquivo.setMaximumSize(new Dimension(100, 80));
		URL assinarArquivoIconUrl = getClass().getResource( "/images/tools/btnSign.png" );
		if (assinarArquivoIconUrl != null) {
			lblAssinarArquivo.setIcon(new ImageIcon(assinarArquivoIconUrl));
		} else {
			logger.warn("Recurso de ícone para lblAssinarArquivo não encontrado: /images/tools/btnSign.png");
		}
		lblAssinarArquivo.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(java.awt.event.MouseEvent e) {
				// Hand cursor only while enabled, so a label gated off by atualizarTela does not
				// look clickable.
				if (((JLabel) e.getSource()).isEnabled()) {
					setCursor(new Cursor(Cursor.HAND_CURSOR));
				}
			}

			@Override
			public void mouseExited(java.awt.event.MouseEvent e) {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}

			@Override
			public void mouseClicked(java.awt.event.MouseEvent e) {
				// Acts only while enabled, so gating by atualizarTela also blocks the click.
				if (((JLabel) e.getSource()).isEnabled()) {
					// A fresh request per click, so settings from an earlier attempt do not carry
					// over; typeChecked then fills in its policy.
					request = new SignRequest();
					if (typeChecked()) {
						request.setType("file");
						request.setOutputDataType("file");
						// Resolves to the dialog's setVisible, hiding it before the signing flow
						// starts; the dispose afterwards also triggers windowClosed.
						setVisible(false);
						Commons.SignOrdinaryFiles(request);
						ValidationTypeOptions.this.dispose();
					}
				}
			}
		});
		panel_2.add(lblAssinarArquivo);


		lblAssinarAtachada.setFont(new Font("Open Sans", Font.BOLD, 12));
		lblAssinarAtachada.setHorizontalAlignment(SwingConstants.CENTER);
		lblAssinarAtachada.setToolTipText("Gerar uma assinatura com conteúdo anexado");
		lblAssinarAtachada.setBackground(new Color(221, 239, 255));
		lblAssinarAtachada.setOpaque(true);
		lblAssinarAtachada.setText("<html>Assinatura <br> Atachada</html>");
		lblAssinarAtachada.setForeground(new Color (0, 90, 170)); 
		lblAssinarAtachada.setBorder(BorderFactory.createLineBorder(new Color(0, 255, 255), 1));
		lblAssinarAtachada.setMinimumSize(new Dimension(100, 80));
		lblAssinarAtachada.setPreferredSize(new Dimension(100, 80));
		lblAssinarAtachada.setMaximumSize(new Dimension(100, 80));
		URL assinarAtachadaIconUrl = getClass().getResource( "/images/tools/btnAtachedSign.png" );
		if (assinarAtachadaIconUrl != null) {
			lblAssinarAtachada.setIcon(new ImageIcon(assinarAtachadaIconUrl));
		} else {
			logger.warn("Recurso de ícone para lblAssinarAtachada não encontrado: /images/tools/btnAtachedSign.png");
		}
		lblAssinarAtachada.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(java.awt.event.MouseEvent e) {
				if (((JLabel) e.getSource()).isEnabled()) {
					setCursor(new Cursor(Cursor.HAND_CURSOR));
				}
			}

			@Override
			public void mouseExited(java.awt.event.MouseEvent e) {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}

			@Override
			public void mouseClicked(java.awt.event.MouseEvent e) {
				if (((JLabel) e.getSource()).isEnabled()) {
					// Works on the existing request rather than a new one, adding the attached
					// flag alongside the type, the output and the policy set by typeChecked.
					if (typeChecked()) {
						request.setType("file");
						request.setOutputDataType("file");
						request.setAttached("true");
						setVisible(false);
						Commons.SignOrdinaryFiles(request);
						ValidationTypeOptions.this.dispose();
					}

				}
			}
		});
		panel_2.add(lblAssinarAtachada);

		lblAssinarLote.setFont(new Font("Open Sans", Font.BOLD, 12));
		lblAssinarLote.setHorizontalAlignment(SwingConstants.CENTER);
		lblAssinarLote.setToolTipText("Assinar arquivos em lote");
		lblAssinarLote.setBackground(new Color(221, 239, 255));
		lblAssinarLote.setOpaque(true);
		lblAssinarLote.setText("<html> Assinar <br> em Lote</html>");
		lblAssinarLote.setForeground(new Color (0, 90, 170)); 
		lblAssinarLote.setBorder(BorderFactory.createLineBorder(new Color(0, 255, 255), 1));
		lblAssinarLote.setMinimumSize(new Dimension(100, 80));
		lblAssinarLote.setPreferredSize(new Dimension(100, 80));
		lblAssinarLote.setMaximumSize(new Dimension(100, 80));
		URL assinarLoteIconUrl = getClass().getResource( "/images/tools/btnBatchSign.png" );
		if (assinarLoteIconUrl != null) {
			lblAssinarLote.setIcon(new ImageIcon(assinarLoteIconUrl));
		} else {
			logger.warn("Recurso de ícone para lblAssinarLote não encontrado: /images/tools/btnBatchSign.png");
		}
		lblAssinarLote.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(java.awt.event.MouseEvent e) {
				if (((JLabel) e.getSource()).isEnabled()) {
					setCursor(new Cursor(Cursor.HAND_CURSOR));
				}
			}

			@Override
			public void mouseExited(java.awt.event.MouseEvent e) {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}

			@Override
			public void mouseClicked(java.awt.event.MouseEvent e) {
				if (((JLabel) e.getSource()).isEnabled()) {
					if (typeChecked()) {
						try {
							setVisible(false);
							// typeSignature was just set by typeChecked, for example "RV" when
							// only RV is selected.
							new BatchSignature(typeSignature);
							me.dispose(); //dispose ValidationTypeOptions

						} catch (Exception e2) {
							logger.error("Erro na geração das Assinaturas com " + typeSignatureDescription + " em lote:" + e2.getMessage());
							SignerDialog.showMessageDialog(me, "Erro na geração das Assinaturas " +
									"com " + typeSignatureDescription + " em lote:" +
									e2.getMessage(), "Erro", JOptionPane.ERROR_MESSAGE);
							me.dispose(); //dispose ValidationTypeOptions
						}
					}
				}
			}
		});
		panel_2.add(lblAssinarLote);



		rdbtnRefVal = new JRadioButton("Referência para Validação");
		rdbtnRefVal.setFont(new Font("FreeMono", Font.BOLD, 12));
		rdbtnRefVal.setForeground(Color.BLACK);
		panel_1.add(rdbtnRefVal);

		rdbtnRefComp = new JRadioButton("Referências Completas");
		rdbtnRefComp.setFont(new Font("FreeMono", Font.BOLD, 12));
		panel_1.add(rdbtnRefComp);

		rdbtnRefArq = new JRadioButton("Referências de Arquivamento");
		rdbtnRefArq.setFont(new Font("FreeMono", Font.BOLD, 12));
		panel_1.add(rdbtnRefArq);

		// With RV preselected, typeChecked finds a profile unless the user deselects it; RC and RA
		// cannot be chosen while disabled.
		rdbtnRefVal.setSelected(true);
		rdbtnRefVal.setToolTipText("Não permitida para PDF");
		rdbtnRefComp.setEnabled(false);
		rdbtnRefArq.setEnabled(false);

		// These listeners change only the label's enabled flag; the colour and border set by
		// setEnabled(JLabel, boolean) follow at the next atualizarTela call.
		rdbtnRefVal.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (rdbtnRefVal.isSelected())
					lblAssinarPDF.setEnabled(false);
			}
		});

		rdbtnRefComp.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (rdbtnRefComp.isSelected())
					lblAssinarPDF.setEnabled(true);
			}
		});

		rdbtnRefArq.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (rdbtnRefArq.isSelected())
					lblAssinarPDF.setEnabled(true);
			}
		});


		groupLayout.setAutoCreateContainerGaps(true);

		getContentPane().setLayout(groupLayout);
		// 675 + 60 by 506 + 64 gives a 735 by 570 window, replacing the earlier bounds;
		// setLocationRelativeTo(null) then centres it on screen.
		setSize(675 + 60, 506 + 64);
		setLocationRelativeTo(null);
		
		// Final pass, so enabled states and the credential panel match the current timestamp
		// method before the dialog is first shown.
		atualizarTela();
	}
	
	private void buildApiSelection() {

        // Builds the credential label and its click flow; commonInit later places it in
        // panelBotoesApi.
        lblCadastrarCredenciais = new JLabel();
        lblCadastrarCredenciais.setText("<html><center>Cadastrar credenciais<br>da API Serpro</center></html>");
        lblCadastrarCredenciais.setToolTipText("Cadastrar credenciais da API Serpro para Carimbo do Tempo");
        lblCadastrarCredenciais.setHorizontalAlignment(SwingConstants.CENTER);
        lblCadastrarCredenciais.setForeground(new Color(0, 90, 170));
        lblCadastrarCredenciais.setFont(new Font("Open Sans", Font.BOLD, 12));
        lblCadastrarCredenciais.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(new Color(0, 90, 170), 1, true),
            BorderFactory.createEmptyBorder(5, 10, 5, 10)
        ));
        lblCadastrarCredenciais.setOpaque(true);
        lblCadastrarCredenciais.setBackground(Color.WHITE);
        lblCadastrarCredenciais.setCursor(new Cursor(Cursor.HAND_CURSOR));
        lblCadastrarCredenciais.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                try {
                    // Reuses properties already loaded; if they are absent, doConfig is called
                    // once and props is read again, and a second null aborts with an error
                    // message.
                    Properties props = ReadConfig.getProps();
                    if (props == null) {
                        ReadConfig.doConfig();
                        props = ReadConfig.getProps();
                    }

                    if (props == null) {
                        logger.error("Falha ao carregar as propriedades para configurar o carimbo de tempo.");
                        SignerDialog.showMessageDialog(ValidationTypeOptions.this,
                            "Erro crítico: Não foi possível carregar as configurações.",
                            "Erro", JOptionPane.ERROR_MESSAGE);
                        return;
                    }

                    // Modal child dialog: setVisible(true) below blocks until the config panel
                    // closes it, so isValidatedSuccessfully is read only after the user has
                    // finished.
                    JDialog configDialog = new JDialog(ValidationTypeOptions.this, "Configurar Carimbo do Tempo", true);
                    
                    TimeStampConfigPanel configPanel = new TimeStampConfigPanel(configDialog, props); 

                    configDialog.getContentPane().add(configPanel);
                    configDialog.pack();
                    configDialog.setLocationRelativeTo(ValidationTypeOptions.this);
                    configDialog.setVisible(true);

                    if (configPanel.isValidatedSuccessfully()) {
                        // Storing API_SERPRO makes atualizarTela treat a method as chosen, which
                        // hides the credential panel and enables the signing labels.
                        ConfiguracoesVolateis.setMetodoCarimboSelecionado(MetodoCarimboAPI.API_SERPRO);
                        logger.info("Credenciais da API Serpro validadas e configuradas.");

                        try {
                            // Read again with the same null fallback before setting
                            // user.api.serpro to true and saving through ConfigProperties.
                            Properties currentProps = ReadConfig.getProps(); 
                            if (currentProps == null) { 
                                ReadConfig.doConfig();
                                currentProps = ReadConfig.getProps();
                            }

                            if (currentProps != null) {
                                currentProps.setProperty("user.api.serpro", "true");
                                ConfigProperties.saveProps(currentProps); 
                                logger.info("Configurado para usar API Serpro para carimbo de tempo.");
                            } else {
                                logger.warn("Properties não puderam ser carregadas para definir USER_API_SERPRO como true.");
                            }
                        } catch (Exception exSave) {
                            // A save failure only warns; the method stays API_SERPRO for this
                            // session and the screen is still refreshed.
                            logger.error("Erro ao salvar USER_API_SERPRO como true: {}", exSave.getMessage());
                            SignerDialog.showMessageDialog(ValidationTypeOptions.this,
                                "Erro ao salvar configuração da API: " + exSave.getMessage(),
                                "Erro de Configuração", JOptionPane.WARNING_MESSAGE);
                        }
                        
                        atualizarTela();

                    } else {
                        logger.info("Configuração de credenciais da API Serpro não concluída ou cancelada.");
                        // Cancelling or failing validation resets the method, so the signing
                        // labels stay disabled.
                        ConfiguracoesVolateis.setMetodoCarimboSelecionado(MetodoCarimboAPI.NENHUM_SELECIONADO);
                        atualizarTela();
                    }

                } catch (Exception ex) {
                    // Catches errors from loading the configuration or building the panel and
                    // reports them without closing this dialog.
                    logger.error("Erro ao abrir configuração de carimbo de tempo: {}", ex.getMessage());
                    SignerDialog.showMessageDialog(ValidationTypeOptions.this,
                        "Erro ao abrir configuração: " + ex.getMessage(),
                        "Erro", JOptionPane.ERROR_MESSAGE);
                }
            }
        });

    }

	/**
	 * Copies the selected profile into the request policy, typeSignature and
	 * typeSignatureDescription, and returns false only when none is selected, after showing an
	 * error. Checks run RV, RC, RA in that order, so if several are selected the last one wins: RV
	 * and RA together yield "RA". With none selected, no field changes.
	 */
	private boolean typeChecked(){
		boolean isChecked = true;
		if (rdbtnRefVal.isSelected() == false && rdbtnRefComp.isSelected() == false && rdbtnRefArq.isSelected() == false) {
			SignerDialog.showMessageDialog(null, "Nenhum perfil escolhido!", "Erro", JOptionPane.ERROR_MESSAGE);
			isChecked = false;
		} 

		if (rdbtnRefVal.isSelected()) {
			request.setSignaturePolicy("RV");
			typeSignature = "RV";
			typeSignatureDescription = "Referência de Validação";
		}

		if (rdbtnRefComp.isSelected()) {
			request.setSignaturePolicy("RC");
			typeSignature = "RC";
			typeSignatureDescription = "Referência Completa";
		}

		if (rdbtnRefArq.isSelected()) {
			request.setSignaturePolicy("RA");
			typeSignature = "RA";
			typeSignatureDescription = "Referência de Arquivamento";
		}
		return isChecked;
	}

	/**
	 * Read by windowClosed; written only through getInstance.
	 */
	private static boolean isOldInterface() {
		return ValidationTypeOptions.oldInterface;
	}

	private static void setOldInterface(boolean oldInterface) {
		ValidationTypeOptions.oldInterface = oldInterface;
	}

	public static void main(String[] args) {
		// Opens with the old-interface flag set, so closing the dialog does not bring up
		// NewToolsInterface.
		ValidationTypeOptions.getInstance( true ).setVisible( true );
	}
}
