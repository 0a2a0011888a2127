package org.galdanor.signer.serpro.desktop.ui.commons;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.galdanor.signer.serpro.desktop.ui.util.IconUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Caixas de mensagem e de confirmação do Assinador. Funcionam como as do {@link JOptionPane}, com
 * estas diferenças:
 * <ul>
 * <li>a caixa fica sempre por cima das outras janelas (a tela de espera e as telas do Assinador
 * também ficam), com o ícone do Assinador e botões em português;</li>
 * <li>pode ser chamada de qualquer thread (os comandos da API web rodam fora da thread do Swing):
 * a caixa é montada na thread do Swing e a chamada espera a resposta;</li>
 * <li>um tipo de mensagem ou de opções fora dos valores do JOptionPane não é erro: a mensagem sai
 * como informação e a confirmação como Sim/Não;</li>
 * <li>um texto com marcação HTML (por exemplo {@code <br>}) sem {@code <html>} no início é
 * mostrado como HTML, com as quebras de linha mantidas;</li>
 * <li>sem tela (modo headless) nada é mostrado: a mensagem vai para o log e a confirmação volta
 * sem resposta (CLOSED_OPTION), como uma caixa fechada.</li>
 * </ul>
 */
public final class SignerDialog {

	private static final Logger logger = LoggerFactory.getLogger(SignerDialog.class);

	private static final String TITULO_PADRAO = "Assinador Serpro";

	private SignerDialog() {
	}

