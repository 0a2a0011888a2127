/*
 * Opens a keystore as soon as an instance is built, using either a device driver path or the
 * factory loader's own keystore lookup. When isMsCAPIOff is true and more than one device is
 * listed, the driver path comes from one of three places: a pre-selected token name that has a
 * configured driver, a batch context that already holds a path, or a modal device-list dialog. In
 * every other case the factory loader is given the PIN handler and asked for the keystore
 * directly. Callers then read the loader and keystore through the getters. If the dialog closes
 * without a choice, the loader is null and the keystore is never set.
 */
package org.galdanor.signer.serpro.desktop.pkcs11info;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import org.galdanor.signer.core.keystore.loader.InvalidPinException;
import org.galdanor.signer.core.keystore.loader.KeyStoreLoader;
import org.galdanor.signer.core.keystore.loader.KeyStoreLoaderException;
import org.galdanor.signer.core.keystore.loader.configuration.Configuration;
import org.galdanor.signer.core.keystore.loader.factory.KeyStoreLoaderFactory;
import org.galdanor.signer.core.keystore.loader.implementation.DriverKeyStoreLoader;
import org.galdanor.signer.serpro.desktop.Main;
import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;
import org.galdanor.signer.serpro.desktop.command.signer.BatchSignatureContext;
import org.galdanor.signer.serpro.desktop.exception.ActionCanceledException;
import org.galdanor.signer.serpro.desktop.ui.PinHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeystoreSelection {
	private KeyStoreLoader loader;
	private KeyStore keyStore;
	private static final Logger logger = LoggerFactory.getLogger(KeystoreSelection.class);

	public KeystoreSelection(PinHandler pinToken) throws CertificateException, ActionCanceledException {
		getKeystoreSelection(pinToken, null);
	}

	public KeystoreSelection(PinHandler pinToken, BatchSignatureContext batchSignatureContext)
			throws CertificateException, ActionCanceledException {
		getKeystoreSelection(pinToken, batchSignatureContext);
	}

	private void getKeystoreSelection(PinHandler pinToken, BatchSignatureContext batchSignatureContext)
			throws CertificateException, ActionCanceledException {
		LoadLib loadLib = null;
		List<DeviceInfo> di = new ArrayList<DeviceInfo>();
		// Devices are listed only with MS CAPI off. Otherwise di stays empty, so the size check
		// below always sends control to the else branch.
		if (SerproSignerConfigurations.getInstance().isMsCAPIOff()) {
			loadLib = new LoadLib();
			di = loadLib.getDevicesInfo();
		}
		loader = KeyStoreLoaderFactory.factoryKeyStoreLoader();
		// With MS CAPI on, or with at most one device, the driver branch is skipped and the
		// factory loader finds the keystore itself.
		if (SerproSignerConfigurations.getInstance().isMsCAPIOff() && di.size() > 1) {
			// Pula o diálogo se há token pre-selecionado
			if (SerproSignerConfigurations.getInstance().isSelectedToken()) {
				String driverName = SerproSignerConfigurations.getInstance().getTokenNameSelected();
				// The pre-selected name is looked up in the configured driver map. If it has no
				// entry, selection falls through to the batch context and then to the dialog.
				String driverPath = Configuration.getInstance().getDrivers().get(driverName);
				if (driverPath != null) {
					logger.info("[TestConfig] Ignorando diálogo de seleção de dispositivos, usando token pre-selecionado: {}", driverName);
					pinToken.setCertificateAlias(driverName);
					loader.setCallbackHandler(pinToken);
					Main.hideLoadingScreen();
					keyStore = ((DriverKeyStoreLoader) loader).getKeyStoreFromDriver(driverPath);
					// The first driver path chosen in a batch is stored, so the check below can
					// reopen that same path for later signatures in the batch.
					if (batchSignatureContext != null && !batchSignatureContext.isKeyStoreSelected()) {
						batchSignatureContext.setKeyStore(driverPath);
					}
					return;
				}
			}
			
			// This reuse path only opens the stored driver path: no PIN handler is set and the
			// loading screen is not hidden here.
			if (batchSignatureContext != null && batchSignatureContext.isKeyStoreSelected()) {
				keyStore = ((DriverKeyStoreLoader) loader)
						.getKeyStoreFromDriver(batchSignatureContext.getKeyStore());
				return;
			}

			ListCertificateDevices dialog = new ListCertificateDevices(loadLib);
			dialog.init();
			String driver = dialog.getDriver();
			// A null driver means the dialog was cancelled or closed without a choice. Clearing
			// loader makes getKeyStoreLoader report the cancellation, and keyStore stays null.
			if (driver == null) {
				loader = null;
				return;
			}
			// The alias passed to the PIN handler is the device label picked in the dialog.
			pinToken.setCertificateAlias(dialog.getLabel());
			loader.setCallbackHandler(pinToken);
			Main.hideLoadingScreen();
			keyStore = ((DriverKeyStoreLoader) loader).getKeyStoreFromDriver(driver);
			if (batchSignatureContext != null && !batchSignatureContext.isKeyStoreSelected()) {
				batchSignatureContext.setKeyStore(driver);
			}
		} else {
			Main.hideLoadingScreen();
			KeyStoreLoaderException ex = null;
			// A KeyStoreLoaderException is held instead of thrown, so a cancellation flagged by
			// the PIN handler is reported first as ActionCanceledException.
			try {
				loader.setCallbackHandler(pinToken);
				keyStore = loader.getKeyStore();
			} catch (InvalidPinException ip) {
				// A wrong PIN becomes an unchecked exception that keeps only the message.
				throw new RuntimeException(ip.getMessage());
			} catch (KeyStoreLoaderException e) {
				ex = e;
			}
			if (pinToken.getActionCanceled()) {
				throw new ActionCanceledException();
			}
			// With no keystore and no cancellation, any held loader error is logged and then
			// replaced by a message asking the user to check the token connection.
			if (keyStore == null) {
				if (ex != null) {
					logger.error("Erro grave", ex);
				}
				throw new RuntimeException(
						"Ocorreu um erro ao acessar o token, verifique se esta conectado ao computador.");
			}
		}
	}

	public KeyStoreLoader getKeyStoreLoader() throws Exception {
		// The loader is null only after the device dialog closes without a choice. In that case
		// this throws instead of returning null.
		if (loader == null) {
			throw new RuntimeException("Ação cancelada pelo usuário");
		}
		return loader;
	}

	public KeyStore getKeyStore() {
		return keyStore;
	}

}
