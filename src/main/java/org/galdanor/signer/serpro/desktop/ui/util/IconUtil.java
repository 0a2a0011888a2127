package org.galdanor.signer.serpro.desktop.ui.util;

import java.awt.Image;
import java.awt.Window;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Coloca o ícone do Assinador nas janelas do programa (barra de título, barra de tarefas e
 * alternador de janelas), nos tamanhos que o sistema escolhe conforme o lugar.
 */
public final class IconUtil {

	private static final Logger logger = LoggerFactory.getLogger(IconUtil.class);

	/**
	 * Ícones do Assinador, do menor para o maior.
	 */
	private static final String[] ICONES = { "images/icon-signer-blue-16x16.png",
			"images/icon-signer-blue-22x22.png", "images/icon-signer-blue-32x32.png" };

	/**
	 * Carregados uma vez só; vazia se nenhum ícone foi encontrado.
	 */
	private static List<Image> imagens;

	private IconUtil() {
	}

	private static synchronized List<Image> getImagens() {
		if (imagens == null) {
			List<Image> lista = new ArrayList<Image>();
			for (String icone : ICONES) {
				URL url = IconUtil.class.getClassLoader().getResource(icone);
				if (url == null) {
					logger.warn("Ícone não encontrado: {}", icone);
					continue;
				}
				lista.add(new ImageIcon(url).getImage());
			}
			imagens = lista;
		}
		return imagens;
	}

	/**
	 * Define o ícone da janela. Uma janela nula ou a falta dos arquivos de ícone não causam erro:
	 * a janela fica com o ícone padrão do Java.
	 *
	 * @param window janela (JFrame, JDialog...) que recebe o ícone
	 */
	public static void setIcon(Window window) {
		if (window == null) {
			return;
		}
		List<Image> lista = getImagens();
		if (!lista.isEmpty()) {
			window.setIconImages(lista);
		}
	}
}
