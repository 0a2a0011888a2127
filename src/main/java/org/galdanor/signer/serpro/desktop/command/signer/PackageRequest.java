/*
 * A "package" command request: the alias of the certificate to use and a list of input data
 * strings.
 */
package org.galdanor.signer.serpro.desktop.command.signer;

import java.util.ArrayList;
import java.util.List;

import org.galdanor.signer.serpro.desktop.web.requestResponse.Request;

public class PackageRequest extends Request {

    /**
     * Both fields start non-null, as an empty alias and an empty list, so a request built without
     * setters can still be read safely.
     */
    private String alias = "";
    private List<String> listOfInputData = new ArrayList<String>();

    /**
     * Sets the command name that identifies this request as "package".
     */
    public PackageRequest() {
        super.setCommand("package");
    }

    public List<String> getListOfInputData() {
        return listOfInputData;
    }

    public void setListOfInputData(List<String> listOfInputData) {
        this.listOfInputData = listOfInputData;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}
