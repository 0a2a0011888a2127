package org.galdanor.signer.serpro.desktop.ui.commons;

import java.awt.Component;
import java.awt.HeadlessException;
import java.io.File;
import java.util.Locale;

import javax.swing.JDialog;
import javax.swing.JFileChooser;

import org.galdanor.signer.serpro.desktop.ui.util.IconUtil;
import org.galdanor.signer.serpro.desktop.utils.LnkResolver;

/**
 * Seletor de arquivos (JFileChooser) das telas de Arquivos Seguros. Em relação ao JFileChooser:
 * <ul>
 * <li>textos em português;</li>
 * <li>a janela fica por cima das outras e leva o ícone do Assinador;</li>
 * <li>um atalho do Windows (.lnk) escolhido é trocado pelo arquivo a que ele aponta.</li>
 * </ul>
 */
public class FileChooserSigner extends JFileChooser {

	private static final long serialVersionUID = 1L;

	public FileChooserSigner() {
		// Os textos dos botões e rótulos vêm do pacote de recursos do Swing para o idioma do
		// componente, lido quando a interface é instalada; por isso a interface é refeita.
		setLocale(new Locale("pt", "BR"));
		updateUI();
	}

	@Override
	protected JDialog createDialog(Component parent) throws HeadlessException {
		JDialog dialog = super.createDialog(parent);
		IconUtil.setIcon(dialog);
		// Without this the chooser could open behind the Signer's other windows, which also stay
		// on top.
		dialog.setAlwaysOnTop(true);
		return dialog;
	}

	@Override
	public void approveSelection() {
		File escolhido = getSelectedFile();
		// Compared by identity: the selection is replaced only when the resolver hands back a
		// different File object.
		File alvo = LnkResolver.resolve(escolhido);
		if (alvo != escolhido) {
			setSelectedFile(alvo);
		}
		// Called after the replacement, so callers reading the selected file get the shortcut's
		// target.
		super.approveSelection();
	}
}