	/**
	 * Mostra uma mensagem informativa com o título padrão do Assinador.
	 *
	 * @param parentComponent janela sobre a qual a caixa é centralizada (pode ser nula)
	 * @param message         texto ou componente a mostrar
	 */
	public static void showMessageDialog(Component parentComponent, Object message) {
		showMessageDialog(parentComponent, message, TITULO_PADRAO, JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Mostra uma mensagem e espera o usuário fechá-la.
	 *
	 * @param parentComponent janela sobre a qual a caixa é centralizada (pode ser nula)
	 * @param message         texto ou componente a mostrar
	 * @param title           título da caixa
	 * @param messageType     tipo do JOptionPane (ERROR_MESSAGE, INFORMATION_MESSAGE,
	 *                        WARNING_MESSAGE, QUESTION_MESSAGE ou PLAIN_MESSAGE)
	 */
	public static void showMessageDialog(Component parentComponent, Object message, String title, int messageType) {
		int tipo = normalizeMessageType(messageType);
		if (GraphicsEnvironment.isHeadless()) {
			// Without a screen the level follows the type: errors log as error, warnings as warn,
			// and the other types as info.
			String texto = "[" + title + "] " + textOf(message);
			if (tipo == JOptionPane.ERROR_MESSAGE) {
				logger.error(texto);
			} else if (tipo == JOptionPane.WARNING_MESSAGE) {
				logger.warn(texto);
			} else {
				logger.info(texto);
			}
			return;
		}
		// There is one OK button, so the returned index is ignored.
		show(parentComponent, message, title, tipo, JOptionPane.DEFAULT_OPTION, new Object[] { "OK" });
	}

	/**
	 * Pergunta ao usuário e devolve a resposta como o {@link JOptionPane#showConfirmDialog}:
	 * YES_OPTION/OK_OPTION (0), NO_OPTION (1), CANCEL_OPTION (2) ou CLOSED_OPTION (-1) quando a
	 * caixa é fechada sem resposta.
	 *
	 * @param parentComponent janela sobre a qual a caixa é centralizada (pode ser nula)
	 * @param message         texto ou componente a mostrar
	 * @param title           título da caixa
	 * @param optionType      YES_NO_OPTION, YES_NO_CANCEL_OPTION ou OK_CANCEL_OPTION; outro valor
	 *                        vale como YES_NO_OPTION
	 * @return a opção escolhida
	 */
	public static int showConfirmDialog(Component parentComponent, Object message, String title, int optionType) {
		int opcoes = normalizeOptionType(optionType);
		if (GraphicsEnvironment.isHeadless()) {
			logger.warn("Sem tela para perguntar \"{}\": a pergunta fica sem resposta", textOf(message));
			return JOptionPane.CLOSED_OPTION;
		}
		Object[] botoes;
		switch (opcoes) {
		case JOptionPane.YES_NO_CANCEL_OPTION:
			botoes = new Object[] { "Sim", "Não", "Cancelar" };
			break;
		case JOptionPane.OK_CANCEL_OPTION:
			botoes = new Object[] { "OK", "Cancelar" };
			break;
		default:
			botoes = new Object[] { "Sim", "Não" };
			break;
		}
		int escolha = show(parentComponent, message, title, JOptionPane.QUESTION_MESSAGE, opcoes, botoes);
		if (escolha == JOptionPane.CLOSED_OPTION) {
			return JOptionPane.CLOSED_OPTION;
		}
		// Em OK/Cancelar o segundo botão é o CANCEL_OPTION (2), não o índice 1.
		if (opcoes == JOptionPane.OK_CANCEL_OPTION && escolha == 1) {
			return JOptionPane.CANCEL_OPTION;
		}
		return escolha;
	}

	/**
	 * Monta e mostra a caixa na thread do Swing.
	 *
	 * @return o índice do botão escolhido, ou CLOSED_OPTION
	 */
	private static int show(final Component parentComponent, final Object message, final String title,
			final int messageType, final int optionType, final Object[] botoes) {
		// Stays -1 (CLOSED_OPTION) when the box is closed without a button, the wait is
		// interrupted, or the value matches no button.
		final AtomicInteger resultado = new AtomicInteger(JOptionPane.CLOSED_OPTION);
		Runnable tarefa = new Runnable() {
			@Override
			public void run() {
				JOptionPane pane = new JOptionPane(prepareMessage(message), messageType, optionType, null, botoes,
						botoes[0]);
				JDialog dialog = pane.createDialog(parentComponent, title != null ? title : TITULO_PADRAO);
				IconUtil.setIcon(dialog);
				dialog.setAlwaysOnTop(true);
				dialog.setVisible(true);
				// The dialog is modal, so this runs only after it closes; dispose releases its
				// window.
				dialog.dispose();
				Object valor = pane.getValue();
				// JOptionPane returns the chosen label, not its index. Matching the label by
				// equals turns it into the index, for example "Não" gives 1.
				for (int i = 0; i < botoes.length; i++) {
					if (botoes[i].equals(valor)) {
						resultado.set(i);
						break;
					}
				}
			}
		};
		// invokeAndWait throws an Error when called on the Swing thread, so the task runs directly
		// there.
		if (SwingUtilities.isEventDispatchThread()) {
			tarefa.run();
		} else {
			try {
				SwingUtilities.invokeAndWait(tarefa);
			} catch (InterruptedException e) {
				// The interrupt flag is restored for the caller, and the answer stays
				// CLOSED_OPTION.
				Thread.currentThread().interrupt();
				logger.warn("Espera pela caixa de mensagem interrompida");
			} catch (InvocationTargetException e) {
				// Unwrapped so the caller sees the exception thrown while building the box. A
				// checked cause is wrapped in IllegalStateException.
				Throwable causa = e.getCause() != null ? e.getCause() : e;
				if (causa instanceof RuntimeException) {
					throw (RuntimeException) causa;
				}
				throw new IllegalStateException(causa.getMessage(), causa);
			}
		}
		return resultado.get();
	}

	private static int normalizeMessageType(int messageType) {
		switch (messageType) {
		case JOptionPane.ERROR_MESSAGE:
		case JOptionPane.INFORMATION_MESSAGE:
		case JOptionPane.WARNING_MESSAGE:
		case JOptionPane.QUESTION_MESSAGE:
		case JOptionPane.PLAIN_MESSAGE:
			return messageType;
		default:
			// An unknown type shows as information instead of failing.
			return JOptionPane.INFORMATION_MESSAGE;
		}
	}

	private static int normalizeOptionType(int optionType) {
		switch (optionType) {
		case JOptionPane.YES_NO_OPTION:
		case JOptionPane.YES_NO_CANCEL_OPTION:
		case JOptionPane.OK_CANCEL_OPTION:
			return optionType;
		default:
			return JOptionPane.YES_NO_OPTION;
		}
	}

	/**
	 * Um texto com marcação HTML que não começa com {@code <html>} é envolvido nela, trocando as
	 * quebras de linha por {@code <br>}; os demais textos e componentes seguem como vieram.
	 */
	static Object prepareMessage(Object message) {
		if (!(message instanceof String)) {
			return message;
		}
		String texto = (String) message;
		// Trimmed and lower-cased only for detection; the original text is what gets returned.
		String minusculo = texto.trim().toLowerCase();
		if (minusculo.startsWith("<html")) {
			return texto;
		}
		// For example "Erro\nTente <b>de novo</b>" becomes "<html>Erro<br>Tente <b>de
		// novo</b></html>". A text without these tags keeps its raw newlines.
		if (minusculo.contains("<br") || minusculo.contains("<b>") || minusculo.contains("<p")) {
			return "<html>" + texto.replace("\n", "<br>") + "</html>";
		}
		return texto;
	}

	/**
	 * Texto da mensagem para o log: o texto de um rótulo, sem marcação HTML.
	 */
	private static String textOf(Object message) {
		Object valor = message;
		// Other components are logged through String.valueOf, which gives "null" for a null
		// message.
		if (message instanceof javax.swing.JLabel) {
			valor = ((javax.swing.JLabel) message).getText();
		}
		String texto = String.valueOf(valor);
		// For example "<html>A<br/>B</html>" gives "A B". Line breaks become spaces, tags are
		// dropped, and runs of spaces collapse.
		return texto.replaceAll("(?i)<br\\s*/?>", " ").replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim();
	}
}
