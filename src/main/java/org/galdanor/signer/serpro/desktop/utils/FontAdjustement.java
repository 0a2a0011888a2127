package org.galdanor.signer.serpro.desktop.utils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Window;

/**
 * Ajuste de acessibilidade: aumenta ou diminui a fonte de todos os componentes das janelas.
 */
public final class FontAdjustement {

	private FontAdjustement() {
	}

	/**
	 * @param points quantos pontos somar ao tamanho de cada fonte (negativo diminui)
	 * @param windows as janelas a ajustar
	 */
	public static void adjustFontSize(int points, Window[] windows) {
		for (Window window : windows) {
			adjust(window, points);
			// The layout is recomputed because the preferred sizes change with the fonts.
			window.revalidate();
			window.repaint();
		}
	}

	private static void adjust(Component component, int points) {
		Font font = component.getFont();
		if (font != null) {
			// The size is floored at 1: size 10 with points -12 gives 1, not -2. Fractional sizes
			// are cut to integers by getSize first.
			component.setFont(font.deriveFont((float) Math.max(1, font.getSize() + points)));
		}
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				adjust(child, points);
			}
		}
	}
}
