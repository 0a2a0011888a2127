package org.galdanor.signer.serpro.desktop.ui.pdf;

import java.io.File;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

import org.galdanor.signer.core.extension.BasicCertificate;
import org.galdanor.signer.core.repository.ConfigurationRepo;
import org.galdanor.signer.policy.impl.cades.SignatureInformations;
import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;
import org.galdanor.signer.serpro.desktop.command.cert.CertUtils;
import org.galdanor.signer.serpro.desktop.utils.CertificateEnvironmentValidator;
import org.galdanor.signer.serpro.desktop.utils.CertificateTypeIdentifier;
import org.galdanor.signer.serpro.desktop.utils.StringSemAcentoCaseInsensitive;
import org.galdanor.signer.timestamp.Timestamp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adaptador para converter SignatureInformations em dados para ScreenVerifyPdf.
 * Suporta os três cenários:
 * 1. UMA assinatura válida
 * 2. MÚLTIPLAS assinaturas válidas
 * 3. PELO MENOS UMA assinatura inválida
 * 
 * Também suporta PDFs não assinados.
 */
public class ScreenVerifyPdfAdapter {

    private static final Logger logger = LoggerFactory.getLogger(ScreenVerifyPdfAdapter.class);
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy 'às' HH:mm");
    private static final SimpleDateFormat DATE_FORMAT_SHORT = new SimpleDateFormat("dd/MM/yyyy");

    private ScreenVerifyPdf.StatusValidacao statusGeral;
    private ScreenVerifyPdf.InfoDocumento infoDocumento;
    private List<ScreenVerifyPdf.Assinatura> assinaturas = new ArrayList<>();
    private List<String> alertasGerais = new ArrayList<>();
    private String pdfFilePath; // Caminho do arquivo PDF
    
    // Informação sobre tipo de certificado por índice de assinatura (a partir de 1)
    private Map<Integer, CertificateTypeIdentifier.SignatureInfo> certTypeInfo;

    /**
     * Construtor público com informações de assinaturas para usar adaptador sem validar PDF
     */
    public ScreenVerifyPdfAdapter(List<SignatureInformations> signatureInfoList, String fileName) {
        // Ordena assinaturas por data (crescente: mais antigas primeiro)
        if (signatureInfoList != null) {
            // The comparator returns 0 for any null entry or null date. This breaks transitivity,
            // so the final order of lists that contain undated signatures is not defined; only
            // dated signatures are compared. The list passed in is sorted in place.
            Collections.sort(signatureInfoList, new Comparator<SignatureInformations>() {
                @Override
                public int compare(SignatureInformations m1, SignatureInformations m2) {
                    // A null sigInfo is treated as equal here, but convertSignature dereferences
                    // sigInfo later, so null elements still fail once the loop starts.
                    if (m1 == null || m1.getSignDate() == null) return 0;
                    if (m2 == null || m2.getSignDate() == null) return 0;
                    return m1.getSignDate().compareTo(m2.getSignDate());
                }
            });
        }
        
        // Controle para determinar status geral
        boolean hasInvalid = false;
        boolean hasIndeterminate = false;
        
        if (signatureInfoList != null) {
            for (SignatureInformations sigInfo : signatureInfoList) {
                ScreenVerifyPdf.Assinatura assinatura = convertSignature(sigInfo);
                assinaturas.add(assinatura);
                
                // The general status takes the worst signature status. Any INVALIDA wins over
                // INDETERMINADA, which wins over VALIDA. An empty list therefore yields VALIDA,
                // and callers that treat "no signatures" as a failure have to override it.
                if (assinatura.status == ScreenVerifyPdf.StatusValidacao.INVALIDA) {
                    hasInvalid = true;
                } else if (assinatura.status == ScreenVerifyPdf.StatusValidacao.INDETERMINADA) {
                    hasIndeterminate = true;
                }
            }
        }
        
        // Determina status geral
        if (hasInvalid) {
            this.statusGeral = ScreenVerifyPdf.StatusValidacao.INVALIDA;
        } else if (hasIndeterminate) {
            this.statusGeral = ScreenVerifyPdf.StatusValidacao.INDETERMINADA;
        } else {
            this.statusGeral = ScreenVerifyPdf.StatusValidacao.VALIDA;
        }
        
        // Informações do documento
        String dataValidacao = DATE_FORMAT.format(new Date());
        // The third InfoDocumento argument is passed as null. hashSha256 is filled in later, and
        // only by the fromPDFFile path.
        this.infoDocumento = new ScreenVerifyPdf.InfoDocumento(fileName, dataValidacao, null);
        this.infoDocumento.versaoAssinador = org.galdanor.signer.serpro.desktop.AppVersion.VERSION;
    }
    
    /**
     * Construtor que recebe um VerifyPDFSignature e valida suas assinaturas.
     */
    public ScreenVerifyPdfAdapter(VerifyPDFSignature verifier) throws Exception {
        String fileName = verifier.getFileName();
        
        // Obtém informações de assinaturas
        List<SignatureInformations> signatureInfoList = verifier.verifySignature();
        
        // Ordena assinaturas por data (crescente: mais antigas primeiro)
        if (signatureInfoList != null) {
            Collections.sort(signatureInfoList, new Comparator<SignatureInformations>() {
                @Override
                public int compare(SignatureInformations m1, SignatureInformations m2) {
                    if (m1 == null || m1.getSignDate() == null) return 0;
                    if (m2 == null || m2.getSignDate() == null) return 0;
                    return m1.getSignDate().compareTo(m2.getSignDate());
                }
            });
        }
        
        // Controle para determinar status geral
        boolean hasInvalid = false;
        boolean hasIndeterminate = false;
        
        if (signatureInfoList != null) {
            for (SignatureInformations sigInfo : signatureInfoList) {
                ScreenVerifyPdf.Assinatura assinatura = convertSignature(sigInfo);
                assinaturas.add(assinatura);
                
                if (assinatura.status == ScreenVerifyPdf.StatusValidacao.INVALIDA) {
                    hasInvalid = true;
                } else if (assinatura.status == ScreenVerifyPdf.StatusValidacao.INDETERMINADA) {
                    hasIndeterminate = true;
                }
            }
        }
        
        // Determina status geral
        if (hasInvalid) {
            this.statusGeral = ScreenVerifyPdf.StatusValidacao.INVALIDA;
        } else if (hasIndeterminate) {
            this.statusGeral = ScreenVerifyPdf.StatusValidacao.INDETERMINADA;
        } else {
            this.statusGeral = ScreenVerifyPdf.StatusValidacao.VALIDA;
        }
        
        // Informações do documento
        String dataValidacao = DATE_FORMAT.format(new Date());
        this.infoDocumento = new ScreenVerifyPdf.InfoDocumento(fileName, dataValidacao, null);
        this.infoDocumento.versaoAssinador = org.galdanor.signer.serpro.desktop.AppVersion.VERSION;
    }

    /**
     * Factory method para criar o adaptador a partir do arquivo PDF
     */
    public static ScreenVerifyPdfAdapter fromPDFFile(String pdfFilePath) throws Exception {
        VerifyPDFSignature verifier = new VerifyPDFSignature(pdfFilePath);

        // Calcula hash SHA-256 do arquivo original
        String hashSha256 = calculateSHA256(pdfFilePath);
        
        // Verifica se PDF contém assinaturas antes de tentar validar
        if (!verifier.testSignature()) {
            logger.warn("PDF sem assinaturas detectado: " + pdfFilePath);
            
            // Cria adaptador com lista vazia e status INVALIDA
            ScreenVerifyPdfAdapter adapter = new ScreenVerifyPdfAdapter(new ArrayList<>(), verifier.getFileName());
            adapter.statusGeral = ScreenVerifyPdf.StatusValidacao.INVALIDA;
            adapter.pdfFilePath = pdfFilePath;
            adapter.infoDocumento.hashSha256 = hashSha256;
            adapter.alertasGerais.add("O arquivo PDF não contém assinaturas digitais");
            return adapter;
        }
        
        // The LCR settings are written to the process-wide ConfigurationRepo singleton before
        // verification, and the earlier values are restored once it ends.
        SerproSignerConfigurations config = SerproSignerConfigurations.getInstance();
        ConfigurationRepo repoConfig = ConfigurationRepo.getInstance();
        String previousCrlPath = repoConfig.getCrlPath();
        boolean previousOnline = repoConfig.isOnline();
        boolean previousValidateLCR = repoConfig.isValidateLCR();
        if (config.isLcrCache()) {
            String cacheLocal = java.nio.file.Paths.get(
                    SerproSignerConfigurations.getPathHomeUser(),
                    SerproSignerConfigurations.getFolderAssinador())
                    .toString();

            repoConfig.setCrlPath(cacheLocal);
            repoConfig.setOnline(false);
            logger.info("Validação PDF usando cache de LCR offline: " + repoConfig.getCrlPath());
        }
        // This is evaluated independently of the cache branch, so both offline cache and "no LCR
        // validation" can be active together.
        if (config.isLcrOff()) {
            repoConfig.setValidateLCR(false);
            logger.warn("Validando PDF sem validação de LCR!");
        } else {
            repoConfig.setValidateLCR(true);
        }
        
        // Tenta verificar assinaturas - captura exceções de rede
        List<SignatureInformations> sigInfoList = null;
        boolean networkError = false;
        String networkErrorMessage = null;
        
        try {
            sigInfoList = verifier.verifySignature();
        } catch (Exception e) {
            // Verifica se é erro de rede (sem conectividade)
            String errorMsg = e.getMessage() != null ? e.getMessage() : "";
            Throwable cause = e.getCause();
            String causeMsg = cause != null && cause.getMessage() != null ? cause.getMessage() : "";
            
            // Any other exception is rethrown unchanged, so callers see the original failure.
            if (isNetworkError(errorMsg) || isNetworkError(causeMsg) || isNetworkError(e)) {
                networkError = true;
                networkErrorMessage = "Não foi possível validar a assinatura: sem conexão com a internet. " +
                        "A validação de certificados ICP-Brasil requer acesso à rede para verificar a revogação (CRL/OCSP).";
                logger.warn("Erro de rede durante validação: " + errorMsg);
                
                // Cria lista vazia para continuar
                sigInfoList = new ArrayList<>();
                // Cria um SignatureInformations fake para representar o erro
                SignatureInformations errorInfo = new SignatureInformations();
                errorInfo.setInvalidSignature(true);
                LinkedList<String> errors = new LinkedList<>();
                errors.add(networkErrorMessage);
                errorInfo.setValidatorErrors(errors);
                sigInfoList.add(errorInfo);
            } else {
                // Não é erro de rede, re-lança a exceção
                throw e;
            }
        } finally {
            repoConfig.setCrlPath(previousCrlPath);
            repoConfig.setOnline(previousOnline);
            repoConfig.setValidateLCR(previousValidateLCR);
        }
        
        ScreenVerifyPdfAdapter adapter = new ScreenVerifyPdfAdapter(sigInfoList, verifier.getFileName());
        adapter.pdfFilePath = pdfFilePath; // Armazena o caminho do arquivo PDF
        adapter.infoDocumento.hashSha256 = hashSha256; // Armazena o hash SHA-256
        
        // Garante status INDETERMINADA para erros de rede
        if (networkError) {
            // The synthetic signature is INVALIDA, so the constructor computed INVALIDA. This
            // overrides it to INDETERMINADA so that a lack of connectivity is not shown as a
            // forged signature.
            adapter.statusGeral = ScreenVerifyPdf.StatusValidacao.INDETERMINADA;
            adapter.alertasGerais.add(networkErrorMessage);
        }

        // Identifica tipo de certificado e plataforma de cada assinatura
        try {
            File pdfFile = new File(pdfFilePath);
            adapter.certTypeInfo = CertificateTypeIdentifier.identifyCertificatesInPdf(pdfFile);
            adapter.applyCertificateTypeInfo();
            // Recalcula status geral após NeoSigner com política avançada + sem LCR → VALIDA
            if (!networkError) {
                adapter.recalcularStatusGeral();
            }
        } catch (Exception e) {
            logger.warn("Não foi possível identificar tipo de certificado: " + e.getMessage());
        }    

        // Verifica se houve alterações incrementais no documento
        // Se houver, marca todas as assinaturas como INVÁLIDAS
        List<String> incrementalChanges = verifier.getIncrementalChanges();
        if (incrementalChanges != null && !incrementalChanges.isEmpty()) {
            logger.info("Alterações incrementais detectadas, marcando assinaturas como inválidas");
            // Adiciona mensagem consolidada aos alertas gerais
            String mensagemConsolidada = "Alteração no documento detectada após a primeira assinatura";
            adapter.alertasGerais.add(mensagemConsolidada);
            logger.debug("Detalhes das alterações: {}", incrementalChanges);
            // Atualiza status geral
            adapter.statusGeral = ScreenVerifyPdf.StatusValidacao.INVALIDA;
            logger.info("Status geral marcado como INVALIDA devido a alterações documentais");
            // Marca cada assinatura como inválida
                for (ScreenVerifyPdf.Assinatura ass : adapter.assinaturas) {
                    ass.status = ScreenVerifyPdf.StatusValidacao.INVALIDA;
                    logger.info("Assinatura de '" + ass.nome + "' marcada como INVALIDA devido a alteração documental");
                    // Adiciona a mensagem consolidada aos erros da assinatura
                    if (ass.erros == null) {
                        ass.erros = new ArrayList<>();
                    }
                    ass.erros.add(mensagemConsolidada);
                }
        }

        // Calcula hash SHA-256 do arquivo
        try {
            // This replaces the lowercase hash from calculateSHA256 with an uppercase one from a
            // full in-memory read. On failure the earlier value stays in place.
            adapter.infoDocumento.hashSha256 = calculateSha256(pdfFilePath);
        } catch (Exception e) {
            logger.warn("Não foi possível calcular hash SHA-256: " + e.getMessage());
        }

        return adapter;
    }
    
