package org.galdanor.signer.serpro.desktop.ui.util;

import java.awt.Image;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

/**
 * Coloca o ícone do Assinador nas janelas do programa (barra de título, barra de tarefas e
 * alternador de janelas), nos tamanhos que o sistema escolhe conforme o lugar.
 */
public final class IconUtil {

	/**
	 * Ícones do Assinador, do menor para o maior.
	 */
	private static final String[] ICONES = { "images/icon-signer-blue-16x16.png",
			"images/icon-signer-blue-22x22.png", "images/icon-signer-blue-32x32.png" };

	/**
	 * Carregados uma vez só.
	 */
	private static List<Image> imagens;

	private IconUtil() {
	}

	/**
	 * Synchronized so the images load only once. The list is assigned only after it is complete,
	 * so no caller sees a partial list.
	 */
	private static synchronized List<Image> getImagens() {
		if (imagens == null) {
			List<Image> lista = new ArrayList<Image>();
			for (String icone : ICONES) {
				// The paths are relative to the classpath root.
				lista.add(new ImageIcon(IconUtil.class.getClassLoader().getResource(icone)).getImage());
			}
			imagens = lista;
		}
		return imagens;
	}

	/**
	 * Define o ícone da janela.
	 *
	 * @param window janela (JFrame, JDialog...) que recebe o ícone
	 */
	public static void setIcon(Window window) {
		// The whole list is passed, so the system can pick the size that fits each place.
		window.setIconImages(getImagens());
	}
}
