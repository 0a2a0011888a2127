package org.galdanor.signer.serpro.desktop.utils;

import java.security.cert.X509Certificate;
import java.util.regex.Pattern;

import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validador de certificados por ambiente.
 * 
 * Regras:
 * - Em PRODUÇÃO: REJEITA certificados de homologação
 * - Nos demais ambientes: ACEITA todos os certificados
 * 
 * Detecção de certificado de homologação:
 * padrões de homologação/teste no DN do emissor ou do titular.
 */
public class CertificateEnvironmentValidator {
    
    private static final Logger logger = LoggerFactory.getLogger(CertificateEnvironmentValidator.class);
    
    /**
     * Valida se um certificado é compatível com o ambiente atual.
     * Em PRODUÇÃO: Rejeita certificados de homologação.
     * Nos demais ambientes: Aceita todos os certificados.
     * 
     * @param cert Certificado a ser validado
     * @return true se o certificado é válido para o ambiente atual
     */
    public static boolean isValidForCurrentEnvironment(X509Certificate cert) {
        if (cert == null) {
            return false;
        }
        
        String ambiente = SerproSignerConfigurations.envName;
        // Detection relies only on text in the DNs, not on the certificate chain.
        String issuerDN = cert.getIssuerDN().getName();
        String subjectDN = cert.getSubjectDN().getName();
        
        boolean isHomologacao = isHomologacaoCertificate(issuerDN, subjectDN);
        
        logger.debug("Validando certificado para ambiente '{}': {}", ambiente, subjectDN);
        logger.debug("Issuer: {}", issuerDN);
        logger.debug("É certificado de homologação? {}", isHomologacao);
        
        // REJEITA certificados de homologação apenas em PRODUÇÃO
        if ("pro".equalsIgnoreCase(ambiente) && isHomologacao) {
            logger.warn("⚠️ REJEITADO: Certificado de HOMOLOGAÇÃO detectado no ambiente de PRODUÇÃO!");
            logger.warn("   Subject: {}", subjectDN);
            logger.warn("   Issuer: {}", issuerDN);
            return false;
        }
        
        // Nos demais ambientes, aceita todos os certificados
        return true;
    }
    
    /**
     * Identifica se o certificado é de homologação/teste
     * procurando padrões conhecidos nos DNs do emissor e do titular.
     * 
     * @param issuerDN DN do emissor
     * @param subjectDN DN do sujeito
     * @return true se for certificado de homologação
     */
    private static boolean isHomologacaoCertificate(String issuerDN, String subjectDN) {
        if (issuerDN == null && subjectDN == null) {
            return false;
        }
        
        // If one DN is null it becomes the text "NULL" in the combined string; this cannot trigger
        // any pattern.
        String combinedDN = (issuerDN + " " + subjectDN).toUpperCase();
        
        // These are whole-word tests on literal text, so ".*" is matched literally rather than as a regex.
        // Short patterns such as "HOM" and "TEST" do not match inside unrelated words, for example
        // "THOMAS".
        String[] homologacaoPatterns = {"HOM", "HOMOLOG", "HOMOLOGACAO", "HOMOLOGAÇÃO", "TEST", "TESTE",
                "- HOM", " HOM ", "AC SERPRO.*HOM", "AUTORIDADE CERTIFICADORA.*HOM"};
        
        for (String pattern : homologacaoPatterns) {
            if (Pattern.compile("(?<![\\p{L}\\p{N}])" + Pattern.quote(pattern) + "(?![\\p{L}\\p{N}])")
                    .matcher(combinedDN).find()) {
                logger.debug("Padrão de homologação encontrado: '{}'", pattern);
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Retorna mensagem de erro apropriada quando ambiente não confere
     */
    public static String getEnvironmentMismatchMessage(X509Certificate cert) {
        // The message depends only on the environment name; cert is not read.
        String ambiente = SerproSignerConfigurations.envName;
        
        if ("pro".equalsIgnoreCase(ambiente)) {
            return "Este certificado é de HOMOLOGAÇÃO/TESTE e não pode ser usado no ambiente de PRODUÇÃO. " +
                   "Por favor, utilize um certificado ICP-Brasil válido.";
        } else if ("hom".equalsIgnoreCase(ambiente)) {
            return "Este certificado é de PRODUÇÃO e está sendo usado no ambiente de HOMOLOGAÇÃO.";
        } else {
            return "Certificado não corresponde ao ambiente configurado (" + ambiente + ").";
        }
    }
}
