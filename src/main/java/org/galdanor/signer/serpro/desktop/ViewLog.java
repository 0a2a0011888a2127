/*
 * Shows the signer's log file from the user's home folder in a fixed-size, always-on-top dialog
 * with a case-insensitive backward search, reload, copy and close buttons. The constructor places
 * components by absolute bounds and fills the read-only text area through loadLogs, which the
 * Atualizar button calls again. Enter in the search field and the restart button both locate
 * matches with lastIndexOf and pass them to highlightMatch. The searchTermChanged flag decides
 * whether a search starts at the end of the text or just above the current match.
 */
package org.galdanor.signer.serpro.desktop;

import java.awt.Color;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;

import org.galdanor.signer.serpro.desktop.ui.NewToolsInterface;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ViewLog extends JDialog {

	private static final long serialVersionUID = 8350617380939787879L;
	private static final String PATH_HOME_USER = System.getProperty("user.home");
	private static final String FOLDER_ASSINADOR = ".serpro";
	/**
	 * Resolves to user.home/.serpro/signer_desktop.log once at class load; loadLogs reads this
	 * file on every load or refresh.
	 */
	private static final Path FULL_PATH_FOLDER_ASSINADOR = Paths.get(PATH_HOME_USER, FOLDER_ASSINADOR, "signer_desktop.log");
	private static final Logger logger = LoggerFactory.getLogger(ViewLog.class);
	/**
	 * Static, so a value set through setOldInterface on any instance applies to every ViewLog,
	 * including ones opened later.
	 */
	private static boolean oldInterface = false;
	/**
	 * Starts true so the first Enter searches from the end of the text.
	 */
	private boolean searchTermChanged = true;

	public ViewLog() {
		try {
			this.getContentPane().setBackground(Color.WHITE);
			this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			this.setTitle("Log do Assinador");
			this.setSize(910, 610);
			this.setLocationRelativeTo(null);
			this.getContentPane().setLayout(null);
			this.setResizable(false);
			this.setAlwaysOnTop(true);
			this.setBackground(Color.WHITE);
			this.getRootPane().setBackground(Color.WHITE);
			this.setLocationByPlatform(true);

			final JTextArea txtArea = new JTextArea();
			txtArea.setAutoscrolls(true);
			txtArea.setFont(new Font("courier new", Font.PLAIN, 12));
			txtArea.setSelectionColor(Color.YELLOW);
			txtArea.setSelectedTextColor(Color.BLACK);
			txtArea.setBackground(Color.WHITE);
			txtArea.setForeground(Color.BLACK);

			JScrollPane txtAreaScroll = new JScrollPane();
			txtAreaScroll.setViewportView(txtArea);
			txtAreaScroll.setAutoscrolls(true);
			txtAreaScroll.setBounds(5, 40, 900, 450);
			txtAreaScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
			txtAreaScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

			// ====> Componentes para a busca
			JLabel buscaLabel = new JLabel("Busca");
			buscaLabel.setBounds(5, 10, 50, 25);
			buscaLabel.setForeground(Color.BLACK);
			this.getContentPane().add(buscaLabel);

			JTextField txtSearch = new JTextField();
			txtSearch.setBounds(60, 10, 700, 25);
			txtSearch.setBackground(Color.WHITE);
			txtSearch.setForeground(Color.BLACK);
			this.getContentPane().add(txtSearch);

			JButton btnRestartSearch = new JButton("Reiniciar busca");
			btnRestartSearch.setBounds(765, 10, 140, 25);
			this.getContentPane().add(btnRestartSearch);

			// Any insertion, removal or attribute change in the search field counts as a new term,
			// so the next Enter restarts from the bottom of the log.
			txtSearch.getDocument().addDocumentListener(new DocumentListener() {
				@Override
				public void changedUpdate(DocumentEvent e) {
					searchTermChanged = true;
				}

				@Override
				public void removeUpdate(DocumentEvent e) {
					searchTermChanged = true;
				}

				@Override
				public void insertUpdate(DocumentEvent e) {
					searchTermChanged = true;
				}
			});

			// Adiciona um KeyListener para buscar ao apertar Enter
			txtSearch.addKeyListener(new KeyAdapter() {
				@Override
				public void keyPressed(KeyEvent e) {
					if (e.getKeyCode() == KeyEvent.VK_ENTER) {
						String searchTerm = txtSearch.getText();
						String text = txtArea.getText();
						int index;
						// Both strings are lowercased and searched backwards. A new term starts at
						// the end of the text; otherwise the search starts one character before
						// the selection start, which setCaretPosition left on the previous match.
						// Example with text "ab ab ab" and term "ab": the first Enter finds 6, the
						// next searches from 5 and finds 3, then 0. A further Enter searches from
						// -1 and gets -1, so the highlight stays on 0 until the term changes or
						// the restart button is used.
						if (searchTermChanged) {
							index = text.toLowerCase().lastIndexOf(searchTerm.toLowerCase(), text.length());
							searchTermChanged = false;
						} else {
							index = text.toLowerCase().lastIndexOf(searchTerm.toLowerCase(), txtArea.getSelectionStart() - 1);
						}
						if (index != -1) {
							highlightMatch(txtArea, index, searchTerm.length());
							txtArea.setCaretPosition(index);
						}
					}
				}
			});

			// Ação para reiniciar a busca
			btnRestartSearch.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					String searchTerm = txtSearch.getText();
					String text = txtArea.getText();
					// Always finds the last occurrence, then clears the flag so the next Enter
					// continues upward from this match.
					int index = text.toLowerCase().lastIndexOf(searchTerm.toLowerCase(), text.length());
					if (index != -1) {
						highlightMatch(txtArea, index, searchTerm.length());
						txtArea.setCaretPosition(index);
					}
					searchTermChanged = false;
				}
			});

			JButton btRefresh = new JButton("Atualizar");
			btRefresh.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					loadLogs(txtArea);
				}
			});

			loadLogs(txtArea);

			txtArea.setEditable(false);
			getContentPane().add(txtAreaScroll);

			JButton btCopy = new JButton("Copiar log");
			btCopy.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Selecting everything and reading the selection copies the whole log. The
					// text goes to the system clipboard with no ClipboardOwner.
					txtArea.selectAll();
					btCopy.transferFocusBackward();
					String texto = txtArea.getSelectedText();
					StringSelection stringSelection = new StringSelection(texto);
					Clipboard clpbrd = Toolkit.getDefaultToolkit().getSystemClipboard();
					clpbrd.setContents(stringSelection, null);
				}
			});

			JButton btClose = new JButton("Fechar");
			btClose.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					dispose();
				}
			});

			btRefresh.setBounds(150, 500, 160, 30);
			getContentPane().add(btRefresh);
			btCopy.setBounds(370, 500, 160, 30);
			getContentPane().add(btCopy);
			btClose.setBounds(590, 500, 160, 30);
			getContentPane().add(btClose);

		} catch (Exception e) {
			logger.info("Erro no view log:" + e.getMessage());
		}

		// Added outside the try block, so it is attached even when construction fails.
		// windowClosed fires after dispose, from Fechar or from the close control.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				if (!oldInterface) {
					NewToolsInterface.getInstance().setVisible(true);
				}
			}
		});
	}

	/**
	 * Rejoins the lines read with "\n", so the file's own line endings become newlines. On an
	 * IOException the text read so far is still shown. A missing file shows its absolute path
	 * instead.
	 */
	private void loadLogs(JTextArea txtArea) {
		StringBuilder fileContents = new StringBuilder();
		File arqLog = new File(FULL_PATH_FOLDER_ASSINADOR.toString());
		if (arqLog.exists()) {
			try (BufferedReader br = new BufferedReader(new FileReader(arqLog))) {
				String line;
				while ((line = br.readLine()) != null) {
					fileContents.append(line).append("\n");
				}
			} catch (IOException e1) {
				logger.error("Erro ao ler arquivo de log: " + e1.getMessage());
			}
		} else {
			fileContents.append("Arquivo de log não encontrado em: ").append(arqLog.getAbsolutePath());
		}
		txtArea.setText(fileContents.toString());
		// Moving the caret to the document end in a later event-queue task scrolls the view to the
		// newest entries after setText has been applied.
		SwingUtilities.invokeLater(() -> txtArea.setCaretPosition(txtArea.getDocument().getLength()));
	}

	// Método para destacar o texto encontrado
	private void highlightMatch(JTextArea textArea, int start, int length) {
		// Earlier highlights are cleared first so only one match is painted. An out-of-range
		// position raises BadLocationException, which is logged and leaves no highlight.
		Highlighter highlighter = textArea.getHighlighter();
		highlighter.removeAllHighlights(); // Remove os destaques antigos
		try {
			Highlighter.HighlightPainter painter = new DefaultHighlighter.DefaultHighlightPainter(Color.YELLOW);
			highlighter.addHighlight(start, start + length, painter);
		} catch (BadLocationException e) {
			logger.error("Erro ao destacar busca: " + e.getMessage());
		}
		textArea.repaint();
	}

	public boolean isOldInterface() {
		return oldInterface;
	}

	public void setOldInterface(boolean oldInterface) {
		ViewLog.oldInterface = oldInterface;
	}

}
