/*
 * Builds the main tools window of a desktop signing application: a fixed 700x500 frame with a logo
 * header, a 3x4 grid of signing and validation buttons on the left, a column of utility buttons on
 * the right, and a system tray icon. Each button starts as a BotaoDescricao entry (label, icon
 * resource, action) in one of two arrays, and the panel builders turn every entry into a styled
 * JButton whose click runs the entry's Runnable. Most actions first drop always-on-top, then open
 * another window or call the shared UiFunctions instance, and report failures through the logger
 * and an error dialog. Closing the window and the Sair button both go through confirmAndExit,
 * which either ends the JVM or iconifies the frame. getInstance keeps one lazily built frame and
 * refreshes its menu icon on later calls.
 */
package org.galdanor.signer.serpro.desktop.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.SystemTray;
import java.awt.event.ActionEvent;
import java.io.FileInputStream;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.galdanor.signer.serpro.desktop.About;
import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;
import org.galdanor.signer.serpro.desktop.UiFunctions;
import org.galdanor.signer.serpro.desktop.ViewLog;
import org.galdanor.signer.serpro.desktop.command.signer.SignRequest;
import org.galdanor.signer.serpro.desktop.ui.commons.Commons;
import org.galdanor.signer.serpro.desktop.ui.configuration.SignerConfigurations;
import org.galdanor.signer.serpro.desktop.ui.crypto.SelectAction;
import org.galdanor.signer.serpro.desktop.ui.util.IconUtil;
import org.galdanor.signer.serpro.desktop.utils.MessagesBundle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The frame's layout is fixed at construction time: the two button arrays are instance fields, so
 * they are initialised before the constructor body runs and calls criarPainelEsquerdo and
 * criarPainelDireito, which read them.
 */
public class NewToolsInterface extends JFrame {

    private static final long serialVersionUID = 6358331822262773727L;
    private static boolean oldInterface = false;
    private static final Logger logger = LoggerFactory.getLogger(NewToolsInterface.class);

    /**
     * Set from the constructor argument; getInstance always passes true.
     */
    private boolean calledByApp = false;

    /**
     * Shared frame returned by getInstance; it stays null until the first call builds it.
     */
    private static NewToolsInterface instanceToolsInterface = null;

    /**
     * One UiFunctions instance shared by every button action, so the signing, validation and
     * error-dialog calls all go through the same object.
     */
    private UiFunctions functions = new UiFunctions();
    /**
     * Label whose icon verifyIcon replaces from the current theme, or from the bundled default
     * image.
     */
    private JLabel lblMenuOpcoes = new JLabel();

    private static final MessagesBundle assinadorMessagesBundle = new MessagesBundle();

    /**
     * Lazy singleton accessor. The first call builds the frame with calledByApp set to true and
     * does not run verifyIcon; each later call returns the same frame after reloading the menu
     * icon, so theme changes made since the last call are picked up.
     */
    static public NewToolsInterface getInstance() {

        // Nothing here shows the frame; callers must call setVisible themselves.
        if (instanceToolsInterface == null) {
            instanceToolsInterface = new NewToolsInterface(true);

        } else {
            // Only reached on calls after the first, so the icon reflects the theme that is
            // current at this call.
            instanceToolsInterface.verifyIcon();
        }
        return instanceToolsInterface;
    }

    /**
     * Chooses the menu icon from the configured theme. The theme map is looked up with the key
     * "<theme>.tools.image", whose value is read as a file path; with no default theme, or no such
     * key, the bundled logoMenuOpcoes.png resource is used instead.
     */
    private void verifyIcon() {

        String themeOpt = SerproSignerConfigurations.getInstance().getDefaultTheme();

        // An empty theme name skips the map lookup entirely and goes straight to the bundled
        // image.
        if (!themeOpt.isEmpty()) {
            try {
                // For example, a default theme named "dark" looks for the key "dark.tools.image"
                // in the theme map.
                if (SerproSignerConfigurations.getInstance().getTheme().containsKey(themeOpt + ".tools.image")) {
                    FileInputStream fisMenuOpcoes = new FileInputStream(SerproSignerConfigurations.getInstance().getTheme().get(themeOpt + ".tools.image"));
                    lblMenuOpcoes.setIcon(new ImageIcon(ImageIO.read(fisMenuOpcoes)));
                } else {
                    // Same bundled image as the no-theme branch, used when the theme defines no
                    // tools image.
                    lblMenuOpcoes.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/newImages/logoMenuOpcoes.png")));
                }
            } catch (Exception e) {
                // Any failure reading the themed file or decoding it is logged and printed, and
                // the label keeps whatever icon it already had.
                logger.error("Erro carregando imagem de tema no NewToolsInterface");
                e.printStackTrace();
            }
        } else {
            lblMenuOpcoes.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/newImages/logoMenuOpcoes.png")));
        }
    }

// ========= CONSTANTES DE COR E LAYOUT =========
    static final Color COR_FUNDO = new Color(246, 245, 244);

    // ==== NOVA ESTRUTURA PARA BOTÕES COM TEXTO E ÍCONE ====
    static class BotaoDescricao {

        /**
         * Button label; a "\n" in it becomes an HTML line break when the button is built, and an
         * empty or blank label marks a grid cell that holds no visible button.
         */
        String texto;
        String iconePath;
        Runnable acao;

