package org.galdanor.signer.serpro.desktop.authorization;

import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.io.File;

import javax.swing.SwingUtilities;

import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serviço que decide se autoriza uma requisição
 * ou exibe o diálogo de permissão para o usuário.
 *
 * Fluxo:
 *  1. checkAuthorization() é chamado antes de cada comando
 *  2. Se a senha NÃO estiver em cache (isSaveCertificateFilePass=false) → permite imediatamente
 *  3. Se houver regra registrada (sessão ou permanente) → aplica sem exibir diálogo
 *  4. Se nenhuma regra existir → exibe notificação de bandeja + diálogo e aguarda o usuário
 *  5. Se o usuário NEGAR → lança AccessDeniedException
 *  6. Se o usuário bloquear o site → registra a regra e lança AccessDeniedException
 */
public class AuthorizationService {

    private static final Logger logger = LoggerFactory.getLogger(AuthorizationService.class);

    private final AuthorizationManager manager;

    /**
     * All service instances share the manager singleton, and so share its rules.
     */
    public AuthorizationService() {
        this.manager = AuthorizationManager.getInstance();
    }

    /**
     * Verifica se o acesso ao site/comando é permitido.
     *
     * @param site             hostname/origem que está efetuando a chamada
     * @param command          comando solicitado
     * @param insecureConnection {@code true} se a requisição é HTTP (não HTTPS)
     * @throws AccessDeniedException se o usuário negou ou bloqueou o acesso
     */
    public void checkAuthorization(String site, String command, boolean insecureConnection)
            throws AccessDeniedException {

        // Sem senha em cache → nenhuma permissão requerida
        if (!manager.isAuthorizationRequired()) {
            // With no cached password nothing is looked up or shown; the request is simply
            // allowed.
            return;
        }

        // Verifica se já existe uma decisão registrada para este site+comando
        SitePermissionRule existing = manager.findRule(site, command);
        if (existing != null) {
            if (existing.getPermission() == SitePermissionRule.Permission.BLOQUEADO) {
                logger.warn("[AUTH] Site bloqueado (regra existente): site={} command={}", site, command);
                // The tray message goes out asynchronously on the Swing thread before the
                // exception is thrown here.
                notifyBlocked(site);
                throw new AccessDeniedException(site);
            }
            logger.debug("[AUTH] Acesso permitido por regra existente: {}", existing);
            return;
        }

        // Nenhuma regra → notifica o usuário via tray e exibe diálogo
        String certName = resolveCertName();
        // Queued on the Swing thread with invokeLater, so it does not block before showAndWait
        // waits for the user.
        notifyPendingAuthorization(site, command);

        // Exibe o diálogo e aguarda a resposta do usuário
        AuthorizationDialog dialog = AuthorizationDialog.showAndWait(
                site, command, certName, insecureConnection);

        if (dialog == null) {
            // Isso não deveria acontecer, mas por segurança bloqueamos o acesso
            logger.error("[AUTH] Diálogo não criado. Negando acesso por segurança.");
            // A missing dialog is treated as a denial, so the request fails closed.
            throw new AccessDeniedException(site);
        }

        AuthorizationDialog.DialogResult result = dialog.getResult();
        logger.info("[AUTH] Decisão do usuário: {} | site={} command={}", result, site, command);

        switch (result) {
            // The command is ignored: the stored rule uses "*", so every later command from this
            // site is allowed without asking.
            case PERMITIR_SEMPRE:
                // Gera regra permanente para todos os comandos deste site
                handlePermitirSempre(site, command);
                break;
            // No rule is stored, so the next request from this site brings up the dialog again.
            case NAO_PERMITIR_AGORA:
                // Nega apenas esta requisição, sem criar regra
                throw new AccessDeniedException(site);
            case BLOQUEAR_SEMPRE:
                // Also stored with "*", so every command from the site is blocked from then on
                // until the rule is removed.
                handleBloquearSempre(site, command);
                throw new AccessDeniedException(site);
            default:
                // Any other result, including one added to the enum later, is denied.
                throw new AccessDeniedException(site);
        }
    }