    /**
     * Calcula o hash SHA-256 de um arquivo
     */
    private static String calculateSha256(String filePath) throws Exception {
        // The whole file is read into memory, so very large PDFs cost their full size in heap.
        byte[] fileBytes = java.nio.file.Files.readAllBytes(new java.io.File(filePath).toPath());
        java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
        byte[] hashBytes = digest.digest(fileBytes);
        
        StringBuilder hexString = new StringBuilder();
        for (byte b : hashBytes) {
            // Masking with 0xff avoids sign extension of negative bytes, and single digits are
            // zero-padded. For example, the byte 0x0A becomes "0a" rather than "a".
            String hex = Integer.toHexString(0xff & b);
            if (hex.length() == 1) {
                hexString.append('0');
            }
            hexString.append(hex);
        }
        // The output is uppercase, unlike calculateSHA256, so displayed hashes from the two
        // helpers differ in case.
        return hexString.toString().toUpperCase();
    }
    
    /**
     * Verifica se uma mensagem de erro indica problema de rede/conectividade
     */
    private static boolean isNetworkError(String message) {
        if (message == null) return false;
        // The match ignores accents and case. "httphost" and "unable to find valid certification
        // path" are also treated as connectivity problems here.
        StringSemAcentoCaseInsensitive msgNorm = new StringSemAcentoCaseInsensitive(message);
        return msgNorm.contains("unknownhostexception") ||
               msgNorm.contains("connectexception") ||
               msgNorm.contains("sockettimeoutexception") ||
               msgNorm.contains("nohttprequestexception") ||
               msgNorm.contains("httphost") ||
               msgNorm.contains("connection refused") ||
               msgNorm.contains("network is unreachable") ||
               msgNorm.contains("no route to host") ||
               msgNorm.contains("connection timed out") ||
               msgNorm.contains("unable to find valid certification path");
    }

    /**
     * Verifica se uma exceção indica problema de rede
     */
    private static boolean isNetworkError(Throwable e) {
        if (e == null) return false;
        if (e instanceof java.net.UnknownHostException ||
            e instanceof java.net.ConnectException ||
            e instanceof java.net.SocketTimeoutException ||
            e instanceof java.net.NoRouteToHostException) {
            return true;
        }
        // This recurses through the cause chain and stops at the first null cause. A cyclic cause
        // chain would not terminate.
        return isNetworkError(e.getCause());
    }

    /**
     * Verifica se a assinatura usa política AD-RT, AD-RC ou AD-RA (via timestamp ou policy_url).
     */
    private boolean isAdvancedPolicyForAss(ScreenVerifyPdf.Assinatura ass) {
        // Any signature that carries a timestamp counts as advanced, whatever its policy.
        // hasTimestamp is false when convertSignature decided the TSA is not trusted.
        if (ass.hasTimestamp) return true;
        if (ass.signaturePolicy == null) return false;
        String pol = ass.signaturePolicy.toLowerCase();
        return pol.contains("ad_rt") || pol.contains("ad-rt")
            || pol.contains("ad_rc") || pol.contains("ad-rc")
            || pol.contains("ad_ra") || pol.contains("ad-ra");
    }

