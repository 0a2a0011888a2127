package org.galdanor.signer.policy.impl.cades.pkcs7.impl;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.tsp.TimeStampToken;
import org.galdanor.signer.core.ca.manager.CAManager;
import org.galdanor.signer.policy.engine.factory.PolicyFactory;
import org.galdanor.signer.policy.engine.factory.PolicyFactory.Level;
import org.galdanor.signer.policy.engine.factory.PolicyFactory.Policies;
import org.galdanor.signer.policy.impl.cades.SignatureInformations;
import org.galdanor.signer.timestamp.TimeStampException;
import org.galdanor.signer.timestamp.TimeStampGenerator;
import org.galdanor.signer.timestamp.TimeStampVerifier;
import org.galdanor.signer.timestamp.Timestamp;

/**
 * Carimbos do tempo CAdES: obtém carimbos sobre um conteúdo, um resumo ou uma assinatura
 * existente (acrescentando a ela os atributos não assinados da política) e confere carimbos
 * contra o conteúdo, o resumo ou a assinatura que cobrem.
 */
public class CAdESTimeStampSigner {

    private Certificate[] certificates;
    private Policies policy = Policies.AD_RT_CADES_2_4;

    public void setCertificates(Certificate[] certificates) {
        this.certificates = certificates;
    }

    /** O carimbo é pedido ao serviço de carimbo do tempo: a chave do assinante não entra nele. */
    public void setPrivateKey(PrivateKey privateKey) {
    }

    public void setSignaturePolicy(PolicyFactory.Policies policy) {
        this.policy = policy == null ? Policies.AD_RT_CADES_2_4 : policy;
    }

    /**
     * @param content conteúdo
     * @return o carimbo do tempo (token RFC 3161) sobre o SHA-256 do conteúdo
     */
    public byte[] doTimeStampForContent(byte[] content) {
        return encode(new TimeStampGenerator().generateTimeStamp(content));
    }

    /**
     * @param hash resumo SHA-1, SHA-256, SHA-384 ou SHA-512 do conteúdo
     * @return o carimbo do tempo sobre o resumo
     */
    public byte[] doTimeStampFromHashContent(byte[] hash) {
        return encode(new TimeStampGenerator().generateTimeStampForHash(hash, null));
    }

    /**
     * Acrescenta a cada assinante de uma assinatura CAdES os atributos não assinados exigidos pela
     * política configurada (no mínimo o carimbo do tempo da assinatura).
     *
     * @param signature assinatura CAdES
     * @return a assinatura com os carimbos
     */
    public byte[] doTimeStampForSignature(byte[] signature) {
        SignedData sd = CAdESSigner.parse(signature);
        Level level = policy.getLevel() == Level.RB ? Level.RT : policy.getLevel();
        List<X509Certificate> inside = CAdESChecker.certificates(sd);
        List<Certificate> pool = new ArrayList<>(inside);
        if (certificates != null) {
            pool.addAll(List.of(certificates));
        }
        for (int i = 0; i < sd.getSignerInfos().size(); i++) {
            X509Certificate signer = CAdESChecker.findSigner(SignerInfo.getInstance(sd.getSignerInfos().getObjectAt(i)), inside);
            List<X509Certificate> chain = signer == null ? List.of() : CAManager.getInstance().buildChain(signer, pool);
            sd = CAdESSigner.extend(sd, i, level, chain);
        }
        return CAdESSigner.encode(sd);
    }

    /**
     * Confere um carimbo do tempo contra o conteúdo carimbado.
     *
     * @param timeStamp carimbo do tempo (token RFC 3161)
     * @param content   conteúdo
     * @return os dados do carimbo
     * @throws TimeStampException se o carimbo não é válido, não é de uma ACT confiável ou não
     *                            corresponde ao conteúdo
     */
    public Timestamp checkTimeStampWithContent(byte[] timeStamp, byte[] content) {
        return CAdESChecker.requireTrustedAuthority(timeStamp, TimeStampVerifier.verifyContent(timeStamp, content));
    }

    /**
     * Confere um carimbo do tempo contra o resumo carimbado.
     *
     * @throws TimeStampException se o carimbo não é válido, não é de uma ACT confiável ou não
     *                            corresponde ao resumo
     */
    public Timestamp checkTimeStampWithHash(byte[] timeStamp, byte[] hash) {
        return CAdESChecker.requireTrustedAuthority(timeStamp, TimeStampVerifier.verifyHash(timeStamp, hash));
    }

    /**
     * Confere os carimbos do tempo de uma assinatura CAdES contra o que cada um cobre.
     *
     * @param signature assinatura
     * @return os carimbos da assinatura (vazio se não tem carimbo)
     * @throws TimeStampException se algum carimbo não confere ou não é de uma ACT confiável
     */
    public List<Timestamp> checkTimeStampOnSignature(byte[] signature) {
        List<Timestamp> result = new ArrayList<>();
        for (SignatureInformations info : new CAdESChecker().checkTimeStampsOnly(signature)) {
            if (!info.getValidatorErrors().isEmpty()) {
                throw new TimeStampException(info.getValidatorErrors().getFirst());
            }
            // aqui só a ACT não confiável avisa (checkTimeStampAuthority)
            if (!info.getValidatorWarnins().isEmpty()) {
                throw new TimeStampException(info.getValidatorWarnins().getFirst());
            }
            result.addAll(info.getTimeStamps());
        }
        return result;
    }

    private static byte[] encode(TimeStampToken token) {
        try {
            return token.getEncoded();
        } catch (IOException e) {
            throw new TimeStampException("Falha ao codificar o carimbo do tempo", e);
        }
    }
}
