package com.fenvetra.ee.controller.api.brumuiconfig;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * A browser agent rule that selects Ajax (XHR) requests by URL.
 */
public class JSAgentXhrRule implements SingularitySerializable {

    /**
     * Changing this value stops already serialized rules from reading back.
     */
    private static final long serialVersionUID = 1L;

    private String name;

    private StringMatch urlMatch;

    /**
     * Starts enabled, as a virtual page rule does.
     */
    private boolean enabled = true;

    public JSAgentXhrRule() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public StringMatch getUrlMatch() {
        return urlMatch;
    }

    public void setUrlMatch(StringMatch urlMatch) {
        this.urlMatch = urlMatch;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public String toString() {
        // Null fields print as "null"; urlMatch uses its own toString.
        return "JSAgentXhrRule[" + "name=" + name + ", " + "urlMatch=" + urlMatch + ", " + "enabled=" + enabled + "]";
    }
}
