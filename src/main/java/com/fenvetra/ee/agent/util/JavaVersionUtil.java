package com.fenvetra.ee.agent.util;

/**
 * The feature version of the running Java.
 */
public final class JavaVersionUtil {

    /**
     * Read once when the class loads.
     */
    private static final int FEATURE_VERSION = parseFeatureVersion(System.getProperty("java.specification.version"));

    private JavaVersionUtil() {
    }

    /** "1.8" gives 8, "11" gives 11; 0 when unknown. */
    static int parseFeatureVersion(String spec) {
        if (spec == null) {
            return 0;
        }
        try {
            // Java 8 and older report "1.x", so the feature version comes after "1.".
            if (spec.startsWith("1.")) {
                return Integer.parseInt(spec.substring(2));
            }
            int dot = spec.indexOf('.');
            // Any part after the first dot is ignored, so "11.0" gives 11.
            return Integer.parseInt(dot < 0 ? spec : spec.substring(0, dot));
        } catch (NumberFormatException e) {
            // A non-numeric value gives 0, so every isJavaN check returns false.
            return 0;
        }
    }

    public static int getFeatureVersion() {
        return FEATURE_VERSION;
    }

    public static boolean isJava9orHigher() {
        return FEATURE_VERSION >= 9;
    }

    public static boolean isJava11orHigher() {
        return FEATURE_VERSION >= 11;
    }
}
