/*
 * Keeps the keystore and alias names chosen for a batch signature, and reports whether each has a
 * usable value.
 */
package org.galdanor.signer.serpro.desktop.command.signer;

public class BatchSignatureContext {

    private String keyStore;
    private String aliasKeyStore;


    public String getKeyStore() {
        return keyStore;
    }

    public void setKeyStore(String keyStore) {
        this.keyStore = keyStore;
    }

    public String getAliasKeyStore() {
        return aliasKeyStore;
    }

    public void setAliasKeyStore(String aliasKeyStore) {
        this.aliasKeyStore = aliasKeyStore;
    }

    /**
     * Null, empty and whitespace-only values all count as not selected; for example "  " trims to
     * "" and gives false.
     */
    public boolean isKeyStoreSelected() {

        if( keyStore != null && ! keyStore.trim().isEmpty())
            return true;

        return false;

    }

    public boolean isAliasSelected() {

        if( aliasKeyStore != null && ! aliasKeyStore.trim().isEmpty())
            return true;

        return false;

    }

}
