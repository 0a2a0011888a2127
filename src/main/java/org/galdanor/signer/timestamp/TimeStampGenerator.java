package org.galdanor.signer.timestamp;

import java.io.IOException;
import java.math.BigInteger;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.galdanor.signer.timestamp.configuration.TimeStampConfig;
import org.galdanor.signer.timestamp.utils.TimeStampConfigUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Pede carimbos do tempo (RFC 3161) ao serviço configurado em {@link TimeStampConfig} e
 * {@link TimeStampConfigUtil}. No modo API, obtém antes um token OAuth (client-credentials, com as
 * credenciais em Basic) na URL de token e envia a requisição RFC 3161 à URL de carimbo com o token
 * Bearer. Fora do modo API, a requisição vai direto à URL de carimbo, se houver. A resposta é
 * conferida (status, nonce, resumo) antes de ser devolvida.
 */
public class TimeStampGenerator {

    private static final Logger logger = LoggerFactory.getLogger(TimeStampGenerator.class);

    private static final Duration TIMEOUT = Duration.ofSeconds(30);
    /**
     * One generator serves every nonce. SecureRandom may be shared between threads.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Stamp requests always use the JVM default proxy selector. Token requests choose per call
     * (see requestToken).
     */
    private final HttpClient client = HttpClient.newBuilder().connectTimeout(TIMEOUT)
            .proxy(ProxySelector.getDefault()).followRedirects(HttpClient.Redirect.NORMAL).build();

    /**
     * Carimbo do tempo sobre o SHA-256 de um conteúdo.
     *
     * @param content conteúdo
     * @return token do carimbo
     */
    public TimeStampToken generateTimeStamp(byte[] content) {
        // The imprint is always SHA-256 here, so the digest and the OID sent with it always agree.
        return generateTimeStampForHash(TimeStampVerifier.digest(NISTObjectIdentifiers.id_sha256, content),
                NISTObjectIdentifiers.id_sha256);
    }

    /**
     * Carimbo do tempo sobre um resumo já calculado.
     *
     * @param hash      resumo
     * @param algorithm OID do algoritmo do resumo; se null, é deduzido do tamanho do resumo
     * @return token do carimbo
     */
    public TimeStampToken generateTimeStampForHash(byte[] hash, ASN1ObjectIdentifier algorithm) {
        if (hash == null || hash.length == 0) {
            throw new TimeStampException("Resumo vazio: não há o que carimbar");
        }
        // With no algorithm given, the hash length picks one: 32 bytes is taken as SHA-256. Any
        // length but 20, 32, 48 or 64 throws.
        ASN1ObjectIdentifier alg = algorithm != null ? algorithm : hashAlgorithmForLength(hash.length);
        TimeStampRequestGenerator requestGenerator = new TimeStampRequestGenerator();
        // Asks the authority to put its certificate in the token.
        // TimeStampVerifier.verifySignature looks for it only in the token's own store and fails
        // without it.
        requestGenerator.setCertReq(true);
        // A non-negative 64-bit value, 0 to 2^64-1. The reply must echo it, which ties the reply
        // to this request.
        BigInteger nonce = new BigInteger(64, RANDOM);
        TimeStampRequest request = requestGenerator.generate(alg, hash, nonce);
        byte[] reply = send(request);
        try {
            TimeStampResponse response = new TimeStampResponse(reply);
            // Throws TSPException when the token does not match the request (imprint, nonce,
            // certificate request). A refused status comes back with no token and is handled
            // below.
            response.validate(request);
            TimeStampToken token = response.getTimeStampToken();
            if (token == null) {
                throw new TimeStampException("Carimbo do tempo recusado pelo serviço: status " + response.getStatus()
                        + (response.getStatusString() != null ? " - " + response.getStatusString() : ""));
            }
            logger.info("Carimbo do tempo obtido: serial {}", token.getTimeStampInfo().getSerialNumber());
            return token;
        } catch (TSPException e) {
            throw new TimeStampException("Resposta do serviço de Carimbo do Tempo inválida: " + e.getMessage(), e);
        } catch (IOException e) {
            throw new TimeStampException("Resposta do serviço de Carimbo do Tempo ilegível: " + e.getMessage(), e);
        }
    }

