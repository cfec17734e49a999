package com.fenvetra.ee.util.system;

/**
 * Typed system properties with defaults for unset or unparsable values.
 */
public final class SystemUtilsTranslateable {

    private SystemUtilsTranslateable() {
    }

    public static int getIntProperty(String name, int defaultValue) {
        String value = SystemUtils.getProperty(name);
        if (value == null) {
            return defaultValue;
        }
        try {
            // Surrounding blanks are ignored, so " 42 " gives 42. Values like "4.2", "0x10" or
            // anything beyond the int range give the default.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** "true"/"false" in any case; anything else gives the default. */
    public static boolean getBooleanProperty(String name, boolean defaultValue) {
        String value = SystemUtils.getProperty(name);
        if (value == null) {
            return defaultValue;
        }
        // " TRUE " counts as true. "yes", "1" or an empty value give the default.
        String v = value.trim();
        if (v.equalsIgnoreCase("true")) {
            return true;
        }
        if (v.equalsIgnoreCase("false")) {
            return false;
        }
        return defaultValue;
    }
}
