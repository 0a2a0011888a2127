/*
 * Stores user settings: the constants name entries of a Properties object, and saveProps writes
 * that object to the path in SignerConfigurations.FULL_PATH_FOLDER_ASSINADOR, replacing what was
 * there.
 */
package org.galdanor.signer.serpro.desktop.ui.configuration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class ConfigProperties {

	public static final String USER_LCR_OFF = "user.lcr.off";
	public static final String USER_MSCAPI_OFF = "user.mscapi.off";
	public static final String USER_DRIVER_FILE_PATH = "user.driver.file.path";
	public static final String USER_STATISTICS_OFF = "user.statistics.off";
	public static final String USER_LCR_CACHE = "user.lcr.cache";
	public static final String USER_LCR_CACHE_LOCAL = "user.lcr.cache.local";
	public static final String USER_CERTIFICATE_FILE_STATUS = "user.certificate.file.status";
	public static final String USER_API_SERPRO = "user.api.serpro";
	public static final String USER_API_SERPRO_CONSUMER_KEY = "user.timestamp.api.consumerKey";
	public static final String USER_MASK_CPF_KEY = "user.mask.cpf.key";
	public static final String USER_VERIFY_AFTER_SIGN = "user.verify.after.sign";
	

	private ConfigProperties() {
	}

	public static void saveProps(Properties props) throws FileNotFoundException, IOException {
		File f = new File(SignerConfigurations.FULL_PATH_FOLDER_ASSINADOR.toString());
		// Opening the stream creates or empties the file, so the permission calls below can act on
		// it: the first removes read access for everyone, and the second gives it back to the
		// owner only.
		try (FileOutputStream fos = new FileOutputStream(f)) {
			// The file may hold the certificate password (user.certificate.file.word), so only its
			// owner may read it; the other writers of the file keep this mode.
			f.setReadable(false, false);
			f.setReadable(true, true);
			props.store(fos, "Configurações do usuário");
		}
	}
}
