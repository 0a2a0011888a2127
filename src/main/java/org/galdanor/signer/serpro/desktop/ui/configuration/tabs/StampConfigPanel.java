/*
 * Builds the stamp settings form: whether the stamp shows the CPF, whether that CPF is masked,
 * whether the computer's date is shown, and an optional fixed X/Y stamp position for batch and
 * WebSocket signing. All settings are read from and written into the Properties object passed to
 * the constructor, which the listeners share. The save button encodes the two display checkboxes
 * as a number and validates the coordinates. It then pushes the values into the
 * SerproSignerConfigurations singleton and writes the file with ConfigProperties.saveProps. The
 * fixed-position checkbox edits the properties as soon as it is toggled, and the position picker
 * writes the file itself, so those edits can reach storage without Save.
 */
package org.galdanor.signer.serpro.desktop.ui.configuration.tabs;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;
import org.galdanor.signer.serpro.desktop.ui.commons.BatchConfig;
import org.galdanor.signer.serpro.desktop.ui.commons.SignerDialog;
import org.galdanor.signer.serpro.desktop.ui.configuration.ConfigProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StampConfigPanel extends JPanel {
	/**
	 * Display flags combined by addition when saving: CPF is 1, date is 2, and both is 3, the sum
	 * of the two; 0 means neither and removes the property.
	 */
	public static final short SHOWSTAMPNONE = 0;
	public static final short SHOWSTAMPCPF = 1;
	public static final short SHOWSTAMPDATE = 1 * 2;
	public static final short SHOWSTAMPALL = 1 * 3;
	public static final String STAMPPROPERTY = "user.pdf.stamp.config";
	private static final Logger logger = LoggerFactory.getLogger(StampConfigPanel.class);
	private static final long serialVersionUID = 1L;

	/**
	 * Kept as a field, unlike the other checkboxes, because saveMaskCPF reads it outside the
	 * constructor.
	 */
	private final JCheckBox maskCPFCheckbox = new JCheckBox("Mascarar CPF");
	/**
	 * Singleton holding the live settings; the mask choice is read from it when the panel is built
	 * and written back on save.
	 */
	private final SerproSignerConfigurations configSigner = SerproSignerConfigurations.getInstance();

	  public StampConfigPanel(Properties properties) {

		JCheckBox showCPF = new JCheckBox("Mostrar CPF");
		JCheckBox showSignatureDate = new JCheckBox("Mostrar a data do computador");

		// The listeners below capture this reference and modify the same Properties object the
		// caller passed in.
		final Properties props = properties;
		JPanel pane = new JPanel();
		pane.setBackground(new Color(173, 216, 230));

		setBackground(new Color(173, 216, 230));

		showCPF.setForeground(new Color(0, 0, 51));
		maskCPFCheckbox.setForeground(new Color(0, 0, 51));
		maskCPFCheckbox.setBackground(new Color(173, 216, 230));
		maskCPFCheckbox.setEnabled(false);
		maskCPFCheckbox.setToolTipText("CPF será exibido com os 5 dígitos dos extremos substituídos por asteriscos. Exemplo: ***.456.789-**");
		// Inside the anonymous adapter, setCursor resolves to the enclosing panel, so the hand
		// cursor is set on the whole panel while the pointer is over the checkbox and is reset on
		// exit.
		maskCPFCheckbox.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			@Override
			public void mouseExited(MouseEvent e) {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		});
		showSignatureDate.setForeground(new Color(0, 0, 51));

		// variáveis para armazenar as propriedades do arquivo com dados
		// pre-definidos para assinatura de lote
		final String fixStamp = props.getProperty("user.pdf.fixstamp");
		final String stampX = props.getProperty("user.pdf.x");
		final String stampY = props.getProperty("user.pdf.y");

		// Integer formatter for the coordinate fields; it may add grouping separators, which the
		// save handler strips before validating.
		NumberFormat longFormat = NumberFormat.getIntegerInstance();

		JCheckBox fixBathStamp = new JCheckBox("Fixar posição do selo");
		fixBathStamp.setBackground(Color.WHITE);
		fixBathStamp.setForeground(new Color(0, 0, 51));

		JButton btnSeledtStampPosition = new JButton("Selecionar ...");
		btnSeledtStampPosition.setForeground(new Color(0, 0, 51));
		btnSeledtStampPosition.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			@Override
			public void mouseExited(MouseEvent e) {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		});

		final JFormattedTextField txtStampX = new JFormattedTextField(longFormat);
		final JFormattedTextField txtStampY = new JFormattedTextField(longFormat);
		final JLabel fixBathStampX = new JLabel("X");
		final JLabel fixBathStampY = new JLabel("Y");
		fixBathStampX.setForeground(new Color(0, 0, 51));
		fixBathStampY.setForeground(new Color(0, 0, 51));
		JPanel panelPos = new JPanel();

		showSignatureDate.setBackground(new Color(173, 216, 230));
		showCPF.setBackground(new Color(173, 216, 230));

		pane.add(showCPF);
		pane.add(maskCPFCheckbox);
		pane.add(showSignatureDate);

		// A stored value of 1, 2 or 3 restores the matching checkboxes, and any other number
		// leaves both cleared; the Short constructor throws NumberFormatException for text that is
		// not a number, and that exception escapes the constructor.
		String result = props.getProperty(STAMPPROPERTY);
		if (result != null && !result.isEmpty()) {
			Short configVal = new Short(result);
			switch (configVal) {
			case SHOWSTAMPCPF:
				showCPF.setSelected(true);
				break;
			case SHOWSTAMPDATE:
				showSignatureDate.setSelected(true);
				break;
			case SHOWSTAMPALL:
				showCPF.setSelected(true);
				showSignatureDate.setSelected(true);
				break;
			default:
				break;
			}
		}

		// The mask option applies only when the CPF is shown, so it is enabled and loaded from the
		// live configuration only in that case.
		if(showCPF.isSelected()) {
			maskCPFCheckbox.setEnabled(true);
			maskCPFCheckbox.setSelected(configSigner.isMaskCPF());
		}

		// The coordinate widgets start disabled and are enabled below only when the stored
		// fixstamp flag is the text true.
		fixBathStampX.setEnabled(false);
		fixBathStampY.setEnabled(false);
		txtStampX.setEnabled(false);
		txtStampY.setEnabled(false);


		//Cria botao Salvar
		final JButton btnSave = new JButton(" Salvar ");
		btnSave.setPreferredSize(new Dimension(150, 40));
		btnSave.setFont(new Font("Ubuntu", Font.BOLD, 15));
		btnSave.setToolTipText("Salvar as configurações do Selo");
		btnSave.setBackground(new Color(51, 153, 255));
		btnSave.setBorder(BorderFactory.createLineBorder(new Color(0, 90, 170), 1, true));
		btnSave.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			@Override
			public void mouseExited(MouseEvent e) {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		});

		final JLabel mm = new JLabel("mm");
		mm.setBorder(new EmptyBorder(0,0,0,40));
		mm.setForeground(new Color(0, 0, 51));
		final JLabel mmY = new JLabel("mm");
		mmY.setBorder(new EmptyBorder(0,0,0,40));
		mmY.setForeground(new Color(0, 0, 51));
		panelPos.add(fixBathStamp);
		panelPos.add(fixBathStampX);
		panelPos.add(txtStampX);
		panelPos.add(mm);
		panelPos.add(fixBathStampY);
		panelPos.add(txtStampY);
		panelPos.add(mmY);
		panelPos.add(btnSeledtStampPosition);
		panelPos.setBackground(new Color(173, 216, 230));
		Border border = BorderFactory.createTitledBorder("Arquivos em lote e integrações websocket");
		panelPos.setBorder(border);
		txtStampX.setColumns(3);
		txtStampY.setColumns(3);

		// Only the exact lower-case string true counts; the stored X and Y are then copied into
		// the fields as text, so a missing value leaves its field empty.
		if(fixStamp != null && fixStamp.equals("true")) {
			fixBathStamp.setSelected(true);
			fixBathStamp.setSelected(true);
			fixBathStampX.setEnabled(true);
			fixBathStampY.setEnabled(true);
			txtStampX.setEnabled(true);
			txtStampY.setEnabled(true);

			txtStampX.setText(stampX);
			txtStampY.setText(stampY);
		}

		// Toggling edits the shared properties immediately: selecting sets the fixstamp flag, and
		// clearing removes the flag and both coordinates. These changes stay in memory until
		// saveProps runs from Save or from the position picker.
		fixBathStamp.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if(e.getStateChange() == ItemEvent.SELECTED){
					fixBathStampX.setEnabled(true);
					fixBathStampY.setEnabled(true);
					txtStampX.setEnabled(true);
					txtStampY.setEnabled(true);
					txtStampX.requestFocus();
					props.setProperty("user.pdf.fixstamp", "true");
				} else {
					fixBathStampX.setEnabled(false);
					fixBathStampY.setEnabled(false);
					txtStampX.setEnabled(false);
					txtStampY.setEnabled(false);
					props.remove("user.pdf.fixstamp");
					props.remove("user.pdf.x");
					props.remove("user.pdf.y");

				}
			}
		});

		showSignatureDate.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			@Override
			public void mouseExited(MouseEvent e) {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		});

		// Only selecting the box triggers the warning; clearing it does nothing here.
		showSignatureDate.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				try {
					if (showSignatureDate.isSelected()) {
						// The confirmation runs on a new thread, so the listener returns before
						// the dialog appears; any answer other than OK clears the checkbox, which
						// fires this listener again with the box unselected.
						Thread th = new Thread(new Runnable() {
							@Override
							public void run() {
								int op = JOptionPane.showConfirmDialog(null, "Saiba que ao marcar essa opção apenas, a data apresentada no selo não possuí validade júridica! \n Para os casos de exigência de validade júridica, deve utilizar as funções com Carimbo do Tempo ao Assinar!", "AVISO", JOptionPane.OK_CANCEL_OPTION);
								if (op != JOptionPane.OK_OPTION) {
									showSignatureDate.setSelected(false);
								}
							}
						});
						th.start();
					}
				} catch(Throwable ex) {
					logger.error("Erro ao definir mostrar data no Selo: " + ex.getMessage());
					SignerDialog.showMessageDialog(null, "Erro ao definir mostrar data no Selo:" + ex.getMessage(), "Erro", JOptionPane.ERROR_MESSAGE);
				}
			}
		});

		showCPF.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			@Override
			public void mouseExited(MouseEvent e) {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		});

		// Unchecking the CPF option also clears the mask choice, so a hidden CPF is saved with
		// masking off.
		showCPF.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {

				if(e.getStateChange() == ItemEvent.SELECTED){
					maskCPFCheckbox.setEnabled(true);
				} else {
					maskCPFCheckbox.setEnabled(false);
					maskCPFCheckbox.setSelected(false);
				}

			}
		});

		// Adiciona a ação para o checkbox do selo
		fixBathStamp.addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
			public void mouseEntered(java.awt.event.MouseEvent evt) {
				setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			@Override
			public void mouseExited(java.awt.event.MouseEvent evt) {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		});

		btnSave.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Short value = 0;
				// Removes the dot separators the formatter may insert, so 1.200 becomes 1200
				// before the digits-only check.
				String posX =txtStampX.getText().replace(".", "");
				String posY = txtStampY.getText().replace(".", "");

				Pattern pattern = Pattern.compile("\\d+");

				// Builds the flag value by addition: CPF alone gives 1, date alone gives 2, and
				// both give 1 + 2 = 3, matching SHOWSTAMPALL.
				if (showCPF.isSelected()) {
					value = SHOWSTAMPCPF;
				}

				if (showSignatureDate.isSelected()) {
					value = new Short((short)(value + SHOWSTAMPDATE));
				}

				//Salva as configuracoes de carimbo nas propriedades
				if (value == SHOWSTAMPNONE) {
					props.remove(STAMPPROPERTY);
				} else {
					props.setProperty(STAMPPROPERTY, value.toString());
				}

				// Coordinates are validated and applied only when the position is fixed. An empty
				// value or one holding anything but digits stops the save before the success
				// message, after the display flag has already been written into the properties.
				if(fixBathStamp.isSelected()) {
					if(!pattern.matcher(posX).matches()) {
						SignerDialog.showMessageDialog(null, "Informe um valor inteiro para X", "Erro", JOptionPane.ERROR_MESSAGE);
						return;
					} else if(!pattern.matcher(posY).matches()) {
						SignerDialog.showMessageDialog(null, "Informe um valor inteiro para Y", "Erro", JOptionPane.ERROR_MESSAGE);
						return;
					} else {
						props.setProperty("user.pdf.x", posX);
						props.setProperty("user.pdf.y", posY);

						// The fixed state follows the fixstamp property set by the checkbox
						// listener rather than the checkbox itself.
						if (props.getProperty("user.pdf.fixstamp") == null) {
							SerproSignerConfigurations.getInstance().setFixedStamp(false);
						} else {
							SerproSignerConfigurations.getInstance().setFixedStamp(true);
						}
						// Integer.parseInt throws NumberFormatException for digit strings beyond
						// the int range, such as 3000000000, even though they pass the pattern.
						SerproSignerConfigurations.getInstance().setStampPosition(new int[] {Integer.parseInt(posX), Integer.parseInt(posY)});
					}
				} else {
					SerproSignerConfigurations.getInstance().setFixedStamp(false);
				}
				// Shown before saveMaskCPF and saveProps run; if writing the file fails, the error
				// dialog follows this one.
				SignerDialog.showMessageDialog(null, "Dados cadastrados corretamente", "Sucesso", JOptionPane.PLAIN_MESSAGE);

				saveMaskCPF(props);

				// The live stamp flags are updated only when the properties file is written
				// without an IOException.
				try {
					ConfigProperties.saveProps(props);
					SerproSignerConfigurations.getInstance().setStampInfo(value);
				} catch (IOException e1) {
					logger.error(e1.getMessage());
					SignerDialog.showMessageDialog(null, "Erro ao cadastrar as configurações", "Erro", JOptionPane.ERROR_MESSAGE);
				}
			} // actionPerformed
		});

		btnSeledtStampPosition.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The dialog returns X and Y; a value below zero in either means no position was
				// chosen, and the fields then keep their text.
				int[] result = BatchConfig.showSelectDialog(props);
				if(result[0] > -1 && result[1] > -1) {
					txtStampX.setText(Integer.toString(result[0]));
					txtStampY.setText(Integer.toString(result[1]));
				}
				// Writes the properties even when no position was chosen, which stores any
				// in-memory edits such as the fixstamp toggle; failures are only logged.
				try {
					ConfigProperties.saveProps(props);
				} catch (IOException e1) {
					logger.error(e1.getMessage());
				}
			}
		});

		// Stacks the display options, the position box, a spacer label and the save button
		// vertically.
		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		this.setBorder(new EmptyBorder(20, 10, 10, 10));
		this.add(pane);
		this.add(panelPos);
		this.add(new JLabel(" "));
		this.add(btnSave);
	}

	/**
	 * Stores the mask choice as the text true or false under its property key and also in the live
	 * configuration; it does not write the file, so the caller must save the properties
	 * afterwards.
	 */
	private void saveMaskCPF(Properties properties) {
		final Properties props = properties;

		if(maskCPFCheckbox.isSelected()) {
			props.setProperty("user.mask.cpf.key", "true");
		} else {
			props.setProperty("user.mask.cpf.key", "false");
		}

		configSigner.setMaskCPF(maskCPFCheckbox.isSelected());
	}

}
