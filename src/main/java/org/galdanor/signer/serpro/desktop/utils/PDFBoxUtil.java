package org.galdanor.signer.serpro.desktop.utils;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.graphics.color.PDOutputIntent;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ajustes do documento PDF feitos antes de assinar com o PDFBox.
 * <ul>
 * <li>DocMDP (PDF 32000-1, 12.8.2.2): a permissão de modificação que a assinatura de certificação
 * do documento grava. Com P=1 nenhuma alteração é permitida, nem uma nova assinatura; com P=2 o
 * documento ainda pode ser preenchido e assinado; com P=3 também anotado.</li>
 * <li>Output intent sRGB: o perfil de cor que os validadores PDF/A esperam encontrar no
 * catálogo.</li>
 * </ul>
 * As alterações no catálogo e no dicionário da assinatura são marcadas para atualização, de modo
 * que entrem no salvamento incremental da assinatura.
 */
public final class PDFBoxUtil {

	private static final Logger logger = LoggerFactory.getLogger(PDFBoxUtil.class);

	/**
	 * Valor de P gravado quando o Assinador acrescenta o DocMDP: preencher formulários e assinar
	 * continuam permitidos.
	 */
	private static final int DOCMDP_PREENCHER_E_ASSINAR = 2;

	private static final String SRGB = "sRGB IEC61966-2.1";

	private PDFBoxUtil() {
	}

	/**
	 * Diz se o documento ainda aceita uma assinatura, conforme o DocMDP da sua assinatura de
	 * certificação.
	 *
	 * @param document documento aberto
	 * @return false apenas quando o documento está certificado com P=1 (nenhuma alteração
	 *         permitida); true sem DocMDP ou com P=2 ou P=3
	 * @throws IOException erro ao ler as assinaturas do documento
	 */
	public static boolean isPdfFreeForEditionByDocMDP(PDDocument document) throws IOException {
		int permission = getMDPPermission(document);
		// Only P=1 blocks. A document with no DocMDP at all (0) still accepts a signature.
		if (permission == 1) {
			logger.info("DocMDP P=1: o documento não permite alterações nem novas assinaturas");
			return false;
		}
		return true;
	}

	/**
	 * Acrescenta à assinatura o DocMDP com P=2 (preencher e assinar), tornando-a a assinatura de
	 * certificação do documento, quando isso cabe: o documento ainda não tem nenhuma assinatura
	 * (só a primeira assinatura pode levar DocMDP) nem um DocMDP no catálogo. Nos demais casos nada
	 * é alterado.
	 *
	 * @param document  documento que vai receber a assinatura
	 * @param signature assinatura ainda não adicionada ao documento
	 * @throws IOException erro ao ler as assinaturas do documento
	 */
	public static void addDocMDPValue2IfNecessary(PDDocument document, PDSignature signature) throws IOException {
		// Must run before the signature is added to the document. Any existing signature means
		// this one is not the first, so it cannot certify.
		if (!document.getSignatureDictionaries().isEmpty()) {
			return;
		}
		COSDictionary catalog = document.getDocumentCatalog().getCOSObject();
		COSBase perms = catalog.getDictionaryObject(COSName.PERMS);
		// An existing DocMDP in the catalog is left untouched, whatever its P.
		if (perms instanceof COSDictionary && ((COSDictionary) perms).containsKey(COSName.DOCMDP)) {
			return;
		}

		COSDictionary sigDict = signature.getCOSObject();

		// Parâmetros da transformação DocMDP
		COSDictionary transformParameters = new COSDictionary();
		transformParameters.setItem(COSName.TYPE, COSName.getPDFName("TransformParams"));
		transformParameters.setInt(COSName.P, DOCMDP_PREENCHER_E_ASSINAR);
		// Written as a name (/1.2), not a string.
		transformParameters.setName(COSName.V, "1.2");
		// Each new or changed object is flagged for update. Otherwise the incremental save skips
		// it and the DocMDP never reaches the file.
		transformParameters.setNeedToBeUpdated(true);

		// Referência da assinatura que usa a transformação
		COSDictionary referenceDict = new COSDictionary();
		referenceDict.setItem(COSName.TYPE, COSName.getPDFName("SigRef"));
		referenceDict.setItem(COSName.TRANSFORM_METHOD, COSName.DOCMDP);
		referenceDict.setItem(COSName.DIGEST_METHOD, COSName.getPDFName("SHA1"));
		referenceDict.setItem(COSName.TRANSFORM_PARAMS, transformParameters);
		referenceDict.setNeedToBeUpdated(true);

		COSArray referenceArray = new COSArray();
		referenceArray.add(referenceDict);
		sigDict.setItem(COSName.REFERENCE, referenceArray);
		referenceArray.setNeedToBeUpdated(true);

		// O catálogo aponta para a assinatura de certificação em /Perms /DocMDP
		COSDictionary permsDict = new COSDictionary();
		// The catalog points at the signature dictionary itself, which becomes the certification
		// signature.
		permsDict.setItem(COSName.DOCMDP, signature);
		catalog.setItem(COSName.PERMS, permsDict);
		permsDict.setNeedToBeUpdated(true);
		// The catalog must be flagged too, because its /Perms entry changed.
		catalog.setNeedToBeUpdated(true);
		logger.debug("DocMDP P={} acrescentado à primeira assinatura do documento", DOCMDP_PREENCHER_E_ASSINAR);
	}

