/*
 * Shows a small menu dialog for secure-file operations: generating and exporting the user's key,
 * managing accepted identities, creating an encrypted file and opening one. Each button opens
 * another dialog or calls EncrypDecrypt. The create button stays disabled until known_certs holds
 * more than 128 bytes, which is checked at startup and again after the identity dialog closes. A
 * static flag decides whether closing this menu shows NewToolsInterface again.
 */
package org.galdanor.signer.serpro.desktop.ui.crypto;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.imageio.ImageIO;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import org.galdanor.signer.serpro.desktop.Main;
import org.galdanor.signer.serpro.desktop.cert.CertitficateHelper;
import org.galdanor.signer.serpro.desktop.crypto.EncrypDecrypt;
import org.galdanor.signer.serpro.desktop.ui.NewToolsInterface;

public class SelectAction extends JDialog {

	private static final long serialVersionUID = 1L;
	/**
	 * Static, so it is shared by every instance; it is read when the window is closed, not when it
	 * opens.
	 */
	private static boolean oldInterface =  false;

	private static SelectAction instanceSelectAction;	

	DefaultListModel<String> listModel;
	JList<String> listCert;
	JScrollPane listScroller;
	String RSAKey = "";
	HashMap<String, String> hashKeys;
	
	/**
	 * Creates the dialog once and reuses it, overwriting the flag on every call; on the first call
	 * the constructor has already shown the dialog, so the flag is set after it is visible but
	 * before it can be closed.
	 */
	public static SelectAction getInstance(boolean parmOldInterface) {
		if (instanceSelectAction == null) {
			instanceSelectAction = new SelectAction();
		}
		setOldInterface(parmOldInterface);
		return instanceSelectAction;
	}
	
	
	public SelectAction() {
		// windowClosed fires after dispose, which is called both by the closing listener in initUi
		// and by the Cancel button.
		this.addWindowListener(new WindowAdapter() {
		    @Override
		    public void windowClosed(WindowEvent e) {
				if (!oldInterface) {
					NewToolsInterface.getInstance().setVisible(true);			
				}
		    }

		});
		initUi();
	}
	
	private void initUi() {		
	
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {				
				dispose();				
			}
		});
		
		setIconImage(getImage("images/tools/btnSign.png").getImage());
		setTitle("Operações seguras");
		setSize(220, 350);
		setLocationRelativeTo(null);
		setResizable(false);
		setLayout(null);		
		setBackground(Color.white);

		JButton btCriar = setButton("Criar Arquivo Seguro", "");
		JButton btAbrir = setButton("Abrir Arquivo Seguro", "");
		JButton btGerarChave = setButton("Gerar Chave", "");
		JButton btImportarChave = setButton("Gerenciar Chaves", "");
		JButton btCancelar = setButton("Cancelar", "");
		
		btGerarChave.setBounds(10,20, 200, 50);
		btImportarChave.setBounds(10,75, 200, 50);
		btCriar.setBounds(10,130, 200, 50);
		btAbrir.setBounds(10,185, 200, 50);
		
		btCancelar.setBounds(30, 250, 160, 50);
		
		SelectAction me = this;

		btGerarChave.addActionListener(new ActionListener() {
			// Held in the listener, so it persists between clicks; it is reassigned on each export
			// call that returns normally, and a null result means the action was cancelled or the
			// token was invalid.
			String retFileName = "";
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					EncrypDecrypt encdec= new EncrypDecrypt();
					 										
			    	// The loading screen wraps the export, and both the normal and the error path
			    	// hide it before any message box appears.
			    	Main.showLoadingScreen("");
					retFileName = encdec.exportPublicKey();
			    	Main.hideLoadingScreen();					
			    	
				} catch (Throwable e1) {
			    	// Catches Throwable and returns right after the message, so the success/cancel
			    	// check below is skipped; the loading screen is hidden first.
			    	Main.hideLoadingScreen();
			    	JOptionPane.showMessageDialog(null,	e1.getMessage(), "Falha",
			    			JOptionPane.ERROR_MESSAGE);
			    	return;
				} 			
				
				if (retFileName==null) {
					JOptionPane.showMessageDialog(null,	"Ação cancelada ou token inválido", "Cancelado",
		    			JOptionPane.INFORMATION_MESSAGE);				
				} else {
					JOptionPane.showMessageDialog(null,	"Identidade em: " + retFileName +" este arquivo \ndeve ser compartilhado com todos que desejarem enviar \nmensagens  criptografadas para você",
			    			"Sucesso", JOptionPane.INFORMATION_MESSAGE);
				}
				
			}
		});

		btImportarChave.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// ImportCertificate is modal and blocks in its constructor, so isSuccess here sees
				// the file as the user left it when closing that dialog.
				ImportCertificate ic = new ImportCertificate();
				if (ic.isSuccess()) {
					btCriar.setEnabled(true);
				} else {
					btCriar.setEnabled(false);
				}				
			}
		});
		
		
		btCriar.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				new CertificateSelection();
			}
		});

		btAbrir.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				new DecryptFile();
			}
		});
		
		btCancelar.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				me.dispose();			
				
			}
		});
		
		// Disabled by default and enabled just below only when known_certs exists and exceeds 128
		// bytes, the same test as ImportCertificate.isSuccess.
		btCriar.setEnabled(false);
		

		add(btCriar);
		add(btAbrir);
		add(btGerarChave);		
		add(btImportarChave);
		add(btCancelar);
		
		File f = new File(CertitficateHelper.APP_CONF_DIR + "/known_certs");
		if (f.exists() && f.length()>128) {
			btCriar.setEnabled(true);
		}
		
		setVisible(true);
		
	}
	
	
	
	
	
	/**
	 * Also adds the button to the dialog; the later add calls in initUi put the same buttons in
	 * again, which Swing handles by removing and re-adding each one.
	 */
	private JButton setButton(String title, String iconPath) {
		JButton btn = new JButton(title);		
		
		btn.setBackground(Color.LIGHT_GRAY);
		btn.setHorizontalAlignment(SwingConstants.CENTER);
		btn.setForeground(Color.BLUE);
	
		add(btn);		
		return btn;
	}

	/**
	 * Loads the image through the class loader, so the path is relative to the class-path root; it
	 * supplies the window icon set in initUi.
	 */
	private ImageIcon getImage(String iconPath) {
		BufferedImage img = null;
		try {			
			InputStream pathSerpro = getClass().getClassLoader().getResourceAsStream(
					iconPath);
			img = ImageIO.read(pathSerpro);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return new ImageIcon(img);
	}

	public static boolean isOldInterface() {
		return oldInterface;
	}

	/**
	 * Writes the shared static flag that the windowClosed listener reads.
	 */
	public static void setOldInterface(boolean parmOldInterface) {
		SelectAction.oldInterface = parmOldInterface;
	}

	
	
	
}
