package org.galdanor.signer.serpro.desktop.pkcs11info;

/**
 * Um token ou cartão (PKCS#11) presente na máquina: o rótulo e o modelo que o dispositivo informa,
 * o número de série e o caminho do driver (módulo PKCS#11) pelo qual foi encontrado.
 */
public class DeviceInfo {

    private final String label;
    private final String model;
    private final String serial;
    private final String driver;

    public DeviceInfo(String label, String model, String serial, String driver) {
        this.label = label;
        this.model = model;
        this.serial = serial;
        this.driver = driver;
    }

    public String getLabel() {
        return label;
    }

    public String getModel() {
        return model;
    }

    public String getSerial() {
        return serial;
    }

    /**
     * Caminho do módulo PKCS#11, como em {@code Configuration.getInstance().getDrivers()}.
     */
    public String getDriver() {
        return driver;
    }
}
