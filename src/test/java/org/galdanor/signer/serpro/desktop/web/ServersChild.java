package org.galdanor.signer.serpro.desktop.web;

/** A child JVM with the program's two local servers up (for the tests that end the program). */
public final class ServersChild {

    public static void main(String[] args) throws Exception {
        SignerServer.getInstance();
        SignerServerSSL.getInstance();
        // Stays up for two minutes. Exit code 3 tells this timeout apart from the 0 that the
        // shutdown command gives.
        Thread.sleep(120_000);
        System.exit(3);
    }
}
