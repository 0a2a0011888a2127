package org.galdanor.signer.serpro.desktop.ui.commons;

import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.galdanor.signer.serpro.desktop.utils.LnkResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unified file selection utility for cross-platform applications.
 * 
 * This class provides functionality for selecting files using either the AWT FileDialog (preferred for Windows) or
 * Swing JFileChooser (fallback for other systems). It offers a consistent API with configurable initial directory
 * and parent window options.
 */
public class FileSelector {

	/**
	 * Always non-null once the constructor has run, though it may hold no entries when the file is
	 * missing or unreadable.
	 */
	private Properties props;

	/**
	 * Defaults to false, so on Windows the native AWT dialog is used unless the properties file
	 * turns this on.
	 */
	private boolean useJFileChooser = false;

	private static final String PATH_HOME_USER = System.getProperty("user.home"); //$NON-NLS-1$

	private static final String FOLDER_ASSINADOR = ".serpro"; //$NON-NLS-1$

	/**
	 * Despite the name, this is the path of the properties file, not of the folder.
	 */
	public static final Path FULL_PATH_FOLDER_ASSINADOR = Paths.get(PATH_HOME_USER, FOLDER_ASSINADOR,
			"signer_config.properties"); //$NON-NLS-1$

	private static final Logger logger = LoggerFactory.getLogger(FileSelector.class);

	/**
	 * Enum representing the possible button results from file selection dialogs
	 */
	public enum ButtonResult {
		/** User clicked OK/Open/Save button */
		OK,
		/** User clicked Cancel button */
		CANCEL,
		/** Dialog was closed without explicit button click */
		EXIT
	}

	/**
	 * Result object containing the dialog button result and selected file
	 */
	public static class Result {
		private final ButtonResult buttonResult;
		private final File selectedFile;

		public Result(ButtonResult buttonResult, File selectedFile) {
			this.buttonResult = buttonResult;
			this.selectedFile = selectedFile;
		}

		public ButtonResult getButtonResult() {
			return buttonResult;
		}

		public File getSelectedFile() {
			return selectedFile;
		}

		/**
		 * Convenience method to get the absolute path of the selected file
		 * 
		 * @return absolute path of selected file, or null if no file selected
		 */
		public String getFilePath() {
			return selectedFile != null ? selectedFile.getAbsolutePath() : null;
		}
	}

	private final String dialogTitle;
	private final String acceptedTypes;
	private final boolean isWindows;
	private String initialDirectory;
	private Window parentWindow;

	/**
	 * Creates a new FileSelector with the specified accepted file types and default title.
	 * 
	 * @param acceptedTypes String containing accepted file extensions without dot, separated by '|' (e.g., "jks|p12|pfx").
	 * Case-insensitive. Can be null or empty to accept all files.
	 */
	public FileSelector(String acceptedTypes) {
		this("Selecione o arquivo", acceptedTypes);
	}

	/**
	 * Creates a new FileSelector with the specified dialog title and accepted file types.
	 * 
	 * @param dialogTitle Title to display in the file selection dialog
	 * @param acceptedTypes String containing accepted file extensions without dot, separated by '|' (e.g., "jks|p12|pfx").
	 * Case-insensitive. Can be null or empty to accept all files.
	 */
	public FileSelector(String dialogTitle, String acceptedTypes) {
		// A null title falls back to the default so both dialog kinds always get a title.
		this.dialogTitle = dialogTitle != null ? dialogTitle : "Selecione o arquivo"; //$NON-NLS-1$
		this.acceptedTypes = acceptedTypes;
		this.isWindows = detectWindows();
		this.initialDirectory = null;
		this.parentWindow = null;
		
		// This must run before the property is read below, because it creates props.
		this.loadPropertiesFile();

		String varUsarJFileChooser = props.getProperty("user.jfilechooser.on"); //$NON-NLS-1$
		if (varUsarJFileChooser != null && !varUsarJFileChooser.isEmpty()) {
			// Any value other than a case-insensitive "true" turns the flag off; an empty or
			// absent value leaves it at false.
			this.useJFileChooser = Boolean.parseBoolean(varUsarJFileChooser);
		}
		logger.debug("user.jfilechooser.on: {}", varUsarJFileChooser); //$NON-NLS-1$

	}

