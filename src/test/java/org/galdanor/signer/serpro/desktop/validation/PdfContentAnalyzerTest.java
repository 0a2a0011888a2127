/*
 * Tests how `PdfContentAnalyzer` spots changes appended after a signature, and how
 * `SuspiciousChangeAnalyzer` sorts appended PDF text into ignored, metadata or suspicious.
 * `signedPdf` saves a one-page document, reloads it and appends a signature revision with a
 * zero-filled value. `changes` loads the given bytes and hands both the document and the raw bytes
 * to detectIncrementalChanges. The page test appends a further revision with a new page, once
 * without and once with an empty DSS dictionary in the catalog.
 */
package org.galdanor.signer.serpro.desktop.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.junit.jupiter.api.Test;

class PdfContentAnalyzerTest {

	/**
	 * Saves first and then reloads, so that saveIncremental has the saved bytes to append the
	 * signature revision to.
	 */
	private static byte[] signedPdf() throws IOException {
		try (PDDocument document = new PDDocument()) {
			document.addPage(new PDPage());
			ByteArrayOutputStream plain = new ByteArrayOutputStream();
			document.save(plain);
			try (PDDocument toSign = PDDocument.load(plain.toByteArray())) {
				PDSignature signature = new PDSignature();
				signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
				signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
				signature.setSignDate(Calendar.getInstance());
				// the analyzer reads only the byte ranges, so any signature value will do
				toSign.addSignature(signature, content -> new byte[64]);
				ByteArrayOutputStream signed = new ByteArrayOutputStream();
				toSign.saveIncremental(signed);
				return signed.toByteArray();
			}
		}
	}

	private static List<String> changes(byte[] pdf) throws IOException {
		try (PDDocument document = PDDocument.load(pdf)) {
			// The raw bytes are passed as well as the parsed document, since the revisions are
			// found in the bytes.
			return new PdfContentAnalyzer().detectIncrementalChanges(document, pdf, null);
		}
	}

	@Test
	void signedPdfWithoutLaterChangesIsClean() throws IOException {
		// No revision follows the signature's own, so no change may be reported.
		assertTrue(changes(signedPdf()).isEmpty());
	}

	@Test
	void pageAddedAfterTheSignatureIsReported() throws IOException {
		// also when the same update carries LTV data (a DSS dictionary)
		for (boolean withDss : new boolean[] { false, true }) {
			// Each pass starts from a fresh signed file, so the DSS case is not stacked on the
			// first pass's page.
			byte[] signed = signedPdf();
			ByteArrayOutputStream changed = new ByteArrayOutputStream();
			try (PDDocument document = PDDocument.load(signed)) {
				PDPage page = new PDPage();
				document.addPage(page);
				try (PDPageContentStream text = new PDPageContentStream(document, page)) {
					text.beginText();
					text.setFont(PDType1Font.HELVETICA, 12);
					text.showText("texto inserido depois da assinatura");
					text.endText();
				}
				if (withDss) {
					// An empty DSS dictionary is enough to put LTV-looking data in the same
					// revision as the new page.
					document.getDocumentCatalog().getCOSObject().setItem(COSName.getPDFName("DSS"), new COSDictionary());
				}
				// saveIncremental writes only objects marked as needing an update. Without these
				// two marks, the new page and the catalog change would not reach the appended
				// revision.
				document.getPages().getCOSObject().setNeedToBeUpdated(true);
				document.getDocumentCatalog().getCOSObject().setNeedToBeUpdated(true);
				document.saveIncremental(changed);
			}
			List<String> found = changes(changed.toByteArray());
			// The page message must appear in both passes, so LTV data in the revision does not
			// hide the page change.
			assertTrue(found.contains("Alteração de página detectada após primeira assinatura"), found.toString());
		}
	}

	@Test
	void analyzerSeparatesSignatureLtvAndSuspiciousContent() {
		SuspiciousChangeAnalyzer analyzer = new SuspiciousChangeAnalyzer();
		// Text of a signature field (FT Sig, ByteRange, Contents) yields no finding for signature
		// 1.
		assertTrue(analyzer.detect("<< /FT /Sig /ByteRange [0 1 2 3] /Contents <00> >>", 1).isEmpty());
		// DSS with VRI, alongside a Metadata reference, is also treated as nothing to report.
		assertTrue(analyzer.detect("<< /DSS << /VRI << >> >> /Metadata 5 0 R >>", 2).isEmpty());
		// An Info reference is reported as a metadata change; the signature number given (2)
		// appears in the message.
		assertEquals(List.of("Alteração em metadados detectada após assinatura 2"),
				analyzer.detect("<< /Info 7 0 R >>", 2));
		// Unrecognised text is judged by length and number: 101 bytes after signature 1 gives the
		// "first signature" wording with "(101 bytes)", while exactly 100 bytes gives nothing, so
		// only more than 100 counts.
		String unknown = "x".repeat(101);
		assertEquals(List.of("Alteração incremental suspeita detectada após primeira assinatura (101 bytes)"),
				analyzer.detect(unknown, 1));
		assertTrue(analyzer.detect("x".repeat(100), 1).isEmpty());
	}
}
