package org.galdanor.signer.cryptography;

/**
 * Algoritmos Assimétricos utilizados
 *
 */
public enum AsymmetricAlgorithmEnum {

    /**
     * Algoritmo de padrão RSA.
     *
     * <p>
     * É um método de criptografia assimétrica, muito utilizado em transações online. Um grande avanço em relação as
     * outras técnicas, pois não necessita o tráfego da chave para a descriptografia. Nele, cada interessado em trocar
     * informações cria seu par de chaves, onde uma é pública e a outra privada.
     *
     */
    RSA("RSA/ECB/PKCS1Padding"),

    /**
     * Algoritmo de padrão ECDSA.
     *
     * <p>
     * É um algoritmo de assinatura digital que usa criptografia de curva elíptica. É utilizado para validar seu
     * usuário, monitorar se houve modificação na mensagem transmitida ou no arquivo enviado, e garantir que o emissor
     * da mensagem não possa mais negar ter enviado a mensagem.
     *
     */
    ECDSA("ECDSA"),

    /**
     * Algoritmo de padrão ML-DSA.
     *
     * <p>
     * É um esquema de assinatura digital baseado em treliça, destinado a ser resistente a ataques utilizando um
     * computador quântico.
     *
     */
    ML_DSA("ML-DSA");

    /**
     * padrão de algoritmo assimétrico.
     */
    public static AsymmetricAlgorithmEnum DEFAULT = RSA;

    private String algorithm;

    /**
     * Construtor padrão.
     *
     * @param p nome do algoritmo assimétrico
     */
    private AsymmetricAlgorithmEnum(String p) {
        // The stored value is the string given to the JCA, so RSA carries mode and padding
        // ("RSA/ECB/PKCS1Padding") while the others carry only the algorithm name.
        this.algorithm = p;
    }

    /**
     * Retorna o algoritmo assimétrico em String.
     *
     * @return o nome do algoritmo assimétrico
     */
    public String getAlgorithm() {
        return this.algorithm;
    }

    /**
     * Retorna um termo da enum a partir do argumento.
     *
     * @param p nome do algoritmo assimétrico
     * @return null caso não encontre a String no enum, ou a constante enum correspondente
     *
     * @see #getAlgorithm()
     */
    public static AsymmetricAlgorithmEnum getAsymmetricAlgorithmEnum(String p) {
        // The input is compared against the full stored string, so "RSA" alone does not match;
        // only "RSA/ECB/PKCS1Padding", in any letter case, returns RSA.
        for (AsymmetricAlgorithmEnum value : AsymmetricAlgorithmEnum.values()) {
            if (value.getAlgorithm().equalsIgnoreCase(p)) {
                return value;
            }
        }
        // Unknown input and null input both end here, because equalsIgnoreCase returns false for
        // null.
        return null;
    }

}
