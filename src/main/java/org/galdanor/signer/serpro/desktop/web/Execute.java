/*
 * Turns one JSON message from a connected page into a command run. It parses the message as a
 * Request and checks whether the site is authorized. It then adjusts the MSCAPI flag and the
 * PKCS#11 session, finds the matching Command through ServiceLoader, and returns that command's
 * JSON text. The MSCAPI flag lives in the shared Configuration singleton: some requests switch it
 * off, and a finally block switches it back on after every command unless the global configuration
 * keeps MSCAPI off.
 */
package org.galdanor.signer.serpro.desktop.web;

import com.google.gson.Gson;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.ServiceLoader;

import org.bouncycastle.util.encoders.Base64;
import org.galdanor.signer.core.keystore.loader.configuration.Configuration;
import org.galdanor.signer.policy.impl.cades.AttachedContentValidation;
import org.galdanor.signer.policy.impl.cades.pkcs7.impl.CAdESChecker;
import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;
import org.galdanor.signer.serpro.desktop.authorization.AccessDeniedException;
import org.galdanor.signer.serpro.desktop.authorization.AuthorizationService;
import org.galdanor.signer.serpro.desktop.command.Command;
import org.galdanor.signer.serpro.desktop.command.cert.LogoutPKCS11;
import org.galdanor.signer.serpro.desktop.command.signer.SignRequest;
import org.galdanor.signer.serpro.desktop.exception.InterpreterException;
import org.galdanor.signer.serpro.desktop.web.requestResponse.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Execute {
    
    private static final Logger logger = LoggerFactory.getLogger(Execute.class);

    /**
     * Returned as the reply, instead of throwing, when the authorization check refuses the site,
     * so the caller still gets a machine-readable errorCode.
     */
    private static final String ACCESS_DENIED_JSON =
            "{\"error\":\"Acesso negado. O usuário não autorizou o uso do Assinador por este site.\",\"errorCode\":\"ACCESS_DENIED_BY_USER\"}";

    private final AuthorizationService authorizationService = new AuthorizationService();

    /**
     * isLocalOrigin compares against these entries after lowercasing. Both IPv6 loopback spellings
     * are listed because a host may arrive in either form.
     */
    private static final List<String> LOCAL_HOSTS = Arrays.asList(
            "127.0.0.1", "localhost", "::1", "0:0:0:0:0:0:0:1", "assinador-desktop.serpro.gov.br");

    /**
     * Precondition: origin is non-null, because trim runs at once; executeCommand only calls this
     * for a non-blank host. Returns true when the extracted host, lowercased with Locale.ROOT, is
     * in LOCAL_HOSTS.
     */
    private static boolean isLocalOrigin(String origin) {
        String value = origin.trim();
        String host;
        try {
            // A value with no scheme gets a leading // so that URI parses it as an authority. For
            // example, "localhost:8080" becomes "//localhost:8080" and yields the host
            // "localhost".
            host = new URI(value.contains("://") ? value : "//" + value).getHost();
        } catch (URISyntaxException e) {
            host = null;
        }
        // When parsing fails or yields no host, the raw trimmed value is compared instead.
        if (host == null) {
            host = value;
        }
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }
        return LOCAL_HOSTS.contains(host.toLowerCase(Locale.ROOT));
    }

    /**
     * A token counts as valid only if it decodes from Base64, the CAdES checker returns at least
     * one result for it as an attached signature, and its embedded content is a millisecond
     * timestamp under 100000 ms old. An empty token returns false before any decoding.
     */
    private boolean testValidToken(SignRequest signRequest) {
        String tokenString = signRequest.getToken();
        if (tokenString.isEmpty()) {
            return false;
        }
        byte[] derTokenByte = Base64.decode(tokenString);
        CAdESChecker checker = new CAdESChecker();
        if (checker.checkAttachedSignature(derTokenByte).size() > 0) {
            AttachedContentValidation attachedContent = checker.getAttached(derTokenByte, false);
            byte[] extractedContent = attachedContent.getExtractedContent();
            // The attached content is parsed as a decimal number, so non-numeric content throws
            // NumberFormatException out of this method.
            Long tempo = new Long(new String(extractedContent));
            // Example: a tempo of 1000000 is accepted while the clock reads up to 1099999. At
            // 1100000 the sum is no longer greater, so the token counts as expired.
            if (tempo + 100000 > System.currentTimeMillis()) {
                return true;
            } else {
                logger.warn("Tempo do token expirado: ");
            }
        }
        return false;
    }

    /**
     * Returns the matched command's reply, ACCESS_DENIED_JSON when authorization is refused, or an
     * error JSON when no command has the requested name. Throws InterpreterException for
     * unparsable JSON and RuntimeException when the command is null or empty.
     */
    public String executeCommand(String mensagem, String hostConectado) throws Exception {

        Gson gson = new Gson();
        Request request = null;
        try {
            // Any Throwable from Gson, errors included, is wrapped so that callers see one
            // exception type for malformed messages.
            request = gson.fromJson(mensagem, Request.class);
        } catch (Throwable e) {
            throw new InterpreterException(e);
        }
        if (request != null && (request.getCommand() != null && !request.getCommand().isEmpty())) {

            // Verifica autorização do site para qualquer comando que não seja
            // comando local de leitura (version, echo, info).
            if (hostConectado != null && !hostConectado.trim().isEmpty()) {
                boolean connectionInsegura = !hostConectado.toLowerCase().startsWith("wss://")
                        && !hostConectado.toLowerCase().startsWith("https://");

                boolean commandSemestAutorizacao = request.getCommand().equalsIgnoreCase("version")
                        || request.getCommand().equalsIgnoreCase("echo")
                        || request.getCommand().equalsIgnoreCase("info");

                boolean originLocalhost = isLocalOrigin(hostConectado);

                try {
                    // Comandos de leitura local (version, echo, info) nunca requerem autorização.
                    // Chamadas de servidor local (localhost) também estão isentas.
                    if (!commandSemestAutorizacao && !originLocalhost) {
                        // This is the only call that can raise AccessDeniedException. The whole
                        // check is skipped when no host was supplied.
                        authorizationService.checkAuthorization(hostConectado, request.getCommand(), connectionInsegura);
                    }
                } catch (AccessDeniedException e) {
                    logger.warn("[AUTH] Comando bloqueado: site={} command={}", hostConectado, request.getCommand());
                    return ACCESS_DENIED_JSON;
                }
            }

            // The same message is parsed a second time, as SignRequest, to read the token and the
            // mscapiOff flag.
            SignRequest signRequest = gson.fromJson(mensagem, SignRequest.class);
            // A command whose lowercased name contains "sign" keeps its current PKCS#11 session
            // when its token is valid. Otherwise, and for every other command, the same session
            // reset runs.
            if (request.getCommand().toLowerCase().contains("sign")) {
                boolean tokenValido = testValidToken(signRequest);
                if (!tokenValido) {
                    // If the request asks for MSCAPI off and the global configuration does not
                    // already keep it off, MSCAPI is disabled and PKCS#11 is logged out. If MSCAPI
                    // is already off globally, nothing changes. Without the flag, PKCS#11 is only
                    // logged out.
                    if (signRequest.getMscapiOff()) {
                        if (!SerproSignerConfigurations.getInstance().isMsCAPIOff()) {
                            Configuration.getInstance().setMSCAPI_ON(false);
                            new LogoutPKCS11().doCommand((Request) null);
                        }

                    } else {
                        new LogoutPKCS11().doCommand((Request) null);
                    }
                }
            } else {
                if (signRequest.getMscapiOff()) {
                    if (!SerproSignerConfigurations.getInstance().isMsCAPIOff()) {
                        Configuration.getInstance().setMSCAPI_ON(false);
                        new LogoutPKCS11().doCommand((Request) null);
                    }

                } else {
                    new LogoutPKCS11().doCommand((Request) null);
                }
            }

            try {
                String retorno = null;
                // The first command whose name matches case-insensitively receives the raw message
                // and the host; later matches are ignored.
                ServiceLoader<Command> serviceLoader = ServiceLoader.load(Command.class);
                if (serviceLoader != null) {
                    for (Command comando : serviceLoader) {
                        String nomeComando = comando.getCommandName();
                        if (nomeComando.equalsIgnoreCase(request.getCommand())) {
                            retorno = comando.doCommand(mensagem, hostConectado);
                            break;
                        }
                    }
                }
                if (retorno == null) {
                    retorno = "{\"error\" : \"Comando não localizado, verifique com o comando List\"}";
                }
                return retorno;
            } finally {
                // Runs even when the command throws, so a request-level MSCAPI switch-off lasts
                // only for this call unless the global configuration keeps MSCAPI off.
                if (!SerproSignerConfigurations.getInstance().isMsCAPIOff()) {
                    Configuration.getInstance().setMSCAPI_ON(true);
                }

            }
        } else {
            throw new RuntimeException("Comando não informado, verifique.");
        }

    }
}
