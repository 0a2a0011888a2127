/*
 * Builds a Swing window that reports the outcome of checking the digital signatures of a PDF, from
 * an overall status, document details and a list of Assinatura records handed to the constructor.
 * The constructor lays out a header with title, logo and copy button, a scrolling column with one
 * overall status card followed by one card per signature, and a footer logo. Entries whose error
 * messages mark them as a time stamp (isApenasCarimboTempo) get no card of their own, but they
 * still shape the overall card's message and the copied report. The copy button rebuilds the same
 * information as plain text from the same three fields and places it on the system clipboard.
 * Those fields are assigned once in the constructor and only read afterwards.
 */
package org.galdanor.signer.serpro.desktop.ui.pdf;

import java.util.List;

/**
 * Tela de verificação de assinaturas digitais de documentos PDF
 */
public class ScreenVerifyPdf extends javax.swing.JFrame {

    /**
     * Shared by the overall result and by each signature; the switches that style cards send every
     * value other than VALIDA and INVALIDA to their default branch, which uses the orange
     * indeterminate look.
     */
    public enum StatusValidacao {
        VALIDA, INVALIDA, INDETERMINADA
    }

    /**
     * Public, mutable record for one signature, read field by field by the card builder and the
     * copy report. The constructors fill only the identity fields and the error list; callers
     * assign the optional fields afterwards, and anything left null or false is simply not shown.
     */
    public static class Assinatura {
        public String nome;
        public String cpf;
        public String data;
        public StatusValidacao status;
        public String emissor;
        public String logoPath;
        /**
         * Besides being listed on the card, these messages decide whether the entry is only a time
         * stamp (isApenasCarimboTempo) and whether the copied report mentions non-ICP-Brasil
         * certificates.
         */
        public List<String> erros;
        public List<String> observacoes;
        /**
         * Only controls whether the time stamp image appears on the card; the copied report
         * prefers timestampDate and falls back to "Sim" when just this flag is set.
         */
        public boolean hasTimestamp;
        /**
         * Matched by isLongaDuracao as a case-insensitive substring, and printed as is on the card
         * and in the report when not empty.
         */
        public String signaturePolicy; // Política do ICP-Brasil (PA_AD_RB, AD_RA, AD_RC, etc)
        /**
         * On the card this shows only when status is INDETERMINADA; the report prints it for any
         * status, and obterExplicacaoIndeterminacao gathers it for the overall card.
         */
        public String explicacaoIndeterminacao;
        /**
         * Resolved through the class loader, so it must be a class-path resource name; a path
         * containing "gov-br" or "neo-signer" picks a smaller size box in criarAssinatura.
         */
        public String platformIconPath; // Caminho do ícone da plataforma (icp-ssl, gov-br, neo-signer)
        /**
         * Shown as a text label only when platformIconPath is set but its resource cannot be
         * found; the report prints it whenever it is not empty.
         */
        public String platformName; // Nome da plataforma de onde veio o certificado
        /**
         * Also a class-path resource name; when it is missing no image and no fallback text are
         * drawn for it.
         */
        public String certTypeIconPath; // Caminho do ícone do tipo de certificado (PF, PJ, Serial, CAPF, Equip)
        public String certTypeName; // Nome do tipo de certificado (Pessoa Física, Pessoa Jurídica, etc)
        /**
         * Also compared with certTypeName: when the two strings are equal the type name is hidden
         * on the card and in the report.
         */
        public String timestampDate; // Data do carimbo de tempo específico (se hasTimestamp = true)
        public String signDateFull; // Data completa da assinatura

        public Assinatura(String nome, String cpf, String data, StatusValidacao status, String emissor, String logoPath) {
            // Delegates with a null error list, so a card built from this record starts with the
            // short height cap unless observations are added later.
            this(nome, cpf, data, status, emissor, logoPath, null);
        }

        /**
         * Every optional field starts null or false here; dataCompleta and validade, declared
         * further down, also start as null because they have no initializer.
         */
        public Assinatura(String nome, String cpf, String data, StatusValidacao status, String emissor, String logoPath, List<String> erros) {
            this.nome = nome;
            this.cpf = cpf;
            this.data = data;
            this.status = status;
            this.emissor = emissor;
            this.logoPath = logoPath;
            this.erros = erros;
            this.observacoes = null;
            this.hasTimestamp = false;
            this.signaturePolicy = null;
            this.explicacaoIndeterminacao = null;
            this.platformIconPath = null;
            this.platformName = null;
            this.certTypeIconPath = null;
            this.certTypeName = null;
            this.timestampDate = null;
            this.signDateFull = null;

            // Não definir dataCompleta por padrão
            this.dataCompleta = null;
        }

        /**
         * When non-null it replaces data in both the card and the copied report, so callers can
         * give a longer date text without losing the short one.
         */
        public String dataCompleta;

        /**
         * Appears only in the copied report, and only when not empty; the card never shows it.
         */
        public String validade;

        /**
         * Verifica se a assinatura é de LONGA DURAÇÃO
         * Baseado na política de assinatura (AD_RA, AD_RC, etc)
         */
        public boolean isLongaDuracao() {
            // A record with no policy set never gets the long-term badge or the "(Longa Duração)"
            // suffix.
            if (signaturePolicy == null) {
                return false;
            }

            // Políticas de longa duração do ICP-Brasil
            String policy = signaturePolicy.toUpperCase();
            // Substring test on the upper-cased policy, so "pa_ad_rc" and "PA_AD_RA" both return
            // true while "PA_AD_RB" or "PA_AD_RT" return false.
            return policy.contains("AD_RA") || policy.contains("AD-RA") ||
                    policy.contains("AD_RC") || policy.contains("AD-RC") ||
                    policy.contains("PA_AD_RA") || policy.contains("PA_AD_RC");
        }
    }

    /**
     * Document-level values shown in the overall card and the copied report; versaoAssinador
     * starts null and is printed only after a caller sets it to a non-empty string.
     */
    public static class InfoDocumento {
        public String nomeArquivo;
        public String dataValidacao;
        /**
         * Omitted from the card when null or empty; the report also skips the literal value "N/A".
         */
        public String hashSha256;
        public String versaoAssinador; // Versão do Assinador Serpro

        public InfoDocumento(String nomeArquivo, String dataValidacao, String hashSha256) {
            this.nomeArquivo = nomeArquivo;
            this.dataValidacao = dataValidacao;
            this.hashSha256 = hashSha256;
            this.versaoAssinador = null;
        }

    }

    /**
     * Decides the colors, title and icon of the top card and the status line of the report; it
     * must be non-null because both methods switch on it.
     */
    private StatusValidacao statusGeral;
    /**
     * Dereferenced without a null check by the overall card and the report, so it must be
     * non-null.
     */
    private InfoDocumento infoDocumento;
    /**
     * Iterated directly in the constructor, so it must be non-null; its order is the order of the
     * cards and of the numbered report entries.
     */
    private List<Assinatura> assinaturas;

