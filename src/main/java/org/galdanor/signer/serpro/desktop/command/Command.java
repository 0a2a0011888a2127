package org.galdanor.signer.serpro.desktop.command;

/**
 * Common interface for the commands that operate the signer.
 *
 */
public interface Command {

    /**
     * Will be implemented to each Command like DoSign for example
     *
     * @return the command name
     *
     */
    String getCommandName();


    /**
     * Will be wrapped up the REQ obj, call the doCommand(REQ) and return the
     * RESP to the browser.
     *
     * @param data
     * @param hostConnected
     * 
     * @return the response as JSON
     *
     * @throws Exception
     */
    String doCommand(String data, String hostConnected) throws Exception;
}