        /**
         * Plain holder for one button: label, classpath icon path (may be null, in which case the
         * button shows no icon) and the action run on click (may be null, in which case no
         * listener is added).
         */
        BotaoDescricao(String texto, String iconePath, Runnable acao) {
            this.texto = texto;
            this.iconePath = iconePath;
            this.acao = acao;
        }
    }

    
    /**
     * Puts an icon in the system tray whose action reopens the application. It returns quietly
     * when the platform has no tray or the icon resource is missing, and any exception from
     * building or adding the icon is logged as a warning rather than stopping the constructor.
     */
    private void registrarTrayIcon() {

        // Without tray support no icon is created and the frame can only be restored from the
        // window manager.
        if (!SystemTray.isSupported()) {
            return;
        }

        try {
            java.net.URL iconUrl
                    = NewToolsInterface.class.getResource(
                            "/images/icon-signer-blue-32x32.png"
                    );

            // A missing classpath resource yields a null URL; returning here avoids building an
            // ImageIcon from null.
            if (iconUrl == null) {
                return;
            }

            java.awt.Image img = new ImageIcon(iconUrl).getImage();

            java.awt.TrayIcon trayIcon
                    = new java.awt.TrayIcon(img, "Assinador Serpro");

            trayIcon.setImageAutoSize(true);

            final NewToolsInterface self = this;

            // TrayIcon action events arrive on the AWT event thread in response to a
            // platform-defined gesture on the icon; the handler hands the work to invokeLater so
            // the Swing calls run on the event dispatch thread.
            trayIcon.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Searches every open window first, so a visible AuthorizationDialog takes
                    // priority over the main frame.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            // 1. Verifica se já existe janela de autorização aberta
                            for (java.awt.Window w : java.awt.Window.getWindows()) {
                                // Only a dialog that is both of this type and currently showing
                                // counts; hidden or disposed ones fall through to restoring the
                                // frame.
                                if (w instanceof org.galdanor.signer.serpro.desktop.authorization.AuthorizationDialog
                                        && w.isShowing()) {

                                    // prioriza janela já aberta
                                    w.toFront();
                                    w.requestFocus();
                                    return;
                                }
                            }

                            // 2. Se não houver autorização aberta, restaura o app
                            self.setState(NewToolsInterface.NORMAL);
                            // setState(NORMAL) undoes an earlier iconify, and setVisible(true)
                            // covers the case where the frame was hidden rather than minimised.
                            self.setVisible(true);
                            self.toFront();
                        }
                    });
                }
            });

            // add throws AWTException when the tray cannot accept the icon; the catch below turns
            // that into a warning.
            SystemTray.getSystemTray().add(trayIcon);

            logger.info("[TRAY] TrayIcon registrado com sucesso");

        } catch (Exception e) {
            // The exception is passed as the last argument, so SLF4J logs its stack trace in
            // addition to the message placeholder.
            logger.warn(
                    "Não foi possível registrar TrayIcon: {}",
                    e.getMessage(),
                    e
            );
        }
    }
    
    
    /**
     * Asks whether to quit or just minimise. Choosing the first option calls System.exit(0); any
     * other result, including closing the dialog with no choice (which returns a negative value),
     * iconifies the parent when it is a JFrame and does nothing otherwise.
     */
    public static void confirmAndExit(Component parent) {

        Object[] options = {"Sair", "Apenas minimizar"};

        // The last argument makes "Apenas minimizar" the initially selected button, so pressing
        // Enter straight away minimises rather than quits.
        int choice = JOptionPane.showOptionDialog(
                parent,
                "<html>Tem certeza que deseja sair?<br><br>"
                + "Caso saia as integrações que usam o Assinador Serpro "
                + "não funcionarão.</html>",
                "Confirmar Saída",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null,
                options,
                options[1] // "Apenas minimizar" como padrão
        );

        // Option indices follow the options array: 0 is "Sair", 1 is "Apenas minimizar".
        if (choice == 0) {
            System.exit(0);
        } else {
            // A null parent, or any component that is not a JFrame, leaves the window untouched.
            if (parent instanceof javax.swing.JFrame) {
                ((javax.swing.JFrame) parent).setState(javax.swing.JFrame.ICONIFIED);
            }
        }
    }

    /**
     * Iconifies this frame without the confirmation dialog.
     */
    private void minimize() {
        setState(JFrame.ICONIFIED);
    }

    // ==== BOTÕES DO PAINEL DIREITO (COM DESCRIÇÕES E ÍCONES) ====
    private final BotaoDescricao[] botoesPainelDireito = {
        new BotaoDescricao("Logs", "/images/tools/btnLog.png", new Runnable() {
            public void run() {
                // Each action turns always-on-top off before opening its window, so the new window
                // can come in front of this frame.
                NewToolsInterface.this.setAlwaysOnTop(false);
                ViewLog viewLog = new ViewLog();
                viewLog.setOldInterface(false);
                viewLog.setVisible(true);
            }
        }), // Logs
        new BotaoDescricao("Configurações", "/images/tools/btnConfig.png", new Runnable() {
            public void run() {
                // Lógica de configurações
                try {
                    NewToolsInterface.this.setAlwaysOnTop(false);
                    // The configuration window is given this frame as its owner; any Throwable
                    // from opening it is logged and shown in an error dialog instead of reaching
                    // the button listener.
                    SignerConfigurations.getInstance(NewToolsInterface.this, false).setVisible(true);
                } catch (Throwable error) {
                    logger.error("Erro na opção Configurações: " + error.getMessage(), error);
                    error.printStackTrace();
                    NewToolsInterface.this.functions.errorMessage("Erro", error.getMessage());
                }
            }
        }),
        new BotaoDescricao("Tutorial", "/images/tools/btnTutorial.png", new Runnable() {
            public void run() {
                // Informs the user first, then opens the tutorial page in the default browser
                // through NetUtil.
                org.galdanor.signer.serpro.desktop.ui.commons.SignerDialog.showMessageDialog(
                        null, "Sera aberta uma página no seu navegador padrão!",
                        "Informação", JOptionPane.INFORMATION_MESSAGE
                );
                org.galdanor.signer.serpro.desktop.utils.NetUtil.openLink("https://tutorial.signer.example/html/");

            }
        }), // Tutorial
        new BotaoDescricao("Arquivos\nSeguros", "/images/tools/btnArqSeguro.png", new Runnable() {
            // Opens the secure-files chooser; errors, including Errors rather than Exceptions, are
            // caught here and shown in a dialog.
            public void run() {
                try {
                    NewToolsInterface.this.setAlwaysOnTop(false);
                    SelectAction.getInstance(false).setVisible(true);
                } catch (java.lang.Throwable error) {
                    logger.error("Erro na opção Arquivos Seguros: " + error.getMessage(), error);
                    error.printStackTrace();
                    NewToolsInterface.this.functions.errorMessage("Erro", error.getMessage());
                }

            }
        }), // Arquivos Seguros
        new BotaoDescricao("Sobre", "/images/tools/btnSobre.png", new Runnable() {
            // Opens the About window; unlike most actions, nothing here catches exceptions, so
            // they propagate to the button's action listener.
            public void run() {
                NewToolsInterface.this.setAlwaysOnTop(false);
                About.getInstance(false).setVisible(true);
            }
        }) // Sobre
    };

    // ==== BOTÕES DO PAINEL ESQUERDO (COM DESCRIÇÕES E ÍCONES) ====
    private final BotaoDescricao[] botoesPainelEsquerdo = {
        new BotaoDescricao("Assinar\nPDF", "/images/tools/btnSignPDF.png", new Runnable() {
            // The left-panel array must hold exactly twelve entries, because criarPainelEsquerdo
            // reads indices 0 to 11 to fill its 3x4 grid row by row.
            public void run() {

                try {
                    // Like the other actions, drops always-on-top first so the PDF signing window
                    // can appear above this frame.
                    NewToolsInterface.this.setAlwaysOnTop(false);
                    // This action catches Exception only, so an Error thrown by pdfSigner is not
                    // turned into a dialog here.
                    NewToolsInterface.this.functions.pdfSigner(NewToolsInterface.this);
                } catch (Exception error) {
                    logger.error("Erro na opção Assinar PDF: " + error.getMessage(), error);
                    error.printStackTrace();
                    NewToolsInterface.this.functions.errorMessage("Erro", error.getMessage());
                }
            }
        }), // Assinar PDF
        new BotaoDescricao("Assinar\nXML", "/images/tools/btnXml.png", new Runnable() {
            public void run() {

                try {
                    NewToolsInterface.this.setAlwaysOnTop(false);
                    NewToolsInterface.this.functions.signXML();
                } catch (Throwable error) {
                    logger.error("Erro ao tentar assinar um documento XML", error);
                    error.printStackTrace();
                    // A null or empty message would give an empty error dialog, so a generic
                    // "restart the application" message is shown instead.
                    if (error.getMessage() == null || error.getMessage().equals("")) {
                        NewToolsInterface.this.functions.errorMessage("Erro", "Um erro inesperado ocorreu, reinicie o aplicativo.");
                    } else {
                        NewToolsInterface.this.functions.errorMessage("Erro", error.getMessage());
                    }
                }
            }
        }), // Assinar XML
        new BotaoDescricao("Assinar\nArquivo", "/images/tools/btnSign.png", new Runnable() {
            public void run() {

                try {
                    NewToolsInterface.this.setAlwaysOnTop(false);
                    NewToolsInterface.this.functions.sign();

                } catch (Throwable error) {
                    logger.error("Erro ao tentar assinar um arquivo", error);
                    error.printStackTrace();

                    // Same fallback as the XML action: null or empty messages are replaced with
                    // the generic restart message.
                    if (error.getMessage() == null || error.getMessage().equals("")) {
                        NewToolsInterface.this.functions.errorMessage("Erro", "Um erro inesperado ocorreu, reinicie o aplicativo.");
                    } else {
                        NewToolsInterface.this.functions.errorMessage("Erro", error.getMessage());
                    }
                }
            }
        }), // Assinar Arquivo
        new BotaoDescricao("Assinar\nem Lote", "/images/tools/btnBatchSign.png", new Runnable() {
            public void run() {

                try {
                    NewToolsInterface.this.setAlwaysOnTop(false);
                    // Constructing BatchSignature is the whole action; no reference is kept, so
                    // the batch window manages itself.
                    new BatchSignature("RB");
                } catch (Throwable error) {
                    logger.error("Erro na opção Assinar em Lote: " + error.getMessage(), error);
                    error.printStackTrace();
                    NewToolsInterface.this.functions.errorMessage("Erro", error.getMessage());
                }

            }
        }), // Assinar em Lote
        new BotaoDescricao("Assinatura\nAtachada", "/images/tools/btnAtachedSign.png", new Runnable() {
            public void run() {

                try {
                    NewToolsInterface.this.setAlwaysOnTop(false);
                    // Calls the sign overload that takes a string argument, passing "true", as
                    // opposed to the no-argument sign used by the plain file-signing button.
                    NewToolsInterface.this.functions.sign("true");
                } catch (Throwable error) {
                    logger.error("Erro ao tentar assinar com assinatura atachada", error);
                    error.printStackTrace();
                    if (error.getMessage() == null || error.getMessage().equals("")) {
                        NewToolsInterface.this.functions.errorMessage("Erro", "Um erro inesperado ocorreu, reinicie o aplicativo.");
                    } else {
                        NewToolsInterface.this.functions.errorMessage("Erro", error.getMessage());
                    }
                }
            }
        }), // Assinatura Atachada
        new BotaoDescricao("Co-Assinar", "/images/tools/btnCoSign.png", new Runnable() {
            public void run() {

                try {
                    NewToolsInterface.this.setAlwaysOnTop(false);
                    // Each click passes a freshly created SignRequest to the co-signing routine.
                    Commons.coSigner(new SignRequest());
                } catch (Throwable error) {
                    logger.error("Erro ao tentar co-assinar um documento", error);
                    error.printStackTrace();
                    // Only a null message triggers the generic text here; an empty message is
                    // shown as is.
                    if (error.getMessage() == null) {
                        NewToolsInterface.this.functions.errorMessage("Erro", "Um erro inesperado ocorreu, reinicie o aplicativo.");
                    } else {
                        NewToolsInterface.this.functions.errorMessage("Erro", error.getMessage());
                    }

                }
            }
        }), // Co-Assinar
        new BotaoDescricao("Utilizar\nCarimbo\ndo Tempo", "/images/tools/btnTimestamp.png", new Runnable() {
            public void run() {

                try {
                    NewToolsInterface.this.setAlwaysOnTop(false);
                    // Catches Exception only, so Errors from opening the timestamp options
                    // propagate to the listener.
                    TimestampOptions.getInstance(false).setVisible(true);
                } catch (Exception error) {
                    logger.error("Erro na opção Utilizar Carimbo do Tempo: " + error.getMessage(), error);
                    error.printStackTrace();
                    NewToolsInterface.this.functions.errorMessage("Erro", error.getMessage());
                }
            }
        }), // Utilizar Carimbo do Tempo
        new BotaoDescricao("Assinatura\nde Longa\nDuração", "/images/tools/btnAssinarLongaDuracao.png", new Runnable() {
            public void run() {
                // Lógica de assinatura de longa duração

                try {
                    NewToolsInterface.this.setAlwaysOnTop(false);
                    // Opens the validation-type options window; any Throwable is logged and shown.
                    ValidationTypeOptions.getInstance(false).setVisible(true);
                } catch (java.lang.Throwable error) {
                    logger.error("Erro na opção Longa Duração: " + error.getMessage(), error);
                    error.printStackTrace();
                    NewToolsInterface.this.functions.errorMessage("Erro", error.getMessage());
                }

            }
        }), // Assinatura de Longa Duração
        new BotaoDescricao("Validar\nAssinatura", "/images/tools/btnValidate.png", new Runnable() {
            public void run() {

                try {
                    NewToolsInterface.this.setAlwaysOnTop(false);
                    // Same null-or-empty message fallback as the signing actions.
                    NewToolsInterface.this.functions.validate();
                } catch (Throwable error) {
                    logger.error("Erro ao tentar validar assinatura", error);
                    error.printStackTrace();

                    if (error.getMessage() == null || error.getMessage().equals("")) {
                        NewToolsInterface.this.functions.errorMessage("Erro", "Um erro inesperado ocorreu, reinicie o aplicativo.");
                    } else {
                        NewToolsInterface.this.functions.errorMessage("Erro", error.getMessage());
                    }
                }
            }
        }), // Validar Assinatura
        new BotaoDescricao("Validar\nCarimbo\ndo Tempo", "/images/tools/btnTimestamp.png", new Runnable() {
            public void run() {

                try {
                    NewToolsInterface.this.setAlwaysOnTop(false);
                    // Any Throwable from timestamp validation is logged and its message shown,
                    // even when that message is null.
                    NewToolsInterface.this.functions.validateTimeStamp();
                } catch (java.lang.Throwable error) {
                    logger.error("Erro na opção Validar Carimbo do Tempo: " + error.getMessage(), error);
                    error.printStackTrace();
                    NewToolsInterface.this.functions.errorMessage("Erro", error.getMessage());
                }
            }
        }), // Validar Carimbo de Tempo
        new BotaoDescricao("", null, new Runnable() {
            // Placeholder for the eleventh grid cell; its blank label makes criarPainelEsquerdo
            // add a hidden, disabled button so "Sair" lands in the last cell.
            public void run() { /* vazio */ }
        }), // espaço vazio na grade
        new BotaoDescricao("Sair", "/images/tools/btnExit.png", new Runnable() {
            public void run() {
                // Goes through the same confirmation as closing the window, so this button may
                // only minimise the frame.
                confirmAndExit(NewToolsInterface.this);
            }
        }) // Sair
    };

    // ==== DIMENSÕES ====
    static final int JANELA_LARGURA = 700;
    /**
     * Used with JANELA_LARGURA in setSize; the frame is not resizable, so the grids must fit
     * within this area.
     */
    static final int JANELA_ALTURA = 500;

    // Definir o tamanho do botão
    static final Dimension TAMANHO_BOTAO_DIREITA = new Dimension(120, 90);

    /**
     * Builds the whole window in one pass: window identity and close handling, tray icon,
     * title-bar adjustment, fixed size, then the panel tree. The panel builders read the button
     * arrays, which are already initialised because field initialisers run before this body.
     */
    public NewToolsInterface(boolean calledByApp) {
        super("Assinador Serpro");

        // Sets the system property the X11 toolkit reads for the window class name, giving the
        // frame a fixed class on X11 desktops.
        System.setProperty("sun.awt.X11.XFrame.awt_wm_class", "Assinador Serpro");
        
        IconUtil.setIcon(this);
        this.calledByApp = calledByApp;

        // Disabling the default close action lets the listener below route every close request
        // through confirmAndExit, so the window can be minimised instead of closed.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent e) {
                confirmAndExit(NewToolsInterface.this);
            }
        });

