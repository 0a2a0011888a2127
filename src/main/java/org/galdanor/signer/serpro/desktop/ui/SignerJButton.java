package org.galdanor.signer.serpro.desktop.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.SwingConstants;

/**
 * Botão com o visual das telas do Assinador: fundo branco, texto azul em negrito, borda azul
 * arredondada e cursor de mão. O ícone, quando houver, fica à esquerda do texto.
 */
public class SignerJButton extends JButton {

	private static final long serialVersionUID = 1L;

	/**
	 * Used for both the text and the enabled border.
	 */
	private static final Color AZUL = new Color(0, 90, 170);

	/**
	 * @param text texto do botão
	 */
	public SignerJButton(String text) {
		super(text);
		setFont(new Font("Arial", Font.BOLD, 12));
		setForeground(AZUL);
		setBackground(Color.WHITE);
		setContentAreaFilled(true);
		setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(AZUL, 1, true),
				BorderFactory.createEmptyBorder(4, 8, 4, 8)));
		setHorizontalTextPosition(SwingConstants.RIGHT);
		setIconTextGap(6);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}

	/**
	 * Desabilitado, o botão fica cinza e perde o cursor de mão, para não parecer clicável.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// The border is rebuilt here because the constructor's border is fixed blue. Grey marks
		// the disabled state, and the 4/8 padding must match the constructor's or the button
		// changes size.
		setCursor(Cursor.getPredefinedCursor(enabled ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
		setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(enabled ? AZUL : Color.GRAY, 1, true),
				BorderFactory.createEmptyBorder(4, 8, 4, 8)));
	}
}
