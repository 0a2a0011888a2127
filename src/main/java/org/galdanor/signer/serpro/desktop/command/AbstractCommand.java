/*
 * Bridges a raw JSON command string to a typed handler. doCommand(String, String) registers the
 * BouncyCastle provider and parses the params into the REQ type, which it reads from the
 * subclass's generic superclass. It stamps the connected host on Request inputs, calls the typed
 * doCommand, copies the request id onto Response outputs and serializes the result with Gson. A
 * parse failure returns a fixed JSON error, while a handler failure returns ErrorResponse JSON and
 * schedules an error dialog on the Swing event thread.
 */
package org.galdanor.signer.serpro.desktop.command;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.ParameterizedType;
import java.nio.charset.StandardCharsets;
import java.security.Security;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.galdanor.signer.serpro.desktop.ui.commons.SignerDialog;
import org.galdanor.signer.serpro.desktop.web.requestResponse.ErrorResponse;
import org.galdanor.signer.serpro.desktop.web.requestResponse.Request;
import org.galdanor.signer.serpro.desktop.web.requestResponse.Response;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses must extend this with concrete type arguments, because the first one is read
 * reflectively; a raw or still-generic subclass makes that cast throw, which is caught and
 * answered with ERROR_MESSAGE.
 */
public abstract class AbstractCommand<REQ, RESP> implements Command {

    private final static Logger logger = LoggerFactory.getLogger(AbstractCommand.class);

    /**
     * Returned verbatim when params cannot be parsed or parse to null, so it has a single "erro"
     * key and no request id, unlike ErrorResponse output.
     */
    private static final String ERROR_MESSAGE = "{\"erro\" : \"Erro ao tentar interpretar os parametros do comando.\" }";

    /**
     * Will be implemented to each Command like DoSign for example
     *
     * @param request the parsed request object
     * @return the response object, serialized to JSON by the caller
     * @throws java.lang.Throwable
     */
    public abstract RESP doCommand(REQ request) throws Throwable;

    @Override
    public String getCommandName() {
        // For example, a class named DoSign is addressed as "dosign".
        return getClass().getSimpleName().toLowerCase();
    }

    @Override
    public String doCommand(String params, String hostConnected) {

        // Runs on every call, but Security.addProvider leaves the list unchanged and returns -1
        // when a provider of the same name is already installed, so no duplicates build up.
        Security.addProvider(new BouncyCastleProvider());

        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        REQ request = null;

        try {
            // Resolve the concrete REQ type from the subclass declaration
            Class<REQ> type = (Class<REQ>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
            request = gson.fromJson(params, type);
        } catch (Throwable errorData) {
            return ERROR_MESSAGE;
        }

        // Gson returns null rather than throwing for empty or whitespace-only input, so this check
        // covers absent params.
        if (request == null) {
            return ERROR_MESSAGE;
        }

        Request req = null;
        Response resp = null;

        if (request instanceof Request) {
            req = (Request) request;
            req.setHostConnected(hostConnected);
        }

        try {
            RESP response = doCommand(request);

            // The request id is copied only when the handler's result is a Response; any other
            // RESP type is serialized as returned.
            if (response instanceof Response) {
                resp = (Response) response;
                resp.setRequestId(req.getRequestId());
            }
            return gson.toJson(response);
        } catch (Throwable error) {
            ErrorResponse errorResponse = new ErrorResponse(req, error);
            String msg = error.getMessage();
            
            // invokeLater queues the dialog and returns at once, so the JSON error goes back to
            // the caller without waiting for the user; msg is captured for the lambda, and a null
            // or empty message falls back to a generic text.
            SwingUtilities.invokeLater(() -> {
                SignerDialog.showMessageDialog(null, 
                    (msg != null && !msg.isEmpty() ? msg : "Erro interno no comando"),
                    "Erro no Assinador", 
                    JOptionPane.ERROR_MESSAGE);
            });
            return errorResponse.toJson();
        }
    }

    /**
     * 
     * Converte o conteúdo para bytes na codificação informada
     *
     * @param content
     * @param encoding
     * @return
     * @throws java.io.UnsupportedEncodingException
     */
    public byte[] contentToBytes(String content, String encoding) throws UnsupportedEncodingException {
        if (content == null) {
            return null;
        }
        // Any name other than UTF-8, in any letter case, goes through the named charset lookup,
        // which throws UnsupportedEncodingException for unknown names; a null encoding throws
        // NullPointerException here.
        if (!encoding.equalsIgnoreCase("UTF-8")) {
            byte[] contentEncoded = content.getBytes(encoding);
            // Decodes the bytes back with the same charset only for the debug log, so characters
            // that the charset cannot map show up in the log as replacements.
            logger.debug("ISO_ENCODED " + encoding + ".........:" + new String(contentEncoded, encoding));
            return contentEncoded;
        }
        return content.getBytes(StandardCharsets.UTF_8);
    }
}
