package org.galdanor.signer.serpro.desktop.authorization;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton de gerenciamento de permissões de acesso por site.
 *
 * Responsável por:
 *  - Manter regras de sessão (memória) e permanentes (disco)
 *  - Verificar se uma requisição deve ser autorizada
 *  - Persistir / carregar regras do disco ({HOME}/.serpro/site-permissions.json)
 *
 * Thread-safe: métodos de regras sincronizados sobre a instância única.
 *
 * Uso típico:
 *   AuthorizationManager mgr = AuthorizationManager.getInstance();
 *   boolean precisaAutorizar = mgr.isAuthorizationRequired();
 *   SitePermissionRule rule  = mgr.findRule(site, command);
 */
public class AuthorizationManager {

    private static final Logger logger = LoggerFactory.getLogger(AuthorizationManager.class);

    /** Nome do arquivo de permissões permanentes no diretório do usuário. */
    private static final String PERMISSIONS_FILE = "site-permissions.json";

    private static AuthorizationManager instance;

    /** Regras válidas por toda a sessão (perdidas ao fechar o assinador). */
    private final List<SitePermissionRule> sessionRules = new ArrayList<SitePermissionRule>();

    /** Regras persistidas em disco (sobrevivem ao restart). */
    private final List<SitePermissionRule> permanentRules = new ArrayList<SitePermissionRule>();

    private final File permissionsFile;

    /**
     * Runs once, from getInstance under its lock, so the directory creation and the first load of
     * permanent rules happen a single time per process.
     */
    private AuthorizationManager() {
        // HOME/.serpro/ — cria o diretório se não existir
        String home = System.getProperty("user.home");
        File dir = new File(home, ".serpro");
        if (!dir.exists()) {
            // The result of mkdirs is not checked; if it fails, loading finds no file and saving
            // only logs an IOException, so rules silently stay in memory.
            dir.mkdirs();
        }
        this.permissionsFile = new File(dir, PERMISSIONS_FILE);
        // Loading happens before the instance is published, so findRule never sees a half-filled
        // permanent list.
        loadPermanentRules();
    }

    /**
     * Synchronized lazy init: without the lock two threads could each build an instance with its
     * own separate rule lists.
     */
    public static synchronized AuthorizationManager getInstance() {
        if (instance == null) {
            instance = new AuthorizationManager();
        }
        return instance;
    }

    // -----------------------------------------------------------------------
    // Gate de autorização
    // -----------------------------------------------------------------------

    /**
     * Retorna {@code true} se a senha do certificado estiver salva em cache
     * (isSaveCertificateFilePass == true e senha não nula), indicando que o assinador
     * poderia assinar sem confirmação interativa do usuário.
     */
    public boolean isAuthorizationRequired() {
        SerproSignerConfigurations config = SerproSignerConfigurations.getInstance();
        // Authorization is needed only when both conditions hold; a saved-password flag with a
        // null password returns false and every request passes ungated.
        return config.isSaveCertificateFilePass()
                && config.getCertificateFilePass() != null;
    }

    /**
     * Busca uma regra que cubra a combinação site + comando.
     * Regras permanentes têm prioridade sobre regras de sessão.
     *
     * @return regra encontrada, ou {@code null} se nenhuma corresponder
     */
    public synchronized SitePermissionRule findRule(String site, String command) {
        // 1ª prioridade: regras permanentes
        for (SitePermissionRule rule : permanentRules) {
            // Permanent rules are scanned first, so a permanent BLOQUEADO for a site wins over any
            // session PERMITIDO for the same site and command.
            if (rule.matches(site, command)) {
                return rule;
            }
        }
        // 2ª prioridade: regras de sessão
        for (SitePermissionRule rule : sessionRules) {
            if (rule.matches(site, command)) {
                return rule;
            }
        }
        // Null means the caller has to ask the user; it never means denied.
        return null;
    }

    // -----------------------------------------------------------------------
    // Gerenciamento de regras
    // -----------------------------------------------------------------------

    /** Adiciona regra válida apenas para a sessão atual. */
    public synchronized void addSessionRule(SitePermissionRule rule) {
        // Session rules are not de-duplicated, so repeated adds for the same site and command
        // stack up; findRule returns the first match.
        sessionRules.add(rule);
        logger.info("[AUTH] Regra de sessão adicionada: {}", rule);
    }