    private byte[] send(TimeStampRequest request) {
        TimeStampConfigUtil urls = TimeStampConfigUtil.getInstance();
        // Null or empty when neither the setter nor a system property gave a stamp URL.
        String stampUrl = urls.getApiEndpointUrl();
        if (stampUrl == null || stampUrl.isEmpty()) {
            throw new TimeStampException("Serviço de Carimbo do Tempo não configurado");
        }
        try {
            HttpRequest.Builder post = HttpRequest.newBuilder(URI.create(stampUrl)).timeout(TIMEOUT)
                    .header("Content-Type", "application/timestamp-query")
                    .header("Accept", "application/timestamp-reply")
                    .POST(HttpRequest.BodyPublishers.ofByteArray(request.getEncoded()));
            // API mode fetches a new token for every stamp, always through the default proxy. The
            // credentials are already Base64-encoded. A TimeStampException from requestToken
            // passes through unchanged, and its InterruptedException reaches the catch below.
            if (TimeStampConfig.getInstance().isApiSERPRO()) {
                post.header("Authorization", "Bearer "
                        + requestToken(urls.getApiAuthUrl(), TimeStampConfig.getInstance().getClientCredentials(), true));
            }
            HttpResponse<byte[]> response = client.send(post.build(), HttpResponse.BodyHandlers.ofByteArray());
            // Only 200 is accepted. Any other status, other 2xx included, throws without reading
            // the body.
            if (response.statusCode() != 200) {
                throw new TimeStampException("Serviço de Carimbo do Tempo respondeu HTTP " + response.statusCode());
            }
            return response.body();
        } catch (IOException e) {
            throw new TimeStampException("Não foi possível acessar o serviço de Carimbo do Tempo (" + stampUrl + "): "
                    + e.getMessage(), e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before turning the interrupt into an unchecked
            // exception.
            Thread.currentThread().interrupt();
            throw new TimeStampException("Pedido de Carimbo do Tempo interrompido", e);
        }
    }

    /**
     * Obtém o token OAuth (client-credentials) na URL de token.
     *
     * @param tokenUrl    URL do serviço de token
     * @param credentials "clientId:clientSecret" codificadas em Base64, usadas no cabeçalho Basic
     * @param useProxy    true para passar pelo proxy configurado no Java; false para conectar direto
     * @return o access_token devolvido pelo serviço
     * @throws TimeStampException quando faltam as credenciais, o serviço não responde, recusa as
     *                            credenciais ou responde sem access_token
     */
    public static String requestToken(String tokenUrl, String credentials, boolean useProxy)
            throws InterruptedException {
        // Checked before any connection is opened.
        if (credentials == null || credentials.isEmpty()) {
            throw new TimeStampException("Credenciais da API de Carimbo do Tempo não configuradas");
        }
        // A new client per call lets this request go direct or through the proxy without affecting
        // the shared stamp client.
        HttpClient client = HttpClient.newBuilder().connectTimeout(TIMEOUT)
                .proxy(useProxy ? ProxySelector.getDefault() : HttpClient.Builder.NO_PROXY)
                .followRedirects(HttpClient.Redirect.NORMAL).build();
        HttpRequest post = HttpRequest.newBuilder(URI.create(tokenUrl)).timeout(TIMEOUT)
                .header("Authorization", "Basic " + credentials)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("grant_type=client_credentials")).build();
        HttpResponse<String> response;
        try {
            response = client.send(post, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new TimeStampException("Não foi possível acessar o serviço de token do Carimbo do Tempo (" + tokenUrl
                    + "): " + e.getMessage(), e);
        }
        // Every non-200 status is reported as refused credentials, server errors included.
        if (response.statusCode() != 200) {
            throw new TimeStampException("Credenciais da API de Carimbo do Tempo recusadas (HTTP "
                    + response.statusCode() + ")");
        }
        try {
            // A body that is not a JSON object, or has no access_token (get returns null), throws
            // a RuntimeException here. It is reported below as a missing token.
            JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
            return json.get("access_token").getAsString();
        } catch (RuntimeException e) {
            throw new TimeStampException("Resposta do serviço de token sem access_token", e);
        }
    }

    /**
     * @param length tamanho do resumo em bytes
     * @return OID do algoritmo de resumo com esse tamanho
     */
    private static ASN1ObjectIdentifier hashAlgorithmForLength(int length) {
        // SHA output sizes in bytes: SHA-1 20, SHA-256 32, SHA-384 48, SHA-512 64.
        switch (length) {
        case 20:
            return OIWObjectIdentifiers.idSHA1;
        case 32:
            return NISTObjectIdentifiers.id_sha256;
        case 48:
            return NISTObjectIdentifiers.id_sha384;
        case 64:
            return NISTObjectIdentifiers.id_sha512;
        default:
            throw new TimeStampException("Tamanho de resumo não suportado: " + length + " bytes");
        }
    }
}
