/*
 * Declares checks of a PDF timestamp token against either the file content or a hash, each
 * returning a Timestamp.
 */
package org.galdanor.signer.policy.impl.pades;

import org.galdanor.signer.timestamp.Timestamp;

public interface TimeStampPAdESSigner {

    public Timestamp checkTimeStampPDFWithContent(byte[] contentFile, byte[] timeStampByte);

    public Timestamp checkTimeStampPDFWithHash(byte[] hash, byte[] timeStampByte);

}