	/**
	 * Load signer properties from file ~/.serpro/signer_config.properties
	 */
	private void loadPropertiesFile() {
		// The Properties object is created before any I/O, so props stays usable even when loading
		// fails.
		try {
			this.props = new Properties();
		
			File arqConf = new File(FileSelector.FULL_PATH_FOLDER_ASSINADOR.toString());
			// A missing file is not an error; the defaults simply stay in effect.
			if (arqConf.exists()) {
				try (FileInputStream is = new FileInputStream(arqConf)) { //Usage of try-with-resources
					this.props.load(is);
				}
			}
		} catch (IOException e1) {
			// The failure goes to stderr rather than the logger and is otherwise ignored.
			System.err.println("Erro ao carregar arquivo de properties: "+e1.getMessage()); //$NON-NLS-1$
		}
	}
	
	/**
	 * Sets the initial directory for the file dialog.
	 * 
	 * @param directory Absolute path to the initial directory
	 * @return this FileSelector instance for method chaining
	 */
	public FileSelector setInitialDirectory(String directory) {
		this.initialDirectory = directory;
		return this;
	}

	/**
	 * Sets the initial directory for the file dialog using a File object.
	 * 
	 * @param directory File object representing the initial directory
	 * @return this FileSelector instance for method chaining
	 */
	public FileSelector setInitialDirectory(File directory) {
		this.initialDirectory = directory != null ? directory.getAbsolutePath() : null;
		return this;
	}

	/**
	 * Gets the current initial directory setting.
	 * 
	 * @return The initial directory path, or null if not set
	 */
	public String getInitialDirectory() {
		return initialDirectory;
	}

	/**
	 * Sets the parent window for the file dialog.
	 * 
	 * @param parent AWT Window to be used as parent
	 * @return this FileSelector instance for method chaining
	 */
	public FileSelector setParentWindow(Window parent) {
		this.parentWindow = parent;
		return this;
	}

	/**
	 * Sets the parent window for the file dialog using a Swing JFrame.
	 * 
	 * @param parent Swing JFrame to be used as parent
	 * @return this FileSelector instance for method chaining
	 */
	public FileSelector setParentWindow(JFrame parent) {
		this.parentWindow = parent;
		return this;
	}

	/**
	 * Sets the parent window for the file dialog using an AWT Frame.
	 * 
	 * @param parent AWT Frame to be used as parent
	 * @return this FileSelector instance for method chaining
	 */
	public FileSelector setParentWindow(Frame parent) {
		this.parentWindow = parent;
		return this;
	}

	/**
	 * Sets the parent window for the file dialog using any Swing or AWT Component.
	 * The method will find the containing window automatically.
	 * 
	 * @param parent Swing or AWT Component from which to find the parent window
	 * @return this FileSelector instance for method chaining
	 */
	public FileSelector setParentWindow(Component parent) {
		if (parent == null) {
			this.parentWindow = null;
		} else if (parent instanceof Window) {
			this.parentWindow = (Window) parent;
		} else {
			// This returns null for a component not yet placed in a window, which then behaves as
			// if no parent were given.
			this.parentWindow = SwingUtilities.getWindowAncestor(parent);
		}
		return this;
	}

	/**
	 * Gets the current parent window setting.
	 * 
	 * @return The parent window, or null if not set
	 */
	public Window getParentWindow() {
		return parentWindow;
	}

	/**
	 * Checks if the current operating system is Windows.
	 * 
	 * @return true if running on Windows, false otherwise
	 */
	private boolean detectWindows() {
		// This matches any os.name containing "win", case-insensitively, such as "Windows 10". It
		// throws if os.name is unset.
		String os = System.getProperty("os.name").toLowerCase(); //$NON-NLS-1$
		return os.contains("win"); //$NON-NLS-1$
	}