    // -----------------------------------------------------------------------
    // Handlers
    // -----------------------------------------------------------------------

    private void handlePermitirSempre(String site, String command) {
        // Regra permanente cobre todos os comandos do site ("*")
        SitePermissionRule rule = new SitePermissionRule(
                site,
                "*",
                SitePermissionRule.Permission.PERMITIDO,
                SitePermissionRule.Duration.PERMANENTE);
        manager.addPermanentRule(rule);
    }

    private void handleBloquearSempre(String site, String command) {
        SitePermissionRule rule = new SitePermissionRule(
                site,
                "*",
                SitePermissionRule.Permission.BLOQUEADO,
                SitePermissionRule.Duration.PERMANENTE);
        manager.addPermanentRule(rule);
    }

    // -----------------------------------------------------------------------
    // Helpers
    // -----------------------------------------------------------------------

    /**
     * Tenta obter um nome legível do certificado configurado.
     * Se não conseguir, retorna "(certificado A1)".
     */
    private String resolveCertName() {
        try {
            String certPath = SerproSignerConfigurations.getInstance().getCertificateFilePath();
            if (certPath == null || certPath.isEmpty()) {
                // The same fallback text is used for a missing path and for any exception.
                return "(certificado A1)";
            }
            File certFile = new File(certPath);
            // Only the file name is shown; the directory part of the path is dropped.
            return certFile.getName();
        } catch (Exception e) {
            logger.debug("[AUTH] Não foi possível resolver nome do certificado: {}", e.getMessage());
            return "(certificado A1)";
        }
    }

    /**
     * Envia uma notificação de "autorização pendente" ao SystemTray
     * para chamar a atenção do usuário.
     *
     * É chamado ANTES de AuthorizationDialog.showAndWait() bloquear a thread.
     */
    private void notifyPendingAuthorization(final String site, final String command) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!SystemTray.isSupported()) {
                        logger.debug("[AUTH] SystemTray não suportado neste ambiente");
                        return;
                    }
                    TrayIcon[] icons = SystemTray.getSystemTray().getTrayIcons();
                    if (icons == null || icons.length == 0) {
                        logger.warn("[AUTH] TrayIcon não registrado — notificação de bandeja não enviada para site={}", site);
                        return;
                    }
                    // Only the first registered tray icon is used; with none, the user gets only
                    // the dialog.
                    icons[0].displayMessage(
                            "Assinador Serpro — Autorização necessária",
                            "\"" + site + "\" está solicitando permissão para executar o Assinador Serpro.\n"
                                    + "Clique para responder.",
                            TrayIcon.MessageType.INFO);
                    logger.info("[AUTH] Notificação de bandeja enviada: site={} command={}", site, command);
                } catch (Exception e) {
                    logger.warn("[AUTH] Erro ao exibir notificação de autorização pendente: {}", e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Exibe uma notificação de bloqueio ao usuário via SystemTray.
     */
    private void notifyBlocked(final String site) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    // Exceptions are logged, not rethrown, so a tray failure never changes the
                    // authorization decision.
                    if (!SystemTray.isSupported()) return;
                    TrayIcon[] icons = SystemTray.getSystemTray().getTrayIcons();
                    if (icons != null && icons.length > 0) {
                        icons[0].displayMessage(
                                "Assinador Serpro — Acesso bloqueado",
                                "Solicitação de \"" + site + "\" foi bloqueada.\n"
                                        + "Acesse Configurações → Permissões de Sistemas para alterar.",
                                TrayIcon.MessageType.WARNING);
                    }
                } catch (Exception e) {
                    logger.warn("[AUTH] Erro ao exibir notificação de bloqueio: {}", e.getMessage(), e);
                }
            }
        });
    }
}
