package com.fenvetra.ee.agent.util.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint.CustomCurrentExitCall;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.util.Map;

/**
 * Builds the display name of a custom backend from its identifying properties.
 */
public final class GenerateCustomBackendResolverCacheableName {

    public static final String SEPARATOR = "-";

    private GenerateCustomBackendResolverCacheableName() {
    }

    /**
     * The values of the identifying properties, in the map's order, joined with "-"; with
     * {@code prependDefinitionName} the custom exit point definition's name comes first, unless
     * the properties already hold it. An empty map gives "".
     */
    public static String generateCacheableName(Map<String, String> identifyingProperties, CustomCurrentExitCall exitCall,
                                               boolean prependDefinitionName) {
        // identifyingProperties must not be null; its values are read even when the name is
        // skipped.
        StringBuilder sb = new StringBuilder();
        if (prependDefinitionName && exitCall != null) {
            Object name = ReflectionUtility.invokeSimpleGetterRecursiveWithString(exitCall, "getExitPointDefinition().getName()");
            // Skipped when a property value already equals the name, so it appears once: name
            // "orders" with values db1, 5432 gives "orders-db1-5432". A null name is left out.
            if (name != null && !identifyingProperties.containsValue(String.valueOf(name))) {
                sb.append(name);
            }
        }
        for (String value : identifyingProperties.values()) {
            // Tests the builder, not the position, so an empty leading value adds no separator:
            // values "", "x" give "x".
            if (sb.length() > 0) {
                sb.append(SEPARATOR);
            }
            sb.append(value);
        }
        return sb.toString();
    }
}
