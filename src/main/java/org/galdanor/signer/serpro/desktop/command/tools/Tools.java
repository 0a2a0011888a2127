/*
 * Command that makes the tools window visible and answers at once with a new ToolsResponse, using
 * nothing from the request.
 */
package org.galdanor.signer.serpro.desktop.command.tools;

import org.galdanor.signer.serpro.desktop.command.AbstractCommand;
import org.galdanor.signer.serpro.desktop.ui.NewToolsInterface;
import org.galdanor.signer.serpro.desktop.web.requestResponse.Request;

public class Tools extends AbstractCommand<Request, ToolsResponse> {

    @Override
    public String getCommandName() {
        // Lowercase simple class name, e.g. "tools" for this class.
        return this.getClass().getSimpleName().toLowerCase();
    }
    
    @Override
    public ToolsResponse doCommand(Request request) {
        // Mostra Interface Tools
        NewToolsInterface.getInstance().setVisible(true);
        return new ToolsResponse();
    }
}
