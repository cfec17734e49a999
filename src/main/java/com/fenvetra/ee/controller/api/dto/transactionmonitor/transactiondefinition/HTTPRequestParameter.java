package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
/**
 * An HTTP request parameter to gather, under a display name.
 */
public class HTTPRequestParameter implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private String displayName;

    public HTTPRequestParameter() {
    }

    /**
     * name is the request parameter to read, and displayName is the label its value is shown
     * under. Both are stored as given, null included.
     */
    public HTTPRequestParameter(String name, String displayName) {
        this.name = name;
        this.displayName = displayName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String toString() {
        return "HTTPRequestParameter[" + "name=" + name + ", " + "displayName=" + displayName + "]";
    }
}
