package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.NameValuePair;

/**
 * One property that identifies a backend, with how its value is named.
 */
public class BackendIdentityOption implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private String name;

    /**
     * Enabled by default.
     */
    private boolean enabled = true;

    /**
     * Both naming arrays start empty rather than null. The setters still accept null, so readers
     * cannot rely on a non-null value after a set.
     */
    private NameValuePair[] namingOptions = new NameValuePair[0];

    private NameValuePair[] namingActions = new NameValuePair[0];

    public BackendIdentityOption() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public NameValuePair[] getNamingOptions() {
        return namingOptions;
    }

    public void setNamingOptions(NameValuePair[] namingOptions) {
        this.namingOptions = namingOptions;
    }

    public NameValuePair[] getNamingActions() {
        return namingActions;
    }

    public void setNamingActions(NameValuePair[] namingActions) {
        this.namingActions = namingActions;
    }

    @Override
    public String toString() {
        return "BackendIdentityOption[" + "name=" + name + ", " + "enabled=" + enabled + ", " + "namingOptions=" + java.util.Arrays.toString(namingOptions) + ", " + "namingActions=" + java.util.Arrays.toString(namingActions) + "]";
    }
}
