package org.galdanor.signer.core.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The core's messages, in Portuguese. A key is looked up first in the resource bundle named at
 * construction (if it is on the class path), then among the core's built-in messages; an unknown
 * key is returned as it is. Arguments fill {0}, {1}, ... as in {@link MessageFormat}.
 */
public class MessagesBundle {

    private static final String DEFAULT_BUNDLE = "messages_core";

    private static final Object[][] BUILT_IN = {
            { "error.certificate.out.date", "Certificado fora do período de validade: válido de {0} até {1}." },
            { "error.certificate.expired", "O certificado expirou em {0}." },
            { "error.certificate.not.yet.valid", "O certificado só é válido a partir de {0}." },
            { "error.certificate.revoked", "O certificado {0} foi revogado em {1} (LCR de {2})." },
            { "error.crl.not.found", "Não foi possível obter a LCR do certificado {0}." },
            { "error.crl.no.distribution.point", "O certificado {0} não informa onde obter a LCR." },
            { "error.crl.invalid.signature", "A LCR de {0} não foi assinada pelo emissor do certificado." },
            { "error.crl.download", "Erro ao obter a LCR de {0}: {1}" },
            { "error.chain.not.found", "Não foi possível montar a cadeia do certificado {0} até uma raiz confiável." },
            { "error.chain.invalid", "A cadeia do certificado {0} não é válida: {1}" },
            { "error.trusted.roots.load", "Não foi possível ler as raízes confiáveis de {0}: {1}" },
            { "error.pin.invalid", "PIN ou senha incorretos." },
            { "error.pin.locked", "O PIN do dispositivo está bloqueado." },
            { "error.keystore.load", "Erro ao carregar o repositório de chaves: {0}" },
            { "error.keystore.no.token", "Nenhum token ou cartão encontrado." },
            { "error.keystore.driver", "Erro ao carregar o driver {0}: {1}" },
            { "error.keystore.canceled", "Ação cancelada pelo usuário." } };

    private final ResourceBundle bundle;

    public MessagesBundle() {
        this(DEFAULT_BUNDLE);
    }

    public MessagesBundle(String bundleName) {
        ResourceBundle found;
        try {
            found = ResourceBundle.getBundle(bundleName, Locale.getDefault());
        } catch (MissingResourceException e) {
            found = null;
        }
        this.bundle = found;
    }

    public String getString(String key) {
        if (bundle != null && bundle.containsKey(key)) {
            return bundle.getString(key);
        }
        for (Object[] entry : BUILT_IN) {
            if (entry[0].equals(key)) {
                return (String) entry[1];
            }
        }
        return key;
    }

    public String getString(String key, Object... args) {
        String pattern = getString(key);
        if (args == null || args.length == 0) {
            return pattern;
        }
        try {
            return new MessageFormat(pattern.replace("'", "''"), Locale.getDefault()).format(args);
        } catch (IllegalArgumentException e) {
            return pattern;
        }
    }
}
