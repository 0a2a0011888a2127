/*
 * Reads the signature dictionaries of a PDF with PDFBox and builds a SignatureInfo for each one,
 * recording the signer, the platform, the certificate kind, and timestamp and long-term-validation
 * flags. identifyCertificatesInPdf numbers the signatures from 1 and passes each to
 * analyzeSignature. analyzeSignature classifies the platform from the reason text, then parses the
 * CMS contents with Bouncy Castle and calls identifyCertificateType, hasTimestamp,
 * getCertificateFromSigner and checkIfLTV. Every text test goes through matchesPattern, a
 * case-insensitive substring check over the '|'-separated alternatives held in the constants. main
 * walks a directory of PDFs and prints each result.
 */
package org.galdanor.signer.serpro.desktop.utils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.util.Store;

/**
 * Utilitário para identificar tipos de certificados ICP-Brasil e NeoSigner
 * em arquivos PDF, além de informações sobre plataformas de assinatura e recursos.
 */
public class CertificateTypeIdentifier {

    /**
     * Shared logger. Failures inside one signature are logged here at WARNING or FINE instead of
     * being thrown, so callers still get results for the other signatures.
     */
    private static final Logger LOGGER = Logger.getLogger(CertificateTypeIdentifier.class.getName());

    // Enum para plataformas de assinatura
    public enum SignaturePlatform {
        /**
         * Set by analyzeSignature. UNKNOWN is the default from the SignatureInfo constructor and
         * stays unless the reason or the issuer matches a pattern. The description strings are
         * what toString prints.
         */
        NEOSIGNER("Neosigner"),
        ASSINADOR_SERPRO("Assinador Serpro"),
        SERPRO_ID("SerproID"),
        GOV_BR("Gov.br"),
        UNKNOWN("Desconhecida");

        private final String description;

