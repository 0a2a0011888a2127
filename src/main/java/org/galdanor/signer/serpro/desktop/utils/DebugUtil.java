package org.galdanor.signer.serpro.desktop.utils;

import java.awt.Dimension;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Utiliza javax.swing.JOptionPane para mostrar mensagens de depuração. Possui um método showObjectValue(Object obj) para
 * facilitar a visualização do valor de um objeto durante a depuração.
 * Possui um método logToFile(String message) para escrever mensagens em um arquivo de log.
 *
 */
public class DebugUtil {

    private DebugUtil() {
        // Construtor privado para evitar instanciação
    }
    
    /**
     * Verifica se o modo de depuração está ativado com base na variável de ambiente DEBUG.
     *
     * @return true se o modo de depuração estiver ativado, false caso contrário
     */
    private static boolean debugEnabled() {
        // Enabled only when DEBUG parses as "true", ignoring case. Any other value, including "1"
        // or "yes", disables every method of this class.
        String debug = EnvUtil.get("DEBUG");
        return debug != null && !debug.isEmpty() && Boolean.parseBoolean(debug);
    }

    /**
     * Escreve uma mensagem de depuração em um arquivo de log. O arquivo de log é criado no diretório inicial do usuário
     * com o nome ".assinador-debug.log".
     *
     * @param obj O objeto cujo valor será escrito no arquivo de log
     */
    public static void logToFile(Object obj) {
        if (!debugEnabled()) {
            return;
        }

        String message;
        if (obj == null) {
            message = "null";
        } else {
            // A throwing toString must not break the caller, so its message is logged instead.
            try {
                message = obj.toString();
            } catch (Exception e) {
                message = "Error converting object to string: " + e.getMessage();
            }
        }

        logToFile(message);
    }

    /**
     * Escreve uma mensagem de depuração em um arquivo de log com um nome de variável personalizado. O arquivo de log é
     * criado no diretório inicial do usuário com o nome ".assinador-debug.log".
     *
     * @param obj The object whose value will be written to the log file
     * @param variableName The name of the variable/object being logged
     */
    public static void logToFile(Object obj, String variableName) {
        if (!debugEnabled()) {
            return;
        }

        String objectString;
        if (obj == null) {
            objectString = "null";
        } else {
            try {
                objectString = obj.toString();
            } catch (Exception e) {
                objectString = "Error converting object to string: " + e.getMessage();
            }
        }

        // A null or empty variable name falls back to the "Object: " prefix.
        String prefix = (variableName != null && !variableName.isEmpty()) ? variableName + ": " : "Object: ";
        logToFile(prefix + objectString);
    }

    /**
     * Mostra o valor de um objeto em uma janela de diálogo modal.
     *
     * @param obj O objeto cujo valor será exibido
     */
    public static void showObjectValue(Object obj) {
        if (!debugEnabled()) {
            return;
        }
        if (obj == null) {
            JOptionPane.showMessageDialog(null, "Object is null", "Debug Object Value", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        String valueString;
        try {
            valueString = obj.toString();
        } catch (Exception e) {
            valueString = "Error converting object to string: " + e.getMessage();
        }

        JTextArea textArea = new JTextArea(valueString);
        textArea.setEditable(false);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        JScrollPane scrollPane = new JScrollPane(textArea);
        scrollPane.setPreferredSize(new Dimension(400, 300));

        // The hidden dialog is never shown itself. It only serves as owner of the message pane and
        // is disposed once the blocking showMessageDialog call returns.
        JDialog dialog = new JDialog();
        dialog.setAlwaysOnTop(true);
        dialog.setModal(true);
        dialog.setTitle("Debug Object Value");

        JOptionPane.showMessageDialog(dialog, scrollPane, "Debug Object Value", JOptionPane.INFORMATION_MESSAGE);
        dialog.dispose();
    }

    /**
     * Mostra o valor de um objeto em uma janela de diálogo modal com um nome de variável personalizado.
     *
     * @param obj O objeto cujo valor será exibido
     * @param variableName O nome da variável/objeto que está sendo exibido
     */
    public static void showObjectValue(Object obj, String variableName) {
        if (!debugEnabled()) {
            return;
        }

        String dialogTitle = "Debug: " + (variableName != null && !variableName.isEmpty() ? variableName : "Object");

        if (obj == null) {
            JOptionPane.showMessageDialog(null,
                    "Value of " + (variableName != null && !variableName.isEmpty() ? variableName : "object") + ": null",
                    dialogTitle,
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        String valueString;
        try {
            valueString = obj.toString();
        } catch (Exception e) {
            valueString = "Error converting object to string: " + e.getMessage();
        }

        JTextArea textArea = new JTextArea(valueString);
        textArea.setEditable(false);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        JScrollPane scrollPane = new JScrollPane(textArea);
        scrollPane.setPreferredSize(new Dimension(400, 300));

        JDialog dialog = new JDialog();
        dialog.setAlwaysOnTop(true);
        dialog.setModal(true);
        dialog.setTitle(dialogTitle);

        JOptionPane.showMessageDialog(dialog, scrollPane, dialogTitle, JOptionPane.INFORMATION_MESSAGE);
        dialog.dispose();
    }

    /**
     * Each call opens the log file in append mode and closes it again, so entries survive crashes
     * and earlier runs are never truncated. Write failures go to stderr and are not rethrown.
     */
    public static void logToFile(String message) {
        if (!debugEnabled()) {
            return;
        }

        String homeDir = System.getProperty("user.home");
        File logFile = new File(homeDir, ".assinador-debug.log");

        // A new formatter is created on each call because SimpleDateFormat is not thread-safe. The
        // format yields lines like "yyyy-MM-dd HH:mm:ss.SSS - message".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        String timestamp = sdf.format(new Date());

        try (FileWriter fw = new FileWriter(logFile, true); BufferedWriter bw = new BufferedWriter(fw); PrintWriter out = new PrintWriter(bw)) {

            out.println(timestamp + " - " + message);

        } catch (IOException e) {
            System.err.println("Error writing to debug log file: " + e.getMessage());
        }
    }

    /**
     * Escreve uma mensagem de depuração em um arquivo de log com informações de exceção. O arquivo de log é criado no
     * diretório inicial do usuário com o nome ".assinador-debug.log".
     *
     * @param message The error message
     * @param throwable The exception that occurred
     */
    public static void logToFile(String message, Throwable throwable) {
        if (!debugEnabled()) {
            return;
        }

        String homeDir = System.getProperty("user.home");
        File logFile = new File(homeDir, ".assinador-debug.log");

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        String timestamp = sdf.format(new Date());

        try (FileWriter fw = new FileWriter(logFile, true); BufferedWriter bw = new BufferedWriter(fw); PrintWriter out = new PrintWriter(bw)) {

            out.println(timestamp + " - " + message);
            // With a null throwable only the message line is written.
            if (throwable != null) {
                throwable.printStackTrace(out);
            }

        } catch (IOException e) {
            System.err.println("Error writing to debug log file: " + e.getMessage());
        }
    }

}
