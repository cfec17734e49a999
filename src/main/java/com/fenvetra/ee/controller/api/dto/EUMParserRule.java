package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * A rule for parsing JSP pages to inject end user monitoring.
 */
public class EUMParserRule implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private StringMatch jspMatch;

    /**
     * True by default, so a rule is enabled as soon as it is built. jspMatch stays null until set,
     * and this class does not check it.
     */
    private boolean enabled = true;

    public EUMParserRule() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public StringMatch getJspMatch() {
        return jspMatch;
    }

    public void setJspMatch(StringMatch jspMatch) {
        this.jspMatch = jspMatch;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public String toString() {
        return "EUMParserRule[" + "name=" + name + ", " + "jspMatch=" + jspMatch + ", " + "enabled=" + enabled + "]";
    }
}