    /** Adiciona regra permanente e persiste no disco. */
    public synchronized void addPermanentRule(SitePermissionRule rule) {
        // Drops only rules with this exact command (case-insensitive); a "*" rule and a
        // specific-command rule for the same site can coexist, and the earlier one in the list
        // wins in findRule.
        removePermanentRulesFor(rule.getSite(), rule.getCommand()); // evita duplicatas
        permanentRules.add(rule);
        // Writes the whole permanent list on every change; a failed write is only logged, so
        // memory and disk can differ until the next successful save.
        savePermanentRules();
        logger.info("[AUTH] Regra permanente adicionada e salva: {}", rule);
    }

    /** Remove todas as regras (sessão e permanentes) relacionadas a um site. */
    public synchronized void removeAllRulesForSite(String site) {
        // A null command makes removeFromList match every command of the site.
        removeFromList(sessionRules, site, null);
        removeFromList(permanentRules, site, null);
        // Saved even when nothing was removed, so the file is rewritten on every call.
        savePermanentRules();
        logger.info("[AUTH] Todas as regras removidas para o site: {}", site);
    }

    /** Remove regras de um site para um comando específico. */
    public synchronized void removeRule(String site, String command) {
        removeFromList(sessionRules, site, command);
        removeFromList(permanentRules, site, command);
        savePermanentRules();
        logger.info("[AUTH] Regra removida: site={} command={}", site, command);
    }

    /** Retorna todas as regras ativas (permanentes + sessão). */
    public synchronized List<SitePermissionRule> getAllRules() {
        List<SitePermissionRule> all = new ArrayList<SitePermissionRule>();
        all.addAll(permanentRules);
        all.addAll(sessionRules);
        // A fresh snapshot; later rule changes do not show through it, and permanent rules come
        // first, matching findRule's priority order.
        return Collections.unmodifiableList(all);
    }

    /** Retorna apenas as regras permanentes. */
    public synchronized List<SitePermissionRule> getPermanentRules() {
        return Collections.unmodifiableList(new ArrayList<SitePermissionRule>(permanentRules));
    }

    /** Retorna apenas as regras de sessão. */
    public synchronized List<SitePermissionRule> getSessionRules() {
        return Collections.unmodifiableList(new ArrayList<SitePermissionRule>(sessionRules));
    }

    // -----------------------------------------------------------------------
    // Persistência
    // -----------------------------------------------------------------------

    private void loadPermanentRules() {
        if (!permissionsFile.exists()) {
            return;
        }
        FileReader reader = null;
        try {
            reader = new FileReader(permissionsFile);
            Gson gson = new Gson();
            Type listType = new TypeToken<List<SitePermissionRule>>() {}.getType();
            // Gson returns null for an empty file or a JSON null, hence the check below; a
            // malformed file is caught and leaves the list empty.
            List<SitePermissionRule> loaded = gson.fromJson(reader, listType);
            if (loaded != null) {
                permanentRules.addAll(loaded);
                // Counts the whole list after the add; it equals the loaded count only because
                // this runs once, on an empty list.
                logger.info("[AUTH] {} regras permanentes carregadas de {}", permanentRules.size(), permissionsFile);
            }
        } catch (Exception e) {
            // Any parse or read failure is swallowed; the next save then overwrites the unreadable
            // file with whatever is in memory.
            logger.warn("[AUTH] Falha ao carregar regras permanentes: {}", e.getMessage());
        } finally {
            if (reader != null) {
                try { reader.close(); } catch (IOException ignored) {}
            }
        }
    }

    private void savePermanentRules() {
        FileWriter writer = null;
        try {
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            // FileWriter truncates the file first, so a failure during toJson can leave it partly
            // written.
            writer = new FileWriter(permissionsFile);
            gson.toJson(permanentRules, writer);
        } catch (IOException e) {
            logger.error("[AUTH] Falha ao salvar regras permanentes: {}", e.getMessage());
        } finally {
            if (writer != null) {
                try { writer.close(); } catch (IOException ignored) {}
            }
        }
    }

    // -----------------------------------------------------------------------
    // Helpers
    // -----------------------------------------------------------------------

    private void removePermanentRulesFor(String site, String command) {
        removeFromList(permanentRules, site, command);
    }

    /**
     * Matches are collected first and removed afterwards, because removing while iterating with
     * the for-each loop would throw ConcurrentModificationException.
     */
    private void removeFromList(List<SitePermissionRule> list, String site, String command) {
        List<SitePermissionRule> toRemove = new ArrayList<SitePermissionRule>();
        for (SitePermissionRule rule : list) {
            // A null site matches nothing, so calls with a null site remove no rules.
            boolean matchSite    = site != null && site.equalsIgnoreCase(rule.getSite());
            boolean matchCommand = command == null || command.equalsIgnoreCase(rule.getCommand());
            if (matchSite && matchCommand) {
                toRemove.add(rule);
            }
        }
        list.removeAll(toRemove);
    }
}
