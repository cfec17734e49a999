package com.fenvetra.ee.agent.appagent.services.bciengine.custom.interceptors.config;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The configuration of one configured (custom) interceptor rule as its interceptor's parser gets
 * it: the matched class and method and the rule's properties by name.
 */
public class CustomRuleConfigurationContext {

    private final String className;
    private final String methodName;
    private final Map<String, String> properties;

    public CustomRuleConfigurationContext(String className, String methodName, Map<String, String> properties) {
        this.className = className;
        this.methodName = methodName;
        // The map is copied, so later changes to the caller's map do not show, and the caller's
        // order is kept. Null becomes an empty map, so lookups never hit a null map.
        this.properties = properties == null ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<String, String>(properties));
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public String getProperty(String name) {
        return properties.get(name);
    }

    /**
     * Absent names and names mapped to null both give the default. An empty string is returned as
     * is.
     */
    public String getProperty(String name, String defaultValue) {
        String value = properties.get(name);
        return value == null ? defaultValue : value;
    }
}
