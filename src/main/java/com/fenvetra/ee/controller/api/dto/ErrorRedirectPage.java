package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * An error page to which the application redirects; a request redirected there is counted as an error.
 */
public class ErrorRedirectPage implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private StringMatch match;

    /**
     * False by default, so a new page counts until disabled. match stays null until set.
     */
    private boolean disable;

    public ErrorRedirectPage() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public StringMatch getMatch() {
        return match;
    }

    public void setMatch(StringMatch match) {
        this.match = match;
    }

    public boolean isDisable() {
        return disable;
    }

    public void setDisable(boolean disable) {
        this.disable = disable;
    }

    @Override
    public String toString() {
        // String concatenation prints an unset match as "null".
        return "ErrorRedirectPage[" + "name=" + name + ", " + "match=" + match + ", " + "disable=" + disable + "]";
    }
}
