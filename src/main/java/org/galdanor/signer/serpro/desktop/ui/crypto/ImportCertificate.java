/*
 * Keeps a local list of accepted public-key identities in the known_certs file under the
 * application config directory, one "label|Base64 key" line per identity, and shows their labels
 * in a modal dialog. When the dialog opens, the file is read into hashKeys (key to label) and into
 * the list model. Importing verifies a signed .puk file, appends its line and re-sorts the list,
 * while deleting rewrites the whole file from the map. Because the dialog is modal and initUi ends
 * with setVisible, the constructor returns only after the dialog is closed.
 */
package org.galdanor.signer.serpro.desktop.ui.crypto;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.filechooser.FileFilter;

import org.bouncycastle.util.encoders.Base64;
import org.galdanor.signer.core.extension.BasicCertificate;
import org.galdanor.signer.policy.impl.cades.SignatureInformations;
import org.galdanor.signer.policy.impl.cades.pkcs7.impl.CAdESChecker;
import org.galdanor.signer.serpro.desktop.cert.CertitficateHelper;
import org.galdanor.signer.serpro.desktop.ui.SignatureInfo;
import org.galdanor.signer.serpro.desktop.ui.commons.FileChooserSigner;

public class ImportCertificate extends JDialog {

	private static final long serialVersionUID = 1L;
	DefaultListModel<String> listModel;
	JList<String> listCert;
	JScrollPane listScroller;
	/**
	 * Base64 text of the content extracted from the last imported file; it is the map key and the
	 * part after the pipe in each known_certs line.
	 */
	String RSAKey="";
	/**
	 * Maps each Base64 key to its display label; labels may repeat but keys cannot, so a key that
	 * appears twice in the file keeps its last label.
	 */
	HashMap<String,String> hashKeys;

	public static void main(String[] args) {
		new ImportCertificate();
	}
	
	public ImportCertificate() {		
		// Set before initUi, which ends with setVisible(true); on a modal dialog that call blocks,
		// so a caller such as SelectAction can check isSuccess right after construction.
		setModal(true);
		initUi();
	}
	