    /**
     * Builds the whole interface at once; it does not call setVisible itself, and the three
     * arguments are kept by reference, not copied.
     */
    public ScreenVerifyPdf(StatusValidacao statusGeral, InfoDocumento infoDocumento, List<Assinatura> assinaturas) {
        this.statusGeral = statusGeral;
        this.infoDocumento = infoDocumento;
        this.assinaturas = assinaturas;
        setTitle("Validador de Assinaturas Digitais");

        // DISPOSE_ON_CLOSE releases only this window when closed instead of ending the
        // application.
        setDefaultCloseOperation(javax.swing.JFrame.DISPOSE_ON_CLOSE);

        // Opens at 980 by 760 and cannot be shrunk below 800 by 600, which keeps the 550px wrapped
        // text and the right-hand icons inside a card visible.
        setSize(980, 760);
        setMinimumSize(new java.awt.Dimension(800, 600));

        // Definir ícone da janela
        org.galdanor.signer.serpro.desktop.ui.util.IconUtil.setIcon(this);

        // Garantir que a janela apareça na frente em Windows
        if (isWindows()) {
            // Stays on top for the life of the frame, since nothing here turns the flag back off.
            setAlwaysOnTop(true);
        }

        // Centralizar na tela
        setLocationRelativeTo(null);

        // Fundo BRANCO
        getContentPane().setBackground(java.awt.Color.WHITE);

        // Header moderno com padding lateral
        javax.swing.JPanel headerContainer = new javax.swing.JPanel(new java.awt.BorderLayout());
        headerContainer.setBackground(java.awt.Color.WHITE);
        // The 40 pixel side padding matches the main panel's border, so the title lines up with
        // the left edge of the cards.
        headerContainer.setBorder(javax.swing.BorderFactory.createEmptyBorder(25, 40, 0, 40));

        // Título na esquerda ALINHADO À ESQUERDA
        javax.swing.JPanel tituloPanel = new javax.swing.JPanel();
        // A vertical BoxLayout stacks the title, a strut and the blue line; both visible children
        // use LEFT_ALIGNMENT so they share a left edge instead of being offset.
        tituloPanel.setLayout(new javax.swing.BoxLayout(tituloPanel, javax.swing.BoxLayout.Y_AXIS));
        tituloPanel.setBackground(java.awt.Color.WHITE);

        javax.swing.JLabel titulo = new javax.swing.JLabel("Validador de Assinaturas Digitais");
        titulo.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 32));
        titulo.setForeground(new java.awt.Color(42, 56, 89));
        titulo.setAlignmentX(javax.swing.JComponent.LEFT_ALIGNMENT);

        // Linha azul ESTREITA embaixo do título
        javax.swing.JPanel linhaAzul = new javax.swing.JPanel();
        linhaAzul.setBackground(new java.awt.Color(0, 102, 204)); // Azul mais forte
        linhaAzul.setPreferredSize(new java.awt.Dimension(80, 4)); // 80px x 4px
        // BoxLayout honours maximum size, so without this cap the line would stretch across the
        // whole title column.
        linhaAzul.setMaximumSize(new java.awt.Dimension(80, 4));
        linhaAzul.setAlignmentX(javax.swing.JComponent.LEFT_ALIGNMENT);

        tituloPanel.add(titulo);
        tituloPanel.add(javax.swing.Box.createVerticalStrut(8));
        tituloPanel.add(linhaAzul);

        headerContainer.add(tituloPanel, java.awt.BorderLayout.WEST);

        // Logo à direita com botão de copiar ao lado
        javax.swing.JPanel rightPanel = new javax.swing.JPanel();
        rightPanel.setLayout(new javax.swing.BoxLayout(rightPanel, javax.swing.BoxLayout.Y_AXIS));
        rightPanel.setBackground(java.awt.Color.WHITE);

        javax.swing.JPanel logoPanel = new javax.swing.JPanel();
        // A horizontal BoxLayout keeps the logo and the copy button on one row next to each other.
        logoPanel.setLayout(new javax.swing.BoxLayout(logoPanel, javax.swing.BoxLayout.X_AXIS));
        logoPanel.setBackground(java.awt.Color.WHITE);
        logoPanel.setAlignmentX(javax.swing.JComponent.CENTER_ALIGNMENT);

        try {
            // Looked up on the class path; a missing resource returns null and takes the text
            // fallback branch below.
            java.net.URL assinadorUrl = getClass().getClassLoader().getResource("images/verify-screen/logo-assinador-serpro.png");
            if (assinadorUrl != null) {
                javax.swing.ImageIcon assinadorIcon = new javax.swing.ImageIcon(assinadorUrl);
                int originalWidth = assinadorIcon.getIconWidth();
                int originalHeight = assinadorIcon.getIconHeight();
                // Escala o logo para 90px de altura
                int novaAltura = 90;
                // Keeps the aspect ratio by scaling width by the same factor as height; for
                // example a 300 by 120 image becomes 225 by 90, with integer division rounding
                // down.
                int novaLargura = (originalWidth * novaAltura) / originalHeight;
                java.awt.Image assinadorImg = assinadorIcon.getImage().getScaledInstance(novaLargura, novaAltura, java.awt.Image.SCALE_SMOOTH);
                javax.swing.JLabel assinadorLogo = new javax.swing.JLabel(new javax.swing.ImageIcon(assinadorImg));
                logoPanel.add(assinadorLogo);
            } else {
                javax.swing.JLabel textoAssinador = new javax.swing.JLabel("ASSINADOR | Serpro");
                textoAssinador.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 11));
                textoAssinador.setForeground(java.awt.Color.GRAY);
                logoPanel.add(textoAssinador);
            }
        } catch (Exception e) {
            // Any exception while loading or scaling gives the same grey text as a missing
            // resource, so the header still has a label beside the copy button.
            javax.swing.JLabel textoAssinador = new javax.swing.JLabel("ASSINADOR | Serpro");
            textoAssinador.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 11));
            textoAssinador.setForeground(java.awt.Color.GRAY);
            logoPanel.add(textoAssinador);
        }

        // Adiciona espaço e botão de copiar AO LADO DO LOGO (alinhado horizontalmente)
        logoPanel.add(javax.swing.Box.createHorizontalStrut(15));
        // The copy button is built by criarBotaoCopiar; its fixed maximum size keeps this row from
        // stretching it.
        logoPanel.add(criarBotaoCopiar());

        rightPanel.add(logoPanel);

        headerContainer.add(rightPanel, java.awt.BorderLayout.EAST);
        // The frame's content pane uses BorderLayout, so the header, scroll area and footer go
        // into NORTH, CENTER and SOUTH.
        add(headerContainer, java.awt.BorderLayout.NORTH);

        // Conteúdo principal - SCROLLABLE
        javax.swing.JPanel main = new javax.swing.JPanel();
        main.setLayout(new javax.swing.BoxLayout(main, javax.swing.BoxLayout.Y_AXIS));
        main.setBackground(java.awt.Color.WHITE);
        // The 40 pixel sides match the header padding; the bottom 40 leaves space after the last
        // card's trailing strut.
        main.setBorder(javax.swing.BorderFactory.createEmptyBorder(30, 40, 40, 40));

        // Card de status geral
        main.add(criarCartaoStatusGeral());
        // The status card comes first in the column, before any signature card.
        main.add(javax.swing.Box.createVerticalStrut(25));

        // Lista de assinaturas (SEM os carimbos de tempo)
        for (Assinatura ass : assinaturas) {
            // Time stamp entries are skipped here, so they get neither a card nor a spacer; a list
            // holding only time stamps shows just the status card.
            if (!isApenasCarimboTempo(ass)) {
                main.add(criarAssinatura(ass));
                // A 15 pixel gap follows every card, including the last.
                main.add(javax.swing.Box.createVerticalStrut(15));
            }
        }

        // ScrollPane para rolagem
        javax.swing.JScrollPane scroll = new javax.swing.JScrollPane(main);
        // Without a border the scroll pane blends into the white frame.
        scroll.setBorder(null);
        // Scrolls 16 pixels per wheel notch or arrow click, which is faster than the default
        // increment.
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        add(scroll, java.awt.BorderLayout.CENTER);

        // Rodapé com logo Serpro
        javax.swing.JPanel rodapePanel = new javax.swing.JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));
        rodapePanel.setBackground(java.awt.Color.WHITE);
        // Right padding 25 and bottom 15 keep the footer logo off the window corner.
        rodapePanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 0, 15, 25));

        try {
            // Same lookup and fallback pattern as the header logo, at a smaller height.
            java.net.URL serproUrl = getClass().getClassLoader().getResource("images/verify-screen/serpro.png");
            if (serproUrl != null) {
                javax.swing.ImageIcon serproIcon = new javax.swing.ImageIcon(serproUrl);
                int originalWidth = serproIcon.getIconWidth();
                int originalHeight = serproIcon.getIconHeight();
                int novaAltura = 20;
                // Example: a 400 by 80 image scaled to height 20 becomes 100 pixels wide.
                int novaLargura = (originalWidth * novaAltura) / originalHeight;
                java.awt.Image serproImg = serproIcon.getImage().getScaledInstance(novaLargura, novaAltura, java.awt.Image.SCALE_SMOOTH);
                javax.swing.JLabel serproLogo = new javax.swing.JLabel(new javax.swing.ImageIcon(serproImg));
                rodapePanel.add(serproLogo);
            } else {
                javax.swing.JLabel footer = new javax.swing.JLabel("Serpro");
                footer.setFont(new java.awt.Font("Segoe UI", java.awt.Font.ITALIC, 12));
                footer.setForeground(java.awt.Color.GRAY);
                rodapePanel.add(footer);
            }
        } catch (Exception e) {
            // Any exception while loading the footer image falls back to the italic text label.
            javax.swing.JLabel footer = new javax.swing.JLabel("Serpro");
            footer.setFont(new java.awt.Font("Segoe UI", java.awt.Font.ITALIC, 12));
            footer.setForeground(java.awt.Color.GRAY);
            rodapePanel.add(footer);
        }

        add(rodapePanel, java.awt.BorderLayout.SOUTH);
    }

    /**
     * Verifica se o sistema operacional é Windows
     */
    private boolean isWindows() {
        // Plain substring test on the lower-cased os.name property; "Windows 11" lower-cases to a
        // string containing "win" and so gives true.
        return System.getProperty("os.name").toLowerCase().contains("win");
    }

    /**
     * Picks colors and texts from statusGeral, counts real signatures versus time stamps for the
     * invalid case, then assembles a rounded card with a round status icon on the left and stacked
     * text on the right.
     */
    private javax.swing.JPanel criarCartaoStatusGeral() {
        java.awt.Color corFundo, corTexto, corIcone;
        String titulo, subtitulo;

        // Switching on a null enum throws NullPointerException, so statusGeral must be set.
        switch (statusGeral) {
            case VALIDA:
                // Fundo VERDE CLARO com sombra
                corFundo = new java.awt.Color(212, 237, 218);
                corTexto = new java.awt.Color(0, 100, 0);
                corIcone = new java.awt.Color(0, 128, 0);
                titulo = "Validação com sucesso!";
                subtitulo = "Todas as assinaturas digitais correspondem ao conteúdo atual do documento.";
                break;
            case INVALIDA:
                // Fundo VERMELHO CLARO com sombra
                corFundo = new java.awt.Color(255, 240, 245);
                corTexto = java.awt.Color.RED;
                corIcone = java.awt.Color.RED;
                // The subtitle depends on what the list holds, not only on the status value.
                titulo = "Assinaturas inválidas !";
                // Contar quantas assinaturas reais temos (não carimbos de tempo)
                int qtdAssinaturasReais = 0;
                boolean temCarimbo = false;
                // One pass splits entries into time stamps and real signatures using the same test
                // as the constructor's card loop.
                for (Assinatura a : assinaturas) {
                    if (isApenasCarimboTempo(a)) {
                        temCarimbo = true;
                    } else {
                        qtdAssinaturasReais++;
                    }
                }
                // Mensagem diferente se não há assinaturas, há apenas carimbo, ou erro geral
                if (qtdAssinaturasReais == 0) {
                    if (temCarimbo) {
                        subtitulo = "O documento contém apenas carimbo de tempo, sem assinaturas digitais";
                    } else {
                        subtitulo = "Não foram encontradas assinaturas digitais no documento";
                    }
                } else {
                    subtitulo = "Ao menos uma das assinaturas digitais é inválida";
                }
                break;
            // Handles INDETERMINADA and any other non-null value with the orange style.
            default:
                // Fundo AMARELO/LARANJA CLARO com sombra
                corFundo = new java.awt.Color(255, 243, 205);
                corTexto = new java.awt.Color(204, 102, 0);
                corIcone = new java.awt.Color(255, 140, 0);
                titulo = "Validação indeterminada!";
                // Subtítulo com explicação da indeterminação
                subtitulo = obterExplicacaoIndeterminacao();
                break;
        }

        // The anonymous panel below can capture only effectively final locals, so the color chosen
        // inside the switch is copied here.
        final java.awt.Color corCartao = corFundo; // Tornar final para usar no anonymous class

        // JPanel com fundo arredondado e sombra
        javax.swing.JPanel card = new javax.swing.JPanel(new java.awt.BorderLayout()) {
            @Override
            protected void paintComponent(java.awt.Graphics g) {
                java.awt.Graphics2D g2 = (java.awt.Graphics2D) g.create();
                g2.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON);

                // Desenhar sombra
                g2.setColor(new java.awt.Color(0, 0, 0, 50));
                // The shadow starts 4 pixels right and down and is drawn first; the main fill then
                // covers all of it except a 4 pixel strip on the right and bottom.
                g2.fillRoundRect(4, 4, getWidth() - 4, getHeight() - 4, 15, 15);

                // Desenhar fundo principal
                g2.setColor(corCartao);
                g2.fillRoundRect(0, 0, getWidth() - 4, getHeight() - 4, 15, 15);

                // The painting happens on a copy made by g.create(), which is disposed so the
                // rendering hint does not leak to other components.
                g2.dispose();
            }
        };
        card.setOpaque(false);
        // The right and bottom insets are 4 pixels larger than the others so content does not
        // overlap the shadow strip.
        card.setBorder(javax.swing.BorderFactory.createEmptyBorder(20, 20, 24, 24));

        // Ícone circular e GRANDE com desenho personalizado
        final java.awt.Color iconColor = corIcone;
        // Captured for the icon painter, which draws a check for VALIDA and an exclamation mark
        // for every other status.
        final StatusValidacao status = statusGeral;
        javax.swing.JLabel icon = new javax.swing.JLabel() {
            @Override
            protected void paintComponent(java.awt.Graphics g) {
                java.awt.Graphics2D g2 = (java.awt.Graphics2D) g.create();
                g2.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(iconColor);
                // A 60 by 60 circle that fills the label's preferred size set below.
                g2.fillOval(0, 0, 60, 60);
                g2.setColor(java.awt.Color.WHITE);

                // Desenhar check ✓ ou ! dependendo do status
                if (status == StatusValidacao.VALIDA) {
                    // Desenhar check grande e grosso
                    g2.setStroke(new java.awt.BasicStroke(6, java.awt.BasicStroke.CAP_ROUND, java.awt.BasicStroke.JOIN_ROUND));
                    // Linha descendente
                    g2.drawLine(16, 30, 26, 40);
                    // Linha ascendente
                    g2.drawLine(26, 40, 44, 22);
                } else {
                    // Desenhar ponto de exclamação
                    g2.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 42));
                    java.awt.FontMetrics fm = g2.getFontMetrics();
                    // Centres the mark horizontally in the 60 pixel circle; for example a glyph 12
                    // pixels wide starts at x 24, while the baseline stays fixed at 44.
                    g2.drawString("!", (60 - fm.stringWidth("!")) / 2, 44);
                }

                g2.dispose();
            }
        };
        // BorderLayout WEST uses this preferred width, so the icon column is 60 pixels wide.
        icon.setPreferredSize(new java.awt.Dimension(60, 60));
        card.add(icon, java.awt.BorderLayout.WEST);

        // Texto
        javax.swing.JPanel texto = new javax.swing.JPanel();
        texto.setLayout(new javax.swing.BoxLayout(texto, javax.swing.BoxLayout.Y_AXIS));
        texto.setOpaque(false);
        // The left inset of 20 separates the text from the icon.
        texto.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 20, 0, 0));

        javax.swing.JLabel lblTitulo = new javax.swing.JLabel(titulo);
        lblTitulo.setFont(new java.awt.Font("Segoe UI", java.awt.Font.BOLD, 18));
        lblTitulo.setForeground(corTexto);

        // The subtitle alone passes through formatarTextoMultilinhaHtml, which escapes it, turns
        // line breaks into <br> and wraps it at 550 pixels; the title is a single line.
        javax.swing.JLabel lblSubtitulo = new javax.swing.JLabel(formatarTextoMultilinhaHtml(subtitulo, corTexto));
        lblSubtitulo.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 13));
        lblSubtitulo.setForeground(corTexto);

        // String concatenation prints "null" here if dataValidacao was never set.
        javax.swing.JLabel lblValidadoEm = new javax.swing.JLabel("Validado em: " + infoDocumento.dataValidacao);
        lblValidadoEm.setFont(new java.awt.Font("Segoe UI", java.awt.Font.BOLD, 13));
        lblValidadoEm.setForeground(corTexto);

        // Informações adicionais (nome do arquivo, versão do assinador, hash)
        String htmlDetalhes = "<html><b>Nome do Arquivo:</b> " + infoDocumento.nomeArquivo;
        // The file name line is always present; version and hash lines are added only when set and
        // not empty.
        if (infoDocumento.versaoAssinador != null && !infoDocumento.versaoAssinador.isEmpty()) {
            htmlDetalhes += "<br><b>Versão do Assinador:</b> " + infoDocumento.versaoAssinador;
        }
        if (infoDocumento.hashSha256 != null && !infoDocumento.hashSha256.isEmpty()) {
            htmlDetalhes += "<br><b>Hash sha256:</b> " + infoDocumento.hashSha256;
        }
        // The HTML wrapper lets the label render bold captions and <br> line breaks.
        htmlDetalhes += "</html>";

        javax.swing.JLabel detalhes = new javax.swing.JLabel(htmlDetalhes);
        detalhes.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 11));
        detalhes.setForeground(corTexto);

        texto.add(lblTitulo);
        texto.add(javax.swing.Box.createVerticalStrut(6));
        texto.add(lblSubtitulo);
        texto.add(javax.swing.Box.createVerticalStrut(8));
        texto.add(lblValidadoEm);
        texto.add(javax.swing.Box.createVerticalStrut(8));
        texto.add(detalhes);

        card.add(texto, java.awt.BorderLayout.CENTER);

        return card;
    }

    /**
     * Builds one signature card: a colored bar on the left with a status icon, a text column in
     * the middle with name, id, date, policy, errors, explanation and observations, and a right
     * column with time stamp, platform and certificate type images plus the long-term badge; the
     * height cap is adjusted at the end to fit the content.
     */
    private javax.swing.JPanel criarAssinatura(Assinatura ass) {
        String nome = ass.nome;
        String cpf = ass.cpf;
        // dataCompleta wins when present, the same choice the copied report makes.
        String data = ass.dataCompleta != null ? ass.dataCompleta : ass.data;
        StatusValidacao status = ass.status;
        String emissor = ass.emissor;
        List<String> erros = ass.erros;
        List<String> observacoes = ass.observacoes;
        boolean hasTimestamp = ass.hasTimestamp;
        // Computed once up front and used later only to decide whether the badge row gets the
        // long-term badge.
        boolean isLongaDuracao = ass.isLongaDuracao();
        java.awt.Color corBorda, corFundo;
        // As with the overall card, a null status throws here.
        switch (status) {
            case VALIDA:
                corBorda = new java.awt.Color(40, 167, 69);
                corFundo = new java.awt.Color(40, 167, 69);
                break;
            case INVALIDA:
                corBorda = java.awt.Color.RED;
                corFundo = java.awt.Color.RED;
                break;
            default:
                corBorda = new java.awt.Color(255, 140, 0);
                corFundo = new java.awt.Color(255, 140, 0);
                break;
        }

        javax.swing.JPanel card = new javax.swing.JPanel(new java.awt.BorderLayout());
        card.setBorder(javax.swing.BorderFactory.createLineBorder(corBorda, 2));
        card.setBackground(java.awt.Color.WHITE);

        // Calcula altura baseada no conteúdo (com ou sem erros/observações)
        boolean temErros = erros != null && !erros.isEmpty();
        boolean temObservacoes = observacoes != null && !observacoes.isEmpty();
        // The fixed heights only cap the card. BoxLayout would otherwise stretch cards to fill the
        // scroll view. The cap is raised to the content height once the card is built.
        int altura = 100; // Altura padrão sem erros
        // Example: a card with one error or one observation starts capped at 200 pixels instead of
        // 100, before the final adjustment.
        if (temErros || temObservacoes) {
            altura = 200; // Altura com erros ou observações
        }
        card.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, altura));

        final java.awt.Color bgColor = corFundo;
        final StatusValidacao finalStatus = status;
        // Calls super first so the opaque background fills the bar with the status color, then
        // draws a white 50 pixel circle at x 15, centred in the 80 pixel bar at x 40.
        javax.swing.JPanel barraLateral = new javax.swing.JPanel() {
            @Override
            protected void paintComponent(java.awt.Graphics g) {
                super.paintComponent(g);
                java.awt.Graphics2D g2 = (java.awt.Graphics2D) g.create();
                g2.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON);

                g2.setColor(java.awt.Color.WHITE);
                g2.fillOval(15, 20, 50, 50);

                if (finalStatus == StatusValidacao.VALIDA) {
                    g2.setColor(new java.awt.Color(40, 167, 69));
                    g2.setStroke(new java.awt.BasicStroke(5, java.awt.BasicStroke.CAP_ROUND, java.awt.BasicStroke.JOIN_ROUND));
                    // Two strokes form the check inside the white circle, in the same green as the
                    // bar.
                    g2.drawLine(28, 45, 36, 53);
                    g2.drawLine(36, 53, 52, 37);
                } else {
                    // The mark is red for INVALIDA and orange otherwise, matching the bar behind
                    // it.
                    g2.setColor(finalStatus == StatusValidacao.INVALIDA ? java.awt.Color.RED : new java.awt.Color(255, 140, 0));
                    g2.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 36));
                    java.awt.FontMetrics fm = g2.getFontMetrics();
                    // Centres the mark on x 40, the circle's centre, by subtracting half the glyph
                    // width.
                    g2.drawString("!", 40 - fm.stringWidth("!") / 2, 55);
                }
                g2.dispose();
            }
        };
        // Only the width of 80 is fixed in practice; BorderLayout stretches a WEST child to the
        // card's full height.
        barraLateral.setPreferredSize(new java.awt.Dimension(80, 100));
        barraLateral.setBackground(bgColor);
        card.add(barraLateral, java.awt.BorderLayout.WEST);

        // Centro com informações da assinatura
        javax.swing.JPanel centro = new javax.swing.JPanel();
        centro.setLayout(new javax.swing.BoxLayout(centro, javax.swing.BoxLayout.Y_AXIS));
        centro.setBackground(java.awt.Color.WHITE);
        centro.setBorder(javax.swing.BorderFactory.createEmptyBorder(15, 20, 15, 10));

        // Nome
        javax.swing.JLabel lblNome = new javax.swing.JLabel(nome);
        lblNome.setFont(new java.awt.Font("Segoe UI", java.awt.Font.BOLD, 16));

        // CPF
        javax.swing.JLabel lblCpf = new javax.swing.JLabel(cpf != null && !cpf.isEmpty() ? cpf : "(CPF/CNPJ não identificado)");
        // A null or empty value shows a placeholder in light grey instead of an empty line.
        lblCpf.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 14));
        lblCpf.setForeground((cpf != null && !cpf.isEmpty()) ? java.awt.Color.DARK_GRAY : java.awt.Color.LIGHT_GRAY);

        // Data
        javax.swing.JLabel lblData = new javax.swing.JLabel(data);
        lblData.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 13));
        lblData.setForeground(java.awt.Color.GRAY);

        centro.add(lblNome);
        centro.add(javax.swing.Box.createVerticalStrut(5));
        centro.add(lblCpf);
        centro.add(javax.swing.Box.createVerticalStrut(5));
        centro.add(lblData);

        // Exibir política de assinatura se disponível
        if (ass.signaturePolicy != null && !ass.signaturePolicy.isEmpty()) {
            // The label appears only when a policy is set; its 5 pixel strut is added with it so
            // no gap is left otherwise.
            javax.swing.JLabel lblPolicy = new javax.swing.JLabel("Política de Assinatura: " + ass.signaturePolicy);
            lblPolicy.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 12));
            lblPolicy.setForeground(java.awt.Color.GRAY);
            centro.add(javax.swing.Box.createVerticalStrut(5));
            centro.add(lblPolicy);
        }

        // Adicionar erros de validação (formato similar ao explicacaoIndeterminacao)
        if (erros != null && !erros.isEmpty()) {
            // A larger 12 pixel gap separates the error block from the identity lines above.
            centro.add(javax.swing.Box.createVerticalStrut(12));

            // Título dos erros
            javax.swing.JLabel lblTituloErros = new javax.swing.JLabel("Erros de Validação:");
            lblTituloErros.setFont(new java.awt.Font("Segoe UI", java.awt.Font.BOLD, 12));
            // Errors get red headings on invalid signatures and dark orange on any other status,
            // since errors can be attached to a signature that is not invalid.
            lblTituloErros.setForeground(status == StatusValidacao.INVALIDA ? java.awt.Color.RED : new java.awt.Color(204, 102, 0));
            centro.add(lblTituloErros);
            centro.add(javax.swing.Box.createVerticalStrut(5));

            // Lista de erros (similar ao painel de explicacaoIndeterminacao)
            for (String erro : erros) {
                // Each error is its own row with the bullet WEST and text CENTER; LEFT_ALIGNMENT
                // keeps the rows flush with the labels in the vertical BoxLayout.
                javax.swing.JPanel erroItem = new javax.swing.JPanel(new java.awt.BorderLayout());
                erroItem.setBackground(java.awt.Color.WHITE);
                erroItem.setAlignmentX(javax.swing.JComponent.LEFT_ALIGNMENT);

                // Bullet point
                javax.swing.JLabel bullet = new javax.swing.JLabel("• ");
                bullet.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 11));
                bullet.setForeground(status == StatusValidacao.INVALIDA ? java.awt.Color.RED : new java.awt.Color(204, 102, 0));
                // TOP alignment keeps the bullet on the first line when the message wraps over
                // several lines.
                bullet.setVerticalAlignment(javax.swing.SwingConstants.TOP);

                // Texto do erro com HTML para quebra de linha
                String corTexto = "rgb(80, 80, 80)";
                // The fixed body width of 550 pixels makes Swing's HTML renderer wrap long
                // messages instead of widening the card.
                javax.swing.JLabel lblErro = new javax.swing.JLabel(
                        "<html><body style='width: 550px; color: " + corTexto + ";'>" +
                                erro +
                                "</body></html>"
                );
                lblErro.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 11));

                erroItem.add(bullet, java.awt.BorderLayout.WEST);
                erroItem.add(lblErro, java.awt.BorderLayout.CENTER);

                centro.add(erroItem);
            }
        }

        // Adicionar explicação da indeterminação se disponível
        if (status == StatusValidacao.INDETERMINADA && ass.explicacaoIndeterminacao != null && !ass.explicacaoIndeterminacao.isEmpty()) {
            // Shown only for INDETERMINADA signatures with a non-empty explanation.
            centro.add(javax.swing.Box.createVerticalStrut(12));

            // Título da explicação
            javax.swing.JLabel lblTituloExplicacao = new javax.swing.JLabel("Motivo da Indeterminação:");
            lblTituloExplicacao.setFont(new java.awt.Font("Segoe UI", java.awt.Font.BOLD, 12));
            lblTituloExplicacao.setForeground(new java.awt.Color(204, 102, 0));
            centro.add(lblTituloExplicacao);
            centro.add(javax.swing.Box.createVerticalStrut(5));

            // Painel com borda para destacar a explicação
            javax.swing.JPanel explicacaoPanel = new javax.swing.JPanel(new java.awt.BorderLayout());
            // A pale background, a thin amber line and 8 by 10 inner padding set the explanation
            // apart from the error list.
            explicacaoPanel.setBackground(new java.awt.Color(255, 250, 240)); // Fundo levemente amarelado
            explicacaoPanel.setBorder(javax.swing.BorderFactory.createCompoundBorder(
                    javax.swing.BorderFactory.createLineBorder(new java.awt.Color(255, 193, 7), 1), // Borda amarelo/laranja
                    javax.swing.BorderFactory.createEmptyBorder(8, 10, 8, 10)
            ));
            // Without LEFT_ALIGNMENT this panel would be centred differently from the labels above
            // it in the BoxLayout.
            explicacaoPanel.setAlignmentX(javax.swing.JComponent.LEFT_ALIGNMENT);

            // Texto da explicação com HTML para quebra de linha
            String corTexto = "rgb(80, 80, 80)"; // Cinza escuro para melhor leitura
            // Same 550 pixel wrapping as the error rows, at a slightly larger font.
            javax.swing.JLabel lblExplicacao = new javax.swing.JLabel(
                    "<html><body style='width: 550px; color: " + corTexto + ";'>" +
                            ass.explicacaoIndeterminacao +
                            "</body></html>"
            );
            lblExplicacao.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 12));
            explicacaoPanel.add(lblExplicacao, java.awt.BorderLayout.CENTER);

            centro.add(explicacaoPanel);
        }

        // Adicionar observações (informações não relacionadas a erros ou indeterminação)
        if (observacoes != null && !observacoes.isEmpty()) {
            // Observations follow errors and the explanation, using blue headings and bullets.
            centro.add(javax.swing.Box.createVerticalStrut(12));

            // Título das observações
            javax.swing.JLabel lblTituloObservacoes = new javax.swing.JLabel("Observações:");
            lblTituloObservacoes.setFont(new java.awt.Font("Segoe UI", java.awt.Font.BOLD, 12));
            lblTituloObservacoes.setForeground(new java.awt.Color(0, 102, 204)); // Azul
            centro.add(lblTituloObservacoes);
            centro.add(javax.swing.Box.createVerticalStrut(5));

            // Lista de observações alinhadas à esquerda
            for (String observacao : observacoes) {
                // Same row structure as the error rows: bullet on the left, wrapped text in the
                // centre.
                javax.swing.JPanel obsItem = new javax.swing.JPanel(new java.awt.BorderLayout());
                obsItem.setBackground(java.awt.Color.WHITE);
                obsItem.setAlignmentX(javax.swing.JComponent.LEFT_ALIGNMENT);

                // Bullet point
                javax.swing.JLabel bullet = new javax.swing.JLabel("• ");
                bullet.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 11));
                bullet.setForeground(new java.awt.Color(0, 102, 204));
                bullet.setVerticalAlignment(javax.swing.SwingConstants.TOP);

                // Texto da observação com HTML para quebra de linha
                String corTexto = "rgb(80, 80, 80)"; // Cinza escuro para melhor leitura
                javax.swing.JLabel lblObs = new javax.swing.JLabel(
                        "<html><body style='width: 550px; color: " + corTexto + ";'>" +
                                observacao +
                                "</body></html>"
                );
                lblObs.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 11));

                obsItem.add(bullet, java.awt.BorderLayout.WEST);
                obsItem.add(lblObs, java.awt.BorderLayout.CENTER);

                centro.add(obsItem);
            }
        }

        // The text column takes whatever width remains between the left bar and the right column.
        card.add(centro, java.awt.BorderLayout.CENTER);

        // Lado direito com ícones de plataforma/certificado e carimbo (centralizados)
        javax.swing.JPanel direita = new javax.swing.JPanel(new java.awt.GridBagLayout());
        direita.setBackground(java.awt.Color.WHITE);
        direita.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 10, 0, 20));

        // Painel para conter plataforma, tipo de certificado e badges
        javax.swing.JPanel iconsPanel = new javax.swing.JPanel();
        iconsPanel.setLayout(new javax.swing.BoxLayout(iconsPanel, javax.swing.BoxLayout.Y_AXIS));
        iconsPanel.setBackground(java.awt.Color.WHITE);

        // Linha 1: Plataforma e Tipo de Certificado
        javax.swing.JPanel platformCertPanel = new javax.swing.JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 10, 0));
        platformCertPanel.setBackground(java.awt.Color.WHITE);

        // Ícone de carimbo de tempo (se a assinatura tiver carimbo)
        if (hasTimestamp) {
            // A fixed image used for every time-stamped signature; if it is missing nothing is
            // shown, and load failures are swallowed by the empty catch.
            java.net.URL carimboUrl = getClass().getClassLoader().getResource("images/verify-screen/carimbo-do-tempo.png");
            if (carimboUrl != null) {
                try {
                    javax.swing.ImageIcon carimboIcon = new javax.swing.ImageIcon(carimboUrl);
                    int originalWidth = carimboIcon.getIconWidth();
                    int originalHeight = carimboIcon.getIconHeight();
                    int maxHeight = 60;
                    // Scales to 60 pixels high keeping the ratio; for example a 120 by 150 image
                    // becomes 48 by 60.
                    int newWidth = (originalWidth * maxHeight) / originalHeight;
                    java.awt.Image carimboImg = carimboIcon.getImage().getScaledInstance(newWidth, maxHeight, java.awt.Image.SCALE_SMOOTH);
                    javax.swing.JLabel iconCarimbo = new javax.swing.JLabel(new javax.swing.ImageIcon(carimboImg));
                    platformCertPanel.add(iconCarimbo);
                } catch (Exception e) {
                    // Ignora se falhar ao carregar o ícone
                }
            }
        }

        // Ícone da plataforma (gov-br, neo-signer, icp-ssl)
        if (ass.platformIconPath != null && !ass.platformIconPath.isEmpty()) {
            // The record's own path is resolved through the class loader, so a wrong name shows
            // the text fallback instead of an image.
            java.net.URL platformUrl = getClass().getClassLoader().getResource(ass.platformIconPath);
            if (platformUrl != null) {
                javax.swing.ImageIcon platformIcon = new javax.swing.ImageIcon(platformUrl);
                int originalWidth = platformIcon.getIconWidth();
                int originalHeight = platformIcon.getIconHeight();
                // Definir altura e largura máximas específicas por plataforma
                int maxHeight, maxWidth;
                // Each platform gets its own bounding box; the checks are substring tests on the
                // path, so a path containing "gov-br" anywhere takes the first branch.
                if (ass.platformIconPath.contains("gov-br")) {
                    // GOV.BR: 24px altura x 68px largura
                    maxHeight = 24;
                    maxWidth = 68;
                } else if (ass.platformIconPath.contains("neo-signer")) {
                    // NeoSigner: 29px altura x 83px largura
                    maxHeight = 29;
                    maxWidth = 83;
                } else {
                    // Demais plataformas (ex.: ICP-SSL): 60px altura x 170px largura
                    maxHeight = 60;
                    maxWidth = 170;
                }
                // Width is derived from the box height first; if that is too wide, width is
                // clamped and height recomputed from it. Example: a 300 by 60 image in the gov-br
                // box gives width 120, over 68, so the result is 68 by 13.
                int newWidth = (originalWidth * maxHeight) / originalHeight;
                if (newWidth > maxWidth) {
                    newWidth = maxWidth;
                    maxHeight = (originalHeight * maxWidth) / originalWidth;
                }
                java.awt.Image platformImg = platformIcon.getImage().getScaledInstance(newWidth, maxHeight, java.awt.Image.SCALE_SMOOTH);
                javax.swing.JLabel platformLabel = new javax.swing.JLabel(new javax.swing.ImageIcon(platformImg));
                platformCertPanel.add(platformLabel);
            } else if (ass.platformName != null) {
                // Fallback para texto da plataforma
                javax.swing.JLabel lblPlatform = new javax.swing.JLabel(ass.platformName);
                // The text fallback runs only when an icon path is set but cannot be found; with
                // no path at all neither image nor name is shown.
                lblPlatform.setFont(new java.awt.Font("Segoe UI", java.awt.Font.BOLD, 11));
                lblPlatform.setForeground(new java.awt.Color(42, 56, 89)); // Cor dark blue
                platformCertPanel.add(lblPlatform);
            }
        }

        // Ícone do tipo de certificado (PF, PJ, Serial, CAPF, Equip)
        if (ass.certTypeIconPath != null && !ass.certTypeIconPath.isEmpty()) {
            java.net.URL certTypeUrl = getClass().getClassLoader().getResource(ass.certTypeIconPath);
            if (certTypeUrl != null) {
                javax.swing.ImageIcon certTypeIcon = new javax.swing.ImageIcon(certTypeUrl);
                int originalWidth = certTypeIcon.getIconWidth();
                int originalHeight = certTypeIcon.getIconHeight();
                // Altura de 48px para ícones de tipo de certificado
                int maxHeight = 48;
                // Same fit-to-box rule with a 48 by 136 box; for example a 200 by 50 image gives
                // width 192, so it becomes 136 by 34.
                int newWidth = (originalWidth * maxHeight) / originalHeight;
                int maxWidth = 136; // Largura máxima
                if (newWidth > maxWidth) {
                    newWidth = maxWidth;
                    maxHeight = (originalHeight * maxWidth) / originalWidth;
                }
                java.awt.Image certTypeImg = certTypeIcon.getImage().getScaledInstance(newWidth, maxHeight, java.awt.Image.SCALE_SMOOTH);
                javax.swing.JLabel certTypeLabel = new javax.swing.JLabel(new javax.swing.ImageIcon(certTypeImg));
                platformCertPanel.add(certTypeLabel);
            }
        }

        // Nome do tipo de certificado (como texto complementar)
        // Só mostra se não for igual à data do timestamp
        if (ass.certTypeName != null && !ass.certTypeName.isEmpty() &&
                !ass.certTypeName.equals(ass.timestampDate)) {
            // When timestampDate is null, equals returns false and the name is shown, so the
            // comparison hides the label only when the two strings are equal.
            javax.swing.JLabel lblCertType = new javax.swing.JLabel(ass.certTypeName);
            lblCertType.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 13));
            lblCertType.setForeground(new java.awt.Color(80, 80, 80));
            platformCertPanel.add(lblCertType);
        }

        // The icon row is first in the right column, with the badge row below after an 8 pixel
        // gap.
        iconsPanel.add(platformCertPanel);

        // Espaço vertical entre linhas
        iconsPanel.add(javax.swing.Box.createVerticalStrut(8));

        // Linha 2: Badges (longa duração)
        javax.swing.JPanel badgesPanel = new javax.swing.JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 10, 0));
        // This row stays in the layout even when empty, so the icon row keeps the same position
        // whether or not a badge is added.
        badgesPanel.setBackground(java.awt.Color.WHITE);

        // Badge de LONGA DURAÇÃO (se tiver política AD_RA ou AD_RC)
        if (isLongaDuracao) {
            // The badge groups a small painted icon and a 9 point label, 5 pixels apart.
            javax.swing.JPanel longaDuracaoPanel = new javax.swing.JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 5, 0));
            longaDuracaoPanel.setBackground(java.awt.Color.WHITE);

            // Ícone de escudo com check (desenhado com Graphics2D para tamanho pequeno)
            javax.swing.JLabel iconLongaDuracao = new javax.swing.JLabel() {
                @Override
                protected void paintComponent(java.awt.Graphics g) {
                    // Draws a green rounded square, a white shield over it, then a green check on
                    // the shield, all inside 16 by 16 pixels.
                    super.paintComponent(g);
                    java.awt.Graphics2D g2 = (java.awt.Graphics2D) g.create();
                    g2.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON);

                    // Quadrado verde arredondado
                    g2.setColor(new java.awt.Color(40, 167, 69));
                    g2.fillRoundRect(0, 0, 16, 16, 4, 4);

                    // Escudo branco
                    g2.setColor(java.awt.Color.WHITE);
                    g2.setStroke(new java.awt.BasicStroke(1.5f));
                    int[] xPoints = {8, 3, 3, 8, 13, 13};
                    int[] yPoints = {2, 4, 10, 14, 10, 4};
                    // The six points trace a shield with a pointed top at (8,2) and a pointed
                    // bottom at (8,14).
                    g2.fillPolygon(xPoints, yPoints, 6);

                    // Check ✓ verde por cima
                    g2.setColor(new java.awt.Color(40, 167, 69));
                    g2.setStroke(new java.awt.BasicStroke(1.5f, java.awt.BasicStroke.CAP_ROUND, java.awt.BasicStroke.JOIN_ROUND));
                    g2.drawLine(5, 8, 7, 10);
                    g2.drawLine(7, 10, 11, 5);

                    g2.dispose();
                }
            };
            // A JLabel with no text or icon has no preferred size of its own, so the 16 by 16 size
            // is what gives the painter room.
            iconLongaDuracao.setPreferredSize(new java.awt.Dimension(16, 16));
            longaDuracaoPanel.add(iconLongaDuracao);

            javax.swing.JLabel txtLongaDuracao = new javax.swing.JLabel("LONGA DURAÇÃO");
            txtLongaDuracao.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 9));
            txtLongaDuracao.setForeground(new java.awt.Color(40, 167, 69));
            longaDuracaoPanel.add(txtLongaDuracao);

            badgesPanel.add(longaDuracaoPanel);
        }

        iconsPanel.add(badgesPanel);

        direita.add(iconsPanel);

        card.add(direita, java.awt.BorderLayout.EAST);
        // At this point getPreferredSize includes every child added above. Example: content
        // wanting 260 pixels against a base of 200 raises the cap to 260, while content wanting 80
        // leaves the base cap of 100.
        card.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, Math.max(altura, card.getPreferredSize().height)));

        return card;
    }

    /**
     * Adds to the given panel a 16 by 16 label painted as a blue circle with a white check; it
     * relies on the preferred size because the label has no text or icon.
     */
    private void addCarimboIconPainted(javax.swing.JPanel panel) {
        // Desenha o ícone de carimbo de tempo (círculo azul com check)
        javax.swing.JLabel iconCarimbo = new javax.swing.JLabel() {
            @Override
            protected void paintComponent(java.awt.Graphics g) {
                super.paintComponent(g);
                java.awt.Graphics2D g2 = (java.awt.Graphics2D) g.create();
                g2.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON);

                // Círculo de fundo azul
                g2.setColor(new java.awt.Color(0, 123, 255));
                // The circle fills the whole 16 pixel label, so the check is drawn inside it.
                g2.fillOval(0, 0, 16, 16);

                // Check ✓ branco
                g2.setColor(java.awt.Color.WHITE);
                g2.setStroke(new java.awt.BasicStroke(2f));
                // The check is drawn as two 2 pixel strokes, from (4,8) down to (8,12) and up to
                // (12,4).
                g2.drawLine(4, 8, 8, 12);
                g2.drawLine(8, 12, 12, 4);

                g2.dispose();
            }
        };
        iconCarimbo.setPreferredSize(new java.awt.Dimension(16, 16));
        panel.add(iconCarimbo);
    }

    /**
     * Retorna a explicação de indeterminação formatada para todas as assinaturas indeterminadas
     */
    private String obterExplicacaoIndeterminacao() {
        // Collects the explanations of indeterminate signatures, drops duplicates and joins them
        // with "; " for the overall card and the report; when none exist it returns a fixed
        // generic sentence.
        StringBuilder explicacoes = new StringBuilder();
        int count = 0;

        // Primeiro, verificar se há explicações armazenadas nas assinaturas
        java.util.Set<String> explicacoesUnicas = new java.util.LinkedHashSet<>();

        // A LinkedHashSet keeps first-seen order and removes duplicates after trimming; for
        // example explanations "A", " A " and "B" give "A; B".
        for (Assinatura ass : assinaturas) {
            // Explanations on signatures of other statuses are ignored here even if set.
            if (ass.status == StatusValidacao.INDETERMINADA &&
                    ass.explicacaoIndeterminacao != null &&
                    !ass.explicacaoIndeterminacao.trim().isEmpty()) {
                explicacoesUnicas.add(ass.explicacaoIndeterminacao.trim());
            }
        }

        // Se encontrou explicações específicas, usar elas
        if (!explicacoesUnicas.isEmpty()) {
            // count only decides whether a separator goes before the next item, so no "; " appears
            // at the start or the end.
            for (String exp : explicacoesUnicas) {
                if (count > 0) {
                    explicacoes.append("; ");
                }
                explicacoes.append(exp);
                count++;
            }
            return explicacoes.toString();
        }

        // Caso contrário, usar explicação genérica
        return "As assinaturas estão corretas, porém ao menos uma das assinaturas não corresponde ao conteúdo atual do documento";
    }

    /**
     * Converte texto multilinhas para HTML do Swing preservando quebras de linha
     */
    private String formatarTextoMultilinhaHtml(String texto, java.awt.Color corTexto) {
        // Returns "" for null or empty text. Otherwise the color becomes a lowercase hex triple,
        // for example (204,102,0) gives "#cc6600"; "&" is escaped before "<" and ">" so the
        // inserted entities are not escaped twice, and "\r\n" is turned into "\n" before "\n"
        // becomes "<br>", so a Windows line break yields a single break.
        if (texto == null || texto.isEmpty()) {
            return "";
        }

        // Converte cor para hexadecimal (CSS)
        String corHex = String.format("#%02x%02x%02x",
                corTexto.getRed(),
                corTexto.getGreen(),
                corTexto.getBlue());

        // Escapa HTML e converte quebras de linha
        String textoEscapado = texto
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\r\n", "\n")
                .replace("\n", "<br>");

        // Usa style inline com largura fixa para que texto longo quebre em múltiplas linhas
        return "<html><body style='width: 550px; color: " + corHex + ";'>" +
                textoEscapado +
                "</body></html>";
    }

    /**
     * Cria botão de copiar texto completo da validação
     */
    private javax.swing.JButton criarBotaoCopiar() {
        // The button paints itself completely and skips super.paintComponent; with the content
        // area and border turned off below, only the hover fill and the two-sheet icon are
        // visible.
        javax.swing.JButton btnCopiar = new javax.swing.JButton() {
            @Override
            protected void paintComponent(java.awt.Graphics g) {
                java.awt.Graphics2D g2 = (java.awt.Graphics2D) g.create();
                g2.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON);

                // Fundo do botão (hover)
                if (getModel().isRollover()) {
                    // isRollover comes from the button model; the mouse listener below repaints on
                    // enter and exit so this fill appears and disappears with the pointer.
                    g2.setColor(new java.awt.Color(240, 240, 240));
                    g2.fillRoundRect(0, 0, getWidth(), getHeight(), 8, 8);
                }

                // Ícone de duas folhas de papel com sombra (atrás)
                g2.setColor(new java.awt.Color(100, 100, 100));
                // The back sheet is only outlined, offset 3 pixels up and left of the front sheet.
                g2.setStroke(new java.awt.BasicStroke(1.5f));

                // Folha de trás (sombra)
                g2.drawRoundRect(7, 5, 10, 12, 2, 2);

                // Folha da frente
                g2.setColor(java.awt.Color.WHITE);
                // The front sheet is filled white before its outline so it hides the part of the
                // back sheet it overlaps.
                g2.fillRoundRect(10, 8, 10, 12, 2, 2);
                g2.setColor(new java.awt.Color(100, 100, 100));
                g2.drawRoundRect(10, 8, 10, 12, 2, 2);

                g2.dispose();
            }
        };

        // Preferred, minimum and maximum are all 28 by 28, so the horizontal BoxLayout in the
        // header neither stretches nor shrinks the button.
        btnCopiar.setPreferredSize(new java.awt.Dimension(28, 28));
        btnCopiar.setMinimumSize(new java.awt.Dimension(28, 28));
        btnCopiar.setMaximumSize(new java.awt.Dimension(28, 28));
        btnCopiar.setBorderPainted(false);
        btnCopiar.setContentAreaFilled(false);
        btnCopiar.setFocusPainted(false);
        // With the border and content area hidden, the hand cursor and tooltip are the main cues
        // that this is clickable.
        btnCopiar.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
        btnCopiar.setToolTipText("Copiar texto completo da validação");

        // Adicionar efeito hover
        btnCopiar.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseEntered(java.awt.event.MouseEvent e) {
                // Forces a repaint so the rollover fill is drawn or cleared at once.
                btnCopiar.repaint();
            }

            @Override
            public void mouseExited(java.awt.event.MouseEvent e) {
                btnCopiar.repaint();
            }
        });

        // A click builds the text report and copies it; no other state of the window changes.
        btnCopiar.addActionListener(e -> copiarTextoCompleto());

        return btnCopiar;
    }

    /**
     * Copia o texto completo da validação para a área de transferência
     */
    private void copiarTextoCompleto() {
        // Builds a plain-text report that mirrors the window: a banner, a document block, the
        // overall status with its explanation, each real signature numbered from 1, and a footer;
        // it then copies it to the clipboard and shows a confirmation dialog.
        StringBuilder texto = new StringBuilder();

        // Cabeçalho
        texto.append("========================================\n");
        texto.append("   VALIDADOR DE ASSINATURAS DIGITAIS\n");
        texto.append("========================================\n\n");

        // Informações do documento
        texto.append("DOCUMENTO:\n");
        // File name and validation date are printed even when null, which concatenates as "null".
        texto.append("  Arquivo: ").append(infoDocumento.nomeArquivo).append("\n");
        texto.append("  Data de validação: ").append(infoDocumento.dataValidacao).append("\n");
        if (infoDocumento.versaoAssinador != null && !infoDocumento.versaoAssinador.isEmpty()) {
            texto.append("  Versão do Assinador: ").append(infoDocumento.versaoAssinador).append("\n");
        }
        // Unlike the card, the report also skips a hash equal to "N/A".
        if (infoDocumento.hashSha256 != null && !infoDocumento.hashSha256.isEmpty() && !"N/A".equals(infoDocumento.hashSha256)) {
            texto.append("  Hash SHA-256: ").append(infoDocumento.hashSha256).append("\n");
        }
        texto.append("\n");

        // Verificar se há assinaturas reais (não apenas carimbos de tempo)
        java.util.List<Assinatura> assinaturasReaisList = new java.util.ArrayList<>();
        // The same time stamp filter as the window, so report numbering matches the order of the
        // cards.
        for (Assinatura ass : assinaturas) {
            if (!isApenasCarimboTempo(ass)) {
                assinaturasReaisList.add(ass);
            }
        }
        // Controls the blank lines after the status text and whether the signature list and its
        // trailing blank line appear at all.
        boolean temAssinaturas = !assinaturasReaisList.isEmpty();

        // Status geral
        texto.append("STATUS GERAL: ");
        // No default branch: all three values are handled, and a null status throws.
        switch (statusGeral) {
            case VALIDA:
                texto.append("✓ VÁLIDA\n");
                texto.append("Todas as assinaturas digitais correspondem ao conteúdo atual do documento.");
                // Two newlines leave a blank line before the signature list; with no signatures a
                // single newline leads straight into the footer banner.
                texto.append(temAssinaturas ? "\n\n" : "\n");
                break;
            case INVALIDA:
                texto.append("✗ INVÁLIDA\n");

                // Contar assinaturas reais e verificar se há carimbo de tempo
                int assinaturasReais = 0;
                // Recounts over the full list, including time stamps, to choose between the "no
                // signatures" and "only time stamp" texts, as the overall card does.
                boolean temCarimboTempo = false;
                for (Assinatura ass : assinaturas) {
                    if (isApenasCarimboTempo(ass)) {
                        temCarimboTempo = true;
                    } else {
                        assinaturasReais++;
                    }
                }

                // Verificar se documento não possui assinaturas digitais
                if (assinaturasReais == 0) {
                    if (temCarimboTempo) {
                        texto.append("O documento contém apenas carimbo de tempo, sem assinaturas digitais.");
                    } else {
                        texto.append("Não foram encontradas assinaturas digitais no documento.");
                    }
                    texto.append("\n");
                } else {
                    // Verificar se há assinaturas não-ICP-Brasil
                    boolean hasNonICPBrasil = false;
                    // Looks through the errors of real signatures for either of the two literal
                    // phrases; the inner break stops at the first match and the outer check ends
                    // the scan.
                    for (Assinatura ass : assinaturas) {
                        if (!isApenasCarimboTempo(ass) && ass.erros != null) {
                            for (String erro : ass.erros) {
                                if (erro.contains("não é ICP-Brasil") || erro.contains("n\u00c3\u00a3o \u00c3\u00a9 ICP-Brasil")) {
                                    hasNonICPBrasil = true;
                                    break;
                                }
                            }
                        }
                        if (hasNonICPBrasil) break;
                    }

                    if (hasNonICPBrasil) {
                        // When such a phrase is found it replaces the generic invalid sentence
                        // with two lines about ICP-Brasil certificates.
                        texto.append("O documento contém assinaturas que não são ICP-Brasil.\n");
                        texto.append("O Assinador Serpro aceita apenas certificados ICP-Brasil.\n\n");
                    } else {
                        texto.append("Ao menos uma das assinaturas digitais é inválida.\n\n");
                    }
                }
                break;
            case INDETERMINADA:
                texto.append("⚠ INDETERMINADA\n");
                // Usar a mesma lógica da UI para obter explicação
                String explicacao = obterExplicacaoIndeterminacao();
                // Uses the same joined text as the overall card, so the report and the window
                // agree.
                texto.append(explicacao);
                texto.append(temAssinaturas ? "\n\n" : "\n");
                break;
        }

        // The header shows the number of real signatures, for example "ASSINATURAS (2):".
        if (!assinaturasReaisList.isEmpty()) {
            // Lista todas as assinaturas
            texto.append("ASSINATURAS (").append(assinaturasReaisList.size()).append("):\n");
            texto.append("----------------------------------------\n\n");

            // Loops by index so the entries can be numbered from 1 and the separator can be left
            // off after the last one.
            for (int i = 0; i < assinaturasReaisList.size(); i++) {
                Assinatura ass = assinaturasReaisList.get(i);

                texto.append("Assinatura #").append(i + 1).append(":\n");
                texto.append("  Status: ");
                // No default branch; a null status on a signature would throw here.
                switch (ass.status) {
                    case VALIDA:
                        texto.append("✓ VÁLIDA\n");
                        break;
                    case INVALIDA:
                        texto.append("✗ INVÁLIDA\n");
                        break;
                    case INDETERMINADA:
                        texto.append("⚠ INDETERMINADA\n");
                        break;
                }

                texto.append("  Assinante: ").append(ass.nome).append("\n");
                if (ass.cpf != null && !ass.cpf.isEmpty()) {
                    texto.append("  CPF: ").append(ass.cpf).append("\n");
                }
                // Same date choice as the card: dataCompleta when set, otherwise data.
                texto.append("  Data: ").append(ass.dataCompleta != null ? ass.dataCompleta : ass.data).append("\n");
                texto.append("  Emissor: ").append(ass.emissor).append("\n");

                // The only place the certificate validity is shown.
                if (ass.validade != null && !ass.validade.isEmpty()) {
                    texto.append("  Validade do certificado: ").append(ass.validade).append("\n");
                }

                if (ass.signaturePolicy != null && !ass.signaturePolicy.isEmpty()) {
                    texto.append("  Política: ").append(ass.signaturePolicy);
                    // Adds the long-term suffix using the same rule as the card's badge.
                    if (ass.isLongaDuracao()) {
                        texto.append(" (Longa Duração)");
                    }
                    texto.append("\n");
                }

                // Carimbo de tempo com data específica
                if (ass.timestampDate != null && !ass.timestampDate.isEmpty()) {
                    // A specific time stamp date wins; the bare flag produces "Sim", and neither
                    // gives no line.
                    texto.append("  Carimbo de Tempo: ").append(ass.timestampDate).append("\n");
                } else if (ass.hasTimestamp) {
                    texto.append("  Carimbo de Tempo: Sim\n");
                }

                if (ass.platformName != null && !ass.platformName.isEmpty()) {
                    texto.append("  Plataforma: ").append(ass.platformName).append("\n");
                }

                if (ass.certTypeName != null && !ass.certTypeName.isEmpty() &&
                        !ass.certTypeName.equals(ass.timestampDate)) {
                    // Same hiding rule as the card: a type name equal to the time stamp date is
                    // left out.
                    texto.append("  Tipo: ").append(ass.certTypeName).append("\n");
                }

                // Explicação da indeterminação (se houver)
                if (ass.explicacaoIndeterminacao != null && !ass.explicacaoIndeterminacao.isEmpty()) {
                    // Unlike the card, the reason is printed for any status whenever it is set.
                    texto.append("  Motivo: ").append(ass.explicacaoIndeterminacao).append("\n");
                }

                // Erros de validação
                if (ass.erros != null && !ass.erros.isEmpty()) {
                    texto.append("  Erros:\n");
                    for (String erro : ass.erros) {
                        // Errors and observations are printed one per line under their headings,
                        // with different bullet characters.
                        texto.append("    • ").append(erro).append("\n");
                    }
                }

                // Observações
                if (ass.observacoes != null && !ass.observacoes.isEmpty()) {
                    texto.append("  Observações:\n");
                    for (String obs : ass.observacoes) {
                        texto.append("    ℹ ").append(obs).append("\n");
                    }
                }

                // The dashed separator goes between entries only, not after the last.
                if (i < assinaturasReaisList.size() - 1) {
                    texto.append("\n----------------------------------------\n\n");
                }
            }
        }

        // Adicionar linha em branco antes do rodapé apenas se houver assinaturas
        if (!assinaturasReaisList.isEmpty()) {
            // Adds the blank line before the footer only when a list was printed, since the status
            // section already ends with just one newline otherwise.
            texto.append("\n");
        }
        texto.append("========================================\n");
        texto.append("Gerado por Assinador Serpro");
        if (infoDocumento.versaoAssinador != null && !infoDocumento.versaoAssinador.isEmpty()) {
            // The version is appended to the footer only when set and not empty.
            texto.append(" v").append(infoDocumento.versaoAssinador);
        }
        texto.append("\n========================================\n");

        // Copiar para área de transferência
        java.awt.datatransfer.StringSelection stringSelection = new java.awt.datatransfer.StringSelection(texto.toString());
        // A null owner means no callback is made when another program later replaces the clipboard
        // contents.
        java.awt.Toolkit.getDefaultToolkit().getSystemClipboard().setContents(stringSelection, null);

        // Mostrar mensagem de confirmação
        javax.swing.JOptionPane.showMessageDialog(this,
                "Texto completo da validação copiado para a área de transferência!",
                "Copiado",
                javax.swing.JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Verifica se uma assinatura é na verdade apenas um carimbo de tempo
     * Isso acontece quando a validação do PDF considera carimbos de tempo como assinaturas
     */
    private boolean isApenasCarimboTempo(Assinatura ass) {
        // Um carimbo de tempo tem ContentType DATA e é detectado como falha de validação
        // Quando há erros relacionados ao tipo de conteúdo
        if (ass.erros != null && !ass.erros.isEmpty()) {
            // Returns true as soon as any error contains all three substrings "ContentType", "não
            // é do tipo" and "DATA"; a message such as "ContentType X não é do tipo DATA" matches,
            // while a message lacking any one of them does not.
            for (String erro : ass.erros) {
                if (erro.contains("ContentType") && erro.contains("não é do tipo") && erro.contains("DATA")) {
                    return true;
                }
            }
        }

        // Null or empty error lists, and lists with no matching message, count as real signatures.
        return false;
    }
}
