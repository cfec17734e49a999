package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.local;

/**
 * The values of the "framework-support" property: which local rule groups are merged into the
 * POJO configuration. ALL and NONE stand for every group and no group.
 */
public enum POJOFramework {
    ALL("all"),
    NONE("none");

    private final String value;

    POJOFramework(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The framework for a property token (its value or its name, case and surrounding blanks
     * ignored), or null when none matches.
     */
    public static POJOFramework getEnumValue(String token) {
        if (token == null) {
            return null;
        }
        String trimmed = token.trim();
        for (POJOFramework framework : values()) {
            // Either the value or the constant name matches, ignoring case and surrounding blanks:
            // " All " and "ALL" both give ALL.
            if (framework.value.equalsIgnoreCase(trimmed) || framework.name().equalsIgnoreCase(trimmed)) {
                return framework;
            }
        }
        // An unmatched token gives null, where valueOf would throw.
        return null;
    }
}