	private void initUi()  {
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {				
				dispose();				
			}
		});		
		
		setTitle("Gerenciar Identidades");
		setSize(350, 350);
		setLocationRelativeTo(null);
		setLayout(null);
		
		
		
		try {
			// Must run before the bounds are set below, since it creates listCert and listModel;
			// they are created before the file is opened, so they exist even when reading fails.
			showInstaledFiles();
			add(listCert);
		
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		ImportCertificate me = this;
		
		JButton btOk = new JButton("Importar");
		JButton btCancel = new JButton("Fechar");
		JButton btDelete = new JButton("Excluir");		
		btOk.setMargin(new Insets(0, 0, 0, 0));
		btCancel.setMargin(new Insets(0, 0, 0, 0));
		btDelete.setMargin(new Insets(0, 0, 0, 0));
		// With the null layout every position is absolute and derived from the 350x350 size, e.g.
		// the buttons sit at y = 350 - 70 = 280 and the list is 305 wide.
		listCert.setBounds(25, 25, getWidth() - 45, getHeight()-110);
		btDelete.setBounds(25, getHeight()-70, 80, 30);
		btCancel.setBounds(getWidth()-100, getHeight()-70, 80, 30);
		btOk.setBounds(getWidth()-190, getHeight()-70, 80, 30);
		

		//opção remover
		btDelete.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				try {		
					int confirm = JOptionPane.showConfirmDialog(null,"Confirma a exclusão da Identidade","Confirmação", JOptionPane.YES_NO_OPTION);
					if (confirm != JOptionPane.YES_OPTION) {
			
							return;			
					}
					// Confirmation is asked before the selection is checked, so with nothing
					// selected the user is still asked and then nothing happens.
					String selected = listCert.getSelectedValue();
					if (selected == null) {
						return;
					}
					removeItem(selected);
				} catch (IOException e1) {
					JOptionPane.showMessageDialog(null,	"Ocorreu um erro ao tentar remover a chave", "Falha", JOptionPane.ERROR_MESSAGE);
				}
				
			}
		});
		
		//opção fechar		
		btCancel.addActionListener(new ActionListener() {				
			@Override
			public void actionPerformed(ActionEvent e) {
				me.dispose();
			}
		});
		
		
		//opção importar		
		btOk.addActionListener(new ActionListener() {				
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					showImportDialog();
				} catch (IOException e1) {
					e1.printStackTrace();
				}				
			}
		});
		
		
		
		

		add(btOk);
		add(btCancel);
		add(btDelete);
		setVisible(true);
	}
	
	
	private void showImportDialog() throws IOException {
		FileChooserSigner fileChooser = new FileChooserSigner();
		fileChooser.setDialogTitle("Selecione o arquivo de Identidade do Emissor");
		fileChooser.setFileFilter(new FileFilter() {
			@Override
			public String getDescription() {
				return "Chave Pública (.puk)";
			}

			@Override
			public boolean accept(File f) {
				if (f.isDirectory()) {
					return true;
				}
				return f.getName().endsWith(".puk");
			}
		});
		
		int returnValue =  fileChooser.showOpenDialog(this);
		if (returnValue == JFileChooser.APPROVE_OPTION) {		
			File f = fileChooser.getSelectedFile();		
			String issuer="";
			
			
			
			final CAdESChecker checker = new CAdESChecker();
			// The buffer is sized from f.length(), and the int cast limits this to files under 2
			// GB.
			FileInputStream is = new FileInputStream( f );
			byte[] byteFile = new byte[(int) f.length()];			
		    is.read(byteFile);		    
		    is.close();
		    // The .puk file is a CAdES signature with attached content; the extracted content is
		    // the key material, and the signature is then checked as detached over that content,
		    // so the import stops if any signature is invalid.
		    byte[] content = checker.getAttached(byteFile, false).getExtractedContent();
		    
		    if (checker.checkDetachedSignature(content, byteFile).stream().anyMatch(SignatureInformations::isInvalidSignature)) {
	    		JOptionPane.showMessageDialog(null,	"Assinatura do arquivo de identidade inválida", "Falha", JOptionPane.ERROR_MESSAGE);
	    		return;
		    }
		    
		    SignatureInfo si = new SignatureInfo(null, null);	    
		    List<SignatureInformations> allValues = null;
		    // Certificate data comes from the same checker that verified the signatures above; the
		    // first certificate of the first signer's chain names the identity, e.g.
		    // "Name[serial]".
		    allValues = si.getCertData(checker);
		    X509Certificate cert = allValues.get(0).getChain().getFirst();
		    BasicCertificate bc = new BasicCertificate(cert);
		    String serial = bc.getSerialNumber();		    		    
		    
		    issuer = bc.getName()+"["+serial+"]";
		    RSAKey=  Base64.toBase64String(checker.getAttached(byteFile, false).getExtractedContent());
		    
		    
		    // Duplicates are detected by key, not by label, so the same holder with a new key is
		    // accepted.
		    if (hashKeys.containsKey(RSAKey)) {
	    		JOptionPane.showMessageDialog(null,	"Identificação previamente cadastrada para "+hashKeys.get(RSAKey), "Falha", JOptionPane.ERROR_MESSAGE);
	    		return;
		    }
		    
		    
		    // saves the line "issuer|public key" into known_certs
		    
		    int confirm = JOptionPane.showConfirmDialog(null,	"Confirma o aceite da identificação de "+issuer, "Confirmação", JOptionPane.YES_NO_OPTION);
		    if (confirm != JOptionPane.YES_OPTION) return;		    
		    
		    // Only a key longer than one character is written to the file, but the map and the
		    // list below are updated either way.
		    if (RSAKey.length()>1) {
		    	try {
		    		FileWriter fw = new FileWriter(CertitficateHelper.APP_CONF_DIR + "/known_certs", true);
		    		fw.write(issuer+"|"+RSAKey+"\n");
					fw.close();			
				} catch (IOException e1) {
					e1.printStackTrace();
				}
		    }
		    
		    
		    // The list is rebuilt from all labels sorted in ascending order rather than appended
		    // to, so it stays ordered.
		    hashKeys.put(RSAKey, issuer);
		    ArrayList<String> ordered = new ArrayList<String>();
		    for (String key : hashKeys.keySet()) {
				ordered.add(hashKeys.get(key));
			}
		    Collections.sort(ordered);
		    listModel.clear();	
			for (String value : ordered) {	
					listModel.addElement(value);
			}
	    }
		
		
	}

	/**
	 * Linear scan that returns the first key whose label equals value, or null; with repeated
	 * labels, which key is found depends on HashMap iteration order.
	 */
	private String getKeyByValue(String value) {
	    for (String name: hashKeys.keySet()){
	        if (value.equals(hashKeys.get(name))) {
	            return name;
	        }
	    }
	    return null;
	}
	
	
	private void removeItem( String item) throws IOException {
		List<String> newValues = new ArrayList<String>();
		
		System.out.println(getKeyByValue(item));
        // If the label is not found, remove(null) leaves the map unchanged, and the file is still
        // rewritten from it.
        hashKeys.remove(getKeyByValue(item));
		
        for (String name : hashKeys.keySet()){

            newValues.add(hashKeys.get(name) +"|" +name+"\n");

		} 
        // Lines are sorted in descending order, so after a delete both the file and the list show
        // labels in reverse alphabetical order, unlike the ascending order used on import.
        Collections.sort(newValues, Collections.reverseOrder());
        
        
        // The file is overwritten in place and then truncated; writeBytes writes one byte per
        // char, so the summed String lengths equal the bytes written, and setLength cuts off what
        // remains of the longer old content.
        RandomAccessFile f = new RandomAccessFile(new File(CertitficateHelper.APP_CONF_DIR + "/known_certs"), "rw");
        //to ensure that we start writing from beginning so as to overwrite the text .
        f.seek(0);
        Long newLength =0l;
        for(String line : newValues)
        {
        		newLength += line.length();
                f.writeBytes(line);
        }
        //Setting the length of the file .
        f.setLength(newLength);    
        f.close();
        
        listModel.clear();
        for (String value : newValues) {
		// Takes the label before the first pipe; the newline stays with the key part and is
		// dropped.
		listModel.addElement(value.split("\\|")[0]);
		   }
        
        
        
	}	
	
	 private void showInstaledFiles() throws IOException{
		 hashKeys = new HashMap<String, String>();
		 File f = new File(
					CertitficateHelper.APP_CONF_DIR + "/known_certs");
    	 listModel = new DefaultListModel<String>();		 
    	 listCert = new JList<String>(listModel);
		 
		 if(!f.exists()) {
			return;
		 }
		 BufferedReader b = new BufferedReader(new FileReader(f));
		 String readLine = "";
		
		 while ((readLine = b.readLine()) != null) {
			 String [] splited = readLine.split("\\|"); 
			 // Lines without a pipe are skipped; if a line has extra pipes, only its first two
			 // fields are used.
			 if (splited.length>1) {
				 listModel.addElement(splited[0]);
				 hashKeys.put(splited[1], splited[0]);
			 }
		 }
		 b.close();
	 
	 }	
	 /**
	  * True when known_certs exists and is longer than 128 bytes; SelectAction uses the same
	  * threshold to enable creating a secure file.
	  */
	 public boolean isSuccess() {
		 File f = new File(
					CertitficateHelper.APP_CONF_DIR + "/known_certs");
		if (f.exists() && f.length()>128) {
	      return true;
		}
		return false;
	}
	 
}
