package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import java.util.Map;

/**
 * Whether business transactions are discovered for an entry point type, and how they are named.
 */
public class MatchPointDiscoveryConfig implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    /**
     * True by default. The three-argument constructor overwrites it with its argument.
     */
    private boolean enabled = true;

    private String namingSchemeType;

    /**
     * Naming can be held in three forms: namingSchemeType with properties, a nested namingConfig,
     * or namingScheme with namingSchemeProperties. Each setter changes only its own field, and
     * nothing keeps the forms in step.
     */
    private NameValuePair[] properties;

    private ExcludeRule[] excludes;

    private DiscoveryNamingConfig namingConfig;

    /**
     * Typed as Object, so any value is accepted and printed through its own toString.
     */
    private Object namingScheme;

    private Map<String, String> namingSchemeProperties;

    public MatchPointDiscoveryConfig() {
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

    public DiscoveryNamingConfig getNamingConfig() {
        return namingConfig;
    }

    public void setNamingConfig(DiscoveryNamingConfig namingConfig) {
        this.namingConfig = namingConfig;
    }

    public Object getNamingScheme() {
        return namingScheme;
    }

    public void setNamingScheme(Object namingScheme) {
        this.namingScheme = namingScheme;
    }

    public Map<String, String> getNamingSchemeProperties() {
        return namingSchemeProperties;
    }

    public void setNamingSchemeProperties(Map<String, String> namingSchemeProperties) {
        this.namingSchemeProperties = namingSchemeProperties;
    }

    /**
     * Sets only enabled, namingScheme and excludes. namingSchemeType, properties, namingConfig and
     * namingSchemeProperties stay null.
     */
    public MatchPointDiscoveryConfig(boolean enabled, Object namingScheme, ExcludeRule[] excludes) {
        this.enabled = enabled;
        this.namingScheme = namingScheme;
        this.excludes = excludes;
    }

    @Override
    public String toString() {
        return "MatchPointDiscoveryConfig[" + "enabled=" + enabled + ", " + "namingSchemeType=" + namingSchemeType + ", " + "properties=" + java.util.Arrays.toString(properties) + ", " + "excludes=" + java.util.Arrays.toString(excludes) + ", " + "namingConfig=" + namingConfig + ", " + "namingScheme=" + namingScheme + ", " + "namingSchemeProperties=" + namingSchemeProperties + "]";
    }
}
