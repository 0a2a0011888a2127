package org.galdanor.signer.serpro.desktop.ui.commons;

/**
 * FileManager: opens a file selection dialog through {@link FileSelector}.
 * 
 * <p>LNK (shortcut) files picked in the open dialog are resolved to their
 * target by {@link FileSelector}.</p>
 * 
 * <p>Dialog type depends on the operating system and on the
 * {@code user.jfilechooser.on} setting in
 * {@code ~/.serpro/signer_config.properties}</p>
 * 
 * @see FileSelector
 */
public class FileManager {

    /**
     * The annotation only silences an IDE check for non-externalized strings and has no runtime
     * effect.
     */
    @SuppressWarnings("nls")
    public static void main(String[] args) {
        new FileManager().loadChoser();
    }

    /** open a simple file selector */
    public static String getFileName() {
        return new FileManager().loadChoser();
    }
    
    /**
     * Load file chooser using FileSelector (which determines AWT vs Swing automatically)
     * @return absolute path of the selected file, or null if none was selected
     */
    public String loadChoser() {
        
        // A null type filter means every file type is offered.
        FileSelector fileSelector = new FileSelector("Selecione o arquivo", null);
        FileSelector.Result fileResult = fileSelector.selectFile();
        
        // A cancelled dialog and a closed dialog both end up returning null here.
        if (fileResult.getButtonResult() == FileSelector.ButtonResult.OK && fileResult.getSelectedFile() != null) {
            return fileResult.getSelectedFile().getAbsolutePath();
        }
        
        return null;
    }
}