        SignaturePlatform(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    // Enum para representar os tipos de certificados
    public enum CertificateType {
        /**
         * Returned by identifyCertificateType. analyzeSignature also adds UNKNOWN when parsing
         * throws, so one SignatureInfo can hold UNKNOWN next to other types.
         */
        ICP_BRASIL("ICP-Brasil"),
        NEOSIGNER("Neosigner"),
        GOV_BR("Assinatura eletrônica"),
        UNKNOWN("Desconhecido");

        private final String description;

        CertificateType(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    // OIDs do ICP-Brasil
    private static final String OID_ICP_BRASIL_V1 = "2.16.76.1.2.1"; // A1
    private static final String OID_ICP_BRASIL_V2 = "2.16.76.1.2.2"; // A2
    private static final String OID_ICP_BRASIL_V3 = "2.16.76.1.2.3"; // A3
    private static final String OID_ICP_BRASIL_V4 = "2.16.76.1.2.4"; // A4
    /**
     * Each versioned OID above starts with this prefix, so hasICPBrasilOID's contains() already
     * succeeds on it alone for text such as 2.16.76.1.2.3.
     */
    private static final String OID_ICP_BRASIL = "2.16.76.1"; // Raiz ICP-Brasil

    // Padrões para identificação (alternativas separadas por '|')
    private static final String GOVBR_ISSUER_PATTERN = "Gov.br|Governo Federal|Autoridade Certificadora do Sistema de Governo";
    /**
     * These are plain substrings, not regular expressions. matchesPattern splits on '|' and
     * lowercases both sides, so "Gov.br" matches "GOV.BR" and the dot is literal.
     */
    private static final String GOVBR_SUBJECT_PATTERN = "Gov.br";

    private static final String NEOSIGNER_ISSUER_PATTERN = "Neosigner|Neo ID";
    private static final String NEOSIGNER_SUBJECT_PATTERN = "Neosigner";

    // Padrões para plataformas
    private static final String NEOSIGNER_PLATFORM_PATTERN = "Plataforma de Assinaturas do Serpro|Plataforma Neosigner";
    private static final String ASSINADOR_SERPRO_PATTERN = "Assinador Serpro";
    /**
     * analyzeSignature tests this pattern after the two above, in that order, so a reason matching
     * several patterns takes the first one. For example, a reason matching both
     * ASSINADOR_SERPRO_PATTERN and GOVBR_PLATFORM_PATTERN yields ASSINADOR_SERPRO.
     */
    private static final String GOVBR_PLATFORM_PATTERN = "Assinador Gov.br|Gov.br";

    /**
     * Classe para armazenar informações detalhadas sobre uma assinatura.
     */
    public static class SignatureInfo {
        /**
         * Position of the signature in the PDF's signature list, starting at 1. It is the same
         * value as this entry's key in the map from identifyCertificatesInPdf.
         */
        private final int signatureNumber;
        private String name;
        private String reason;
        private Calendar signDate;
        /**
         * When a CMS structure has several signers, issuer and subject end up holding the last
         * signer's certificate, because analyzeSignature overwrites them for each signer.
         */
        private String issuer;
        private String subject;
        /**
         * Holds one entry per CMS signer analysed, plus UNKNOWN on failure. The getter returns
         * this same mutable list.
         */
        private List<CertificateType> certificateTypes;
        private SignaturePlatform platform;
        private boolean hasTimestamp;
        private boolean isLTV;
        private String error;

        /**
         * Starts with an empty type list, an UNKNOWN platform and both flags false. Name, reason,
         * date, issuer, subject and error stay null until set, and toString skips the null ones.
         */
        public SignatureInfo(int signatureNumber) {
            this.signatureNumber = signatureNumber;
            this.certificateTypes = new ArrayList<>();
            this.platform = SignaturePlatform.UNKNOWN;
            this.hasTimestamp = false;
            this.isLTV = false;
        }

        /**
         * Duplicates are kept. Two ICP_BRASIL signers, for example, print as "ICP-Brasil,
         * ICP-Brasil" in toString.
         */
        public void addCertificateType(CertificateType type) {
            certificateTypes.add(type);
        }

        // Getters e Setters
        public int getSignatureNumber() { return signatureNumber; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public String getReason() { return reason; }
        public void setReason(String reason) { this.reason = reason; }
        public Calendar getSignDate() { return signDate; }
        public void setSignDate(Calendar signDate) { this.signDate = signDate; }
        public String getIssuer() { return issuer; }
        public void setIssuer(String issuer) { this.issuer = issuer; }
        public String getSubject() { return subject; }
        public void setSubject(String subject) { this.subject = subject; }
        public List<CertificateType> getCertificateTypes() { return certificateTypes; }
        public SignaturePlatform getPlatform() { return platform; }
        public void setPlatform(SignaturePlatform platform) { this.platform = platform; }
        public boolean hasTimestamp() { return hasTimestamp; }
        public void setHasTimestamp(boolean hasTimestamp) { this.hasTimestamp = hasTimestamp; }
        public boolean isLTV() { return isLTV; }
        public void setIsLTV(boolean isLTV) { this.isLTV = isLTV; }
        public String getError() { return error; }
        public void setError(String error) { this.error = error; }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("Assinatura #").append(signatureNumber).append(":\n");
            
            if (name != null) {
                sb.append("  Nome: ").append(name).append("\n");
            }
            
            if (reason != null) {
                sb.append("  Razão: ").append(reason).append("\n");
            }
            
            if (signDate != null) {
                // One Calendar argument is reused by every conversion, giving a two-digit day and
                // month, a four-digit year and a 24-hour time separated by colons.
                sb.append("  Data: ").append(
                    String.format("%1$td/%1$tm/%1$tY %1$tH:%1$tM:%1$tS", signDate)
                ).append("\n");
            }
            
            if (issuer != null) {
                sb.append("  Emissor: ").append(issuer).append("\n");
            }
            
            if (subject != null) {
                sb.append("  Assunto: ").append(subject).append("\n");
            }
            
            // Adiciona informação sobre a plataforma
            sb.append("  Plataforma de Assinatura: ").append(platform.getDescription()).append("\n");
            
            // Tipos de certificados
            sb.append("  Tipo de Certificado: ");
            // An empty list prints a fixed message. Otherwise the descriptions are joined with ",
            // " and no trailing separator.
            if (certificateTypes.isEmpty()) {
                sb.append("Nenhum identificado");
            } else {
                for (int i = 0; i < certificateTypes.size(); i++) {
                    if (i > 0) sb.append(", ");
                    sb.append(certificateTypes.get(i).getDescription());
                }
            }
            sb.append("\n");
            
            // Carimbo de tempo
            sb.append("  Carimbo de Tempo: ").append(hasTimestamp ? "Sim" : "Não").append("\n");
            
            // LTV
            sb.append("  Assinatura de Longa Duração (LTV): ").append(isLTV ? "Sim" : "Não").append("\n");
            
            // Erro, se houver
            if (error != null) {
                sb.append("  Erro: ").append(error).append("\n");
            }
            
            return sb.toString();
        }
    }

    /**
     * Identifica todos os certificados em um arquivo PDF.
     *
     * @param pdfFile Arquivo PDF a ser analisado.
     * @return Map com informações detalhadas sobre cada assinatura.
     * @throws IOException Se ocorrer erro ao ler o arquivo.
     */
    public static Map<Integer, SignatureInfo> identifyCertificatesInPdf(File pdfFile) throws IOException {
        // LinkedHashMap keeps insertion order, so iterating the values yields signatures in
        // document order under keys 1..n.
        Map<Integer, SignatureInfo> signatures = new LinkedHashMap<>();
        
        // try-with-resources closes the document on every path, including the early return. An
        // IOException from loading reaches the caller, unlike errors inside a single signature.
        try (PDDocument document = PDDocument.load(pdfFile)) {
            List<PDSignature> signatureList = document.getSignatureDictionaries();
            
            // A PDF without signatures yields an empty map, never null.
            if (signatureList.isEmpty()) {
                LOGGER.info("Nenhuma assinatura encontrada no PDF: " + pdfFile.getName());
                return signatures;
            }

            for (int i = 0; i < signatureList.size(); i++) {
                PDSignature signature = signatureList.get(i);
                // Numbering is 1-based. analyzeSignature stores its own errors in the
                // SignatureInfo, so one bad signature does not stop the loop.
                SignatureInfo info = analyzeSignature(signature, document, i + 1);
                signatures.put(i + 1, info);
            }
        }
        
        return signatures;
    }

    /**
     * Analisa uma assinatura individual.
     */
    private static SignatureInfo analyzeSignature(PDSignature signature, PDDocument document, int signatureNumber) {
        SignatureInfo info = new SignatureInfo(signatureNumber);
        
        // Armazenar informações básicas
        info.setName(signature.getName());
        info.setReason(signature.getReason());
        info.setSignDate(signature.getSignDate());
        
        // Identificar plataforma pelo reason
        if (signature.getReason() != null) {
            // The reason text is checked first. The certificate is consulted for the platform only
            // if none of these three patterns matches.
            if (matchesPattern(signature.getReason(), NEOSIGNER_PLATFORM_PATTERN)) {
                info.setPlatform(SignaturePlatform.NEOSIGNER);
            } else if (matchesPattern(signature.getReason(), ASSINADOR_SERPRO_PATTERN)) {
                info.setPlatform(SignaturePlatform.ASSINADOR_SERPRO);
            } else if (matchesPattern(signature.getReason(), GOVBR_PLATFORM_PATTERN)) {
                info.setPlatform(SignaturePlatform.GOV_BR);
            }
        }

        try {
            // Holds the raw CMS bytes. When they are null or empty, no parsing happens, the type
            // list stays empty and the LTV flag stays false.
            byte[] signatureContent = signature.getContents();
            
            if (signatureContent != null && signatureContent.length > 0) {
                // An unparsable structure throws here and goes to the catch below, before any type
                // is added for this signature.
                CMSSignedData cmsSignedData = new CMSSignedData(signatureContent);
                SignerInformationStore signers = cmsSignedData.getSignerInfos();
                
                // Each signer adds exactly one type. The timestamp flag becomes true if any signer
                // has one and is never reset.
                for (SignerInformation signer : signers.getSigners()) {
                    // Identifica o tipo de certificado
                    CertificateType type = identifyCertificateType(cmsSignedData, signer);
                    info.addCertificateType(type);
                    
                    // Verifica carimbo de tempo
                    if (hasTimestamp(signer)) {
                        info.setHasTimestamp(true);
                    }
                    
                    // Obtém o certificado para mais informações
                    X509CertificateHolder certHolder = getCertificateFromSigner(cmsSignedData, signer);
                    if (certHolder != null) {
                        info.setIssuer(certHolder.getIssuer().toString());
                        info.setSubject(certHolder.getSubject().toString());
                        
                        // Se não identificou plataforma pelo reason, tenta pelo certificado
                        if (info.getPlatform() == SignaturePlatform.UNKNOWN) {
                            String issuer = certHolder.getIssuer().toString();
                            String subject = certHolder.getSubject().toString();
                            if (matchesPattern(issuer, "Gov-Br|Governo Federal")) {
                                info.setPlatform(SignaturePlatform.GOV_BR);
                            } else if (!matchesPattern(issuer, "SERPRO") && matchesPattern(subject, "ARSERPRO")) {
                            }
                        }
                    }
                }
                
                // Verifica se é LTV
                info.setIsLTV(checkIfLTV(document, signature));
            }
        } catch (Exception e) {
            // Catches any exception, including CMS parse errors. UNKNOWN is appended and the
            // message is stored in error, while fields set before the failure (name, reason,
            // earlier signers' types) remain.
            LOGGER.log(Level.WARNING, "Erro ao analisar assinatura " + signatureNumber, e);
            info.addCertificateType(CertificateType.UNKNOWN);
            info.setError(e.getMessage());
        }
        
        return info;
    }

    /**
     * Identifica o tipo de certificado baseado no emissor e nos OIDs.
     */
    private static CertificateType identifyCertificateType(CMSSignedData cmsData, SignerInformation signer) {
        // The order of checks sets precedence: the GOV_BR patterns, then the NEOSIGNER patterns on
        // the signer's own names, then NEOSIGNER anywhere in the embedded chain, then ICP-Brasil
        // policy OIDs, then ICP-Brasil issuer words. So a certificate with an ICP-Brasil policy
        // but an issuer matching the GOV_BR pattern comes out GOV_BR.
        try {
            X509CertificateHolder certHolder = getCertificateFromSigner(cmsData, signer);
            if (certHolder == null) {
                return CertificateType.UNKNOWN;
            }
            
            String issuer = certHolder.getIssuer().toString();
            String subject = certHolder.getSubject().toString();
            
            // Verifica se é Gov.br
            if (matchesPattern(issuer, GOVBR_ISSUER_PATTERN) || matchesPattern(subject, GOVBR_SUBJECT_PATTERN)) {
                return CertificateType.GOV_BR;
            }
            
            // Verifica se é NeoSigner
            if (matchesPattern(issuer, NEOSIGNER_ISSUER_PATTERN) || matchesPattern(subject, NEOSIGNER_SUBJECT_PATTERN)) {
                return CertificateType.NEOSIGNER;
            }
            
            // Verifica a cadeia de certificados para NeoSigner
            try {
                // getMatches(null) returns every certificate in the CMS store, so a chain
                // certificate whose subject matches NEOSIGNER_ISSUER_PATTERN classifies the signer
                // as NEOSIGNER. Errors here are logged at FINE and classification continues.
                Store<X509CertificateHolder> certStore = cmsData.getCertificates();
                @SuppressWarnings("unchecked")
                Collection<X509CertificateHolder> allCerts = certStore.getMatches(null);
                
                for (X509CertificateHolder cert : allCerts) {
                    String cn = cert.getSubject().toString();
                    if (matchesPattern(cn, NEOSIGNER_ISSUER_PATTERN)) {
                        return CertificateType.NEOSIGNER;
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.FINE, "Erro ao verificar cadeia NeoSigner", e);
            }
            
            // Verifica OIDs do ICP-Brasil
            if (hasICPBrasilOID(certHolder)) {
                return CertificateType.ICP_BRASIL;
            }
            
            // Fallback: verifica pelo emissor
            if (issuer.contains("ICP-Brasil") || issuer.contains("AC-") || 
                issuer.contains("Autoridade Certificadora")) {
                // Uses case-sensitive String.contains, unlike matchesPattern, so an issuer DN with
                // "AC-" anywhere counts as ICP_BRASIL but one with "ac-" does not.
                return CertificateType.ICP_BRASIL;
            }
            
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Erro ao identificar tipo de certificado", e);
        }
        
        // Reached when no rule matched or when an exception was caught above.
        return CertificateType.UNKNOWN;
    }

    /**
     * Verifica se o certificado possui OIDs do ICP-Brasil.
     */
    private static boolean hasICPBrasilOID(X509CertificateHolder certHolder) {
        try {
            // A certificate without the Certificate Policies extension returns false at once.
            Extension certPoliciesExt = certHolder.getExtension(
                    new ASN1ObjectIdentifier("2.5.29.32")); // Certificate Policies
            
            if (certPoliciesExt == null) {
                return false;
            }
            
            // Matching is done on the printed form of the parsed ASN.1 value, so it is a substring
            // search over the OID text rather than a structured comparison.
            String extValue = certPoliciesExt.getParsedValue().toString();
            
            if (extValue.contains(OID_ICP_BRASIL) || 
                extValue.contains(OID_ICP_BRASIL_V1) ||
                extValue.contains(OID_ICP_BRASIL_V2) ||
                extValue.contains(OID_ICP_BRASIL_V3) ||
                extValue.contains(OID_ICP_BRASIL_V4)) {
                return true;
            }
            
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Erro ao verificar OIDs ICP-Brasil", e);
        }
        
        return false;
    }

    /**
     * Obtém o certificado do signatário.
     */
    private static X509CertificateHolder getCertificateFromSigner(
            CMSSignedData cmsData, SignerInformation signer) {
        try {
            Store<X509CertificateHolder> certStore = cmsData.getCertificates();
            

            @SuppressWarnings("unchecked")
            Collection<X509CertificateHolder> matches = certStore.getMatches(signer.getSID());
            
            // Lookup uses the signer ID Bouncy Castle extracts from the SignerInfo. An empty match
            // gives null; if several certificates match, the first from the iterator is taken.
            if (matches.isEmpty()) {
                return null;
            }
            
            return matches.iterator().next();
            
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Erro ao obter certificado", e);
            return null;
        }
    }

    /**
     * Verifica se a assinatura possui carimbo de tempo.
     */
    private static boolean hasTimestamp(SignerInformation signer) {
        try {
            // A signer with no unsigned attribute table has no timestamp.
            if (signer.getUnsignedAttributes() == null) {
                return false;
            }
            
            // Only unsigned attributes are searched for this OID; signed attributes are not
            // consulted.
            ASN1ObjectIdentifier timestampOID = new ASN1ObjectIdentifier("1.2.840.113549.1.9.16.2.14");
            
            if (signer.getUnsignedAttributes().get(timestampOID) == null) {
                return false;
            }
            
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Erro ao verificar timestamp", e);
        }
        
        return false;
    }

    /**
     * Verifica se a assinatura é de longa duração (LTV).
     */
    private static boolean checkIfLTV(PDDocument document, PDSignature signature) {
        try {
            // The result depends only on the document catalog holding a DSS entry, so every
            // signature in the same PDF gets the same LTV flag.
            if (document.getDocumentCatalog().getCOSObject().containsKey("DSS")) {
                return true;
            }
            
            COSBase dss = document.getDocumentCatalog().getCOSObject().getDictionaryObject("DSS");
            if (!(dss instanceof COSDictionary)) {
                return false;
            }
            
            COSDictionary dssDict = (COSDictionary) dss;
            if (!dssDict.containsKey("VRI")) {
                return false;
            }
            
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Erro ao verificar LTV", e);
        }
        
        return false;
    }

    /**
     * Verifica se um certificado específico é do NeoSigner.
     *
     * @param cert Certificado a ser verificado.
     * @return true se for NeoSigner, false caso contrário.
     */
    public static boolean isNeoSigner(X509Certificate cert) {
        // A null certificate gives false. A missing DN becomes an empty string, which matches no
        // alternative.
        if (cert == null) {
            return false;
        }
        
        String issuer = cert.getIssuerDN() != null ? cert.getIssuerDN().getName() : "";
        String subject = cert.getSubjectDN() != null ? cert.getSubjectDN().getName() : "";
        
        // Uses the same case-insensitive patterns that identifyCertificateType applies to the
        // signer's issuer and subject, but does not look at any chain.
        return matchesPattern(issuer, NEOSIGNER_ISSUER_PATTERN) || 
               matchesPattern(subject, NEOSIGNER_SUBJECT_PATTERN);
    }

    /**
     * Verifica se uma string contém, sem diferenciar maiúsculas, alguma das
     * alternativas do padrão separadas por '|'.
     */
    private static boolean matchesPattern(String text, String pattern) {
        // Null text gives false, so callers can pass nullable values such as the signature reason
        // directly.
        if (text == null || pattern == null) {
            return false;
        }
        
        // The pipe is escaped because split takes a regular expression. For example, "A|B c" gives
        // two alternatives, and the text "x b C y" matches the second after lowercasing.
        String[] patterns = pattern.split("\\|");
        for (String p : patterns) {
            if (text.toLowerCase().contains(p.toLowerCase())) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Método de exemplo para uso standalone.
     *
     * @param args Argumentos da linha de comando.
     */
    public static void main(String[] args) {
        String defaultDir = "pdfs/detectar-tipo-certificados";
        // The first command-line argument, when present, replaces the default directory.
        String directoryPath = args.length > 0 ? args[0] : defaultDir;
        
        File directory = new File(directoryPath);
        
        if (!directory.exists() || !directory.isDirectory()) {
            System.err.println("Diretório não encontrado: " + directoryPath);
            System.err.println("Uso: java CertificateTypeIdentifier [caminho_do_diretorio]");
            return;
        }
        
        printRepeatedChar('=', 80);
        System.out.println("IDENTIFICADOR DE TIPOS DE CERTIFICADOS EM PDFs");
        printRepeatedChar('=', 80);
        System.out.println("Diretório: " + directory.getAbsolutePath());
        System.out.println();
        
        // Accepts only names ending in .pdf, ignoring case. listFiles returns null on an I/O
        // error, which the next check treats like an empty directory.
        File[] pdfFiles = directory.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(".pdf");
            }
        });
        
        if (pdfFiles == null || pdfFiles.length == 0) {
            System.out.println("Nenhum arquivo PDF encontrado no diretório.");
            return;
        }
        
        for (File pdfFile : pdfFiles) {
            printRepeatedChar('-', 80);
            System.out.println("Arquivo: " + pdfFile.getName());
            printRepeatedChar('-', 80);
            
            try {
                // Each file gets its own try, so an unreadable PDF prints an error and processing
                // moves on to the next file.
                Map<Integer, SignatureInfo> signatures = identifyCertificatesInPdf(pdfFile);
                
                if (signatures.isEmpty()) {
                    System.out.println("  Nenhuma assinatura digital encontrada.");
                } else {
                    for (SignatureInfo info : signatures.values()) {
                        System.out.println(info);
                    }
                }
                
            } catch (Exception e) {
                System.err.println("  Erro ao processar arquivo: " + e.getMessage());
                LOGGER.log(Level.SEVERE, "Erro ao processar " + pdfFile.getName(), e);
            }
            
            System.out.println();
        }
        
        printRepeatedChar('=', 80);
        System.out.println("Processamento concluído!");
        printRepeatedChar('=', 80);
    }

    /**
     * Prints count copies of c and then a newline; a count of zero or less prints only the
     * newline.
     */
    private static void printRepeatedChar(char c, int count) {
        for (int i = 0; i < count; i++) {
            System.out.print(c);
        }
        System.out.println();
    }
}
