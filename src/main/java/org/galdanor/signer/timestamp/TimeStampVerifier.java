package org.galdanor.signer.timestamp;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Collection;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.Store;

/**
 * Confere carimbos do tempo RFC 3161: a assinatura da ACT sobre o token (com o certificado da ACT
 * contido no token, que deve ter o uso estendido id-kp-timeStamping) e o resumo carimbado contra o
 * conteúdo ou o resumo informado. Se a ACT chega a uma raiz confiável, quem chama confere
 * (CAdESChecker.checkTimeStampAuthority).
 */
public final class TimeStampVerifier {

    private TimeStampVerifier() {
    }

    /**
     * Lê um token de carimbo do tempo (ContentInfo SignedData) ou uma resposta RFC 3161 que o
     * contenha.
     */
    public static TimeStampToken parse(byte[] encoded) {
        if (encoded == null || encoded.length == 0) {
            throw new TimeStampException("Carimbo do tempo vazio");
        }
        try {
            return new TimeStampToken(new CMSSignedData(encoded));
        } catch (CMSException | TSPException | IOException | RuntimeException e) {
            try {
                TimeStampToken token = new TimeStampResponse(encoded).getTimeStampToken();
                if (token != null) {
                    return token;
                }
            } catch (TSPException | IOException | RuntimeException ignored) {
                // not a response either
            }
            throw new TimeStampException("O arquivo não é um Carimbo do Tempo válido", e);
        }
    }

    /**
     * Confere o token contra um conteúdo: o resumo do conteúdo, no algoritmo do token, deve ser o
     * resumo carimbado.
     */
    public static Timestamp verifyContent(byte[] tokenBytes, byte[] content) {
        TimeStampToken token = parse(tokenBytes);
        if (content == null) {
            throw new TimeStampException("Conteúdo carimbado ausente");
        }
        return verify(token, digest(token.getTimeStampInfo().getMessageImprintAlgOID(), content));
    }

    /**
     * Confere o token contra um resumo já calculado.
     */
    public static Timestamp verifyHash(byte[] tokenBytes, byte[] hash) {
        return verify(parse(tokenBytes), hash);
    }

    /**
     * Confere a assinatura da ACT e o resumo carimbado.
     *
     * @param token        token
     * @param expectedHash resumo que o token deveria carimbar
     * @return os campos do token
     * @throws TimeStampException se a assinatura da ACT ou o resumo não conferem
     */
    public static Timestamp verify(TimeStampToken token, byte[] expectedHash) {
        verifySignature(token);
        if (!MessageDigest.isEqual(token.getTimeStampInfo().getMessageImprintDigest(), expectedHash)) {
            throw new TimeStampException(
                    "O Carimbo do Tempo não corresponde ao conteúdo: o conteúdo foi modificado após ser carimbado");
        }
        return new Timestamp(token);
    }

    /**
     * Confere a assinatura da ACT sobre o token.
     *
     * @return o certificado da ACT
     */
    @SuppressWarnings("unchecked")
    private static X509Certificate verifySignature(TimeStampToken token) {
        Store<X509CertificateHolder> store = token.getCertificates();
        Collection<X509CertificateHolder> matches = store.getMatches(token.getSID());
        if (matches.isEmpty()) {
            throw new TimeStampException("O Carimbo do Tempo não contém o certificado da Autoridade de Carimbo do Tempo");
        }
        X509CertificateHolder holder = matches.iterator().next();
        try {
            token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(holder));
            return new JcaX509CertificateConverter().getCertificate(holder);
        } catch (TSPException e) {
            throw new TimeStampException("Assinatura do Carimbo do Tempo inválida: " + e.getMessage(), e);
        } catch (OperatorCreationException | java.security.cert.CertificateException e) {
            throw new TimeStampException("Não foi possível conferir o Carimbo do Tempo: " + e.getMessage(), e);
        }
    }

    /**
     * Resumo de um conteúdo no algoritmo dado pelo OID.
     */
    public static byte[] digest(ASN1ObjectIdentifier algorithm, byte[] content) {
        try {
            DigestCalculator calc = new JcaDigestCalculatorProviderBuilder().build()
                    .get(new AlgorithmIdentifier(algorithm));
            try (OutputStream out = calc.getOutputStream()) {
                out.write(content);
            }
            return calc.getDigest();
        } catch (OperatorCreationException | IOException e) {
            throw new TimeStampException("Algoritmo de resumo não suportado: " + algorithm, e);
        }
    }
}
