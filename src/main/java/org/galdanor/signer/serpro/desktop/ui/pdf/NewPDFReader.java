/*
 * Opens a PDF with PDFBox, shows one page at a time as an image rendered at 72 DPI, lets the user
 * click to place a signature stamp, then signs, optionally verifies and saves the result. Every
 * constructor ends in PDFReader, which builds the components, loads the document, wires the
 * listeners and finally shows the dialog. The rendered page, the zero-based page index, the stamp
 * position and size in PDF points and the open PDDocument are shared fields: the click listener
 * writes them and the Sign button reads them to call one of two signers. After a signature passes
 * the post-sign check, the source document is closed and the signed file is moved over the
 * original or to a path the user picks. A cancel or a failure leaves the dialog open for another
 * try.
 */
package org.galdanor.signer.serpro.desktop.ui.pdf;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.rendering.PageDrawer;
import org.apache.pdfbox.rendering.PageDrawerParameters;
import org.apache.pdfbox.util.Matrix;
import org.apache.pdfbox.util.Vector;
import org.galdanor.signer.core.exception.CertificateValidatorCRLException;
import org.galdanor.signer.core.util.Base64Utils;
import org.galdanor.signer.serpro.desktop.Main;
import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;
import org.galdanor.signer.serpro.desktop.command.verifier.Verify;
import org.galdanor.signer.serpro.desktop.command.verifier.VerifyRequest;
import org.galdanor.signer.serpro.desktop.command.verifier.VerifyResponse;
import org.galdanor.signer.serpro.desktop.command.verifier.VerifySignerResponse;
import org.galdanor.signer.serpro.desktop.exception.SerproSignerExcetion;
import org.galdanor.signer.serpro.desktop.ui.NewToolsInterface;
import org.galdanor.signer.serpro.desktop.ui.commons.FileSelector;
import org.galdanor.signer.serpro.desktop.ui.commons.SignerDialog;
import org.galdanor.signer.serpro.desktop.ui.util.IconUtil;
import org.galdanor.signer.serpro.desktop.utils.CertNotAfterWarn;
import org.galdanor.signer.serpro.desktop.utils.PDFBoxUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewPDFReader extends JDialog {

	
	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(NewPDFReader.class);
	
	/**
	 * Path of the PDF being signed; after a successful signature it may be replaced by the path
	 * the user chooses for the signed copy.
	 */
	private String fileName;
	PDPageTree pages;
	/**
	 * Page count from the loaded document; stays 0 until validateAndLoadFile succeeds.
	 */
	private int maxPage = 0;
	/**
	 * Zero-based index of the page on screen; it is also the page number handed to the signers.
	 */
	private int actualPage = 0;
	/**
	 * Stays null if loading fails, in which case zoom() returns a 1x1 placeholder instead of
	 * rendering.
	 */
	private PDFRenderer renderer;
	/**
	 * Last page rendered by zoom(); at 72 DPI one pixel equals one PDF point, which is what the
	 * click-to-point mapping relies on.
	 */
	BufferedImage imagePage = null;
	/**
	 * Stamp artwork, loaded on the first click on the page and then reused; it stays null when
	 * loading fails, so the next click tries again.
	 */
	BufferedImage imgStamp = null;
	/**
	 * Stamp position in PDF points, measured from the left and top of the page image; written by
	 * the click listener and passed to the signers.
	 */
	int posX = 0;
	int posY = 0;
	// O tamanho do selo (em pontos do PDF) é repassado ao SignerPDF na hora de assinar
	float stampWidthPoints = 0;
	/**
	 * Filled from the stamp label size in the click listener and passed only to the standard
	 * signer, not the PBAD one.
	 */
	float stampHeightPoints = 0;
	/**
	 * Page on which the stamp label was last placed, or -1 before any click; page navigation shows
	 * the label only on this page.
	 */
	private int stampPage = -1;
	/**
	 * Open from validateAndLoadFile until a successful signature closes it and sets it to null.
	 */
	PDDocument doc;
	/**
	* Default ratio is 72f
	*/
	private static final float RENDER_DPI = 72f;
	/**
	 * Recomputed from the current page's media box on each click; the shown code only logs it.
	 */
	boolean isLandscape = false;
	/**
	 * Passed unchanged to whichever signer is used.
	 */
	String typeSignature = "RB";
	boolean isUsePBAD = false;
	/**
	 * When false, Cancel brings the tools window back before closing this dialog.
	 */
	boolean oldIterface = false;

	// variables declaration - do not modify                     
	private JButton btnCancel;
	private JButton btnFirst;
	private JButton btnLast;
	private JButton btnNext;
	private JButton btnPrev;
	private JButton btnValidate;
	private JLabel lblImg;
	private JLabel lblStamp;
	private JLabel lblStatus;
	private JPanel pnlButtons;
	private JPanel pnlInternalContent;
	private JScrollPane pnlScrollImage;
	private JLabel txtCli;
	// End of variables declaration    

	
	public NewPDFReader(String strFile, String typeSignature, boolean isITIPatern, boolean oldInterface) throws NumberFormatException {
		// No owner and default modality, so the dialog is modeless and the setVisible call at the
		// end of PDFReader returns at once.
		super();
		this.typeSignature = typeSignature;
		this.isUsePBAD = isITIPatern;
		this.oldIterface = oldInterface;
		PDFReader(strFile);
	}

    /**
	 * Creates new form PDFReader
	 */
	public NewPDFReader(String strFile, String typeSignature, boolean oldInterface) throws NumberFormatException {
		super();
		this.typeSignature = typeSignature;
		this.oldIterface = oldInterface;
		PDFReader(strFile);
	}

    /**
     * Creates new form PDFReader
     * @param parent
	 * @param typeSignature
     * @param strFile
     */
    public NewPDFReader(java.awt.Dialog parent, String strFile, String typeSignature, boolean oldInterface) throws NumberFormatException {
        // Modal with the given owner, so setVisible at the end of PDFReader blocks and this
        // constructor returns only after the dialog is disposed.
        super(parent, true);
		this.typeSignature = typeSignature;
		this.oldIterface = oldInterface;
		PDFReader(strFile);
    }

	public NewPDFReader(String strFile, boolean oldInterface) throws NumberFormatException {
		super();
		this.oldIterface = oldInterface;
		PDFReader(strFile);
	}

	/**
	 * Creates new form PDFReader
	 * @param parent
	 * @param strFile
	 */
	public NewPDFReader(Frame parent, String strFile, boolean oldInterface) throws NumberFormatException {
		super(parent, true);
		this.oldIterface = oldInterface;
		PDFReader(strFile);
	}

	/**
	 * Shared body of every constructor. Components are built first because loading, the listeners
	 * and zoom() all reference them; the document is loaded before any listener is added, so a bad
	 * file ends construction with an exception before the dialog is shown. Any loading error other
	 * than the signer's own exception is wrapped in one whose message starts with "Arquivo com
	 * problemas:", and the loading screen is hidden on both paths.
	 */
	public void PDFReader(String strFile) {

		IconUtil.setIcon(this);

		//Cria tela de loading
		Main.showLoadingScreen("");

		//Remove decoracao original
		setUndecorated(true);

		initComponents();
		lblImg.setText(null);
		lblStamp.setText(null);

		fileName = strFile;
		try {
			validateAndLoadFile();
		} catch (SerproSignerExcetion e) {
			Main.hideLoadingScreen();
			throw e;
		} catch (Exception e) {
			Main.hideLoadingScreen();
			throw new SerproSignerExcetion("Arquivo com problemas:" + e.getMessage());
		}
		
		// These UIManager defaults are global, so every option pane and panel created afterwards
		// in the application gets a white background.
		UIManager.put("OptionPane.background", Color.WHITE);
		UIManager.put("Panel.background", Color.WHITE);

		// The configuration value replaces whatever a constructor set, so it alone picks the PBAD
		// or the standard signer below.
		isUsePBAD = SerproSignerConfigurations.getInstance().isUsePBAD();

		lblStamp.addMouseListener(new MouseAdapter() {
			public void mouseClicked(java.awt.event.MouseEvent e) {
				// Clicking the stamp removes it by shrinking the label and clearing its icon; the
				// Sign button checks for that null icon and asks for a new position.
				lblStamp.setBounds(0, 0, 0, 0);
				lblStamp.setIcon(null);
			}
		});
		
		lblImg.addMouseListener(new MouseAdapter() {
			
			public void mouseClicked(java.awt.event.MouseEvent e) {
				// Theme lookup: with a non-empty default theme name N, the file path comes from
				// key N.image.stamp, or from N.image.stamp.extra when stamp info is above 0 and
				// that key exists; without a theme one of two bundled images is read.
				if (imgStamp == null) {
					try {
						Map<String, String> config = SerproSignerConfigurations.getInstance().getTheme();
						if (!SerproSignerConfigurations.getInstance().getDefaultTheme().isEmpty()) {
							String configDefaultImage = config
									.get(SerproSignerConfigurations.getInstance().getDefaultTheme()
											+ ".image.stamp");
							if (SerproSignerConfigurations.getInstance().getStampInfo() > 0 && config.get(SerproSignerConfigurations.getInstance().getDefaultTheme() + ".image.stamp.extra") != null)
								configDefaultImage = config.get(SerproSignerConfigurations.getInstance().getDefaultTheme() + ".image.stamp.extra");
							if (configDefaultImage != null) {
								imgStamp = ImageIO.read(new File(configDefaultImage));
							}
						} else {
							if (SerproSignerConfigurations.getInstance().getStampInfo() > 0)
								imgStamp = ImageIO.read(getClass().getClassLoader().getResource("images/stampExtraInfo.png"));
							else
								imgStamp = ImageIO.read(getClass().getClassLoader().getResource("images/stampInfo.png"));
						}
					} catch (IOException ioError) {
						logger.error(ioError.getMessage());
					}
				}
				
				// Page size in PDF points, read from the page currently shown, not from the page
				// where the stamp was last placed.
				PDRectangle mediaBox = doc.getPage(actualPage).getMediaBox();
				isLandscape = mediaBox.getWidth() > mediaBox.getHeight();
				logger.info("[STAMP] Página atual: {}", actualPage);
				logger.info("[STAMP] MediaBox: width={}, height={}", mediaBox.getWidth(), mediaBox.getHeight());
				logger.info("[STAMP] isLandscape: {}", isLandscape);
				logger.info("[STAMP] imagePage: width={}, height={}", imagePage.getWidth(), imagePage.getHeight());
				logger.info("[STAMP] lblImg: width={}, height={}", lblImg.getWidth(), lblImg.getHeight());
				logger.info("[STAMP] MouseEvent: X={}, Y={}", e.getX(), e.getY());

				// zoom() sizes lblImg to the rendered image, so these offsets are normally 0; they
				// only matter when the label is larger than the image, which it then centers.
				int offsetX = (lblImg.getWidth() - imagePage.getWidth()) / 2;
				int offsetY = (lblImg.getHeight() - imagePage.getHeight()) / 2;
				logger.info("[STAMP] offsetX={}, offsetY={}", offsetX, offsetY);
				// Convert click coordinates from rendered image space back to PDF point space
				// imagePage is rendered at RENDER_DPI (72).
				float clickX = e.getX() - offsetX;
				// With RENDER_DPI at 72 the factor 72/RENDER_DPI below is 1, so a click at pixel
				// (150, 200) gives (150, 200) points; rendering at 144 DPI would halve it to (75,
				// 100).
				float clickY = e.getY() - offsetY;


				// posXPdf: horizontal position in PDF points measured from left
				float posXPdf = clickX * 72f / RENDER_DPI;
				// posYPdf: vertical position measured from TOP of the page in PDF points
				float posYPdf = clickY * 72f / RENDER_DPI;

				// Guarda valores em pontos do PDF e em mm para exibição
				posX = Math.round(posXPdf);
				posY = Math.round(posYPdf);
				// 0.3528 is millimetres per point (25.4 / 72), used only for display: 150 pt
				// becomes 52.92, rounded to 53 mm, and 200 pt becomes 71 mm.
				int mmX = Math.round(posXPdf * 0.3528f);
				int mmY = Math.round(posYPdf * 0.3528f);
				logger.info("[STAMP] Calculado posX(pt)={}, posY(pt)={}  (mm: {}, {})", posX, posY, mmX, mmY);

				// The stamp artwork is shrunk to 19.7% of its pixel size, for example 1000 x 300
				// px becomes 197 x 59 px.
				lblStamp.setIcon(new ImageIcon(zoom(imgStamp, actualPage, 0.197f)));
				// Posiciona o selo logo à direita do clique
				int lblW = 170;
				// The label has a fixed 170 x 55 size whatever the artwork size, and that size,
				// not the image's, becomes the stamp size in points below.
				int lblH = 55;
				// The label is drawn 10 px right of and 4 px above the click, while posX and posY
				// record the click point itself.
				lblStamp.setBounds(e.getX() + 10, e.getY() - 4, lblW, lblH);
				lblStamp.setVisible(true);
				// Only one stamp exists; clicking on another page moves it there and hides it on
				// the old page.
				stampPage = actualPage;
				// Signing stays disabled until a first click, since initComponents starts the
				// button disabled.
				btnValidate.setEnabled(true);
				// Calcular dimensões do selo em pontos do PDF
				try {
					// At 72 DPI this gives 170 x 55 points from the 170 x 55 label.
					stampWidthPoints = lblStamp.getWidth() * 72f / RENDER_DPI;
					stampHeightPoints = lblStamp.getHeight() * 72f / RENDER_DPI;
				} catch (Exception ex) {
					logger.warn("Não foi possível calcular tamanho do selo em pontos: {}", ex.getMessage());
				}
			}
		});

		lblImg.addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				// Before a page has been rendered the status shows position (0, 0).
				if (imagePage != null && pages != null) {
					int offsetX = (lblImg.getWidth() - imagePage.getWidth()) / 2;
					int offsetY = (lblImg.getHeight() - imagePage.getHeight()) / 2;
					float clickX = e.getX() - offsetX;
					float clickY = e.getY() - offsetY;

					float posXPdf = clickX * 72f / RENDER_DPI;
					float posYPdf = clickY * 72f / RENDER_DPI;
					int mmX = Math.round(posXPdf * 0.3528f);
					int mmY = Math.round(posYPdf * 0.3528f);

					updatePagePositionLabel(mmX, mmY);
				}else{
					updatePagePositionLabel(0, 0);
				}
			}
		});

		btnNext.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Moves forward only while a next page exists: with 5 pages, index 4 is the last
				// one reachable.
				if (maxPage > actualPage + 1) {
					actualPage++;
					// Each page change re-renders through zoom(), which also resizes lblImg and
					// resets the status label.
					lblImg.setIcon(new ImageIcon(zoom()));
					if (stampPage == actualPage)
						lblStamp.setVisible(true);
					else
						lblStamp.setVisible(false);
				}

			}
		});

		btnPrev.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Stops at index 0, the first page.
				if (actualPage > 0) {
					actualPage--;
					lblImg.setIcon(new ImageIcon(zoom()));
					if (stampPage == actualPage)
						lblStamp.setVisible(true);
					else
						lblStamp.setVisible(false);
				}

			}
		});

		btnFirst.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actualPage=0;
				lblImg.setIcon(new ImageIcon(zoom()));
				if (stampPage == actualPage)
					lblStamp.setVisible(true);
				else
					lblStamp.setVisible(false);
			}
		});

		btnLast.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Jumps straight to the last zero-based index, maxPage - 1.
				actualPage= maxPage - 1;
				lblImg.setIcon(new ImageIcon(zoom()));
				if (stampPage == actualPage)
					lblStamp.setVisible(true);
				else
					lblStamp.setVisible(false);
			}
		});

		// Ação para o escape
		AbstractAction escapeAction = new AbstractAction() {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				// Escape only disposes the dialog and, unlike Cancel, never reopens the tools
				// window.
				dispose();
			}
		};

		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				//Se o contexto não partiu de um menu "antigo" do Assinador, abre o menu inicial
				if(!oldIterface){
					// The dialog was opened from the tools window, so that window is shown again
					// before this one closes.
					NewToolsInterface.getInstance().setVisible(true);
				}
				//Fecha o frame
				dispose();
			}
		});

		// Liga a ação ao botao
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).
		put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE_KEY");
		// WHEN_IN_FOCUSED_WINDOW makes Escape work whichever component inside the dialog has
		// focus.
		getRootPane().getActionMap().put("ESCAPE_KEY", escapeAction);

		btnValidate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Disabled at once so a second click cannot start another signature; the finally
				// block re-enables it after a cancel or an error.
				btnValidate.setEnabled(false);
				boolean canceled = false;
				boolean hasError = false;
				// Placeholder used by the cleanup in the catch block when no output name was
				// computed yet.
				String outputFileName = "none";

				// A null icon means no stamp has been placed, or that it was removed by clicking
				// on it.
				if (lblStamp.getIcon() == null) {
					SignerDialog.showMessageDialog(null, "Clique sobre o local na página onde será inserido o carimbo de assinatura", "Falha", JOptionPane.ERROR_MESSAGE);
					btnValidate.setEnabled(true);
				} else
					try {
						// Case-insensitive suffix replacement, for example report.PDF becomes
						// report-assinado.pdf, written next to the original.
						outputFileName = fileName.replaceAll("(?i).pdf$", "-assinado.pdf");
						Main.showLoadingScreen("");
						Date certExpDate = null;
						// The PBAD signer receives page and position but no stamp size; the
						// standard signer below also receives the stamp width and height in
						// points.
						if (isUsePBAD){
							logger.debug("Assinando PDF PBAD");
							SignerPDFITI signerPdfIti = new SignerPDFITI(fileName, outputFileName, actualPage, posX, posY, typeSignature);
							// A cancel reported by the signer skips verification and the move, and
							// the finally block re-enables the button.
							canceled = signerPdfIti.getResult().getActionCanceled();
							if (!canceled) {
								certExpDate = signerPdfIti.getCertExpDate();
							}
						}
						else {
							logger.debug("Assinando PDF");
							// Log detalhado antes de chamar o assinador PDF
							logger.info("[STAMP] Calling SignerPDF with posX={} posY={} w={} h={} page={} type={}", posX, posY, stampWidthPoints, stampHeightPoints, actualPage, typeSignature);
							SignerPDF signerPdf = new SignerPDF(fileName, outputFileName, actualPage, posX, posY, stampWidthPoints, stampHeightPoints, typeSignature);
							canceled = signerPdf.getResult().getActionCanceled();
							if (!canceled) {
								certExpDate = signerPdf.getCertExpDate();
							}
						}
						Main.hideLoadingScreen();
						if (!canceled) {
							// Runs only when a signature was produced; a failed check deletes the
							// output so no unverified signed copy is left behind.
							boolean verificacaoOk = verificarPdfAssinado(outputFileName);
							if (!verificacaoOk) {
								hasError = true;
								File tempFile = new File(outputFileName);
								if (tempFile.exists()) tempFile.delete();
							} else {
								// The source document is closed before the move, so this dialog no
								// longer holds the file open when it may be replaced. After a cancel
								// or a failed check it stays open for the retry.
								doc.close();
								doc = null;
								try {
									// Answering no keeps fileName as the original path, so the
									// signed file is moved over the original.
									int result = SignerDialog.showConfirmDialog(null, "O Arquivo original será substituído pelo arquivo assinado, mas é possível criar um novo, com outro nome, deseja criar?", "Criar Novo Arquivo", JOptionPane.YES_NO_OPTION);
									// Answering no, or closing the file chooser, leaves fileName
									// as the original path.
									if (result == JOptionPane.YES_OPTION) {
										// Usar FileSelector para escolher o novo nome do arquivo
										String suggestedName = new File(fileName).getName().replaceAll("(?i)\\.pdf$", "-assinado.pdf");
										FileSelector fileSelector = new FileSelector("Selecione o novo nome do arquivo", "pdf");
										fileSelector.setInitialDirectory(new File(fileName).getParentFile());
										FileSelector.Result fileResult = fileSelector.selectSaveFile(suggestedName);
										if (fileResult.getButtonResult() == FileSelector.ButtonResult.OK && fileResult.getSelectedFile() != null) {
											fileName = fileResult.getSelectedFile().getAbsolutePath();
											// Garanta extensão .pdf
											if (!fileName.toLowerCase().endsWith(".pdf")) {
												fileName += ".pdf";
											}
										}
									}
									// Mover arquivo de outputFileName para fileName se necessário
									File outputFile = new File(outputFileName);
									File destFile = new File(fileName);
									// Canonical paths stop the move when both names point to the
									// same file, for example when the user picks the output file
									// itself.
									if(!outputFile.getCanonicalPath().equals(destFile.getCanonicalPath())) {
										// Commons IO moveFile fails if the destination exists, so
										// the original or the chosen file is removed first.
										// Example: with /docs/a.pdf and no new name, a.pdf is
										// deleted and a-assinado.pdf takes its name.
										FileUtils.deleteQuietly(destFile);
										FileUtils.moveFile(outputFile, destFile);
									}
									SignerDialog.showMessageDialog(null, "Arquivo gerado com sucesso: " + fileName, "Sucesso", JOptionPane.INFORMATION_MESSAGE);
									// Passes the expiry date of the signing certificate that the
									// signer returned.
									CertNotAfterWarn.showWarn(certExpDate);

								} catch (Throwable error) {
									logger.error("Ocorreu algum erro ao tentar mover o arquivo de assinatura"+error.getMessage());
									SignerDialog.showMessageDialog(null, "Ocorreu algum erro ao tentar mover o arquivo de assinatura, verifique se o arquivo PDF não está aberto em outro programa e tente novamente", "Falha", JOptionPane.ERROR_MESSAGE);
									hasError = true;
									dispose();
								}									
							}
						}
					} catch (IOException ioError) {
						SignerDialog.showMessageDialog(null, "Ocorreu algum erro ao tentar assinar, verifique se o arquivo PDF não está aberto em outro programa e tente novamente", "Falha", JOptionPane.ERROR_MESSAGE);
						hasError = true;
						dispose();										
					} catch (Exception ex) {
						Main.hideLoadingScreen();
						//Se criou o arquivo destino no método apaga o arquivo
						hasError = true;
						File tempFile = new File(outputFileName);
						// Removes any partial output; when no output name was computed yet the
						// path is "none".
						if (tempFile!=null && tempFile.exists() ) tempFile.delete();
						//Identifica qual mensagem de erro exibir
						if( ex.getMessage() !=null && ex.getMessage().toLowerCase().contains("cancel") ) {
							//Mensagens de cancelamento de assinatura
							logger.info(ex.getMessage());	
							// Chosen when the message contains "cancel" in any letter case; this
							// takes precedence over the certificate check below.
							SignerDialog.showMessageDialog(null, "Ação cancelada, se necessário tente novamente!", "Cancelado", JOptionPane.WARNING_MESSAGE);											
						}else if( ex.getCause()!=null && ex.getCause() instanceof CertificateValidatorCRLException ) {
							//Erros de validação do certificado, em geral, não há CRL nem OCSP para validar o Certificado.
							logger.error(ex.getMessage());		
							// A certificate validation cause gets its message plus a hint about
							// the validation setting.
							SignerDialog.showMessageDialog(null, 
							ex.getMessage()+"<br> Se necessário urgência na "
							+ "assinatura, verifique as configurações para desabilitar essa validação!", 
							"Erro ao Assinar", JOptionPane.ERROR_MESSAGE);									
						} else if (ex.getMessage()!=null){
							//Outros possíveis erros
							logger.error(ex.getMessage());		
							SignerDialog.showMessageDialog(null, "Ocorreu algum erro ao tentar assinar \n" + ex.getMessage(), "Falha", JOptionPane.ERROR_MESSAGE);									
						}else{
							//Erro não identificado
							logger.error("Erro não identificado"+ex.getCause());		
							SignerDialog.showMessageDialog(null, "Ocorreu algum erro ao tentar assinar", "Falha", JOptionPane.ERROR_MESSAGE);									
						}
					} finally {
						// Runs on every path, so the loading screen never stays up. A successful
						// signature disposes the dialog; an error or a cancel keeps it open with
						// Sign enabled again.
						Main.hideLoadingScreen();
						if (hasError || canceled)
							btnValidate.setEnabled(true);
						else
							dispose();
					}
			}
		});

		try {
			// First render and show; for a modal dialog setVisible blocks here until the dialog is
			// disposed.
			lblImg.setIcon(new ImageIcon(zoom()));
			setVisible(true);
		} catch (Exception ex) {
			logger.error("Erro não identificado"+ex.getCause());		
			SignerDialog.showMessageDialog(null, "Ocorreu algum erro ao tentar abrir o arquivo, tente novamente", "Falha", JOptionPane.ERROR_MESSAGE);									
		}
	}

	/**
	 * Loads the document, refuses one whose DocMDP permissions forbid changes, and sets the fields
	 * the viewer needs: pages, renderer and maxPage. Any exception leaves doc, renderer and
	 * maxPage as far as they were set and propagates to PDFReader, which hides the loading screen.
	 */
	private void validateAndLoadFile() throws IOException, NumberFormatException, InterruptedException {

		File file = new File(fileName);
		Main.showLoadingScreen("");
		doc = PDDocument.load(file);
		if (!PDFBoxUtil.isPdfFreeForEditionByDocMDP(doc))
			throw new SerproSignerExcetion(
					"DocMDP: O arquivo PDF escolhido foi configurado para não permitir edição e não pode ser utilizado no Assinador Serpro."
							+ "Informe outro arquivo PDF.");
		// Only the first page's rotation is checked; at 90 or 270 degrees a document version below
		// 1.5 is raised to 1.5.
		int degree = doc.getPage(0).getRotation();
		if ((degree == 90 || degree == 270) && doc.getVersion() < 1.5f) {
			doc.setVersion(1.5f);
		}
		pages = doc.getPages();
		// The custom renderer draws annotations semi-transparent; see MyPageDrawer.
		renderer = new MyPDFRenderer(doc);
		maxPage = doc.getNumberOfPages();
		Main.hideLoadingScreen();
	}


	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {
		Main.showLoadingScreen("");
		pnlScrollImage = new JScrollPane();
		pnlInternalContent = new JPanel();
		lblStamp = new JLabel();
		lblImg = new JLabel();
		pnlButtons = new JPanel();
		btnFirst = new JButton();
		btnPrev = new JButton();
		btnNext = new JButton();
		btnLast = new JButton();
		btnCancel = new JButton();
		btnValidate = new JButton();
		lblStatus = new JLabel();
		//Desabilita a opção de fechar no X
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setMaximumSize(new Dimension(800, 600));
		setMinimumSize(new Dimension(800, 600));
		setName("frmPrincipal");
		setResizable(false);

		pnlInternalContent.setPreferredSize(new Dimension(800, 600));
		// Null layout so lblImg and lblStamp are placed by setBounds; the stamp can then sit at
		// the exact click position over the page.
		pnlInternalContent.setLayout(null);
		pnlInternalContent.setBackground(Color.DARK_GRAY);

		lblStamp.setText("lblStamp");
		// Added before lblImg, so it gets the lower child index and Swing paints it on top of the
		// page image.
		pnlInternalContent.add(lblStamp);
		lblStamp.setBounds(20, 110, 100, 70);

		lblImg.setHorizontalAlignment(SwingConstants.CENTER);
		lblImg.setText("lblImg");
		lblImg.setBorder(null);
		pnlInternalContent.add(lblImg);
		lblImg.setBounds(10, 10, 100, 70);

		pnlScrollImage.setViewportView(pnlInternalContent);

		btnFirst.setText("<html>&laquo; &nbsp; Primeira </html>");
		btnFirst.setMinimumSize(new Dimension(115, 30));
		btnFirst.setPreferredSize(new Dimension(115, 30));
		btnFirst.setMaximumSize(new Dimension(115, 30));
		btnFirst.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent evt) {
				// All these cursor listeners change the dialog's cursor, not the button's.
				setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			@Override
			public void mouseExited(MouseEvent evt) {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		});

		btnPrev.setText("<html>&lt; &nbsp; Anterior </html>");
		btnPrev.setMinimumSize(new Dimension(115, 30));
		btnPrev.setPreferredSize(new Dimension(115, 30));
		btnPrev.setMaximumSize(new Dimension(115, 30));
		btnPrev.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent evt) {
				setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			@Override
			public void mouseExited(MouseEvent evt) {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		});

		btnNext.setText("<html>  Próxima &nbsp; &gt;</html>");
		btnNext.setMinimumSize(new Dimension(115, 30));
		btnNext.setPreferredSize(new Dimension(115, 30));
		btnNext.setMaximumSize(new Dimension(115, 30));
		btnNext.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent evt) {
				setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			@Override
			public void mouseExited(MouseEvent evt) {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		});

		btnLast.setText("<html>  Última &nbsp;&raquo;</html>");
		btnLast.setMinimumSize(new Dimension(115, 30));
		btnLast.setPreferredSize(new Dimension(115, 30));
		btnLast.setMaximumSize(new Dimension(115, 30));
		btnLast.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent evt) {
				setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			@Override
			public void mouseExited(MouseEvent evt) {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		});

		btnCancel.setText("Cancelar");
		btnCancel.setBackground(Color.RED);
		btnCancel.setMinimumSize(new Dimension(10, 25));
		btnCancel.setPreferredSize(new Dimension(100, 25));
		btnCancel.setMaximumSize(new Dimension(100, 25));
		btnCancel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent evt) {
				setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			@Override
			public void mouseExited(MouseEvent evt) {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		});


		btnValidate.setText("Assinar");
		btnValidate.setBackground(Color.GREEN);
		btnValidate.setMinimumSize(new Dimension(100, 25));
		btnValidate.setPreferredSize(new Dimension(100, 25));
		btnValidate.setMaximumSize(new Dimension(100, 25));
		btnValidate.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent evt) {
				// Shows a wait cursor over Sign while it is disabled, which is also the case
				// during a running signature.
				if(btnValidate.isEnabled())
					setCursor(new Cursor(Cursor.HAND_CURSOR));
				else
					setCursor(new Cursor(Cursor.WAIT_CURSOR));
			}

			@Override
			public void mouseExited(MouseEvent evt) {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		});
		btnValidate.setEnabled(false);


		lblStatus.setText("Página 1/1");
		txtCli = new JLabel();

		txtCli.setFont(new java.awt.Font("Dialog", Font.PLAIN, 13)); // NOI18N
		txtCli.setForeground(Color.BLUE);
		txtCli.setText("Clique para posicionar o selo");

		GroupLayout pnlButtonsLayout = new GroupLayout(pnlButtons);
		pnlButtons.setLayout(pnlButtonsLayout);
		pnlButtonsLayout.setHorizontalGroup(
				pnlButtonsLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(pnlButtonsLayout.createSequentialGroup()
						.addContainerGap()
						.addGroup(pnlButtonsLayout.createParallelGroup(Alignment.LEADING)
								.addComponent(txtCli, GroupLayout.DEFAULT_SIZE, 700, Short.MAX_VALUE)
								.addGroup(pnlButtonsLayout.createSequentialGroup()
										.addGroup(pnlButtonsLayout.createParallelGroup(Alignment.LEADING)
												.addComponent(btnFirst, GroupLayout.PREFERRED_SIZE, 115, GroupLayout.PREFERRED_SIZE)
												.addComponent(btnValidate, GroupLayout.PREFERRED_SIZE, 115, GroupLayout.PREFERRED_SIZE))
										.addPreferredGap(ComponentPlacement.RELATED)
										.addGroup(pnlButtonsLayout.createParallelGroup(Alignment.LEADING)
												.addGroup(pnlButtonsLayout.createSequentialGroup()
														.addComponent(btnPrev, GroupLayout.PREFERRED_SIZE, 115, GroupLayout.PREFERRED_SIZE)
														.addPreferredGap(ComponentPlacement.RELATED)
														.addComponent(btnNext, GroupLayout.PREFERRED_SIZE, 115, GroupLayout.PREFERRED_SIZE)
														.addPreferredGap(ComponentPlacement.RELATED)
														.addComponent(btnLast, GroupLayout.PREFERRED_SIZE, 115, GroupLayout.PREFERRED_SIZE)
														.addPreferredGap(ComponentPlacement.UNRELATED)
														.addComponent(lblStatus))
												.addComponent(btnCancel, GroupLayout.PREFERRED_SIZE, 115, GroupLayout.PREFERRED_SIZE)
												)))
						.addContainerGap())
				);
		pnlButtonsLayout.setVerticalGroup(
				pnlButtonsLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(pnlButtonsLayout.createSequentialGroup()
						.addContainerGap()
						.addGroup(pnlButtonsLayout.createParallelGroup(Alignment.BASELINE)
								.addComponent(txtCli, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addComponent(lblStatus))
						.addPreferredGap(ComponentPlacement.UNRELATED)
						.addGroup(pnlButtonsLayout.createParallelGroup(Alignment.BASELINE)
								.addComponent(btnFirst, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addComponent(btnPrev, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addComponent(btnNext, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addComponent(btnLast, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(ComponentPlacement.UNRELATED)
						.addGroup(pnlButtonsLayout.createParallelGroup(Alignment.LEADING)
								.addGroup(pnlButtonsLayout.createSequentialGroup()
										.addComponent(btnValidate, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(ComponentPlacement.UNRELATED))
								.addGroup(pnlButtonsLayout.createSequentialGroup()
										.addComponent(btnCancel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
						.addContainerGap())
				);

		GroupLayout layout = new GroupLayout(getContentPane());
		layout.setHorizontalGroup(
				layout.createParallelGroup(Alignment.CENTER)
				.addComponent(pnlScrollImage, GroupLayout.PREFERRED_SIZE, 1000, GroupLayout.PREFERRED_SIZE)
				.addComponent(pnlButtons, GroupLayout.PREFERRED_SIZE, 1000, GroupLayout.PREFERRED_SIZE)
				);
		layout.setVerticalGroup(
				layout.createParallelGroup(Alignment.CENTER)
				.addGroup(layout.createSequentialGroup()
						.addComponent(pnlScrollImage, GroupLayout.DEFAULT_SIZE, 589, Short.MAX_VALUE)
						.addPreferredGap(ComponentPlacement.RELATED)
						.addComponent(pnlButtons, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addContainerGap())
				);
		getContentPane().setLayout(layout);

		pack();

		pnlButtons.revalidate();
		pnlButtons.repaint();
		setLocationRelativeTo(null);
		Main.hideLoadingScreen();
	}// </editor-fold>//GEN-END:initComponents

	/**
	 * Renders the current page at RENDER_DPI into imagePage, resizes lblImg and the scroll content
	 * to it, and returns a same-size copy. If rendering throws, the error is logged and imagePage
	 * keeps the previously rendered page, which is returned instead.
	 */
	private BufferedImage zoom() {
		try {
			if (renderer == null) {
				return new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
			}
			// render using the constant DPI so mouse->PDF mapping is deterministic
			imagePage = renderer.renderImageWithDPI(actualPage, RENDER_DPI);
			lblImg.setSize(imagePage.getWidth(), imagePage.getHeight());
			// The scroll pane only scrolls when the null-layout panel's preferred size matches the
			// page image.
			pnlInternalContent.setPreferredSize(lblImg.getSize());
			updatePagePositionLabel(0, 0);
		} catch (Throwable error) {
			logger.error(error.getMessage(), error);
		}

		if(imagePage == null) {
			return new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		}

		return zoom(imagePage, actualPage, 1f);
	}

	/**
	 * Returns a copy of originalImage scaled by scale, with width and height rounded: 600 x 800 at
	 * 0.197 becomes 118 x 158. Returns null when scaling fails.
	 */
	private BufferedImage zoom(final BufferedImage originalImage, int actualPage, final float scale) {
		try {
			final int w = Math.round(originalImage.getWidth() * scale);
			final int h = Math.round(originalImage.getHeight() * scale);
			// Type 0 is TYPE_CUSTOM, which the BufferedImage constructor does not accept, so such
			// images are copied as TYPE_BYTE_BINARY.
			final int type = originalImage.getType() == 0 ? BufferedImage.TYPE_BYTE_BINARY
					: originalImage.getType();
			final BufferedImage resizedImage = new BufferedImage(w, h, type);
			final Graphics2D g = resizedImage.createGraphics();
			g.drawImage(originalImage, 0, 0, w, h, null);
			g.dispose();
			g.setComposite(AlphaComposite.Src);
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
					RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.setRenderingHint(RenderingHints.KEY_RENDERING,
					RenderingHints.VALUE_RENDER_QUALITY);
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);

			return resizedImage;
		} catch (Throwable error) {
			logger.error(error.getMessage());
			return null;
		}
	}

	/**
	 * Verifica e valida o arquivo PDF assinado após a assinatura.
	 * Exibe mensagem e retorna false se houver erro na verificação.
	 * Se a configuração estiver desabilitada, ignora a verificação.
	 */
	private boolean verificarPdfAssinado(String caminhoArquivo) {
		org.galdanor.signer.serpro.desktop.SerproSignerConfigurations config = org.galdanor.signer.serpro.desktop.SerproSignerConfigurations.getInstance();
		// When the check is disabled the file is accepted as signed without being read.
		if (!config.isVerificarAssinaturaAposAssinar()) {
			logger.info("Verificação pós-assinatura desabilitada nas configurações.");
			return true;
		}
		try {
			logger.info("Executando verificação pós-assinatura (PDF GUI): {}", caminhoArquivo);
			java.io.File f = new java.io.File(caminhoArquivo);
			java.io.FileInputStream fis = new java.io.FileInputStream(f);
			// Reads the whole signed file into memory and sends it to the verifier as base64.
			byte[] bytes = new byte[(int) f.length()];
			fis.read(bytes);
			fis.close();
			VerifyRequest vReq = new VerifyRequest();
			vReq.setType("pdf");
			vReq.setInputData(Base64Utils.base64Encode(bytes));
			Verify verifier = new Verify();
			VerifyResponse vResp = verifier.doCommand(vReq);

			// The signature is rejected when the verifier reports an error or an invalid result;
			// the failure goes to the log, to telemetry and to a dialog.
			if (vResp.isHasError() || !vResp.isValid()) {
				String msg = "Verificação pós-assinatura falhou para: " + caminhoArquivo;
				logger.error(msg);
				org.galdanor.signer.serpro.desktop.utils.TelemetryUtil.sendError("NewPDFReader#verificarPdfAssinado", msg, null);
				org.galdanor.signer.serpro.desktop.ui.commons.SignerDialog.showMessageDialog(null, msg, "Verificação de Assinatura Falhou", javax.swing.JOptionPane.ERROR_MESSAGE);
				return false;
			} else {
				StringBuilder sb = new StringBuilder();
				sb.append("Verificação pós-assinatura OK (PDF GUI");
				sb.append(", assinaturas=").append(vResp.getNumberOfSignatures()).append(")");
				for (VerifySignerResponse s : vResp.getSignerSignatureValidations()) {
					sb.append(" | assinante=").append(s.getAssinante());
					if (s.getSignaturePolicy() != null) sb.append(", política=").append(s.getSignaturePolicy());
					if (s.getSignDate() != null) sb.append(", data=").append(s.getSignDate());
					if (s.isHasWarning()) sb.append(", avisos=").append(s.getValidatorWarnings());

					// Aviso se não houver CPF/CNPJ no certificado do assinante
					String cpfCnpj = s.getValCPF_CNPJ();
					// A missing CPF or CNPJ only shows a warning per signer; the file is still
					// accepted.
					if (cpfCnpj == null || cpfCnpj.isEmpty()) {
						String warnMsg = "Assinatura de '" + s.getAssinante() + "' não contém CPF ou CNPJ identificável no certificado.";
						logger.warn(warnMsg);
						org.galdanor.signer.serpro.desktop.ui.commons.SignerDialog.showMessageDialog(null, warnMsg, "Atenção: CPF/CNPJ não identificado", javax.swing.JOptionPane.WARNING_MESSAGE);
					}
				}
				logger.info(sb.toString());
				return true;
			}
		} catch (Throwable t) {
			// Any error during verification counts as a failed check, so the caller deletes the
			// signed output.
			logger.error("Erro durante verificação pós-assinatura (PDF GUI): {}", t.getMessage(), t);
			org.galdanor.signer.serpro.desktop.utils.TelemetryUtil.sendError("NewPDFReader#verificarPdfAssinado", "Erro inesperado: " + t.getMessage(), t);
			org.galdanor.signer.serpro.desktop.ui.commons.SignerDialog.showMessageDialog(null, "Erro na verificação pós-assinatura: " + t.getMessage(), "Verificação de Assinatura Falhou", javax.swing.JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

	/**
	 * Atualiza o label de status com a página atual e a posição do mouse em mm.
	 */
	private void updatePagePositionLabel(int mmX, int mmY) {
		// actualPage é zero-based; exibir 1-based
		int pageNum = actualPage >= 0 ? actualPage + 1 : 0;
		// Page numbers are shown 1-based and the total is never below 1, for example index 2 of 5
		// pages shows "Página: 3/5 Posição: (53, 71) mm".
		int total = maxPage > 0 ? maxPage : 1;
		lblStatus.setText(String.format("Página: %d/%d  Posição: (%d, %d) mm", pageNum, total, mmX, mmY));
	}

	/**
	 * PDFBox renderer that only swaps in MyPageDrawer, so every page rendered through it uses that
	 * drawer.
	 */
	private static class MyPDFRenderer extends PDFRenderer
	{

		public MyPDFRenderer(final PDDocument document)
		{
			super(document);
		}

		@Override
		protected PageDrawer createPageDrawer(final PageDrawerParameters parameters)
				throws IOException
		{
			return new MyPageDrawer(parameters);
		}
	}

	/**
	 * Page drawer that paints text as usual but draws every annotation with 35% non-stroking
	 * opacity, so filled annotation areas do not hide the page content behind them.
	 */
	private static class MyPageDrawer extends PageDrawer
	{

		public MyPageDrawer(final PageDrawerParameters parameters)
				throws IOException
		{
			super(parameters);
		}

		@Override
		protected void showGlyph(final Matrix textRenderingMatrix, final PDFont font,
				final int code, final String unicode, final Vector displacement)
						throws IOException
		{
			super.showGlyph(textRenderingMatrix, font, code, unicode, displacement);
		}

		@Override
		public void showAnnotation(final PDAnnotation annotation) throws IOException
		{
			// Save and restore bracket the alpha change so the reduced opacity applies only to
			// this annotation and not to later drawing on the page.
			saveGraphicsState();
			getGraphicsState().setNonStrokeAlphaConstant(0.35d);
			super.showAnnotation(annotation);
			restoreGraphicsState();
		}
	}
}
