package org.galdanor.signer.serpro.desktop.command.cert;

/**
 * <pre>
 *      Dados de um certificado devolvidos nas respostas da API: o apelido (alias) no
 *      repositório de chaves, o provedor que o carregou (token, arquivo A1 ou MSCAPI),
 *      o titular e o período de validade.
 * </pre>
 *
 * As datas são texto já formatado por quem preenche (GMT, "dd MMM yyyy HH:mm:ss z").
 */
public class Certificate {

    /**
     * Key store alias of the entry. Callers pass it back, as CryptoRequest's alias, to pick the
     * private key.
     */
    private String alias;
    private String provider;
    private String subject;
    /**
     * Text, not a Date. It is written in GMT as "dd MMM yyyy HH:mm:ss z" in the default locale, so
     * compare or parse it with that same pattern.
     */
    private String notBefore;
    private String notAfter;

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getNotBefore() {
        return notBefore;
    }

    public void setNotBefore(String notBefore) {
        this.notBefore = notBefore;
    }

    public String getNotAfter() {
        return notAfter;
    }

    public void setNotAfter(String notAfter) {
        this.notAfter = notAfter;
    }
}