	/**
	 * Opens a file selection dialog and returns comprehensive result information. The dialog type is determined
	 * automatically:
	 * -- AWT FileDialog on Windows, unless user.jfilechooser.on is enabled
	 * -- Swing JFileChooser otherwise
	 * 
	 * These dialogs close automatically when a file is selected or canceled.
	 * 
	 * @return Result object containing the dialog button result and selected file
	 */
	public Result selectFile() {

		// Check for test system property to auto-select a file (useful for headless tests)
		String auto = System.getProperty("test.autoSelectFile");
		// A blank value is ignored. A path that does not exist only logs a warning, and the real
		// dialog still opens.
		if (auto != null && !auto.trim().isEmpty()) {
			// Special value to force a programmatic cancel in integration tests
			if ("CANCEL".equals(auto.trim())) {
				logger.debug("test.autoSelectFile=CANCEL: simulating dialog cancel");
				return new Result(ButtonResult.CANCEL, null);
			}

			// The untrimmed value is used as the path, though the CANCEL check above trims it.
			File f = new File(auto);
			if (f.exists()) {
				logger.debug("Auto-selecting file from test.autoSelectFile={}", auto);
				return new Result(ButtonResult.OK, f);
			} else {
				logger.warn("test.autoSelectFile set to '{}' but file does not exist", auto);
			}
		}
		logger.debug("isWindows: {}, useJFileChooser: {}", isWindows, useJFileChooser);
		if (isWindows && !useJFileChooser) {
			logger.debug("Using AWT FileDialog");
			return selectFileAWT();
		} else {
			logger.debug("Using JFileChooser (Swing)");
			return selectFileSwing();
		}
	}

	/**
	 * Opens an AWT FileDialog with configured settings
	 * 
	 * @return Result with button result and selected file
	 */
	private Result selectFileAWT() {
		// Ensure we have a valid parent window
		Frame frame;
		boolean disposeFrame = false;

		// FileDialog needs a Frame owner. A non-Frame parent such as a JDialog is replaced by a
		// hidden temporary Frame, so that parent does not own the dialog.
		if (parentWindow instanceof Frame) {
			frame = (Frame) parentWindow;
		} else if (parentWindow != null) {
			// Create temporary frame for non-Frame windows
			frame = new Frame();
			disposeFrame = true;
		} else {
			// Create default frame
			frame = new Frame();
			disposeFrame = true;
		}

		FileDialog fileDialog = new FileDialog(frame, dialogTitle, FileDialog.LOAD);
		fileDialog.setLocationByPlatform(true);
		fileDialog.setAlwaysOnTop(true);

		// Set initial directory if specified
		if (initialDirectory != null && !initialDirectory.trim().isEmpty()) {
			fileDialog.setDirectory(initialDirectory);
		}

		// Set file filter
		if (acceptedTypes != null && !acceptedTypes.trim().isEmpty()) {
			// Example: "jks|P12" gives the pattern "*.jks;*.p12", and the filter accepts "a.JKS".
			String[] extensions = acceptedTypes.split("\\|"); //$NON-NLS-1$
			StringBuilder pattern = new StringBuilder();
			for (int i = 0; i < extensions.length; i++) {
				if (i > 0)
					pattern.append(";"); //$NON-NLS-1$
				pattern.append("*.").append(extensions[i].trim().toLowerCase()); //$NON-NLS-1$
			}
			// The wildcard pattern is put in as the initial file name, so the platform dialog uses
			// it as a filter. The FilenameFilter is kept as well for the other case.
			fileDialog.setFile(pattern.toString());
			fileDialog.setFilenameFilter((dir, name) -> {
				String lowerName = name.toLowerCase();
				for (String ext : extensions) {
					if (lowerName.endsWith("." + ext.trim().toLowerCase())) { //$NON-NLS-1$
						return true;
					}
				}
				return false;
			});
		}

		// Show dialog
		fileDialog.setVisible(true);

		String fileName = fileDialog.getFile();
		String directory = fileDialog.getDirectory();

		// Dispose temporary frame if created
		if (disposeFrame) {
			// The frame is disposed only after reading the result, and only if it was created
			// here, never a caller's window.
			frame.dispose();
		}

		// AWT gives no separate cancel state, so a null name or directory is reported as CANCEL,
		// never as EXIT.
		if (fileName != null && directory != null) {
			File selectedFile = new File(directory, fileName);
			// Resolve LNK files to their target
			selectedFile = LnkResolver.resolve(selectedFile);
			return new Result(ButtonResult.OK, selectedFile);
		} else {
			return new Result(ButtonResult.CANCEL, null);
		}
	}

