/*
 * Checks `PdfRequestValidator.validate` on `VerifyRequest`s built from a type, input data and a
 * signature. Each rejection must throw `ValidationException` carrying the matching
 * `PdfValidationConstants` message, checked one rule at a time. Requests that supply what their
 * type needs, and the type file, must pass.
 */
package org.galdanor.signer.serpro.desktop.validation;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.galdanor.signer.serpro.desktop.command.verifier.VerifyRequest;
import org.galdanor.signer.serpro.desktop.exception.ValidationException;
import org.junit.jupiter.api.Test;

class PdfRequestValidatorTest {

	private final PdfRequestValidator validator = new PdfRequestValidator();

	private static VerifyRequest request(String type, String data, String signature) {
		VerifyRequest request = new VerifyRequest();
		request.setType(type);
		request.setInputData(data);
		request.setInputSignature(signature);
		return request;
	}

	private String rejection(VerifyRequest request) {
		// Fails if validate does not throw, and returns the message so it can be compared with the
		// expected constant.
		return assertThrows(ValidationException.class, () -> validator.validate(request)).getMessage();
	}

	@Test
	void rejectsRequestsMissingWhatTheirTypeNeeds() {
		assertEquals(PdfValidationConstants.Messages.INVALID_TYPE, rejection(request(" ", "x", "y")));
		// The padded upper-case type gets past the type check and fails on the data instead, so
		// the type is matched despite spaces and case.
		assertEquals(PdfValidationConstants.Messages.INVALID_BASE64, rejection(request(" PDF ", "QQ=Q", "")));
		// A hash request with empty data fails on the missing data, though its signature is
		// present.
		assertEquals(PdfValidationConstants.Messages.INVALID_HASH_MISSING, rejection(request("hash", "", "c2ln")));
		// A signature of only a space counts as missing for the text type.
		assertEquals(PdfValidationConstants.Messages.INVALID_SIGNATURE_MISSING, rejection(request("text", "texto", " ")));
		assertEquals(PdfValidationConstants.Messages.INVALID_SIGNATURE_MISSING, rejection(request("base64", "ZGFkbw==", "")));
	}

	@Test
	void acceptsCompleteRequestsAndTypesWithoutRules() {
		// A pdf request needs no signature, and the line break inside its data still passes the
		// base64 check.
		assertDoesNotThrow(() -> validator.validate(request("pdf", "JVBERi0x\nLjQK", "")));
		// For base64, empty data with a signature passes, so only the signature is required there.
		assertDoesNotThrow(() -> validator.validate(request("base64", "", "c2ln")));
		assertDoesNotThrow(() -> validator.validate(request("file", "", "")));
	}
}
