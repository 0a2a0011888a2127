package org.galdanor.signer.serpro.desktop.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.galdanor.signer.serpro.desktop.ui.commons.FileSelector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Leitura de arquivos e escolha do arquivo do certificado A1.
 */
public final class FileUtil {

	private static final Logger logger = LoggerFactory.getLogger(FileUtil.class);

	private FileUtil() {
	}

	/**
	 * @return o conteúdo do arquivo, ou null quando ele não pode ser lido
	 */
	public static byte[] readContent(String fileName) {
		try {
			return Files.readAllBytes(Paths.get(fileName));
		} catch (IOException | RuntimeException e) {
			logger.error("Erro ao ler o arquivo " + fileName + ": " + e.getMessage());
			return null;
		}
	}

	/**
	 * Pede ao usuário o arquivo do certificado A1 (PKCS#12).
	 *
	 * @return o arquivo escolhido, ou null quando o usuário cancela
	 */
	public static File selectA1Certificate() {
		return new FileSelector("Selecione o certificado A1", "p12|pfx").selectFile().getSelectedFile();
	}
}
