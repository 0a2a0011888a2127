/*
 * Builds an undecorated splash dialog with a wait image, an indeterminate progress bar, the
 * application version and, in the homologation environment, an extra label. The dialog is a
 * Runnable: running it reloads the image, makes the window 70 percent opaque where the default
 * screen device supports uniform translucency, and shows it. hideLoadingScreen waits half a second
 * on the caller's thread, then on the event thread hides the dialog and, when a default theme is
 * configured, brings the NewToolsInterface instance to the front. setOpacity is overridden to
 * check the range, full-screen state and translucency support before delegating.
 */
package org.galdanor.signer.serpro.desktop;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.IllegalComponentStateException;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import org.galdanor.signer.serpro.desktop.ui.NewToolsInterface;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoadingScreen extends JDialog implements Runnable{
	
	private static final long serialVersionUID = 8614083775327578203L;
	
	private static final Logger logger = LoggerFactory.getLogger(LoadingScreen.class);
	private ImageIcon defaultImage = null;
	private JProgressBar pbar = null;
	private String prefix;
	
	
	public LoadingScreen(){
		super();
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		// The UTILITY window type together with no automatic focus request keeps the dialog from
		// taking focus when it appears.
		setType(Window.Type.UTILITY);
		setAutoRequestFocus(false);
		
		String varSO = System.getProperty("os.name");
		// The dialog is kept on top on every system except those whose os.name contains the text
		// checked here.
		if (varSO.contains("indows")){
			setAlwaysOnTop(false);
		}else{
			setAlwaysOnTop(true);
		}
		
		JPanel content = (JPanel) this.getContentPane();
		content.setOpaque(false);
		content.setLayout(null);
		
		//tamanho da janela
		int width = 500;
		int height = 250;
		
		//verifica quantos monitores tem
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment ();
		int totalScreens = ge.getScreenDevices().length;
		
		//Dimensao da tela
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		
		// Centers within one screen's share of the primary screen width. With a 1920 by 1080
		// screen and 2 devices, x = 1920 / 2 / 2 - 500 / 2 = 230 and y = 540 - 125 = 415.
		int x = (screen.width / totalScreens / 2) - (width / 2);
		int y = (screen.height / 2) - (height / 2);
		
		//posicao e tamanho da janela.
		setBounds(x, y, 530, 250);
		setSize(530, 250);
		
		
		// setUndecorated must run before the dialog becomes displayable, otherwise Swing throws
		// IllegalComponentStateException; calling it here in the constructor, before any
		// setVisible, meets that rule.
		setUndecorated(true);
		
		LoadDefaultImage();
		
		pbar = new JProgressBar();
		pbar.setForeground(new Color(0, 51, 255));
		pbar.setToolTipText("Aguarde");
		pbar.setValue(1);
		pbar.setStringPainted(true);
		// In indeterminate mode the bar animates continuously and does not display the value of 1,
		// and the empty string keeps the painted text blank.
		pbar.setIndeterminate(true);
		pbar.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		pbar.setBackground(UIManager.getColor("TextField.selectionBackground"));
		pbar.setFont(new Font("Arial", Font.PLAIN, 20));
		pbar.setString("");
		
		//version label
		JLabel lblVersion = new JLabel("v"+AppVersion.VERSION);
		lblVersion.setForeground(new Color(0, 51, 204));
		lblVersion.setHorizontalAlignment(SwingConstants.LEFT);
		lblVersion.setFont(new Font("Arial", Font.BOLD, 9));
		
		
		// Places the progress bar, 308 pixels wide and 14 tall, 157 pixels in from the left, with
		// the version label below it near the bottom-left.
		GroupLayout groupLayout = new GroupLayout(getContentPane());
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
					.addGroup(groupLayout.createSequentialGroup()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
					.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(lblVersion, GroupLayout.PREFERRED_SIZE, 101, GroupLayout.PREFERRED_SIZE))
					.addGroup(groupLayout.createSequentialGroup()
					.addGap(157)
					.addComponent(pbar, GroupLayout.PREFERRED_SIZE, 308, GroupLayout.PREFERRED_SIZE)))
					.addContainerGap(65, Short.MAX_VALUE))
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.TRAILING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap(148, Short.MAX_VALUE)
					.addComponent(pbar, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE)
					.addGap(65)
					.addComponent(lblVersion)
					.addContainerGap())
		);
		
		groupLayout.setAutoCreateGaps(true);
		groupLayout.setAutoCreateContainerGaps(true);
		getContentPane().setLayout(groupLayout);
		
		// label com ambiente de homologação
		String envName = SerproSignerConfigurations.envName;
	    
	    
	    // The comparison ignores case, so "HOM" also adds the label. It is added before the
	    // full-size image so it comes earlier in the child order, which Swing paints on top.
	    if("hom".equalsIgnoreCase(envName)) {
	    	JLabel envLabel = new JLabel("Homologação");
	    	envLabel.setForeground(new Color(0, 51, 204));
	    	envLabel.setHorizontalAlignment(SwingConstants.LEFT);
	    	envLabel.setFont(new Font("Arial", Font.BOLD, 9));
	    	envLabel.setBounds(10, 220, 87, 30);
	    	content.add(envLabel);
	    }
	    
		// The image label covers the whole 530 by 250 window and holds the icon loaded in the
		// constructor. Later calls to LoadDefaultImage replace the field but not this label's
		// icon.
		JLabel lblImg = new JLabel(defaultImage);
		lblImg.setBackground(UIManager.getColor("EditorPane.selectionBackground"));
		lblImg.setHorizontalAlignment(SwingConstants.CENTER);
		lblImg.setBounds(0, 0, 530, 250);;
		content.add(lblImg);
		
		
		//define a borda branca - serpro
		Color bordaBranca = new Color(255,255,255);
		// Draws a 10-pixel white line around the content pane.
		content.setBorder(BorderFactory.createLineBorder(bordaBranca,10));
		
		this.addWindowListener(new WindowAdapter() {
	        @Override
	        public void windowClosed(WindowEvent e) {
	        	logger.info("fechando loadingScreen");
	            dispose();
	        }
	    });


	}
	
	/**
	 * Applies opacity 0.7 only when the default screen device reports uniform translucency;
	 * otherwise the dialog stays fully opaque.
	 */
	private void showLoadingScreen() throws IOException {
		
		LoadDefaultImage();
		
		//pega a instancia do dispositivo grafico e
		//so define a opacidade se o SO suportar translucidez.
		GraphicsDevice  gd =  GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
		boolean isUniformTranslucencySupported = gd.isWindowTranslucencySupported(
		       GraphicsDevice.WindowTranslucency.TRANSLUCENT);
		if (isUniformTranslucencySupported) setOpacity(0.7f);
				
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		this.setVisible(true);

		

	}


	/**
	 * Blocks the calling thread for 500 ms before scheduling the hide, so calling this on the
	 * event thread freezes the UI for that time. If the sleep is interrupted, the interruption is
	 * only logged and the hide still proceeds.
	 */
	public void hideLoadingScreen(){
		
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			logger.error(e.getMessage());
		}
		
		SwingUtilities.invokeLater( new Runnable() {
			public void run() {
				
				setVisible(false);
				// Only when the default theme is non-null and non-empty is the NewToolsInterface
				// instance brought forward, after this dialog is hidden.
				if ((SerproSignerConfigurations.getInstance().getDefaultTheme()!=null) && !(SerproSignerConfigurations.getInstance().getDefaultTheme().isEmpty())){
					NewToolsInterface.getInstance().toFront();
				}
				
			}
		});
		
	}

	/**
	 * Validation runs under the component tree lock. Values outside 0.0 to 1.0 throw
	 * IllegalArgumentException, and a value below 1.0 on a full-screen window throws
	 * IllegalComponentStateException. An opacity of exactly 1.0 skips the device checks. Any
	 * UnsupportedOperationException, including one from the superclass, is rethrown with the same
	 * fixed message, while the other exceptions pass through unchanged.
	 */
	public void setOpacity(float opacity) {
		
		try {
			synchronized (getTreeLock()) {
				if (opacity < 0.0f || opacity > 1.0f) {
					throw new IllegalArgumentException(
							"The value of opacity should be in the range [0.0f .. 1.0f].");
				}
				if (opacity < 1.0f) {
					GraphicsConfiguration gc = getGraphicsConfiguration();
					GraphicsDevice gd = gc.getDevice();
					if (gc.getDevice().getFullScreenWindow() == this) {
						throw new IllegalComponentStateException(
								"Setting opacity for full-screen window is not supported.");
					}
					if (!gd
							.isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.TRANSLUCENT)) {
						throw new UnsupportedOperationException(
								"TRANSLUCENT translucency is not supported.");
					}
				}
				super.setOpacity(opacity);
			}
		}catch(UnsupportedOperationException e){ 
			throw new UnsupportedOperationException(
						"TRANSLUCENT translucency is not supported.");
		}
	}
	
	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}
	
	/**
	 * Runs showLoadingScreen on whichever thread executes this Runnable; an IOException is only
	 * logged.
	 */
	@Override
	public void run() {
		try {
			showLoadingScreen();
		} catch (IOException e) {
			logger.error(e.getMessage());
		}
		
	}

	/**
	 * Load default image
	 */
	private void LoadDefaultImage() {
		try {
			// Reads images/aguarde_novo.png from the classpath. On IOException the error is logged
			// and defaultImage keeps its previous value, which is null on the first call.
			InputStream pathSerpro = getClass().getClassLoader().getResourceAsStream("images/aguarde_novo.png");
			defaultImage = new ImageIcon(ImageIO.read(pathSerpro));
		} catch (IOException e1) {
			logger.error(e1.getMessage());
		}
	}
	

}