	/**
	 * Acrescenta ao catálogo um output intent com o perfil de cor sRGB (o perfil que vem com o
	 * Java) quando o documento não tem nenhum output intent.
	 *
	 * @param document documento que vai receber a assinatura
	 * @throws IOException erro ao gravar o perfil no documento
	 */
	public static void addOutputIntentICCsRGBIfNecessary(PDDocument document) throws IOException {
		PDDocumentCatalog catalog = document.getDocumentCatalog();
		List<PDOutputIntent> intents = catalog.getOutputIntents();
		// Any existing output intent is kept, and none is added next to it.
		if (intents != null && !intents.isEmpty()) {
			return;
		}
		// The profile bytes come from the JDK's built-in sRGB color space.
		byte[] profile = ICC_Profile.getInstance(ColorSpace.CS_sRGB).getData();
		PDOutputIntent intent = new PDOutputIntent(document, new ByteArrayInputStream(profile));
		intent.setInfo(SRGB);
		intent.setOutputCondition(SRGB);
		intent.setOutputConditionIdentifier(SRGB);
		intent.setRegistryName("http://www.color.org");
		if (intent.getCOSObject() instanceof COSDictionary) {
			((COSDictionary) intent.getCOSObject()).setNeedToBeUpdated(true);
		}
		catalog.addOutputIntent(intent);

		// The array is read back after addOutputIntent because that call is what creates or
		// extends it. It is flagged so the incremental save writes it.
		COSBase array = catalog.getCOSObject().getDictionaryObject(COSName.OUTPUT_INTENTS);
		if (array instanceof COSArray) {
			((COSArray) array).setNeedToBeUpdated(true);
		}
		catalog.getCOSObject().setNeedToBeUpdated(true);
		logger.debug("Output intent sRGB acrescentado ao documento");
	}

	/**
	 * Permissão DocMDP do documento: P da transformação DocMDP referida pelo catálogo (/Perms
	 * /DocMDP) ou, na falta dela, por alguma assinatura do documento.
	 *
	 * @return 1, 2 ou 3; 0 quando o documento não tem DocMDP
	 */
	private static int getMDPPermission(PDDocument document) throws IOException {
		// The catalog's /Perms /DocMDP is checked first. The document's signatures are scanned
		// only when it gives no P.
		COSBase perms = document.getDocumentCatalog().getCOSObject().getDictionaryObject(COSName.PERMS);
		if (perms instanceof COSDictionary) {
			COSBase sig = ((COSDictionary) perms).getDictionaryObject(COSName.DOCMDP);
			if (sig instanceof COSDictionary) {
				int p = permissionOf((COSDictionary) sig);
				if (p > 0) {
					return p;
				}
			}
		}
		for (PDSignature signature : document.getSignatureDictionaries()) {
			int p = permissionOf(signature.getCOSObject());
			if (p > 0) {
				return p;
			}
		}
		return 0;
	}

	/**
	 * P da referência DocMDP de um dicionário de assinatura; 0 se ele não tem. Um P ausente ou
	 * fora de 1..3 vale 2, o padrão da especificação.
	 */
	private static int permissionOf(COSDictionary sigDict) {
		COSBase refs = sigDict.getDictionaryObject(COSName.REFERENCE);
		if (!(refs instanceof COSArray)) {
			return 0;
		}
		for (COSBase item : (COSArray) refs) {
			// Reference entries may be indirect objects and are resolved before the type check.
			COSBase ref = item instanceof org.apache.pdfbox.cos.COSObject ? ((org.apache.pdfbox.cos.COSObject) item).getObject() : item;
			if (!(ref instanceof COSDictionary)) {
				continue;
			}
			COSDictionary refDict = (COSDictionary) ref;
			if (!COSName.DOCMDP.equals(refDict.getDictionaryObject(COSName.TRANSFORM_METHOD))) {
				continue;
			}
			COSBase params = refDict.getDictionaryObject(COSName.TRANSFORM_PARAMS);
			if (params instanceof COSDictionary) {
				// An absent P or one outside 1..3 is read as 2: P=5 gives 2.
				int p = ((COSDictionary) params).getInt(COSName.P, DOCMDP_PREENCHER_E_ASSINAR);
				return (p >= 1 && p <= 3) ? p : DOCMDP_PREENCHER_E_ASSINAR;
			}
			// A DocMDP reference without TransformParams also counts as P=2.
			return DOCMDP_PREENCHER_E_ASSINAR;
		}
		// 0 means this dictionary has no DocMDP reference.
		return 0;
	}
}