// Registered during construction, so getInstance produces at most one tray icon through this path;
// every new NewToolsInterface would add another.
registrarTrayIcon();

        // Remove o botão fechar da barra personalizada (mantém minimizar e maximizar)
        try {
            javax.swing.JRootPane rootPane = this.getRootPane();
            // Client property read by the look and feel, if it supports it; other look and feels
            // ignore it.
            rootPane.putClientProperty("Window.style", "small");

            // Encontra e remove o botão fechar
            java.awt.Component[] comps = rootPane.getComponents();
            // Looks only at the root pane's first child and only when it is a JComponent; any
            // other layout leaves the title bar untouched.
            if (comps.length > 0 && comps[0] instanceof JComponent) {
                JComponent titlePane = (JComponent) comps[0];
                Component[] titleComps = titlePane.getComponents();

                for (Component comp : titleComps) {
                    if (comp instanceof JButton) {
                        JButton btn = (JButton) comp;
                        // A button is removed only when its Action's "Name" value is "Close";
                        // buttons with no Action are skipped by the null check.
                        if (btn.getAction() != null && btn.getAction().getValue("Name").equals("Close")) {
                            btn.getParent().remove(btn);
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Error removing close button", e);
        }

        // Fixed size, centred on screen, no resizing; the button sizes and grid layout assume this
        // frame size.
        setSize(JANELA_LARGURA, JANELA_ALTURA);
        setResizable(false);
        setLocationRelativeTo(null);
        getContentPane().setBackground(COR_FUNDO);
        setCursor(Cursor.getDefaultCursor());

        // Layout principal da janela
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBackground(COR_FUNDO);

        // This 14-pixel value sets both the empty border around the content and the width of the
        // gap between the two button panels.
        int borda = 14;
        JPanel centralPanel = new JPanel(new BorderLayout());
        // Empty border only adds padding; the COR_FUNDO background shows through it.
        centralPanel.setBorder(BorderFactory.createEmptyBorder(borda, borda, borda, borda));
        centralPanel.setBackground(COR_FUNDO);

        // Painel superior com logo (apenas uma vez)
        JPanel logoPanel = criarPainelLogo();
        centralPanel.add(logoPanel, BorderLayout.NORTH);

        // Painéis laterais
        JPanel rightPanel = criarPainelDireito();
        JPanel leftPanel = criarPainelEsquerdo();
        // The separator receives the same borda value, so the gap between the left and right
        // panels equals the outer margin.
        JPanel separatorPanel = criarPainelSeparador(borda);

        // Painel central agrupando esquerda + direita
        JPanel innerCenterPanel = new JPanel();
        // X_AXIS box layout places the three panels side by side in insertion order: left grid,
        // separator, right column.
        innerCenterPanel.setLayout(new BoxLayout(innerCenterPanel, BoxLayout.X_AXIS));
        innerCenterPanel.setBackground(COR_FUNDO);
        innerCenterPanel.add(leftPanel);
        innerCenterPanel.add(separatorPanel);
        // Left panel first, right panel last; changing the add order swaps their positions.
        innerCenterPanel.add(rightPanel);

        centralPanel.add(innerCenterPanel, BorderLayout.CENTER);
        mainPanel.add(centralPanel, BorderLayout.CENTER);
        setContentPane(mainPanel);
    }

    /**
     * Builds the header: the horizontal logo shrunk to about 1/3.5 of its size and, when a custom
     * WebSocket port is configured, a bold blue label showing that port next to it.
     */
    private JPanel criarPainelLogo() {
        JPanel logoPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        logoPanel.setBackground(COR_FUNDO);

        ImageIcon logoIcon = new ImageIcon(NewToolsInterface.class.getResource("/images/logo-signer-hor.png"));
        JLabel logoLabel;

        // ImageIcon reports -1 (or 0) for an image it could not load, which sends the code to the
        // text fallback below.
        int width = logoIcon.getIconWidth();
        int height = logoIcon.getIconHeight();

        if (width > 0 && height > 0) {
            // Integer division result truncates; for example a 700x140 logo becomes 200x40.
            int newWidth = (int) (width / 3.5);
            int newHeight = (int) (height / 3.5);

            Image scaledImg = logoIcon.getImage().getScaledInstance(newWidth, newHeight, java.awt.Image.SCALE_SMOOTH);
            logoLabel = new JLabel(new ImageIcon(scaledImg));
        } else {
            logoLabel = new JLabel("Logo");
        }

        logoLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 7, 10));
        logoPanel.add(logoLabel);

        org.galdanor.signer.serpro.desktop.config.PortConfiguration portConfig = org.galdanor.signer.serpro.desktop.config.PortConfiguration.getInstance();
        // The port label is added only for a custom port, so the header normally shows the logo
        // alone.
        if (portConfig.isCustomPort()) {

            String portText = "Porta WebSocket: " + portConfig.getWssNewPort();
            JLabel portLabel = new JLabel(portText);

            portLabel.setFont(new Font("Arial", Font.BOLD, 12));
            portLabel.setForeground(new Color(0, 102, 204));
            portLabel.setBorder(BorderFactory.createEmptyBorder(0, 15, 7, 0));
            logoPanel.add(portLabel);
        }
        return logoPanel;
    }

    private JPanel criarPainelEsquerdo() {
        // 3 rows by 4 columns gives twelve equal cells with 4-pixel gaps; GridLayout fills them
        // left to right, top to bottom.
        JPanel leftPanel = new JPanel(new GridLayout(3, 4, 4, 4));
        leftPanel.setBackground(COR_FUNDO);
        leftPanel.setAlignmentY(JComponent.TOP_ALIGNMENT);

        final java.util.List<JButton> btnList = new java.util.ArrayList<JButton>();
        // Walks all twelve entries of botoesPainelEsquerdo; a shorter array would throw
        // ArrayIndexOutOfBoundsException here.
        for (int i = 1; i <= 12; i++) {
            BotaoDescricao btnDesc = botoesPainelEsquerdo[i - 1];
            // Blank entries still occupy a grid cell, so the button is added hidden instead of
            // skipped; skipping would shift the following buttons one cell back.
            if (btnDesc.texto == null || btnDesc.texto.trim().isEmpty()) {
                // Adiciona botao invisivel
                JButton btn = new JButton();
                // Disabled as well as hidden so the focus policy below, which checks isEnabled,
                // never lands on it.
                btn.setVisible(false);
                btn.setEnabled(false);
                btn.setPreferredSize(TAMANHO_BOTAO_DIREITA);
                btn.setMinimumSize(TAMANHO_BOTAO_DIREITA);
                btn.setMaximumSize(TAMANHO_BOTAO_DIREITA);
                btnList.add(btn);
                leftPanel.add(btn);
                continue;
            }
            JButton btn = criarBotaoPainelEsquerdo(btnDesc);
            btnList.add(btn);
            leftPanel.add(btn);
        }

        // Custom focus order that cycles through the twelve cells in list order, skipping any
        // button that is not focusable or not enabled, and wrapping around at both ends.
        leftPanel.setFocusTraversalPolicy(new java.awt.FocusTraversalPolicy() {
            public Component getComponentAfter(Container aContainer, Component aComponent) {
                // A component not in the list gives -1, so the search then starts from index 0.
                int idx = btnList.indexOf(aComponent);
                for (int i = 1; i <= btnList.size(); i++) {
                    // Modulo wraps the search; for example from "Validar Carimbo do Tempo" at
                    // index 9, index 10 is the disabled placeholder and is skipped, so index 11
                    // ("Sair") is returned, and from index 11 the next is (11+1)%12 = 0.
                    int next = (idx + i) % btnList.size();
                    if (btnList.get(next).isFocusable() && btnList.get(next).isEnabled()) {
                        return btnList.get(next);
                    }
                }
                // Reached only if no button in the list is focusable and enabled.
                return btnList.get(0);
            }

            public Component getComponentBefore(Container aContainer, Component aComponent) {
                int idx = btnList.indexOf(aComponent);
                for (int i = 1; i <= btnList.size(); i++) {
                    // Adding the list size before the modulo keeps the index non-negative; from
                    // index 0 this gives (0-1+12)%12 = 11, so Shift-Tab on the first button goes
                    // to "Sair".
                    int prev = (idx - i + btnList.size()) % btnList.size();
                    if (btnList.get(prev).isFocusable() && btnList.get(prev).isEnabled()) {
                        return btnList.get(prev);
                    }
                }
                return btnList.get(0);
            }

            // The first focusable, enabled button, which in this array is "Assinar PDF" at index
            // 0.
            public Component getFirstComponent(Container aContainer) {
                for (JButton b : btnList) {
                    if (b.isFocusable() && b.isEnabled()) {
                        return b;
                    }
                }
                return btnList.get(0);
            }

            // Scans from the end, so the hidden placeholder at index 10 is passed over in favour
            // of "Sair" at index 11.
            public Component getLastComponent(Container aContainer) {
                for (int i = btnList.size() - 1; i >= 0; i--) {
                    if (btnList.get(i).isFocusable() && btnList.get(i).isEnabled()) {
                        return btnList.get(i);
                    }
                }
                return btnList.get(btnList.size() - 1);
            }

            public Component getDefaultComponent(Container aContainer) {
                return getFirstComponent(aContainer);
            }
        });
        // Without this flag Swing would ignore the panel's own policy and use the frame's default
        // traversal order.
        leftPanel.setFocusTraversalPolicyProvider(true);

        return leftPanel;
    }

// Função auxiliar para adicionar comportamento de cursor de mão
    private void adicionarCursorDeMao(final JButton btn) {
        // Shows a hand cursor while the pointer is over the button and puts back the previous
        // cursor when it leaves.
        btn.addMouseListener(new java.awt.event.MouseAdapter() {
            private Cursor cursorAnterior;

            public void mouseEntered(java.awt.event.MouseEvent e) {
                // Remembers the cursor present on entry so that mouseExited can restore it
                // exactly.
                cursorAnterior = btn.getCursor();
                btn.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
            }

            public void mouseExited(java.awt.event.MouseEvent e) {
                // A null saved cursor, as when no enter event was seen, falls back to the default
                // cursor.
                if (cursorAnterior != null) {
                    btn.setCursor(cursorAnterior);
                } else {
                    btn.setCursor(java.awt.Cursor.getDefaultCursor());
                }
            }
        });
    }

    /**
     * Builds one left-grid button: fixed 120x90 size, blue bold text in a rounded line border,
     * optional icon to the left of the text, and a listener that runs the entry's action. A blank
     * label instead produces a disabled, unfocusable, borderless button with no listener.
     */
    private JButton criarBotaoPainelEsquerdo(final BotaoDescricao desc) {
        JButton btn;

        // Blank labels get an inert cell button: disabled and unfocusable, so it neither reacts to
        // clicks nor receives focus.
        if (desc.texto == null || desc.texto.trim().isEmpty()) {
            btn = new JButton();
            btn.setEnabled(false);
            btn.setBorder(BorderFactory.createEmptyBorder());
            btn.setPreferredSize(TAMANHO_BOTAO_DIREITA);
            btn.setMinimumSize(TAMANHO_BOTAO_DIREITA);
            btn.setMaximumSize(TAMANHO_BOTAO_DIREITA);
            btn.setFocusable(false);
            btn.setOpaque(false);
            btn.setContentAreaFilled(true);
            btn.setBackground(Color.WHITE);
        } else {

            // Wrapping in <html> and turning "\n" into <br> lets multi-line labels such as
            // "Assinar\nPDF" wrap onto two lines.
            btn = new JButton("<html>" + desc.texto.replace("\n", "<br>") + "</html>");
            // A missing icon resource only logs a warning; the button is still built, just without
            // an icon.
            if (desc.iconePath != null) {
                java.net.URL iconUrl = NewToolsInterface.class.getResource(desc.iconePath);
                if (iconUrl != null) {
                    btn.setIcon(new ImageIcon(iconUrl));

                } else {
                    // Logged at warn level so a misnamed icon path shows up in the logs without
                    // breaking the window.
                    logger.warn("Ícone não encontrado: " + desc.iconePath);
                }
                btn.setHorizontalTextPosition(SwingConstants.RIGHT);
                btn.setIconTextGap(8);

            }

            btn.setFont(new Font("Arial", Font.BOLD, 14));
            btn.setBackground(Color.WHITE);
            btn.setOpaque(true);
            btn.setContentAreaFilled(true);
            btn.setBorderPainted(true);
            // BasicButtonUI replaces the look-and-feel delegate so the white background, blue
            // border and blue text set here are painted as given.
            btn.setUI(new javax.swing.plaf.basic.BasicButtonUI());
            btn.setForeground(new Color(0, 90, 170));
            btn.setBorder(javax.swing.BorderFactory.createCompoundBorder(
                    javax.swing.BorderFactory.createLineBorder(new Color(0, 90, 170), 1, true),
                    javax.swing.BorderFactory.createEmptyBorder(0, 8, 0, 0)
            ));
            btn.setHorizontalAlignment(JButton.LEFT);
            btn.setPreferredSize(TAMANHO_BOTAO_DIREITA);
            btn.setMinimumSize(TAMANHO_BOTAO_DIREITA);
            btn.setMaximumSize(TAMANHO_BOTAO_DIREITA);
            btn.setFocusPainted(true);
            btn.setFocusable(true);

            // A null action leaves the button with no listener, so clicking it does nothing.
            if (desc.acao != null) {
                btn.addActionListener(new java.awt.event.ActionListener() {
                    @Override
                    public void actionPerformed(java.awt.event.ActionEvent e) {
                        desc.acao.run();
                    }
                });
            }
            adicionarCursorDeMao(btn);
        }
        return btn;
    }

    /**
     * Builds the right column: the five utility buttons stacked at the top, the company logo in
     * the centre, and version and environment labels at the bottom.
     */
    private JPanel criarPainelDireito() {
        JPanel rightPanel = new JPanel(new BorderLayout());
        rightPanel.setBackground(COR_FUNDO);
        rightPanel.setAlignmentY(JComponent.TOP_ALIGNMENT);

        // Painel superior do painel direito (botões)
        JPanel leftTopPanel = new JPanel(new GridLayout(5, 1, 4, 4));
        leftTopPanel.setBackground(COR_FUNDO);

        // Reads indices 0 to 4, so botoesPainelDireito must hold at least five entries.
        for (int i = 1; i <= 5; i++) {
            BotaoDescricao btnDesc = botoesPainelDireito[i - 1];
            JButton btn = criarBotaoPainelDireito(btnDesc);
            leftTopPanel.add(btn);
        }
        rightPanel.add(leftTopPanel, BorderLayout.NORTH);

        // Placed in CENTER so the logo takes whatever height is left between the buttons and the
        // info labels.
        JPanel leftBottomPanel = criarPainelLogoEmpresa();
        rightPanel.add(leftBottomPanel, BorderLayout.CENTER);

        // Painel inferior do painel direito
        JPanel infoPanel = new JPanel();
        infoPanel.setBackground(COR_FUNDO);
        // Y_AXIS stacks the version label above the environment label when both are present.
        infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.Y_AXIS));
        infoPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));

        String version = org.galdanor.signer.serpro.desktop.SerproSignerConfigurations.version;
        String envName = org.galdanor.signer.serpro.desktop.SerproSignerConfigurations.envName;

        // The version label is added only when a non-empty version string is set; the leading
        // non-breaking spaces indent it inside the label.
        if (version != null && !version.isEmpty()) {
            JLabel lblVersion = new JLabel("<html><div style='font-size:8px; color:#000000; text-align:center'>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;v" + version + "</div></html>");
            infoPanel.add(lblVersion);
        }

        // The homologation label appears only when envName equals "hom", ignoring case; any other
        // value, including null, adds nothing.
        if ("hom".equalsIgnoreCase(envName)) {
            JLabel lblHomolog = new JLabel("<html><div style='font-size:8px; color:#000000; text-align:center'>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;Homologação</div></html>");
            infoPanel.add(lblHomolog);
        }

        rightPanel.add(infoPanel, BorderLayout.SOUTH);
        return rightPanel;
    }

    /**
     * Right-column counterpart of criarBotaoPainelEsquerdo with plain 13-point text and a 2-pixel
     * icon gap; it has no blank-label branch and sets no fixed size, so the 5x1 grid decides the
     * button size.
     */
    private JButton criarBotaoPainelDireito(final BotaoDescricao btnDesc) {
        JButton btn = new JButton("<html>" + btnDesc.texto.replace("\n", "<br>") + "</html>");
        // A null icon path leaves the button text-only; a non-null path is passed straight to
        // ImageIcon.
        if (btnDesc.iconePath != null) {
            // Carregar o ícone do JButton
            ImageIcon logoIcon = new ImageIcon(NewToolsInterface.class.getResource(btnDesc.iconePath));
            btn.setIcon(logoIcon);
            btn.setHorizontalTextPosition(SwingConstants.RIGHT);
            btn.setIconTextGap(2);

        }
        btn.setFont(new Font("Arial", Font.PLAIN, 13));
        btn.setBackground(Color.WHITE);
        btn.setOpaque(true);
        btn.setContentAreaFilled(true);
        btn.setBorderPainted(true);
        // Same delegate replacement as the left buttons, so both panels draw their buttons the
        // same way.
        btn.setUI(new javax.swing.plaf.basic.BasicButtonUI());
        btn.setForeground(new Color(0, 90, 170));
        btn.setBorder(javax.swing.BorderFactory.createCompoundBorder(
                javax.swing.BorderFactory.createLineBorder(new Color(0, 90, 170), 1, true),
                javax.swing.BorderFactory.createEmptyBorder(0, 4, 0, 0)
        ));
        btn.setHorizontalAlignment(JButton.LEFT);
        btn.setIconTextGap(2);
        // The listener runs the entry's Runnable directly on the event dispatch thread that
        // delivered the click.
        if (btnDesc.acao != null) {
            btn.addActionListener(new java.awt.event.ActionListener() {
                @Override
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    btnDesc.acao.run();
                }
            });
        }
        adicionarCursorDeMao(btn);
        return btn;
    }

    /**
     * Shows the company logo at 60% of its size on the background colour, or the text "Serpro"
     * when the image could not be loaded.
     */
    private JPanel criarPainelLogoEmpresa() {
        JPanel leftBottomPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        leftBottomPanel.setBackground(COR_FUNDO); // <-- set background color

        ImageIcon logoEmpresaIcon = new ImageIcon(NewToolsInterface.class.getResource("/newImages/logoSerproMenu.png"));
        JLabel logoEmpresa;

        int imgWidth = logoEmpresaIcon.getIconWidth();
        int imgHeight = logoEmpresaIcon.getIconHeight();

        if (imgWidth > 0 && imgHeight > 0) {
            // A 0.6 scale turns, for example, a 200x100 image into 120x60, truncated toward zero.
            double scale = 0.6; // <-- adjust this value to make it smaller (e.g., 0.6 = 60%)

            int newWidth = (int) (imgWidth * scale);
            int newHeight = (int) (imgHeight * scale);

            Image scaledImg = logoEmpresaIcon.getImage().getScaledInstance(newWidth, newHeight, java.awt.Image.SCALE_SMOOTH);

            // Filling the label with COR_FUNDO before the image is painted makes transparent parts
            // of the logo show the window background.
            logoEmpresa = new JLabel(new ImageIcon(scaledImg)) {
                @Override
                protected void paintComponent(java.awt.Graphics g) {
                    g.setColor(COR_FUNDO);
                    g.fillRect(0, 0, getWidth(), getHeight());
                    super.paintComponent(g);
                }
            };
        } else {
            logoEmpresa = new JLabel("Serpro");
        }
        // Opaque with COR_FUNDO, so the text fallback also matches the surrounding panels.
        logoEmpresa.setOpaque(true);
        logoEmpresa.setBackground(COR_FUNDO);
        leftBottomPanel.add(logoEmpresa);
        leftBottomPanel.setBorder(BorderFactory.createEmptyBorder(20, 0, 0, 0));

        return leftBottomPanel;
    }

    /**
     * Returns a blank panel used as horizontal spacing; its width comes from the borda argument.
     */
    private JPanel criarPainelSeparador(int borda) {
        JPanel separatorPanel = new JPanel();
        separatorPanel.setOpaque(true);
        separatorPanel.setBackground(COR_FUNDO); // <-- set background color
        // Preferred width is borda and preferred height 0, so the box layout uses it only for
        // horizontal spacing between the two button panels.
        separatorPanel.setPreferredSize(new Dimension(borda, 0));
        return separatorPanel;
    }

}