    /**
     * Retorna true se o erro/mensagem de indeterminação é exclusivamente referente a LCR
     * (acesso à CRL ou URL válida de LCR), distinguindo de outros problemas de validação.
     */
    private boolean isIndeterminadoApenasLCR(ScreenVerifyPdf.Assinatura ass) {
        // An empty or null error list returns false, so a signature that is INDETERMINADA with no
        // errors is never promoted by the NeoSigner fallback.
        if (ass.erros == null || ass.erros.isEmpty()) return false;
        for (String erro : ass.erros) {
            StringSemAcentoCaseInsensitive errNorm = new StringSemAcentoCaseInsensitive(erro);
            // Apenas INDETERMINADA por LCR = todos os erros são sobre LCR
            if (!errNorm.contains("url da lcr")
                && !errNorm.contains("endereco valido de lcr")
                && !errNorm.contains("nao foi possivel acessar a lcr")
                && !errNorm.contains("nao foi possivel verificar o status de revogacao")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Remove de ass.erros os erros relacionados a LCR.
     */
    private void moverErroLCRparaObservacao(ScreenVerifyPdf.Assinatura ass) {
        if (ass.erros == null) return;
        Iterator<String> it = ass.erros.iterator();
        while (it.hasNext()) {
            String erro = it.next();
            StringSemAcentoCaseInsensitive errNorm = new StringSemAcentoCaseInsensitive(erro);
            // These phrases must stay in sync with isIndeterminadoApenasLCR, otherwise a promoted
            // signature could keep a stale LCR error. Despite the method name, the removed
            // messages are not added to the observations.
            if (errNorm.contains("url da lcr")
                || errNorm.contains("endereco valido de lcr")
                || errNorm.contains("nao foi possivel acessar a lcr")
                || errNorm.contains("nao foi possivel verificar o status de revogacao")) {
                it.remove();
            }
        }
    }

    /**
     * Recalcula statusGeral com base nas assinaturas (usado após alterações nas ass).
     */
    private void recalcularStatusGeral() {
        boolean hasInvalid = false;
        boolean hasIndeterminate = false;
        for (ScreenVerifyPdf.Assinatura ass : assinaturas) {
            if (ass.status == ScreenVerifyPdf.StatusValidacao.INVALIDA) {
                hasInvalid = true;
            } else if (ass.status == ScreenVerifyPdf.StatusValidacao.INDETERMINADA) {
                hasIndeterminate = true;
            }
        }
        if (hasInvalid) {
            statusGeral = ScreenVerifyPdf.StatusValidacao.INVALIDA;
        } else if (hasIndeterminate) {
            statusGeral = ScreenVerifyPdf.StatusValidacao.INDETERMINADA;
        } else {
            statusGeral = ScreenVerifyPdf.StatusValidacao.VALIDA;
        }
    }

    /**
     * Aplica informações de tipo de certificado (NeoSigner)
     * Esta versão é executada SINCRONAMENTE, antes de construir a Screen
     */
    private void applyCertificateTypeInfo() {
        if (certTypeInfo == null || certTypeInfo.isEmpty()) {
            return;
        }
        
        // certTypeInfo is keyed from 1 in document order, while assinaturas is in signing-date
        // order. The pairing is correct only when both orders agree.
        int index = 1;
        for (ScreenVerifyPdf.Assinatura ass : assinaturas) {
            CertificateTypeIdentifier.SignatureInfo info = certTypeInfo.get(index);
            if (info != null) {
                // Detecta plataforma
                CertificateTypeIdentifier.SignaturePlatform platform = info.getPlatform();
                // The switch throws a NullPointerException if getPlatform returns null. The
                // surrounding try in fromPDFFile then abandons type detection for all remaining
                // signatures.
                switch (platform) {
                    case NEOSIGNER:
                        ass.platformIconPath = "images/verify-screen/neo-signer.png";
                        ass.platformName = "Neosigner";
                        // Fallback: se ainda INDETERMINADA com política avançada + apenas LCR → VALIDA
                        if (ass.status == ScreenVerifyPdf.StatusValidacao.INDETERMINADA
                                && isAdvancedPolicyForAss(ass)
                                && isIndeterminadoApenasLCR(ass)) {
                            ass.status = ScreenVerifyPdf.StatusValidacao.VALIDA;
                            ass.explicacaoIndeterminacao = null;
                            moverErroLCRparaObservacao(ass);
                            logger.info("NeoSigner (certTypeInfo) + política avançada + sem LCR → VALIDA");
                        }
                        break;
                    case ASSINADOR_SERPRO:
                        ass.platformIconPath = "images/verify-screen/logo-assinador-serpro-transparente.png";
                        ass.platformName = "Assinador Serpro";
                        break;
                    case SERPRO_ID:
                        ass.platformIconPath = "images/verify-screen/logo_serproid.png";
                        ass.platformName = "SerproID";
                        break;
                    case GOV_BR:
                        ass.platformIconPath = "images/verify-screen/gov-br.png";
                        ass.platformName = "Gov.br";
                        break;
                    default:
                        break;
                }
                
                // Detecta tipo de certificado e define o label exibido no painel
                List<CertificateTypeIdentifier.CertificateType> certTypes = info.getCertificateTypes();
                // Only the first detected certificate type decides the label.
                if (!certTypes.isEmpty()) {
                    CertificateTypeIdentifier.CertificateType certType = certTypes.get(0);
                    
                    switch (certType) {
                        case ICP_BRASIL:
                            // AD-RT/RC/RA via NeoSigner: usa a data completa da assinatura como data do carimbo
                            if (platform == CertificateTypeIdentifier.SignaturePlatform.NEOSIGNER && isAdvancedPolicyForAss(ass)) {
                                // When there is no real timestamp, the signing date stands in as
                                // the displayed stamp date, and hasTimestamp is then forced to
                                // true. That affects later isAdvancedPolicyForAss checks.
                                if (ass.timestampDate == null && ass.signDateFull != null) {
                                    ass.timestampDate = ass.signDateFull;
                                }
                                if (ass.timestampDate != null && !ass.timestampDate.isEmpty()) {
                                    ass.dataCompleta = "Assinatura realizada em " + ass.timestampDate;
                                }
                                ass.hasTimestamp = true;
                            } else if (platform == CertificateTypeIdentifier.SignaturePlatform.GOV_BR) {
                                if (ass.status == ScreenVerifyPdf.StatusValidacao.VALIDA) {
                                    ass.certTypeName = "Assinatura eletrônica válida";
                                }
                            } else {
                                ass.certTypeIconPath = "images/verify-screen/icp-brasil.png";
                                ass.certTypeName = "";
                            }
                            break;
                        case GOV_BR:
                            if (ass.status == ScreenVerifyPdf.StatusValidacao.VALIDA) {
                                ass.certTypeName = "Assinatura eletrônica válida";
                            }
                            break;
                        case NEOSIGNER:
                            // Usa a data completa da assinatura como data do carimbo
                            if (ass.timestampDate == null && ass.signDateFull != null) {
                                ass.timestampDate = ass.signDateFull;
                            }
                            if (ass.timestampDate != null && !ass.timestampDate.isEmpty()) {
                                ass.dataCompleta = "Assinatura realizada em " + ass.timestampDate;
                            }
                            ass.hasTimestamp = true;
                            break;
                        default:
                            // Demais tipos de certificado
                            if (platform != CertificateTypeIdentifier.SignaturePlatform.UNKNOWN) {
                                if (ass.status == ScreenVerifyPdf.StatusValidacao.VALIDA) {
                                    ass.certTypeName = "Assinatura eletrônica válida";
                                }
                            } else {
                                // A certificate type that is not ICP, gov.br or NeoSigner, on an
                                // unknown platform, is labelled "Tipo desconhecido" whatever its
                                // status.
                                ass.certTypeName = "Tipo desconhecido";
                            }
                            break;
                    }
                }
            }
            index++;
        }
    }

    /**
     * Factory method para criar o adaptador a partir do conteúdo PDF em memória
     */
    public static ScreenVerifyPdfAdapter fromPDFContent(byte[] pdfContent, String fileName) throws Exception {
        SerproSignerConfigurations config = SerproSignerConfigurations.getInstance();
        ConfigurationRepo repoConfig = ConfigurationRepo.getInstance();
        if (config.isLcrCache()) {
            String cacheLocal = java.nio.file.Paths.get(
                    SerproSignerConfigurations.getPathHomeUser(),
                    SerproSignerConfigurations.getFolderAssinador())
                    .toString();

            repoConfig.setCrlPath(cacheLocal);
            repoConfig.setOnline(false);
            logger.info("Validação PDF usando cache de LCR offline: " + repoConfig.getCrlPath());
        }
        if (config.isLcrOff()) {
            repoConfig.setValidateLCR(false);
            logger.warn("Validando PDF sem validação de LCR!");
        }
        
        VerifyPDFSignature verifier = new VerifyPDFSignature(pdfContent);
        
        // Obtém informações de assinaturas
        List<SignatureInformations> sigInfoList = verifier.verifySignature();
        ScreenVerifyPdfAdapter adapter = new ScreenVerifyPdfAdapter(sigInfoList, fileName);
        if (sigInfoList == null || sigInfoList.isEmpty()) {
            adapter.statusGeral = ScreenVerifyPdf.StatusValidacao.INVALIDA;
            adapter.alertasGerais.add("O arquivo PDF não contém assinaturas digitais");
        }
        
        return adapter;
    }

    /**
     * Converte SignatureInformations para Assinatura
     */
    private ScreenVerifyPdf.Assinatura convertSignature(SignatureInformations sigInfo) {
        String nome = "";
        String cpf = "";
        String data = "";
        String emissor = "";
        String logoPath = null;
        List<String> erros = new ArrayList<>();
        boolean hasTimestamp = false;
        String signaturePolicy = null;
        String timestampDate = null;
        String signDateFull = null;

        // Extrai informações do certificado
        String cnpjAR = null;
        String nomeAR = null;

        // getFirst is treated as the signer certificate, and getLast, when the chain has more than
        // one element, as the issuer shown to the user.
        if (sigInfo.getChain() != null && !sigInfo.getChain().isEmpty()) {
            X509Certificate cert = sigInfo.getChain().getFirst();

            // Valida ambiente (Produção/Teste) do certificado
            if (!CertificateEnvironmentValidator.isValidForCurrentEnvironment(cert)) {
                String errorMsg = CertificateEnvironmentValidator.getEnvironmentMismatchMessage(cert);
                logger.error(errorMsg);
                // Marca como INVALIDA e adiciona erro
                List<String> errors = new ArrayList<>();
                errors.add(errorMsg);
                ScreenVerifyPdf.Assinatura invalidAssinatura = new ScreenVerifyPdf.Assinatura(
                    cert.getSubjectDN().getName(),
                    "",
                    "",
                    ScreenVerifyPdf.StatusValidacao.INVALIDA,
                    cert.getIssuerDN().getName(),
                    null,
                    errors
                );
                invalidAssinatura.hasTimestamp = false;
                invalidAssinatura.signaturePolicy = null;
                return invalidAssinatura;
            }

            // Extrai a informação do nome e CPF
            try {
                BasicCertificate bc = new BasicCertificate(cert);
                // Extrai informações da AR (Autoridade de Registro)
                cnpjAR = formatCpfCnpj(bc.getCnpjAR());
                nomeAR = bc.getNameAR();

                if (cnpjAR != null && !cnpjAR.isEmpty()) {
                    logger.info("CNPJ da Autoridade de Registro (AR): " + cnpjAR);
                }
                if (nomeAR != null && !nomeAR.isEmpty()) {
                    logger.info("Nome da Autoridade de Registro (AR): " + nomeAR);
                }

                // Nome completo do certificado
                if (bc.hasCertificateSE()) {
                    nome = bc.getName();
                    cpf = formatCpfCnpj(bc.getICPBRCertificateSE().getCNPJ());
                } else if (bc.hasCertificatePJ()) {
                    nome = bc.getName();

                    // Adiciona o nome do responsável se disponível
                    String responsavel = bc.getICPBRCertificatePJ().getResponsibleName();
                    if (responsavel != null && !responsavel.isEmpty()) {
                        nome += " (" + responsavel + ")";
                    }

                    cpf = formatCpfCnpj(bc.getICPBRCertificatePJ().getCNPJ());
                    // The CPF falls back to extractCpfFromOtherNameDirect only when the
                    // type-specific getter gives nothing. For PJ that fallback reads the same
                    // CNPJ, so in practice it cannot fill an empty value.
                    if (cpf == null || cpf.isEmpty()) {
                        // Extrai do otherName
                        cpf = extractCpfFromOtherNameDirect(cert);
                    }
                } else if (bc.hasCertificateEquipment()) {
                    nome = bc.getName();
                    
                    // Adiciona o nome do responsável se disponível
                    String responsavel = bc.getICPBRCertificateEquipment().getResponsibleName();
                    if (responsavel != null && !responsavel.isEmpty()) {
                        nome += " (" + responsavel + ")";
                    }

                    cpf = formatCpfCnpj(bc.getICPBRCertificateEquipment().getCNPJ());
                    if (cpf == null || cpf.isEmpty()) {
                        cpf = extractCpfFromOtherNameDirect(cert);
                    }
                } else if (bc.hasCertificatePF()) {
                    nome = bc.getName();
                    cpf = formatCpfCnpj(bc.getICPBRCertificatePF().getCPF());
                    if (cpf == null || cpf.isEmpty()) {
                        cpf = extractCpfFromOtherNameDirect(cert);
                    }
                } else {
                    nome = bc.getName();
                    // Certificates that match no ICP-Brasil type try three CPF sources in turn:
                    // the library getters, the SAN extensions, and then a regex over the subject
                    // DN.
                    cpf = extractCpfFromOtherNameDirect(cert);
                    if (cpf == null || cpf.isEmpty()) {
                        cpf = extractCpfFromCertificate(cert);
                    }
                    if (cpf == null || cpf.isEmpty()) {
                        cpf = extractCpfFromSubject(cert.getSubjectX500Principal().getName());
                    }
                }

                if (sigInfo.getChain().size() > 1) {
                    X509Certificate issuerCert = sigInfo.getChain().getLast();
                    BasicCertificate bcIssuer = new BasicCertificate(issuerCert);
                    emissor = bcIssuer.getName();
                } else {
                    emissor = bc.getName();
                }

                logoPath = "images/verify-screen/icp-brasil.png";

            } catch (Exception e) {
                logger.error("Erro ao processar certificado: " + e.getMessage());
                nome = "Certificado não identificado";
                emissor = "Emissor não identificado";
            }
        } else {
            nome = "Informação não disponível";
            emissor = "Informação não disponível";
        }

        // Informações da assinatura
        if (sigInfo.getSignDate() != null) {
            // The short date goes into the card, and the long form is kept as signDateFull for the
            // NeoSigner stamp fallback in applyCertificateTypeInfo.
            data = "Assinatura realizada em " + DATE_FORMAT_SHORT.format(sigInfo.getSignDate());
            signDateFull = DATE_FORMAT.format(sigInfo.getSignDate());
            logger.debug("Data da assinatura obtida de getSignDate(): " + data);
        } else {
            logger.warn("getSignDate() retornou null - tentando alternativas");
            // Se não houver data de assinatura, tenta usar a data do timestamp
            Timestamp ts = sigInfo.getTimeStampSigner();
            if (ts != null && ts.getTimeStamp() != null) {
                try {
                    String tsString = ts.getTimeStamp();
                    logger.debug("Timestamp disponível: " + tsString);
                    // Usa regex para encontrar padrão de data dd/mm/yyyy
                    java.util.regex.Pattern pattern = java.util.regex.Pattern.compile("(\\d{2}/\\d{2}/\\d{4})");
                    java.util.regex.Matcher matcher = pattern.matcher(tsString);
                    if (matcher.find()) {
                        data = "Assinatura realizada em " + matcher.group(1);
                        logger.debug("Data extraída do timestamp com regex: " + data);
                    } else if (tsString.contains(" ")) {
                        // Fallback: tenta extrair a primeira parte como data
                        String datePart = tsString.split(" ")[0];
                        data = "Assinatura realizada em " + datePart;
                        logger.debug("Data extraída do timestamp por split: " + data);
                    } else {
                        data = "Assinatura realizada em " + tsString;
                        logger.debug("Data do timestamp usada diretamente: " + data);
                    }
                } catch (Exception e) {
                    logger.warn("Não foi possível obter data do timestamp: " + e.getMessage());
                    data = "(Data não disponível)";
                }
            } else {
                logger.warn("Nem getSignDate() nem timestamp disponíveis para esta assinatura");
                data = "(Data não disponível)";
            }
        }

        // Validade do certificado (notAfter)
        String validade = null;
        
        // Tenta obter do SignatureInformations
        if (sigInfo.getNotAfter() != null) {
            try {
                validade = DATE_FORMAT_SHORT.format(sigInfo.getNotAfter());
                logger.debug("Data de expiração do certificado: " + validade);
            } catch (Exception e) {
                logger.warn("Erro ao formatar data de expiração: " + e.getMessage());
                validade = null;
            }
        }
        
        // Se não funcionou, tenta obter diretamente do certificado
        if (validade == null && sigInfo.getChain() != null && !sigInfo.getChain().isEmpty()) {
            try {
                java.util.Date notAfterCert = sigInfo.getChain().getFirst().getNotAfter();
                if (notAfterCert != null) {
                    validade = DATE_FORMAT_SHORT.format(notAfterCert);
                    logger.debug("Data de expiração obtida diretamente do certificado: " + validade);
                }
            } catch (Exception e) {
                logger.warn("Erro ao extrair notAfter do certificado: " + e.getMessage());
            }
        }

        // Verifica se há carimbo de tempo (timestamp)
        Timestamp timestamp = sigInfo.getTimeStampSigner();
        String timestampInfo = null;
        if (timestamp != null) {
            hasTimestamp = true;
            String timestampFormatado = formatarDataCarimbo(timestamp.getTimeStamp());
            timestampDate = timestampFormatado;
            // The stamp suffix is only prepared when a signing date exists. Otherwise the date
            // line already comes from the timestamp.
            if (sigInfo.getSignDate() != null) {
                timestampInfo = " | Carimbo do tempo: " + timestampFormatado;
            }
        }
        
        // Obtém a política de assinatura (signaturePolicy)
        if (sigInfo.getSignaturePolicy() != null) {
            try {
                String policyUri = sigInfo.getSignaturePolicy().getSignPolicyURI();
                if (policyUri != null && !policyUri.isEmpty()) {
                    // Extrai apenas o identificador da política
                    if (policyUri.lastIndexOf("/") >= 0) {
                        // Only the last path segment of the policy URI is kept. For example,
                        // ".../PA_AD_RT_v2_3.der" becomes "PA_AD_RT_v2_3.der", which the later
                        // ad_rt checks inspect.
                        signaturePolicy = policyUri.substring(policyUri.lastIndexOf("/") + 1);
                    } else {
                        signaturePolicy = policyUri;
                    }
                    logger.debug("Política de assinatura detectada: " + policyUri);
                }
            } catch (Exception e) {
                logger.debug("Não foi possível obter a política de assinatura: " + e.getMessage());
            }
        }
        
        // Verifica se é NeoSigner
        boolean isNeoSigner = false;
        if (sigInfo.getChain() != null && !sigInfo.getChain().isEmpty()) {
            X509Certificate certNeo = sigInfo.getChain().getFirst();
            isNeoSigner = CertificateTypeIdentifier.isNeoSigner(certNeo);
            if (isNeoSigner) {
                logger.debug("Certificado Neosigner detectado pela cadeia");
            }
        }
        
        // Verifica se é uma política avançada (AD_RT, AD_RC, AD_RA)
        // Políticas avançadas sempre incluem carimbo do tempo como parte do padrão
        boolean isAdvancedPolicy = hasTimestamp; // Se tem timestamp, usa política avançada
        if (!isAdvancedPolicy && signaturePolicy != null) {
            StringSemAcentoCaseInsensitive policyNorm = new StringSemAcentoCaseInsensitive(signaturePolicy);
            isAdvancedPolicy = policyNorm.contains("ad_rt") || 
                               policyNorm.contains("ad_rc") || 
                               policyNorm.contains("ad_ra");
        }
        
        logger.debug("isNeoSigner=" + isNeoSigner + ", isAdvancedPolicy=" + isAdvancedPolicy);

        // Verifica erros e warnings da assinatura
        LinkedList<String> validatorErrors = sigInfo.getValidatorErrors();
        LinkedList<String> validatorWarnings = sigInfo.getValidatorWarnins();
        Set<String> observacoesSet = new LinkedHashSet<>(); // Usa Set para evitar duplicatas
        
        // DEBUG: Imprime TODOS os erros e warnings para análise
        logger.info("=== INICIO VALIDAÇÃO ASSINATURA ===");
        logger.info("Nome: " + nome);
        if (validatorErrors != null && !validatorErrors.isEmpty()) {
            logger.info("ERRORS encontrados (" + validatorErrors.size() + "):");
            for (String error : validatorErrors) {
                logger.info("  ERROR: " + error);
            }
        } else {
            logger.info("ERRORS: nenhum");
        }
        if (validatorWarnings != null && !validatorWarnings.isEmpty()) {
            logger.info("WARNINGS encontrados (" + validatorWarnings.size() + "):");
            for (String warning : validatorWarnings) {
                logger.info("  WARNING: " + warning);
            }
        } else {
            logger.info("WARNINGS: nenhum");
        }
        logger.info("hasTimestamp (atual): " + hasTimestamp);
        logger.info("=== FIM DEBUG ===");

        // Primeiro verifica se a assinatura está marcada como inválida
        if (sigInfo.isInvalidSignature()) {
            logger.warn("Assinatura marcada como inválida pela biblioteca (isInvalidSignature=true)");
            
            // Verifica se há cadeia de certificados
            boolean hasChain = sigInfo.getChain() != null && !sigInfo.getChain().isEmpty();
            // A timestamp without a certificate chain is reported as a timestamp-only PDF. The
            // synthetic network-error entry has no timestamp, so it falls through to the generic
            // invalid branch.
            if (!hasChain && sigInfo.getTimeStampSigner() != null) {
                // PDF com apenas timestamp, sem assinatura digital
                ScreenVerifyPdf.StatusValidacao status = ScreenVerifyPdf.StatusValidacao.INVALIDA;
                erros.add("Este PDF contém apenas carimbo de tempo, sem assinatura digital válida.");
                logger.info("Detectado PDF com apenas timestamp, sem assinatura");
                // Não adiciona timestampInfo aqui pois já está sendo mostrado como erro
                
                ScreenVerifyPdf.Assinatura assinatura = new ScreenVerifyPdf.Assinatura(
                        nome,
                        cpf,
                        data,
                        status,
                        emissor,
                        logoPath,
                        erros.isEmpty() ? null : erros
                );
                assinatura.validade = validade;
                assinatura.hasTimestamp = hasTimestamp;
                assinatura.signaturePolicy = signaturePolicy;
                assinatura.timestampDate = timestampDate;
                assinatura.signDateFull = signDateFull;
                return assinatura;
            }

            // Se o único erro é "Certificado revogado", não retorna INVALIDA ainda
            // Deixa continuar para verificar se foi assinado antes ou depois da revogação
            boolean isOnlyRevokedCertificate = false;
            // An empty error list leaves this flag false, so an invalid signature with no errors
            // is reported with a generic message.
            if (validatorErrors != null && validatorErrors.size() > 0) {
                isOnlyRevokedCertificate = true;
                for (String error : validatorErrors) {
                    if (!error.toLowerCase().contains("revogado") && !error.toLowerCase().contains("revoked")) {
                        isOnlyRevokedCertificate = false;
                        break;
                    }
                }
            }
            
            if (!isOnlyRevokedCertificate) {
                // Para outros tipos de erro, marca como inválida
                ScreenVerifyPdf.StatusValidacao status = ScreenVerifyPdf.StatusValidacao.INVALIDA;
                
                // Prioriza os errors reais da biblioteca ao invés de mensagem genérica
                if (validatorErrors != null && !validatorErrors.isEmpty()) {
                    erros.addAll(validatorErrors);
                } else {
                    erros.add("Assinatura inválida ou corrompida.");
                }
                
                ScreenVerifyPdf.Assinatura assinatura = new ScreenVerifyPdf.Assinatura(
                        nome,
                        cpf,
                        data,
                        status,
                        emissor,
                        logoPath,
                        erros.isEmpty() ? null : erros
                );
                assinatura.validade = validade;
                assinatura.hasTimestamp = hasTimestamp;
                assinatura.signaturePolicy = signaturePolicy;
                assinatura.timestampDate = timestampDate;
                assinatura.signDateFull = signDateFull;
                return assinatura;
            }
            // Se chegou aqui, é isInvalidSignature com apenas erro de certificado revogado
            // Continua o algoritmo para determinar se foi assinado antes ou depois
            logger.info("isInvalidSignature=true mas é apenas certificado revogado - continuar processamento");
        }

        // Verifica se há erros críticos
        boolean hasSHA1 = false;
        boolean hasAlteracaoDocumento = false; // Flag para alterações documentais
        boolean hasNonICPBrasilError = false;
        boolean hasRevokedCertificate = false;
        boolean hasLcrAccessError = false; // true quando LCR inacessível por ausência de URL no certificado
        if (validatorErrors != null) {
            for (String error : validatorErrors) {
                logger.debug("Analisando erro validador: " + error);
                StringSemAcentoCaseInsensitive norm = new StringSemAcentoCaseInsensitive(error);
                // Detecta erro de acesso à LCR causado por ausência de URL no certificado
                if (norm.contains("nao foi possivel acessar a lcr")
                        || norm.contains("endereco valido de lcr")) {
                    hasLcrAccessError = true;
                    logger.info("-> Detectado erro de ACESSO à LCR (sem URL no certificado): " + error);
                }
                else if (norm.contains("revogado") || norm.contains("revoked")) {
                    hasRevokedCertificate = true;
                    logger.info("-> Detectado certificado REVOGADO (erro): " + error);
                }
                // Verifica certificado não-ICP-Brasil
                // IMPORTANTE: Só classificar como "não ICP-Brasil" se:
                // - O erro menciona "não pertence a nenhuma cadeia confiável" E NÃO tem timestamp OU erro explicitamente menciona ICP
                if (norm.contains("nao e icp-brasil") || norm.contains("nÃ£o Ã© icp-brasil") || 
                    norm.contains("nao e icp brasil") || norm.contains("nÃ£o Ã© icp brasil")) {
                    hasNonICPBrasilError = true;
                    logger.debug("-> Detectado certificado não ICP-Brasil");
                } 
                else if (norm.contains("nao pertence a nenhuma cadeia confiavel") || norm.contains("nÃ£o pertence a nenhuma cadeia confiÃ¡vel")) {
                    // Se a assinatura NÃO tem timestamp, é realmente não-ICP-Brasil
                    if (!hasTimestamp) {
                        hasNonICPBrasilError = true;
                        logger.debug("-> Detectado certificado sem cadeia confiável (SEM timestamp) - tratando como não ICP-Brasil");
                    } else {
                        logger.debug("-> Detectado certificado sem cadeia confiável mas COM timestamp - não será tratado como erro de ICP-Brasil");
                    }
                }
            }
        }

        // Detecta revogação nos warnings
        if (validatorWarnings != null) {
            for (String warning : validatorWarnings) {
                StringSemAcentoCaseInsensitive warnNorm = new StringSemAcentoCaseInsensitive(warning);
                // Generic messages about the revocation list contain "revogados", so they are
                // excluded to avoid false revocation hits.
                boolean isLcrListMessage = warnNorm.contains("lista de certificados revogados")
                    || warnNorm.contains("endereco valido de lcr")
                    || warnNorm.contains("nao foi possivel acessar a lcr");
                // Detecta certificado revogado nos warnings (exceto mensagens genéricas de LCR)
                if ((warnNorm.contains("revogado") || warnNorm.contains("revoked")) && !isLcrListMessage) {
                    hasRevokedCertificate = true;
                    logger.info("-> Detectado certificado REVOGADO (warning): " + warning);
                }
            }
        }

        logger.debug("hasRevokedCertificate = " + hasRevokedCertificate + ", hasNonICPBrasilError = " + hasNonICPBrasilError);

        // Se o certificado foi revogado, precisa verificar se foi antes ou depois da revogação
        // para determinar se é VALIDA (antes) ou INVALIDA (depois)
        
        // PROATIVO: Se não foi detectado revogação pelos errors/warnings da biblioteca,
        // mas o certificado pode ter data de revogação - verifica proativamente
        if (!hasRevokedCertificate && sigInfo.getChain() != null && !sigInfo.getChain().isEmpty()) {
            X509Certificate cert = sigInfo.getChain().getFirst();
            java.util.Date revocationDate = CertUtils.getRevocationDateAsDate(cert);
            if (revocationDate != null) {
                hasRevokedCertificate = true;
                logger.info("-> Certificado REVOGADO detectado proativamente (não veio nos erros/warnings). Data de revogação: " + revocationDate);
            }
        }
        
        boolean revokedBeforeSigning = false;
        boolean canDetermineRevocationTiming = false;
        java.util.Date comparisonDate = null;  // Data do timestamp para comparação
        
        if (hasRevokedCertificate) {
            if (sigInfo.getChain() != null && !sigInfo.getChain().isEmpty()) {
                X509Certificate cert = sigInfo.getChain().getFirst();
                java.util.Date revocationDate = CertUtils.getRevocationDateAsDate(cert);

                logger.info("Certificado revogado detectado. Data de revogação: " + revocationDate);
                logger.info("hasTimestamp flag: " + hasTimestamp);

                // Usa a data do carimbo de tempo para comparar com a data de revogação
                Timestamp ts = sigInfo.getTimeStampSigner();
                if (ts != null) {
                    String tsString = ts.getTimeStamp();
                    logger.info("Timestamp string obtido: " + tsString);
                    if (tsString != null && !tsString.isEmpty()) {
                        try {
                            // Formato GMT/BR: "27-nov-2025 17:38:00:000 GMT-03:00"
                            SimpleDateFormat tsFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss:SSS z", new Locale("pt", "BR"));
                            comparisonDate = tsFormat.parse(tsString);
                            logger.info("Data do timestamp parseada: " + comparisonDate);
                        } catch (Exception e) {
                            // Fallback 1: tenta sem milissegundos
                            logger.debug("Falha no parse padrão do timestamp, tentando formato alternativo: " + e.getMessage());
                            try {
                                SimpleDateFormat tsFormatAlt = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss z", new Locale("pt", "BR"));
                                comparisonDate = tsFormatAlt.parse(tsString);
                                logger.info("Data do timestamp parseada (formato alternativo): " + comparisonDate);
                            } catch (Exception e2) {
                                // Fallback 2: não foi possível parsear
                                logger.warn("Não foi possível parsear data do timestamp '" + tsString + "': " + e2.getMessage());
                                comparisonDate = null;
                            }
                        }
                    } else {
                        logger.warn("Timestamp string está vazio ou null");
                    }
                } else {
                    logger.warn("getTimeStampSigner() retornou null");
                }

                // Compara datas: assinatura foi ANTES ou DEPOIS da revogação?
                // Só é possível determinar quando as duas datas estão disponíveis
                if (revocationDate != null && comparisonDate != null) {
                    // Despite its name, revokedBeforeSigning is true when the timestamp is
                    // strictly after the revocation date, meaning the certificate was already
                    // revoked at signing. A timestamp equal to the revocation instant counts as
                    // signed before revocation, so the status is VALIDA.
                    boolean signatureAfterRevocation = comparisonDate.after(revocationDate);
                    revokedBeforeSigning = signatureAfterRevocation;
                    canDetermineRevocationTiming = true;
                    logger.info("Comparação de datas:");
                    logger.info("  Data de Revogação: " + revocationDate);
                    logger.info("  Data da Assinatura/Timestamp: " + comparisonDate);
                    logger.info("  Assinatura foi DEPOIS da revogação? " + signatureAfterRevocation);
                    logger.info("  Certificado JÁ estava revogado ao assinar? " + revokedBeforeSigning);
                } else {
                    canDetermineRevocationTiming = false;
                    if (revocationDate == null) {
                        logger.warn("Certificado revogado mas sem data de revogação disponível (CRL inacessível) - não é possível determinar");
                    } else {
                        logger.warn("Certificado revogado mas sem data de timestamp válida para comparação - não é possível determinar");
                    }
                }
            } else {
                canDetermineRevocationTiming = false;
                logger.warn("Certificado revogado mas cadeia de certificados vazia/null - não é possível acessar CRL. Não é possível determinar validade.");
            }
        }
        ScreenVerifyPdf.StatusValidacao status;

        // PRIORITÁRIO: Erro de acesso à LCR por ausência de URL no certificado → INDETERMINADA
        if (hasLcrAccessError && !hasRevokedCertificate) {
            // Exceção: Neosigner com política avançada (timestamp) não precisa de LCR
            if (isNeoSigner && isAdvancedPolicy) {
                status = ScreenVerifyPdf.StatusValidacao.VALIDA;
                logger.info("Neosigner + política avançada + sem LCR - status: VALIDA");
            } else {
                status = ScreenVerifyPdf.StatusValidacao.INDETERMINADA;
                erros.add("Não foi possível verificar o status de revogação: a URL da LCR " +
                          "(Lista de Certificados Revogados) não está presente no certificado. " +
                          "Não é possível confirmar se o certificado está válido ou foi revogado.");
                logger.info("LCR inacessível por ausência de URL no certificado - status: INDETERMINADA");
            }
        } else if (hasRevokedCertificate) {
            // Certificado REVOGADO: verifica se foi assinado antes ou depois da revogação
            if (canDetermineRevocationTiming) {
                if (revokedBeforeSigning) {
                    // Foi assinado DEPOIS da revogação: INVALIDA
                    status = ScreenVerifyPdf.StatusValidacao.INVALIDA;
                    String revocationDate = null;
                    if (sigInfo.getChain() != null && !sigInfo.getChain().isEmpty()) {
                        X509Certificate cert = sigInfo.getChain().getFirst();
                        revocationDate = CertUtils.getRevocationDate(cert);
                    }
                    if (revocationDate != null) {
                        erros.add("Este certificado foi revogado em " + revocationDate
                                + ". A assinatura foi realizada APÓS a revogação, portanto é inválida.");
                    } else {
                        erros.add("Este certificado estava revogado no momento da assinatura, portanto é inválida.");
                    }
                    logger.info("Certificado revogado ANTES da assinatura - status: INVALIDA");
                } else {
                    // Foi assinado ANTES da revogação: VALIDA
                    status = ScreenVerifyPdf.StatusValidacao.VALIDA;
                    logger.info("Certificado revogado DEPOIS da assinatura - status: VALIDA (timestamp preserva)");
                }
            } else {
                // NÃO É POSSÍVEL determinar quando foi revogado (CRL inacessível ou data não parseada)
                status = ScreenVerifyPdf.StatusValidacao.INDETERMINADA;
                String revocationDate = null;
                if (sigInfo.getChain() != null && !sigInfo.getChain().isEmpty()) {
                    X509Certificate cert = sigInfo.getChain().getFirst();
                    revocationDate = CertUtils.getRevocationDate(cert);
                }
                if (revocationDate != null) {
                    erros.add("Este certificado foi revogado em " + revocationDate
                            + ". Não foi possível determinar se a assinatura foi realizada antes ou depois da revogação.");
                } else {
                    erros.add("Este certificado está revogado. A data de revogação não pôde ser obtida (LCR inacessível). Não foi possível determinar se a assinatura foi realizada antes ou depois da revogação.");
                }
                logger.info("Certificado revogado mas timing indeterminado - status: INDETERMINADA");
            }
        } else if (hasNonICPBrasilError) {
            // SE NÃO É ICP-BRASIL E AINDA NÃO FOI MARCADO COMO REVOGADO = INVÁLIDO
            status = ScreenVerifyPdf.StatusValidacao.INVALIDA;
            // Transforma os errors da biblioteca em mensagens mais descritivas
            for (String error : validatorErrors) {
                String mensagemFormatada = reformatarMensagemExpirado(error);
                erros.add(mensagemFormatada);
            }
        } else if (validatorWarnings != null && !validatorWarnings.isEmpty()) {
            // Tem warnings - status fica INDETERMINADA apenas se houver warnings críticos
            boolean hasCriticalWarning = false;

            // Warnings are classified by the first matching substring, so branch order matters.
            // For example, an expiry warning mentioning "cadeia" is handled as an expiry.
            for (String warning : validatorWarnings) {
                logger.debug("Processando warning: " + warning);
                StringSemAcentoCaseInsensitive warningNorm = new StringSemAcentoCaseInsensitive(warning);

                // Verifica se o certificado expirou DEPOIS da assinatura (válido no momento)
                if (warningNorm.contains("atualmente expirado") && warningNorm.contains("valido no momento")) {
                    // Certificado expirado mas válido no momento da assinatura
                    // Adiciona observação com os detalhes originais da mensagem
                    logger.debug("-> Classificado como OBSERVAÇÃO (expirado mas era válido)");
                    observacoesSet.add(warning);
                }
                // Verifica se o certificado expirou ANTES da assinatura mas têm carimbo de tempo
                else if (warningNorm.contains("expirado") && warningNorm.contains("carimbo de tempo preserva")) {
                    // Certificado expirado mas carimbo de tempo preserva a validade
                    logger.debug("-> Classificado como OBSERVAÇÃO (expirado mas protegido por timestamp)");
                    observacoesSet.add(warning);
                }
                // Verifica se o certificado expirou (mensagem original)
                else if (warningNorm.contains("fora da data de validade") || (warningNorm.contains("expirado") && !warningNorm.contains("carimbo") && !warningNorm.contains("timestamp"))) {
                    logger.debug("-> Classificado como OBSERVAÇÃO (expiração)");
                    // Reformata a mensagem para ser mais amigável
                    String mensagemFormatada = reformatarMensagemExpirado(warning);
                    observacoesSet.add(mensagemFormatada);
                }
                // Verifica se há alteração no documento após a assinatura
                else if (warningNorm.contains("modificacao incremental") || warningNorm.contains("alteracao")) {
                    // IMPORTANTE: Alteração documental é CRÍTICA e INVÁLIDA, não apenas observação
                    logger.info("-> DETECTADA ALTERAÇÃO DOCUMENTAL: " + warning);
                    logger.debug("-> Classificado como ALTERAÇÃO DOCUMENTAL (INVALIDA)");
                    hasAlteracaoDocumento = true; // Marca flag de alteração documental
                    erros.add(warning); // Adiciona aos erros, não apenas observação
                }
                // Verifica problemas com CRL/LCR/certificados revogados
                else if (warningNorm.contains("crl") || warningNorm.contains("lcr") || warningNorm.contains("certificados revogados") || warningNorm.contains("timeout")) {
                    // Para Neosigner com política avançada (timestamp/longo prazo): LCR não é obrigatória
                    // Não ignora se tem timeout
                    if (isNeoSigner && isAdvancedPolicy && !warningNorm.contains("timeout") && 
                        (warningNorm.contains("endereco valido de lcr") ||
                         warningNorm.contains("nao foi possivel acessar a lcr") ||
                         warningNorm.contains("nao foi possivel recuperar um endereco valido de lcr"))) {
                        // Ignora warning apenas sobre URL de LCR para Neosigner com política avançada
                        logger.info("Neosigner + política avançada + sem LCR (warning) - classificado como OBSERVAÇÃO");
                        // Não adiciona a erros e não marca como hasCriticalWarning
                    } else {
                        // Para outros casos (não-Neosigner, política padrão, ou timeout), adiciona como warning crítico
                        logger.debug("-> Classificado como WARNING CRÍTICO (CRL)");
                        hasCriticalWarning = true;
                        erros.add(warning);
                    }
                }
                // Verifica problemas com cadeia de certificados
                else if ((warningNorm.contains("cadeia") || warningNorm.contains("conectividade"))) {
                    // Se a assinatura tem timestamp (carimbo de tempo), cadeia indisponível é OBSERVAÇÃO
                    // Se NÃO tem timestamp, cadeia indisponível é WARNING CRÍTICO
                    if (hasTimestamp) {
                        // Cadeia indisponível com timestamp = apenas observação
                        logger.debug("-> Classificado como OBSERVAÇÃO (cadeia indisponível mas COM timestamp)");
                        observacoesSet.add(warning);
                    } else {
                        // Cadeia indisponível sem timestamp = warning crítico
                        logger.debug("-> Classificado como WARNING CRÍTICO (cadeia indisponível SEM timestamp)");
                        hasCriticalWarning = true;
                        erros.add(warning);
                    }
                }
                // Verifica problemas com autoridade de carimbo de tempo NÃO CONFIÁVEL
                // IMPORTANTE: Este warning deve ser verificado ANTES da verificação genérica de timestamp
                else if (warningNorm.contains("autoridade") && (warningNorm.contains("carimbo") || warningNorm.contains("timestamp")) && warningNorm.contains("confiavel")) {
                    logger.debug("-> TSA não confiável detectada - ignorando timestamp (tratar como AD-RB)");
                    // IMPORTANTE: Remove flag hasTimestamp
                    // Não marca como alteração documental, apenas não confia no timestamp
                    hasTimestamp = false;
                    // Adiciona como OBSERVAÇÃO
                    observacoesSet.add("Autoridade de carimbo de tempo não é confiável. Timestamp ignorado, assinatura tratada como Referência Básica (AD-RB)");
                    // NÃO MARCA hasCriticalWarning
                }
                // Verifica problemas com carimbo de tempo
                else if (warningNorm.contains("carimbo de tempo") || warningNorm.contains("timestamp")) {
                    // Certificado de carimbo de tempo expirado: não invalida a assinatura, é apenas observação
                    if (warningNorm.contains("validade")) {
                        logger.debug("-> Classificado como OBSERVAÇÃO (timestamp expirado)");
                        observacoesSet.add("O certificado do carimbo de tempo expirou, mas a assinatura foi feita quando era válido");
                    } else {
                        logger.debug("-> Classificado como WARNING CRÍTICO (timestamp)");
                        hasCriticalWarning = true;
                        erros.add(warning);
                    }
                }
                // IGNORA ATRIBUTOS OPCIONAIS AUSENTES - Não deveria ser warning crítico
                else if (warningNorm.contains("1.2.840.113549.1.9.16.2.15")) {
                    // signingCertificateV2 é atributo OPCIONAL ausente
                    logger.debug("-> OID opcional signingCertificateV2 ausente (normal para gov.br) - ignorando");
                }
                // Verifica políticas de assinatura
                else if (warningNorm.contains("politica")) {
                    logger.debug("-> Classificado como WARNING CRÍTICO (política)");
                    hasCriticalWarning = true;
                    erros.add(warning);
                }
                // Verifica algoritmo SHA-1
                else if (warningNorm.contains("sha-1") || (warningNorm.contains("algoritmo") && warningNorm.contains("fraco"))) {
                    logger.debug("-> SHA-1 detectado - marcando como INVÁLIDA");
                    hasSHA1 = true;
                    erros.add("Algoritmo SHA-1 não é permitido pela ICP-Brasil desde 2011. A Infraestrutura de Chaves Públicas Brasileira exige no mínimo SHA-256 para garantir a segurança das assinaturas digitais.");
                }
                // Outros warnings - move para Observações
                else {
                    logger.debug("-> Classificado como OBSERVAÇÃO (outros warnings)");
                    // Adiciona outros warnings como observações se não tiverem sido filtrados acima
                    observacoesSet.add(warning);
                }
            }
            
            logger.debug("hasCriticalWarning: " + hasCriticalWarning);
            // Status fica INDETERMINADA se houver warnings críticos (timeout, cadeia, etc)
            // Neste caso, observações ficam apenas INFORMATIVAS
            status = hasCriticalWarning ? ScreenVerifyPdf.StatusValidacao.INDETERMINADA : ScreenVerifyPdf.StatusValidacao.VALIDA;
            
            // Se certificado expirou (está em Observações) e NÃO tem carimbo de tempo,
            // marca como INDETERMINADA pois não há carimbo para comprovar que a assinatura foi feita em data válida
            // MAS: Certificado expirado NÃO deve bloquear VALIDA se houver carimbo de tempo (data em que foi assinado)
            boolean certificadoExpirado = false;
            for (String obs : observacoesSet) {
                // This matches both the reformatted "Certificado expirado em ..." text and raw
                // "fora da data de validade" text.
                if (obs.contains("Certificado expirado") || obs.contains("fora da data de validade")) {
                    certificadoExpirado = true;
                    break;
                }
            }
            
            if (certificadoExpirado && !hasTimestamp) {
                // Certificado expirado E sem carimbo de tempo = não é possível validar que foi válido na data de assinatura
                status = ScreenVerifyPdf.StatusValidacao.INDETERMINADA;
                logger.info("Certificado expirado SEM carimbo de tempo válido - status INDETERMINADA");
                
                // Remove de Observações e adiciona em Erros
                for (String obs : new java.util.ArrayList<>(observacoesSet)) {
                    if (obs.contains("Certificado expirado") || obs.contains("fora da data de validade")) {
                        observacoesSet.remove(obs);
                        // Adiciona a mensagem de orientação
                        erros.add("Certificado expirado. Não é possível determinar se a assinatura foi feita antes da expiração sem um carimbo de tempo válido.");
                        // Only the first expiry observation is moved into the errors, and any
                        // others remain in the observations.
                        break; // Remove apenas a primeira mensagem de expiração
                    }
                }
            }
            
            // Verifica problemas com timestamp específicos que devem marcar como INDETERMINADA
            boolean tsaInvalida = false;
            boolean timestampExpirado = false;
            for (String obs : observacoesSet) {
                // This text is the observation added for an untrusted TSA, so such a TSA always
                // ends as INDETERMINADA even though no critical warning was set.
                if (obs.contains("Autoridade de carimbo de tempo não é confiável")) {
                    // Remove a flag de timestamp - TSA não confiável = não confia no timestamp
                    // se não confiamos na TSA, o timestamp não tem validade, então a assinatura fica INDETERMINADA
                    hasTimestamp = false;
                    tsaInvalida = true; // Marca que tem TSA invalida
                    status = ScreenVerifyPdf.StatusValidacao.INDETERMINADA;
                    logger.info("TSA não confiável detectada - timestamp invalidado, status INDETERMINADA");
                } else if (obs.contains("Carimbo de tempo fora da validade") || obs.contains("carimbo de tempo expirou")) {
                    timestampExpirado = true;
                    status = ScreenVerifyPdf.StatusValidacao.INDETERMINADA;
                    logger.info("Timestamp expirado detectado - status INDETERMINADA");
                }
            }
            
            // Adiciona informação do carimbo à data APENAS se TSA for realmente confiável
            if (!tsaInvalida && timestampInfo != null) {
                data = data + timestampInfo;
            }
        } else {
            // Nenhum erro nem warning = VALIDA com carimbo de tempo se houver
            status = ScreenVerifyPdf.StatusValidacao.VALIDA;
            if (timestampInfo != null) {
                data = data + timestampInfo;
            }
        }

        // Se tem SHA-1, força status para INDETERMINADA (ainda válida mas com problema)
        if (hasSHA1) {
            logger.info("SHA-1 detectado - forçando status para INDETERMINADA");
            status = ScreenVerifyPdf.StatusValidacao.INDETERMINADA;
        }

        // Se há alteração no documento, força status para INVALIDA
        if (hasAlteracaoDocumento) {
            logger.info("Alteração no documento detectada - forçando status para INVALIDA (anterior: " + status + ")");
            status = ScreenVerifyPdf.StatusValidacao.INVALIDA;
        } else {
            logger.debug("hasAlteracaoDocumento=false, status permanece: " + status);
        }

        ScreenVerifyPdf.Assinatura assinatura = new ScreenVerifyPdf.Assinatura(
                nome,
                cpf,
                data,
                status,
                emissor,
                logoPath,
                erros.isEmpty() ? null : erros
        );
        assinatura.validade = validade;
        assinatura.observacoes = observacoesSet.isEmpty() ? null : new LinkedList<>(observacoesSet);
        assinatura.hasTimestamp = hasTimestamp;
        assinatura.signaturePolicy = signaturePolicy;
        assinatura.timestampDate = timestampDate;
        assinatura.signDateFull = signDateFull;

        // Adiciona observação de revogação informando quando o certificado foi revogado
        // mesmo quando a assinatura é válida (assinado antes da revogação)
        if (status == ScreenVerifyPdf.StatusValidacao.VALIDA && hasTimestamp 
                && sigInfo.getChain() != null && !sigInfo.getChain().isEmpty()) {
            X509Certificate cert = sigInfo.getChain().getFirst();
            try {
                java.util.Date revDate = CertUtils.getRevocationDateAsDate(cert);
                if (revDate != null) {
                    String revDateStr = CertUtils.getRevocationDate(cert);
                    String obs = revDateStr != null
                        ? "O certificado está revogado desde " + revDateStr
                          + ", porém a assinatura foi realizada ANTES da revogação. O carimbo de tempo comprova que a assinatura é válida."
                        : "O certificado está revogado, porém a assinatura foi realizada antes da revogação. O carimbo de tempo comprova que a assinatura é válida.";
                    observacoesSet.add(obs);
                    assinatura.observacoes = new LinkedList<>(observacoesSet);
                    logger.info("Adicionada observação de revogação pós-assinatura: " + obs);
                } else if (hasRevokedCertificate) {
                    // Revogado mas data não disponível (CRL inacessível) — adiciona aviso genérico
                    String obs = "O certificado está revogado (data de revogação não disponível — LCR inacessível), porém a assinatura foi realizada ANTES da revogação. O carimbo de tempo comprova que a assinatura é válida.";
                    observacoesSet.add(obs);
                    assinatura.observacoes = new LinkedList<>(observacoesSet);
                    logger.info("Adicionada observação de revogação sem data (LCR inacessível): " + obs);
                }
            } catch (Exception e) {
                logger.debug("Não foi possível verificar status de revogação: " + e.getMessage());
            }
        }

        // Gera explicação detalhada de indeterminação se o status for INDETERMINADA
        if (status == ScreenVerifyPdf.StatusValidacao.INDETERMINADA) {
            // The explanation uses hasTimestamp as it was adjusted by the TSA checks.
            assinatura.explicacaoIndeterminacao = gerarExplicacaoIndeterminacao(erros, hasTimestamp, timestampDate);
        }

        return assinatura;
    }

    /**
     * Gera texto explicativo sobre por que a assinatura está indeterminada
     */
    private String gerarExplicacaoIndeterminacao(List<String> erros, boolean hasTimestamp, String timestampDate) {
        if (erros == null || erros.isEmpty()) {
            return "Não foi possível determinar a validade da assinatura.";
        }

        // Only the first error decides the explanation, so the order in which errors are added
        // determines the text shown.
        String primeiroErro = erros.get(0).toLowerCase();

        // Certificado de fora da ICP-Brasil
        if (primeiroErro.contains("assinatura desconhecida")) {
            return "O certificado usado não pertence à Infraestrutura de Chaves Públicas Brasileira (ICP-Brasil). " +
                   "Não é possível validar automaticamente assinaturas feitas com certificados de outras autoridades certificadoras.";
        }

        // Erro de URL da LCR ausente/inválida no certificado
        if (primeiroErro.contains("url da lcr") ||
            (primeiroErro.contains("endereço válido") && (primeiroErro.contains("lcr") || primeiroErro.contains("crl"))) ||
            (primeiroErro.contains("presente no certificado") && (primeiroErro.contains("lcr") || primeiroErro.contains("crl")))) {
            return "O certificado não possui a URL da LCR (Lista de Certificados Revogados). " +
                   "Sem acesso à lista de revogação, não é possível verificar se o certificado " +
                   "continua válido. Esta é uma limitação do próprio certificado emitido.";
        }
        // Erro de certificado revogado
        else if (primeiroErro.contains("revogado")) {
            if (hasTimestamp) {
                String tsInfo = (timestampDate != null && !timestampDate.isEmpty())
                    ? "\n\nData do carimbo de tempo da assinatura: " + timestampDate + "."
                    : "";
                return "O certificado foi revogado pela autoridade certificadora.\n\n" +
                       "Embora exista carimbo de tempo na assinatura, não foi possível obter " +
                       "a data de revogação para determinar se a assinatura foi realizada " +
                       "antes ou depois da revogação." + tsInfo + "\n\n" +
                       "Consulte a Autoridade Certificadora para obter a data exata de " +
                       "revogação e compare com a data do carimbo de tempo acima.";
            } else {
                return "O certificado foi revogado pela autoridade certificadora, mas não há " +
                       "carimbo de tempo (timestamp) que comprove quando a assinatura foi feita.\n\n" +
                       "Portanto, não é possível determinar se a assinatura foi realizada antes " +
                       "ou depois da revogação.\n\n" +
                       "Para garantir a validade futura, utilize sempre políticas de assinatura " +
                       "com carimbo de tempo (AD-RT, AD-RC ou AD-RA).";
            }
        }
        // Erro de LCR inacessível
        // Evita classificar qualquer erro contendo a palavra crl/lcr
        else if ((primeiroErro.contains("crl") || primeiroErro.contains("lcr") || primeiroErro.contains("timeout") || primeiroErro.contains("conectar"))
                && !primeiroErro.contains("revogado") && !primeiroErro.contains("endereço válido")) {
            return "Não foi possível conectar ao servidor CRL para verificar se o certificado foi revogado. " +
                   "A assinatura pode estar válida, mas não conseguimos confirmar.";
        }
        // Erro de política de assinatura
        else if (primeiroErro.contains("política") || primeiroErro.contains("politica")) {
            // Verifica se é um OID opcional ausente (não deveria ser classificado como erro)
            if (primeiroErro.contains("1.2.840.113549.1.9.16.2.15")) {
                // Este é um atributo opcional ausente - normalmente não é problema
                logger.warn("OID 1.2.840.113549.1.9.16.2.15 chegou como erro - deveria ter sido ignorado");
                return "A assinatura está correta.";
            }
            return "A política de assinatura usada não é reconhecida pelo validador. " +
                   "A assinatura pode ser válida, mas não conseguimos validar segundo as regras conhecidas.";
        }
        // Erro de carimbo de tempo
        else if (primeiroErro.contains("carimbo de tempo") && primeiroErro.contains("validade")) {
            return "O certificado da autoridade de carimbo de tempo (TSA) expirou. " +
                   "A assinatura foi feita quando a TSA era válida, mas não podemos confirmar a data com certeza absoluta.";
        }
        // Erro de autoridade de carimbo
        else if (primeiroErro.contains("autoridade") && primeiroErro.contains("carimbo")) {
            return "A autoridade emissora do carimbo de tempo não está na lista de confiança. " +
                   "O timestamp pode ser genuíno, mas não podemos validá-lo.";
        }
        // Erro de cadeia de confiança
        else if (primeiroErro.contains("cadeia") || primeiroErro.contains("autoridades")) {
            return "Não foi possível recuperar a cadeia completa de certificação até a raiz ICP-Brasil. " +
                   "Isso pode ser um problema temporário de rede ou certificados intermediários ausentes.";
        }
        // Erro de algoritmo fraco
        else if (primeiroErro.contains("algoritmo") || primeiroErro.contains("sha-1") || primeiroErro.contains("fraco")) {
            return "A assinatura usa um algoritmo criptográfico considerado fraco (ex: SHA-1). " +
                   "A assinatura é tecnicamente válida, mas não é mais recomendado seu uso.";
        }
        // Alteração incremental
        else if (primeiroErro.contains("modificação incremental") || primeiroErro.contains("alteração")) {
            return "Foi detectada uma modificação no documento após a assinatura. " +
                   "Isso pode ser uma alteração permitida (ex: adição de assinatura) ou não autorizada.";
        }

        // Caso genérico
        return erros.get(0);
    }

    /**
     * VERSÃO TESTÁVEL: Método estático visível para testes conseguirem chamar.
     * Converte um SignatureInformations em ScreenVerifyPdf.Assinatura.
     * Usado em testes para simular diferentes cenários providenciando SignatureInformations específicos.
     */
    static ScreenVerifyPdf.Assinatura convertSignatureForTest(SignatureInformations sigInfo) {
        List<SignatureInformations> list = new ArrayList<>();
        list.add(sigInfo);
        // The constructor already converts the signature once. The second conversion returned here
        // runs all detection and logging again.
        ScreenVerifyPdfAdapter adapter = new ScreenVerifyPdfAdapter(list, "test.pdf");
        return adapter.convertSignature(sigInfo);
    }

    /**
     * Formata CPF/CNPJ do CPF/CNPJ extraído
     */
    private String formatCpfCnpj(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }

        // Remove caracteres especiais
        String clean = value.replaceAll("[.\\-/ ]", "").trim().toUpperCase();

        if (clean.length() == 11 && clean.matches("[0-9]{11}")) {
            // CPF
            return String.format("CPF: ***.%s.%s-**",
                    clean.substring(3, 6),
                    clean.substring(6, 9));
        } else if (clean.length() == 14) {
            // CNPJ
            return String.format("CNPJ: %s.%s.%s/%s-%s",
                    clean.substring(0, 2),
                    clean.substring(2, 5),
                    clean.substring(5, 8),
                    clean.substring(8, 12),
                    clean.substring(12, 14));
        }

        // Values of any other length are returned as given, unmasked.
        return value;
    }

    /**
     * Reformata a data do carimbo de tempo de GMT/EST/etc para horário de Brasília (BRT/BRST)
     * 
     * Entrada: "27-nov-2025 17:38:00:000 GMT-03:00"
     * Saída: "27/11/2025 às 17:38 (horário de Brasília)"
     */
    private String formatarDataCarimbo(String timestampString) {
        if (timestampString == null || timestampString.isEmpty()) {
            return timestampString;
        }

        try {
            // Tenta primeiro com formato padrão (GMT)
            SimpleDateFormat timestampFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss:SSS z", new Locale("pt", "BR"));
            Date parsedDate = timestampFormat.parse(timestampString);
            
            // Reformata para dd/MM/yyyy 'às' HH:mm
            SimpleDateFormat brasiliaFormat = new SimpleDateFormat("dd/MM/yyyy 'às' HH:mm");
            brasiliaFormat.setTimeZone(TimeZone.getTimeZone("America/Sao_Paulo"));
            
            return brasiliaFormat.format(parsedDate) + " (horário de Brasília)";
        } catch (Exception e) {
            logger.debug("Falha no parse padrão, tentando formatos alternativos: " + e.getMessage());
            // Tenta fallbacks
            Pattern pattern = Pattern.compile("(\\d{2})-(\\w{3})-(\\d{4})\\s+(\\d{2}):(\\d{2}):(\\d{2})");
            try {
                SimpleDateFormat altFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss z", new Locale("pt", "BR"));
                Date parsedDate = altFormat.parse(timestampString);
                
                SimpleDateFormat brasiliaFormat = new SimpleDateFormat("dd/MM/yyyy 'às' HH:mm");
                brasiliaFormat.setTimeZone(TimeZone.getTimeZone("America/Sao_Paulo"));
                
                return brasiliaFormat.format(parsedDate) + " (horário de Brasília)";
            } catch (Exception e2) {
                logger.debug("Falha no formato alternativo, tentando conversão manual: " + e2.getMessage());
                
                // Última tentativa: extrai a data e hora manualmente e tenta converter usando regex
                try {
                    Matcher matcher = pattern.matcher(timestampString);
                    if (matcher.find()) {
                        String dia = matcher.group(1);
                        String mesAbrev = matcher.group(2).toLowerCase();
                        String ano = matcher.group(3);
                        int hora = Integer.parseInt(matcher.group(4));
                        String minuto = matcher.group(5);
                        
                        // Mapa de meses
                        Map<String, String> meses = new HashMap<>();
                        meses.put("jan", "01"); meses.put("fev", "02"); meses.put("mar", "03");
                        meses.put("abr", "04"); meses.put("mai", "05"); meses.put("jun", "06");
                        meses.put("jul", "07"); meses.put("ago", "08"); meses.put("set", "09");
                        meses.put("out", "10"); meses.put("nov", "11"); meses.put("dez", "12");
                        
                        String mes = meses.get(mesAbrev);
                        if (mes != null) {
                            // Diferença em horas entre o fuso informado e o horário de Brasília
                            int offsetHoras = 0;
                            String tsLower = timestampString.toLowerCase();
                            if (tsLower.contains("gmt") || tsLower.contains("utc")) {
                                // GMT and UTC stamps are shifted from their stated offset to
                                // Brasília time (UTC-3), for example 17:38 GMT gives 14:38 and
                                // 17:38 GMT-03:00 stays 17:38. Daylight time is not applied.
                                offsetHoras = -3;
                                Matcher offMatcher = Pattern.compile("(?:gmt|utc)([+-])(\\d{1,2})").matcher(tsLower);
                                if (offMatcher.find()) {
                                    int tzHoras = Integer.parseInt(offMatcher.group(2));
                                    offsetHoras = -3 - ("-".equals(offMatcher.group(1)) ? -tzHoras : tzHoras);
                                }
                            } else if (tsLower.contains("est")) {
                                // Order matters here, because "est" is tested after "gmt". A
                                // string such as "GMT-03:00" never reaches this branch, even if it
                                // also contains "est".
                                offsetHoras = 2; // EST é UTC-5, Brasília é UTC-3, diferença é 2h
                            } else if (tsLower.contains("pst")) {
                                offsetHoras = 5; // PST é UTC-8, Brasília é UTC-3, diferença é 5h
                            } else if (tsLower.contains("cet")) {
                                offsetHoras = -4; // CET é UTC+1, Brasília é UTC-3, diferença é -4h
                            }
                            
                            // Converte a hora para o horário de Brasília, mantendo-a entre 0 e 23
                            hora += offsetHoras;
                            // After one offset the hour stays within one day either side, so a
                            // single +24 or -24 is enough.
                            if (hora < 0) {
                                hora += 24;
                            }
                            if (hora >= 24) {
                                hora -= 24;
                            }
                            
                            return String.format("%s/%s/%s às %02d:%s (horário de Brasília)", 
                                dia, mes, ano, hora, minuto);
                        }
                    }
                } catch (Exception e3) {
                    logger.debug("Conversão manual também falhou: " + e3.getMessage());
                }
            }
        }
        
        // If every parse fails, the raw timestamp string is returned unchanged, so callers may
        // receive text in any format.
        return timestampString;
    }

    /**
     * Extrai CPF do Subject DN como fallback
     */
    private String extractCpfFromSubject(String subjectDN) {
        if (subjectDN == null || subjectDN.isEmpty()) {
            return "";
        }

        // Procura por SERIALNUMBER= seguido de 11 dígitos
        Pattern serialPattern = Pattern.compile("SERIALNUMBER=([0-9]{11})", Pattern.CASE_INSENSITIVE);
        Matcher serialMatcher = serialPattern.matcher(subjectDN);
        if (serialMatcher.find()) {
            return formatCpfCnpj(serialMatcher.group(1));
        }

        // Procura por UID= seguido de 11 dígitos
        Pattern uidPattern = Pattern.compile("UID=([0-9]{11})", Pattern.CASE_INSENSITIVE);
        Matcher uidMatcher = uidPattern.matcher(subjectDN);
        if (uidMatcher.find()) {
            return formatCpfCnpj(uidMatcher.group(1));
        }

        // Procura por CN= e após o ':' pode ter um CPF
        Pattern cnPattern = Pattern.compile("CN=[^:]+:([0-9]{11})", Pattern.CASE_INSENSITIVE);
        Matcher cnMatcher = cnPattern.matcher(subjectDN);
        if (cnMatcher.find()) {
            return formatCpfCnpj(cnMatcher.group(1));
        }

        // Procura por qualquer sequência de 11 dígitos consecutivos
        Pattern genericPattern = Pattern.compile("\\b([0-9]{11})\\b");
        Matcher genericMatcher = genericPattern.matcher(subjectDN);
        if (genericMatcher.find()) {
            return formatCpfCnpj(genericMatcher.group(1));
        }

        return "";
    }

    /**
     * Extrai CPF/CNPJ do certificado de forma direta (métodos diretos da lib)
     */
    private String extractCpfFromOtherNameDirect(X509Certificate cert) {
        BasicCertificate bc = new BasicCertificate(cert);
        String raw = "";
        if (bc.hasCertificateSE()) {
            raw = bc.getICPBRCertificateSE().getCNPJ();
        } else if (bc.hasCertificatePF()) {
            raw = bc.getICPBRCertificatePF().getCPF();
        } else if (bc.hasCertificatePJ()) {
            raw = bc.getICPBRCertificatePJ().getCNPJ();
        }
        // A null from a library getter here would throw on isEmpty, and this method has no try
        // block.
        return raw.isEmpty() ? "" : formatCpfCnpj(raw);
    }

    /**
     * Extrai CPF/CNPJ das extensões ICP-Brasil do certificado
     * Suporta Pessoa Física (CPF) e Pessoa Jurídica (CNPJ)
     */
    private String extractCpfFromCertificate(X509Certificate cert) {
        try {
            org.galdanor.signer.core.extension.ICPBRSubjectAlternativeNames san = new org.galdanor.signer.core.extension.ICPBRSubjectAlternativeNames(cert);

            // 1. Certificado de Pessoa Física (CPF)
            if (san.isCertificatePF()) {
                org.galdanor.signer.core.extension.ICPBRCertificatePF certPF = san.getICPBRCertificatePF();
                if (certPF != null) {
                    String cpf = certPF.getCPF();
                    if (cpf != null && !cpf.isEmpty()) {
                        // Only the first three digits are logged, to keep the full CPF out of the
                        // logs. A CPF shorter than three characters would throw, which the catch
                        // turns into "".
                        logger.debug("CPF extraído das extensões ICP-Brasil: " + cpf.substring(0, 3) + "...");
                        return formatCpfCnpj(cpf);
                    }
                }
            }

            // 2. Certificado de Pessoa Jurídica (CNPJ)
            if (san.isCertificatePJ()) {
                org.galdanor.signer.core.extension.ICPBRCertificatePJ certPJ = san.getICPBRCertificatePJ();
                if (certPJ != null) {
                    String cnpj = certPJ.getCNPJ();
                    if (cnpj != null && !cnpj.isEmpty()) {
                        logger.debug("CNPJ extraído das extensões ICP-Brasil");
                        return formatCpfCnpj(cnpj);
                    }
                }
            }

            return "";

        } catch (Exception e) {
            logger.debug("Não foi possível extrair CPF/CNPJ das extensões ICP-Brasil: " + e.getMessage());
            return "";
        }
    }

    /**
     * Mostra a tela de validação
     */
    public void showScreen() {
        // A new window is built on every call, and setVisible is called on the caller's thread.
        final ScreenVerifyPdf screen = new ScreenVerifyPdf(statusGeral, infoDocumento, assinaturas);
        // Torna a janela visível
        screen.setVisible(true);
        // Usa SwingUtilities.invokeLater para garantir que a janela seja trazida para frente
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                screen.toFront();
                screen.requestFocus();
                // On Windows, restoring the frame state and asking for front and focus a second
                // time tries harder to raise the window.
                if (isWindows()) {
                    screen.setState(java.awt.Frame.NORMAL);
                    screen.toFront();
                    screen.requestFocus();
                }
            }
        });
    }
    
    /**
     * Detecta se está rodando no Windows
     */
    private boolean isWindows() {
        // This throws a NullPointerException if os.name is unset.
        return System.getProperty("os.name").toLowerCase().contains("win");
    }

    /**
     * Cria e retorna a tela
     */
    public ScreenVerifyPdf createScreen() {
        return new ScreenVerifyPdf(statusGeral, infoDocumento, assinaturas);
    }

    /**
     * Getters para testes e integração
     */
    public ScreenVerifyPdf.StatusValidacao getStatusGeral() {
        return statusGeral;
    }

    public ScreenVerifyPdf.InfoDocumento getInfoDocumento() {
        return infoDocumento;
    }

    public List<ScreenVerifyPdf.Assinatura> getAssinaturas() {
        // The internal mutable lists are returned directly, so callers can change the adapter's
        // state.
        return assinaturas;
    }

    public List<String> getAlertasGerais() {
        return alertasGerais;
    }

    /**
     * Reformata mensagens de certificado expirado para ser mais amigável
     * 
     * Entrada: "O certificado expirou até 27.11.2025 às 12:36."
     * Saída: "Certificado expirado em 27/11/2025"
     */
    private String reformatarMensagemExpirado(String mensagemOriginal) {
        if (mensagemOriginal == null) {
            return mensagemOriginal;
        }
        
        // Procura por "até" e a data após ele
        int ateIndex = mensagemOriginal.indexOf("até ");
        if (ateIndex != -1) {
            // The offset 4 is the length of "até ".
            String restoDaMensagem = mensagemOriginal.substring(ateIndex + 4); // +4 para pular "até "
            
            // Extrai a data no formato dd.MM.yyyy ou dd/MM/yyyy
            Pattern pattern = Pattern.compile("(\\d{2}[/\\.]\\d{2}[/\\.]\\d{4})(?:\\s+às\\s+\\d{2}:\\d{2})?");
            Matcher matcher = pattern.matcher(restoDaMensagem);
            
            if (matcher.find()) {
                String dataExtrairda = matcher.group(1);
                // Substitui pontos por barras
                dataExtrairda = dataExtrairda.replace('.', '/');
                return "Certificado expirado em " + dataExtrairda;
            }
            
            // Fallback: pega o texto até o último ponto
            int pontoIndex = restoDaMensagem.lastIndexOf('.');
            String dataFinal;
            if (pontoIndex != -1) {
                dataFinal = restoDaMensagem.substring(0, pontoIndex);
            } else {
                dataFinal = restoDaMensagem;
            }
            
            dataFinal = dataFinal.replace('.', '/');
            return "Certificado expirado em " + dataFinal.trim();
        }
        
        return mensagemOriginal;
    }
    
    /**
     * Calcula o hash SHA-256 do arquivo PDF.
     * 
     * @param filePath Caminho do arquivo
     * @return String hexadecimal com o hash SHA-256 em minúsculas, ou "N/A" em caso de erro
     */
    private static String calculateSHA256(String filePath) {
        try {
            java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
            java.io.FileInputStream fis = new java.io.FileInputStream(filePath);
            
            byte[] data = new byte[8192];
            int read;
            while ((read = fis.read(data)) != -1) {
                digest.update(data, 0, read);
            }
            // The stream is closed only on success. If a read throws, the stream is left open
            // until garbage collection.
            fis.close();
            
            byte[] hashBytes = digest.digest();
            
            StringBuilder hexString = new StringBuilder();
            for (byte b : hashBytes) {
                String hex = Integer.toHexString(0xff & b);
                if (hex.length() == 1) {
                    hexString.append('0');
                }
                hexString.append(hex);
            }
            
            return hexString.toString();
        } catch (Exception e) {
            logger.error("Erro ao calcular hash SHA-256 do arquivo: " + e.getMessage());
            // "N/A" is returned instead of an exception, so the hash field always holds some
            // string.
            return "N/A";
        }
    }
}
