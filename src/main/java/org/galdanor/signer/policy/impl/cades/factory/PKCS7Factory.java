/*
 * Keeps one shared factory, reached through getInstance, whose factoryDefault builds a new
 * CAdESSigner on every call, so each caller configures its own signer.
 */
package org.galdanor.signer.policy.impl.cades.factory;

import org.galdanor.signer.policy.impl.cades.pkcs7.PKCS7Signer;
import org.galdanor.signer.policy.impl.cades.pkcs7.impl.CAdESSigner;

/**
 * Fábrica de assinadores PKCS#7.
 */
public class PKCS7Factory {

    private static final PKCS7Factory INSTANCE = new PKCS7Factory();

    private PKCS7Factory() {
    }

    public static PKCS7Factory getInstance() {
        return INSTANCE;
    }

    /**
     * @return um novo assinador CAdES
     */
    public PKCS7Signer factoryDefault() {
        return new CAdESSigner();
    }
}