	/**
	 * Opens a Swing JFileChooser with configured settings
	 * 
	 * @return Result with button result and selected file
	 */
	private Result selectFileSwing() {
		// Configure Swing JFileChooser
		JFileChooser fileChooser;

		// Set initial directory if specified, otherwise use default (no parameter)
		if (initialDirectory != null && !initialDirectory.trim().isEmpty()) {
			fileChooser = new JFileChooser(initialDirectory);
		} else {
			fileChooser = new JFileChooser(); // Use system default
		}

		fileChooser.setDialogTitle(dialogTitle);

		// Set file filter if specified
		if (acceptedTypes != null && !acceptedTypes.trim().isEmpty()) {
			String[] extensions = acceptedTypes.split("\\|"); //$NON-NLS-1$
			String[] normalizedExtensions = new String[extensions.length];

			// Normalize extensions
			for (int i = 0; i < extensions.length; i++) {
				normalizedExtensions[i] = extensions[i].trim().toLowerCase();
			}

			// Create description from normalized extensions
			StringBuilder description = new StringBuilder("Accepted files ("); //$NON-NLS-1$
			for (int i = 0; i < normalizedExtensions.length; i++) {
				if (i > 0) {
					description.append(", "); //$NON-NLS-1$
				}
				description.append("*.").append(normalizedExtensions[i]); //$NON-NLS-1$
			}
			description.append(")"); //$NON-NLS-1$

			// Extensions are passed without a dot; FileNameExtensionFilter compares them
			// case-insensitively.
			FileNameExtensionFilter filter = new FileNameExtensionFilter(description.toString(), normalizedExtensions);
			fileChooser.setFileFilter(filter);
			// With the "all files" choice removed, the user cannot browse outside the accepted
			// types.
			fileChooser.setAcceptAllFileFilterUsed(false);
		}

		// Determine parent window for dialog. If callers didn't provide a parentWindow,
		// create a temporary hidden Frame and ensure it is properly disposed after dialog closes.
		Window dialogParent;
		boolean disposeParent = false;
		if (parentWindow != null) {
			dialogParent = parentWindow;
		} else {
			Frame parentFrame = new Frame();
			parentFrame.setLocationByPlatform(true);
			// Keeping the temporary owner on top helps the chooser open in front of other windows.
			parentFrame.setAlwaysOnTop(true);
			dialogParent = parentFrame;
			disposeParent = true;
		}

		// Show dialog
		int result = fileChooser.showOpenDialog(dialogParent);

		// Dispose temporary parent frame if we created one so it doesn't linger
		if (disposeParent && dialogParent instanceof Frame) {
			((Frame) dialogParent).dispose();
		}

		// Map JFileChooser result to our enum
		if (result == JFileChooser.APPROVE_OPTION) {
			File selectedFile = fileChooser.getSelectedFile();
			// Resolve LNK files to their target
			selectedFile = LnkResolver.resolve(selectedFile);
			return new Result(ButtonResult.OK, selectedFile);
		} else if (result == JFileChooser.CANCEL_OPTION) {
			return new Result(ButtonResult.CANCEL, null);
		} else { // ERROR_OPTION or any other case
			// ERROR_OPTION is also returned when the chooser is closed from the window frame, so
			// that case shows up as EXIT.
			return new Result(ButtonResult.EXIT, null);
		}
	}

	/**
	 * Opens a save file dialog and returns the selected file path.
	 * 
	 * @param suggestedFileName Suggested filename (can be null)
	 * @return Result with button result and selected file
	 */
	public Result selectSaveFile(String suggestedFileName) {
		
		logger.debug("isWindows: {}, useJFileChooser: {}", isWindows, useJFileChooser);
		
		if (isWindows && !useJFileChooser) {
			logger.debug("Using AWT FileDialog (SAVE)");
			return selectSaveFileAWT(suggestedFileName);
		} else {
			logger.debug("Using JFileChooser (SAVE)");
			return selectSaveFileSwing(suggestedFileName);
		}
	}

