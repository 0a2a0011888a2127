/*
 * Shows a fixed-size, always-on-top dialog for choosing a long-term signature profile and then one
 * of four signing paths: ordinary file, PDF, batch or attached. Every signing button first calls
 * typeChecked, which writes the chosen policy code into the shared request and the typeSignature
 * fields. The button then hides the dialog and hands those values to Commons.SignOrdinaryFiles,
 * NewPDFReader or BatchSignature. One instance is cached in a static field, and a static flag set
 * by getInstance decides whether closing the dialog brings NewToolsInterface back.
 */
package org.galdanor.signer.serpro.desktop.ui;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.galdanor.signer.serpro.desktop.command.signer.SignRequest;
import org.galdanor.signer.serpro.desktop.ui.commons.Commons;
import org.galdanor.signer.serpro.desktop.ui.commons.FileSelector;
import org.galdanor.signer.serpro.desktop.ui.commons.SignerDialog;
import org.galdanor.signer.serpro.desktop.ui.pdf.NewPDFReader;
import org.galdanor.signer.serpro.desktop.utils.NetUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OldValidationTypeOptions extends JDialog {
    private static final long serialVersionUID = 1L;
    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static OldValidationTypeOptions instanceValidationTypeOptions = null;
    /**
     * Rewritten on every getInstance call, so the latest caller's value wins; it is read by the
     * window-closed listener and passed to NewPDFReader.
     */
    private static boolean oldInterface = false;
    
    /**
     * Shared between typeChecked, which sets the signature policy, and the button listeners, which
     * set type, output type and attached.
     */
    private SignRequest request = new SignRequest();
    /**
     * Policy code last written by typeChecked; it stays empty until a signing button passes the
     * check, and it is handed to NewPDFReader and BatchSignature.
     */
    private String typeSignature = "";
    /**
     * Read only to build the error messages of the PDF and batch paths.
     */
    private String typeSignatureDescription = "";

    /**
     * Starts selected and stays enabled, so it is the profile in effect unless the others are
     * enabled elsewhere.
     */
    private final JRadioButton rdbtnRefVal = new JRadioButton("Referência para Validação");

    /**
     * Both start disabled; selecting either one is the only thing that enables the PDF button.
     */
    private final JRadioButton rdbtnRefComp = new JRadioButton("Referências Completas");
    private final JRadioButton rdbtnRefArq = new JRadioButton("Referências de Arquivamento");

    private static final Logger logger = LoggerFactory.getLogger(ValidationTypeOptions.class);
    
    /**
     * Even when the instance already exists, the flag is overwritten. For example,
     * getInstance(true) followed later by getInstance(false) makes the next close reopen
     * NewToolsInterface.
     */
    public static OldValidationTypeOptions getInstance(boolean parmOldInteface) {
    	if (instanceValidationTypeOptions == null) instanceValidationTypeOptions = new OldValidationTypeOptions();
    	setOldInterface(parmOldInteface);
    	return instanceValidationTypeOptions;
    }
    
    /**
     * Dialog for choosing the long-term signature profile and the kind of signing.
     */
    public OldValidationTypeOptions() {
    	setBackground(UIManager.getColor("Menu.acceleratorForeground"));
    	setTitle("Assinaturas para Validação de Longa Duração");
		setAlwaysOnTop(true);
    	setIconImage(Toolkit.getDefaultToolkit().getImage(OldValidationTypeOptions.class.getClassLoader().getResource("images/icon-signer-blue-16x16.png")));
    	final OldValidationTypeOptions me = this;
        // Closing through the window frame disposes the dialog, and that fires the windowClosed
        // listener registered below.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        
        setResizable(false);
        // This size and position are replaced by setSize and setLocationRelativeTo at the end of
        // the constructor.
        setBounds(15, 115, 900, 100);

    	// These UIManager defaults apply to every option pane and panel created afterwards, not
    	// just to this dialog.
    	UIManager.put("OptionPane.background", Color.WHITE);
		UIManager.put("Panel.background", Color.WHITE);

    	final SignerJButton ordinaryFile = new SignerJButton("Assinar Arquivo");
    	ordinaryFile.setIcon(new ImageIcon(ValidationTypeOptions.class.getClassLoader().getResource("images/tools/btnSign.png")));
    	ordinaryFile.setOpaque(true);
    	ordinaryFile.setFocusPainted(false); 
    	
    	final SignerJButton pdfFile = new SignerJButton("Assinar PDF");
    	pdfFile.setIcon(new ImageIcon(ValidationTypeOptions.class.getClassLoader().getResource("images/tools/btnSignPDF.png")));
    	pdfFile.setOpaque(true);
    	pdfFile.setFocusPainted(false);
    	// Starts disabled to match the default validation-reference profile, whose tooltip says it
    	// is not allowed for PDF.
    	pdfFile.setEnabled(false);
    	
    	final SignerJButton fileBatch = new SignerJButton("Assinar Arquivos em lote");
    	fileBatch.setIcon(new ImageIcon(ValidationTypeOptions.class.getClassLoader().getResource("images/tools/btnBatchSign.png")));
    	fileBatch.setOpaque(true);
    	fileBatch.setFocusPainted(false);
    	
    	final SignerJButton btnConteudoAnexado = new SignerJButton("Assinatura Atachada");
    	btnConteudoAnexado.setIcon(new ImageIcon(ValidationTypeOptions.class.getClassLoader().getResource("images/tools/btnAtachedSign.png")));
    	btnConteudoAnexado.setOpaque(true);
    	btnConteudoAnexado.setFocusPainted(false);
    	
    	final SignerJButton cancel = new SignerJButton("Cancelar");
    	cancel.setIcon(new ImageIcon(ValidationTypeOptions.class.getResource("/javax/swing/plaf/metal/icons/ocean/close.gif")));
    	cancel.setOpaque(true);
    	cancel.setFocusPainted(false);
    	
        // Validation reference is the default profile; the other profiles are disabled
        rdbtnRefVal.setSelected(true);
        rdbtnRefVal.setToolTipText("Não permitida para PDF");
        rdbtnRefComp.setEnabled(false);
        rdbtnRefArq.setEnabled(false);
        
        // Events
        this.addWindowListener(new WindowAdapter() {
	        // Runs only after dispose(). The ordinary, attached, batch and cancel paths call
	        // dispose, but the PDF path calls it only when NewPDFReader throws
	        // NumberFormatException. In old-interface mode nothing is reopened.
	        public void windowClosed(WindowEvent e) {
	        	if (!isOldInterface()) NewToolsInterface.getInstance().setVisible(true);
	        }
	    });
        
        //Ordinary file
        ordinaryFile.addActionListener(new ActionListener() {     	
		  	public void actionPerformed(ActionEvent e) {
		  		// A fresh request is built on each click, so type, output and attached values from
		  		// an earlier click do not carry over; typeChecked then fills in the policy.
		  		request = new SignRequest();
		  		// If no profile is selected, typeChecked has already shown the error and the
		  		// dialog stays visible for another try.
		  		if (typeChecked()) {
		  			request.setType("file");
		  			request.setOutputDataType("file");
		  			// Hides the dialog while signing runs; the dispose after SignOrdinaryFiles
		  			// returns fires windowClosed.
		  			setVisible(false);
			  		Commons.SignOrdinaryFiles(request);
			  		dispose();
		  		}
		  	 }
		});
        
        //PDF file
        pdfFile.addActionListener(new ActionListener() {     	
		  	public void actionPerformed(ActionEvent e) {
		  		// Besides validating, this call sets typeSignature, which NewPDFReader receives
		  		// below.
		  		if (typeChecked()) {
			  		setVisible(false);
					File selectedFile;
					FileSelector fileSelector = new FileSelector("Escolha o arquivo PDF","pdf");
					FileSelector.ButtonResult returnValue = null;
					// If the chooser returns anything other than OK with a file, nothing further
					// happens here and the dialog remains hidden.
					FileSelector.Result fileResult = fileSelector.selectFile();
					returnValue = fileResult.getButtonResult();
					if (returnValue == FileSelector.ButtonResult.OK && fileResult.getSelectedFile() != null) {
						selectedFile = fileResult.getSelectedFile();
						String fileName = selectedFile.getAbsolutePath();
				    	try {
				    		// Gets the absolute path, the policy code and the interface flag; only
				    		// NumberFormatException is caught, and any other exception propagates
				    		// out of the listener.
				    		new NewPDFReader(fileName, typeSignature, isOldInterface());
						} catch (NumberFormatException e1) {
							// The logged text leaves out the profile description, while the dialog
							// text includes it.
							logger.error("Geração de PDF Assinado com :" + e1.getMessage());
							SignerDialog.showMessageDialog(me, "Geração de PDF Assinado com :" +
									typeSignatureDescription + e1.getMessage(), "Erro",
									JOptionPane.ERROR_MESSAGE);
							dispose();
				    	}
			    	}
		  		}
		  	}
		});
        
        // Signature batch
        fileBatch.addActionListener(new ActionListener() {     	
		  	public void actionPerformed(ActionEvent e) {
		  		if (typeChecked()) {
			    	try {
			    		setVisible(false);
						// Receives only the policy code; any Exception from its construction is
						// shown with the profile description and the dialog is disposed.
						new BatchSignature(typeSignature);
						me.dispose();
			    	} catch (Exception ex) {
						SignerDialog.showMessageDialog(me, "Geração das Assinaturas com " + typeSignatureDescription +
								" em lote:" + ex.getMessage(), "Erro", JOptionPane.ERROR_MESSAGE);
				  		me.dispose();		    		
			    	}
		  		}
		  	}
		});
        
        //Attached Signature
        btnConteudoAnexado.addActionListener(new ActionListener() {     	
		  	public void actionPerformed(ActionEvent e) {
		  		if(typeChecked()) {
		  			// Works on the request already held in the field rather than building a new
		  			// one, then marks it attached.
		  			request.setType("file");
		  			request.setOutputDataType("file");
		  			request.setAttached("true");
		  			setVisible(false);
			  		Commons.SignOrdinaryFiles(request);
			  		dispose();
		  		}
		  	 }
		});
        
        //Cancel
        cancel.addActionListener(new ActionListener() {     	
		  	public void actionPerformed(ActionEvent e) {
		  		me.dispose();
		  	}
		});
        
        //Radio button actions
        rdbtnRefVal.addItemListener(new ItemListener() {
		    public void itemStateChanged(ItemEvent e) {
		    	// Item events fire on deselection too; the isSelected check makes deselection do
		    	// nothing. Selecting this profile disables PDF even if another profile stays
		    	// selected.
		    	if (rdbtnRefVal.isSelected()) pdfFile.setEnabled(false);
		    }
		});
        
        rdbtnRefComp.addItemListener(new ItemListener() {
		    public void itemStateChanged(ItemEvent e) {
		    	if (rdbtnRefComp.isSelected()) pdfFile.setEnabled(true);
		    }
		});
        
        rdbtnRefArq.addItemListener(new ItemListener() {
		    public void itemStateChanged(ItemEvent e) {
		    	if (rdbtnRefArq.isSelected()) pdfFile.setEnabled(true);
		    }
		});
        
        JEditorPane infoLabel;
        
        infoLabel = new JEditorPane();
        infoLabel.setContentType("text/html");
        // HTML explaining that long-term signatures need a time stamp and registration with the
        // time-stamp authority, ending with the prompt to pick a profile.
        String text = "<html><p style='margin:0 5px 0 5px'>Assinaturas de longa duração dependem do uso de Carimbo do Tempo .</p>"
        		+ "<p style='margin:5px'>Para utilizar o carimbo do tempo é necessário o cadastramento do certificado na Autoridade Certificadora "
        		+ "de Tempo do SERPRO (<a href='https://act.serpro.gov.br'>https://act.serpro.gov.br</a>)</p>"
        		+ "<p style='margin:5px'>  Maiores informações acesse: <a href='http://carimbodotempo.serpro.gov.br/act/'>http://carimbodotempo.serpro.gov.br/act/</a>"
        		+ "<br> <p style='font-size:100%' 'font-weight: bold'> Escolha o perfil abaixo:</p>";
        		 
        infoLabel.setText(text);
        // Read-only, so the pane acts as a label while hyperlink events still fire.
        infoLabel.setEditable(false);  
        // Every activated link opens the same fixed address passed to NetUtil.openLink, whichever
        // link was clicked.
        infoLabel.addHyperlinkListener(new HyperlinkListener() {
			    public void hyperlinkUpdate(HyperlinkEvent e) {
			        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
			        	NetUtil.openLink("http://carimbodotempo.serpro.gov.br/act/");
			        }
			    }
			});        
        infoLabel.setBorder(new EmptyBorder(10, 10, 10, 10));
        
        getContentPane().setBackground(Color.WHITE);
        GroupLayout groupLayout = new GroupLayout(getContentPane());
        // The horizontal layout has two blocks. In the first, the radio row and the button row
        // share a 43-pixel left gap; the button row holds two columns (attached/ordinary, then
        // PDF/batch) 18 pixels apart, and a stretchable gap pushes the 120-wide cancel button to
        // the right. The second block holds the info pane at a fixed 692 width.
        groupLayout.setHorizontalGroup(
                groupLayout
                        .createParallelGroup(Alignment.LEADING)
                        .addGroup(
                                groupLayout
                                        .createSequentialGroup()
                                        .addGap(43)
                                        .addGroup(
                                                groupLayout
                                                        .createParallelGroup(Alignment.LEADING)
                                                        .addGroup(
                                                                groupLayout
                                                                        .createSequentialGroup()
                                                                        .addComponent(rdbtnRefVal)
                                                                        .addPreferredGap(ComponentPlacement.UNRELATED)
                                                                        .addComponent(rdbtnRefComp)
                                                                        .addPreferredGap(ComponentPlacement.UNRELATED)
                                                                        .addComponent(rdbtnRefArq))
                                                        .addGroup(
                                                                groupLayout
                                                                        .createSequentialGroup()
                                                                        .addGroup(
                                                                                groupLayout
                                                                                        .createParallelGroup(Alignment.LEADING,
                                                                                                false)
                                                                                        .addComponent(btnConteudoAnexado,
                                                                                                GroupLayout.DEFAULT_SIZE,
                                                                                                GroupLayout.DEFAULT_SIZE,
                                                                                                Short.MAX_VALUE)
                                                                                        .addComponent(ordinaryFile,
                                                                                                GroupLayout.PREFERRED_SIZE,
                                                                                                249,
                                                                                                GroupLayout.PREFERRED_SIZE))
                                                                        .addGap(18)
                                                                        .addGroup(
                                                                                groupLayout
                                                                                        .createParallelGroup(Alignment.LEADING,
                                                                                                false).addComponent(pdfFile,
                                                                                                GroupLayout.DEFAULT_SIZE,
                                                                                                GroupLayout.DEFAULT_SIZE,
                                                                                                Short.MAX_VALUE)
                                                                                        .addComponent(fileBatch,
                                                                                                GroupLayout.PREFERRED_SIZE,
                                                                                                GroupLayout.DEFAULT_SIZE,
                                                                                                GroupLayout.PREFERRED_SIZE)).addPreferredGap(
                                                                        ComponentPlacement.RELATED, 32, Short.MAX_VALUE)

                                                                .addComponent(cancel, GroupLayout.PREFERRED_SIZE, 120,
                                                                        GroupLayout.PREFERRED_SIZE)))).addGroup(
                                groupLayout.createSequentialGroup().addContainerGap()
                                        .addComponent(infoLabel, GroupLayout.PREFERRED_SIZE, 692, GroupLayout.PREFERRED_SIZE)
                                        .addContainerGap(31, Short.MAX_VALUE)));
        // The vertical layout stacks the 160-high info pane, the radio row, a 29-pixel gap, a row
        // with PDF and ordinary, and a row with batch, attached and cancel. Together with the
        // horizontal groups this puts ordinary top-left, PDF top-right, attached bottom-left,
        // batch bottom-right and cancel at the far right.
        groupLayout.setVerticalGroup(groupLayout.createParallelGroup(Alignment.LEADING).addGroup(
                groupLayout
                        .createSequentialGroup()
                        .addGap(3)

                        .addComponent(infoLabel, GroupLayout.PREFERRED_SIZE, 160, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(
                                groupLayout.createParallelGroup(Alignment.BASELINE).addComponent(rdbtnRefVal)
                                        .addComponent(rdbtnRefComp).addComponent(rdbtnRefArq))
                        .addGap(29)
                        .addGroup(
                                groupLayout
                                        .createParallelGroup(Alignment.BASELINE)
                                        .addComponent(pdfFile, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE,
                                                Short.MAX_VALUE)
                                        .addComponent(ordinaryFile, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE,
                                                Short.MAX_VALUE))
                        .addPreferredGap(ComponentPlacement.UNRELATED)
                        .addGroup(
                                groupLayout
                                        .createParallelGroup(Alignment.BASELINE)
                                        .addComponent(fileBatch, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE,
                                                Short.MAX_VALUE)
                                        .addComponent(btnConteudoAnexado, GroupLayout.DEFAULT_SIZE,
                                                GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(cancel, GroupLayout.DEFAULT_SIZE, 46, Short.MAX_VALUE)).addGap(40)));
        groupLayout.setAutoCreateContainerGaps(true);
  
        getContentPane().setLayout(groupLayout);
        // Final size 735×391; a null argument centres the dialog on the screen.
        setSize(735, 391);
        setLocationRelativeTo(null);
   }

    /**
     * Stores the chosen validation and signature profile in the request.
     * @return whether a profile is selected.
     */
    private boolean typeChecked() {
    	// Returns false only when no profile is selected. Each selected profile then overwrites
    	// the policy in the order RV, RC, RA, so the last one wins; with validation and complete
    	// references both selected, the request ends with "RC". When nothing is selected, the
    	// fields keep their previous values.
    	boolean isChecked = true;
    	if ((!rdbtnRefVal.isSelected() && (!rdbtnRefComp.isSelected() && !rdbtnRefArq.isSelected()))) {
	    		// A null parent centres the error on the screen instead of on this dialog.
	    		SignerDialog.showMessageDialog(null, "Nenhum perfil escolhido!","Erro",JOptionPane.ERROR_MESSAGE);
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
     * Main method GUI.
     *
     * @param args Command line parameters
     */
    public static void main(String[] args) {
		// Starts in old-interface mode, so closing this dialog does not open NewToolsInterface.
		getInstance(true).setVisible(true);
    }

	private static boolean isOldInterface() {
		return oldInterface;
	}

	private static void setOldInterface(boolean oldInterface) {
		OldValidationTypeOptions.oldInterface = oldInterface;
	}
}
