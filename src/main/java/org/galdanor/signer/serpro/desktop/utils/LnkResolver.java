/*
 * Resolves a Windows shortcut to the local path it points to by parsing its binary header and
 * LinkInfo block. resolve passes null, missing and non-.lnk files straight back and delegates the
 * rest to resolveLnkFile. Any truncated or unexpected content, in either method, yields the input
 * file unchanged, so callers get a File back, never an exception.
 */
package org.galdanor.signer.serpro.desktop.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class LnkResolver {

	/**
	 * Resolve um arquivo .lnk e retorna o File apontado.
	 * Se não conseguir identificar o alvo, retorna o próprio arquivo recebido.
	 */
	public static File resolve(File file) {
		if (file == null || !file.exists()) {
			return file;
		}

		String filename = file.getName().toLowerCase();
		if (!filename.endsWith(".lnk")) {
			return file;
		}

		try {
			return resolveLnkFile(file);
		} catch (Exception e) {
			return file;
		}
	}

	private static File resolveLnkFile(File lnkFile) throws IOException {
		try (FileInputStream fis = new FileInputStream(lnkFile)) {
			byte[] header = new byte[76];
			// A short read means a truncated file. Multi-byte values here are read little-endian,
			// hence the buffer order below.
			if (fis.read(header) != header.length) {
				return lnkFile;
			}

			ByteBuffer buffer = ByteBuffer.wrap(header);
			buffer.order(ByteOrder.LITTLE_ENDIAN);

			int headerSize = buffer.getInt(0);
			int linkCLSID = buffer.getInt(4);

			// The header must declare its own size as 76, matching the block just read; otherwise
			// the file is returned as is.
			if (headerSize != 76) {
				return lnkFile;
			}

			// Ler flags
			int linkFlags = buffer.getInt(0x14);
			boolean hasLinkTargetIDList = (linkFlags & 0x01) != 0;
			boolean hasLinkInfo = (linkFlags & 0x02) != 0;

			// Pular IDList se existir
			int offset = 76;
			if (hasLinkTargetIDList) {
				byte[] idListSize = new byte[2];
				if (fis.read(idListSize) != 2) {
					return lnkFile;
				}
				// The two-byte size is masked to unsigned, so bytes FF FF give 65535 rather than
				// -1. Skipping exactly that many bytes leaves the stream at the start of LinkInfo.
				int listSize = ByteBuffer.wrap(idListSize).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF;
				if (fis.skip(listSize) != listSize) {
					return lnkFile;
				}
				offset += 2 + listSize;
			}

			// Ler LinkInfo se existir
			if (hasLinkInfo) {
				byte[] linkInfoHeader = new byte[8];
				if (fis.read(linkInfoHeader) != 8) {
					return lnkFile;
				}
				
				ByteBuffer linkInfoBuffer = ByteBuffer.wrap(linkInfoHeader);
				linkInfoBuffer.order(ByteOrder.LITTLE_ENDIAN);
				int linkInfoSize = linkInfoBuffer.getInt(0);
				int linkInfoHeaderSize = linkInfoBuffer.getInt(4);
				
				// Ler o resto do LinkInfo
				byte[] linkInfoData = new byte[linkInfoSize - 8];
				if (fis.read(linkInfoData) != linkInfoData.length) {
					return lnkFile;
				}
				
				// Combinar os dados
				byte[] fullLinkInfo = new byte[linkInfoSize];
				System.arraycopy(linkInfoHeader, 0, fullLinkInfo, 0, 8);
				System.arraycopy(linkInfoData, 0, fullLinkInfo, 8, linkInfoData.length);
				
				ByteBuffer linkInfo = ByteBuffer.wrap(fullLinkInfo);
				linkInfo.order(ByteOrder.LITTLE_ENDIAN);
				
				// Ler o caminho local (local base path)
				int localBasePathOffset = linkInfo.getInt(0x10);
				
				if (localBasePathOffset > 0 && localBasePathOffset < linkInfoSize) {
					// Ler o caminho como string ANSI
					StringBuilder path = new StringBuilder();
					// Copies one byte per char up to the first zero or the block's end, so only
					// single-byte characters come through intact. The path is returned only if it
					// exists on disk.
					for (int i = localBasePathOffset; i < linkInfoSize; i++) {
						byte b = linkInfo.get(i);
						if (b == 0) break;
						path.append((char) b);
					}
					
					String targetPath = path.toString();
					if (!targetPath.isEmpty()) {
						File targetFile = new File(targetPath);
						if (targetFile.exists()) {
							return targetFile;
						}
					}
				}
			}

			return lnkFile;

		} catch (Exception e) {
			return lnkFile;
		}
	}
}