	/**
	 * Opens AWT FileDialog for saving files
	 */
	private Result selectSaveFileAWT(String suggestedFileName) {
		boolean disposeFrame = false;
		Frame frame;
		// The save path uses a temporary Frame for any non-Frame parent, just like the open path.
		if (parentWindow instanceof Frame) {
			frame = (Frame) parentWindow;
		} else {
			frame = new Frame();
			disposeFrame = true;
		}

		// No extension filter is applied to the AWT save dialog, even when acceptedTypes is set.
		FileDialog fileDialog = new FileDialog(frame, dialogTitle, FileDialog.SAVE);
		fileDialog.setLocationByPlatform(true);
		fileDialog.setAlwaysOnTop(true);

		if (initialDirectory != null && !initialDirectory.trim().isEmpty()) {
			fileDialog.setDirectory(initialDirectory);
		}

		if (suggestedFileName != null && !suggestedFileName.trim().isEmpty()) {
			fileDialog.setFile(suggestedFileName);
		}

		fileDialog.setVisible(true);

		String fileName = fileDialog.getFile();
		String directory = fileDialog.getDirectory();

		if (disposeFrame) {
			frame.dispose();
		}

		if (fileName != null && directory != null) {
			// Saved files are not passed through LnkResolver, unlike files chosen in the open
			// dialogs.
			return new Result(ButtonResult.OK, new File(directory, fileName));
		} else {
			return new Result(ButtonResult.CANCEL, null);
		}
	}

	/**
	 * Opens Swing JFileChooser for saving files
	 */
	private Result selectSaveFileSwing(String suggestedFileName) {
		JFileChooser fileChooser;

		if (initialDirectory != null && !initialDirectory.trim().isEmpty()) {
			fileChooser = new JFileChooser(initialDirectory);
		} else {
			fileChooser = new JFileChooser();
		}

		fileChooser.setDialogTitle(dialogTitle);

		if (acceptedTypes != null && !acceptedTypes.trim().isEmpty()) {
			String[] extensions = acceptedTypes.split("\\|"); //$NON-NLS-1$
			String[] normalizedExtensions = new String[extensions.length];

			for (int i = 0; i < extensions.length; i++) {
				normalizedExtensions[i] = extensions[i].trim().toLowerCase();
			}

			StringBuilder description = new StringBuilder("Accepted files ("); //$NON-NLS-1$
			for (int i = 0; i < normalizedExtensions.length; i++) {
				if (i > 0) {
					description.append(", "); //$NON-NLS-1$
				}
				description.append("*.").append(normalizedExtensions[i]); //$NON-NLS-1$
			}
			description.append(")"); //$NON-NLS-1$

			FileNameExtensionFilter filter = new FileNameExtensionFilter(description.toString(), normalizedExtensions);
			fileChooser.setFileFilter(filter);
			fileChooser.setAcceptAllFileFilterUsed(false);
		}

		if (suggestedFileName != null && !suggestedFileName.trim().isEmpty()) {
			// The default directory of the suggestion is the user's home. When initialDirectory is
			// blank but not null, the suggestion is made relative to that blank string instead.
			fileChooser.setSelectedFile(
					new File(initialDirectory != null ? initialDirectory : System.getProperty("user.home"), //$NON-NLS-1$
							suggestedFileName));
		}

		// Determine parent window for save dialog. If none provided, create a temporary hidden Frame
		Window dialogParent;
		boolean disposeParent = false;
		if (parentWindow != null) {
			dialogParent = parentWindow;
		} else {
			Frame parentFrame = new Frame();
			parentFrame.setLocationByPlatform(true);
			parentFrame.setAlwaysOnTop(true);
			dialogParent = parentFrame;
			disposeParent = true;
		}

		int result = fileChooser.showSaveDialog(dialogParent);

		if (disposeParent && dialogParent instanceof Frame) {
			((Frame) dialogParent).dispose();
		}

		if (result == JFileChooser.APPROVE_OPTION) {
			File selectedFile = fileChooser.getSelectedFile();
			// The chosen name is returned as typed; no accepted extension is added and there is no
			// check for overwriting.
			return new Result(ButtonResult.OK, selectedFile);
		} else if (result == JFileChooser.CANCEL_OPTION) {
			return new Result(ButtonResult.CANCEL, null);
		} else { // ERROR_OPTION or any other case
			return new Result(ButtonResult.EXIT, null);
		}
	}

	/**
	 * 
	 * @return The selected file path as a string, or null if no file was selected.
	 */
	public String selectFilePath() {
		Result result = this.selectFile();
		// Returns null on cancel or exit, because no file is held in those results.
		return result.getFilePath();
	}
}
