package org.galdanor.signer.serpro.desktop.pkcs11info;

/**
 * Um token ou cartão (PKCS#11) presente na máquina: o rótulo e o modelo que o dispositivo informa
 * e o caminho do driver (módulo PKCS#11) pelo qual foi encontrado.
 */
public class DeviceInfo {

    /**
     * All fields are final and set once. model can be an empty string when the tool listed a token
     * label but no model.
     */
    private final String label;
    private final String model;
    private final String driver;

    public DeviceInfo(String label, String model, String driver) {
        this.label = label;
        this.model = model;
        this.driver = driver;
    }

    public String getLabel() {
        return label;
    }

    public String getModel() {
        return model;
    }

    /**
     * Caminho do módulo PKCS#11, como em {@code Configuration.getInstance().getDrivers()}.
     */
    public String getDriver() {
        return driver;
    }
}
