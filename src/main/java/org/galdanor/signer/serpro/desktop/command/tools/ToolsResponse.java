package org.galdanor.signer.serpro.desktop.command.tools;

import org.galdanor.signer.serpro.desktop.web.requestResponse.Response;

/**
 * Always carries result "showed". It has no accessor in this class.
 */
public class ToolsResponse extends Response {

    // Available talk response to front-end
    private String result = "showed";
    
}
