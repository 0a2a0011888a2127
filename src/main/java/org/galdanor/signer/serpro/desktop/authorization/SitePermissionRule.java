package org.galdanor.signer.serpro.desktop.authorization;

/**
 * Representa uma regra de permissão para um site específico.
 *
 * Uma regra determina se uma origem (hostname) está autorizada a usar um
 * comando específico ou todos os comandos ("*").
 *
 * Campos persistidos como JSON em {HOME}/.serpro/site-permissions.json.
 */
public class SitePermissionRule {

    public enum Permission {
        PERMITIDO,
        BLOQUEADO
    }

    public enum Duration {
        SESSAO,
        PERMANENTE
    }

    /** Hostname ou origin sem esquema (e.g., "sistema.example:8443" ou "sistema.example"). */
    private String site;

    /**
     * Nome do comando ou "*" para todos os comandos.
     */
    private String command;

    private Permission permission;

    private Duration duration;

    /** Timestamp de criação — epoch millis. */
    private long timestamp;

    /**
     * No-arg constructor lets Gson build instances when reading the JSON file; fields left out of
     * the file stay null or 0.
     */
    public SitePermissionRule() {
    }

    public SitePermissionRule(String site, String command, Permission permission, Duration duration) {
        this.site = site;
        this.command = command;
        this.permission = permission;
        this.duration = duration;
        // Set only by this constructor; rules loaded from disk keep the value stored in the JSON.
        this.timestamp = System.currentTimeMillis();
    }

    // -----------------------------------------------------------------------
    // Getters / Setters
    // -----------------------------------------------------------------------

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public Permission getPermission() {
        return permission;
    }

    public void setPermission(Permission permission) {
        this.permission = permission;
    }

    public Duration getDuration() {
        return duration;
    }

    public void setDuration(Duration duration) {
        this.duration = duration;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    // -----------------------------------------------------------------------
    // Lógica de matching
    // -----------------------------------------------------------------------

    /**
     * Verifica se esta regra cobre a combinação site+command dada.
     *
     * Regras:
     * - O site deve ser igual (case-insensitive).
     * - O comando deve ser igual ao command da regra, ou a regra deve ter command="*".
     *
     * @param targetSite    origem da requisição (sem esquema, com porta se houver)
     * @param targetCommand comando solicitado
     * @return true se a regra se aplica
     */
    public boolean matches(String targetSite, String targetCommand) {
        // A rule with a null site never matches, so it can neither allow nor block anything.
        if (targetSite == null || this.site == null) {
            return false;
        }
        if (!this.site.equalsIgnoreCase(targetSite)) {
            return false;
        }
        // If command is null and is not "*", this throws NullPointerException; that can happen
        // when the JSON file lacks the field. The "*" check is exact and case-sensitive.
        return "*".equals(this.command) || this.command.equalsIgnoreCase(targetCommand);
    }

    @Override
    public String toString() {
        return "SitePermissionRule{site='" + site + "', command='" + command
                + "', permission=" + permission + ", duration=" + duration + "}";
    }
}
