package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.NameValuePair;

/**
 * How discovered business transactions are named: the naming scheme and its properties, and names to exclude.
 */
public class DiscoveryNamingConfig implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    /**
     * On by default, including for instances built by either constructor. Only setEnabled(false)
     * turns naming off.
     */
    private boolean enabled = true;

    private String namingSchemeType;

    /**
     * Unlike the arrays in HTTPRequestDataGathererConfig, properties and excludes start null, so
     * readers must handle a missing array.
     */
    private NameValuePair[] properties;

    private ExcludeRule[] excludes;

    public DiscoveryNamingConfig() {
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getNamingSchemeType() {
        return namingSchemeType;
    }

    public void setNamingSchemeType(String namingSchemeType) {
        this.namingSchemeType = namingSchemeType;
    }

    public NameValuePair[] getProperties() {
        return properties;
    }

    public void setProperties(NameValuePair[] properties) {
        this.properties = properties;
    }

    public ExcludeRule[] getExcludes() {
        return excludes;
    }

    public void setExcludes(ExcludeRule[] excludes) {
        this.excludes = excludes;
    }

    /**
     * Sets only the scheme type. Enabled stays true, and properties and excludes stay null.
     */
    public DiscoveryNamingConfig(String namingSchemeType) {
        this.namingSchemeType = namingSchemeType;
    }

    @Override
    public String toString() {
        return "DiscoveryNamingConfig[" + "enabled=" + enabled + ", " + "namingSchemeType=" + namingSchemeType + ", " + "properties=" + java.util.Arrays.toString(properties) + ", " + "excludes=" + java.util.Arrays.toString(excludes) + "]";
    }
}
