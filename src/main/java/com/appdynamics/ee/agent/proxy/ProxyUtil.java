package com.appdynamics.ee.agent.proxy;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.AgentType;

import java.io.File;
import java.util.Map;
import java.util.Properties;

/**
 * Proxy Utility class with methods to return properties
 * and create directories
 *
 */
public class ProxyUtil {

    static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.proxy.ProxyUtil");

    /**
     * Retrives the property from the map, if it is not found, it returns the default passed as a parameter
     * it also takes into account whether the value can be null or not
     *
     * @param properties   - the map to search for a given key
     * @param key          - key to lookup
     * @param defaultValue - default value to return
     * @param canBeNull    - flag indicating whether the value of the key can be null or not
     *                     if true - even null is a valid value, i.e. there can be a key X in  result map with null value
     *                     if false - null is not valid, so if map does not contain key or it contains key but value is
     *                     set to null, the defaultValue will be returned
     * @return
     */
    public static String safeGetProperty(Map<String, String> properties, String key, String defaultValue, boolean canBeNull) {
        if (properties == null) {
            return defaultValue;
        }
        String value = properties.get(key);
        // With canBeNull true a missing key also returns null, not defaultValue.
        if (value == null && !canBeNull) {
            return defaultValue;
        }
        return value;
    }

    /**
     * Retrieves an integer property from the propreties map.
     * If it is null or the value is not a integer return the default passed as a parameter
     *
     * @param properties   - the map to search for a given key
     * @param key          - key to lookup
     * @param defaultValue - default value to return
     * @return
     */
    public static int safeGetIntProperty(Map<String, String> properties, String key, int defaultValue) {
        // Passes canBeNull so absence comes back as null and the int default is applied here; an
        // empty string is also treated as absent.
        String strValue = safeGetProperty(properties, key, null, true);
        if (strValue == null || strValue.length() == 0) {
            return defaultValue;
        }
        int value;
        try {
            value = Integer.parseInt(strValue);
        } catch (NumberFormatException e) {
            // Values with surrounding whitespace or outside the int range also fail parsing and
            // fall back.
            logger.error("Unable to process the given value:" + strValue + ". Sticking with the default value:" + defaultValue);
            value = defaultValue;
        }

        return value;
    }

    /**
     * Retrieves an integer property from the propreties.
     * If it is null or the value is not a integer return the default passed as a parameter
     *
     * @param properties   - the properties to search for a given key
     * @param key          - key to lookup
     * @param defaultValue - default value to return
     * @return
     */
    public static int safeGetIntProperty(Properties properties, String key, int defaultValue) {
        String strValue = safeGetProperty(properties, key, null, true);
        if (strValue == null || strValue.length() == 0) {
            return defaultValue;
        }
        int value;
        try {
            value = Integer.parseInt(strValue);
        } catch (NumberFormatException e) {
            logger.error("Unable to process the given value:" + strValue + ". Sticking with the default value:" + defaultValue);
            value = defaultValue;
        }

        return value;
    }


    /**
     * Retrieves the property from the properties, if it is not found, it returns the default passed as a parameter
     * it also takes into account whether the value can be null or not
     *
     * @param properties   - the map to search for a given key
     * @param key          - key to lookup
     * @param defaultValue - default value to return
     * @param canBeNull    - flag indicating whether the value of the key can be null or not
     *                     if true - even null is a valid value, i.e. there can be a key X in  result map with null value
     *                     if false - null is not valid, so if properties does not contain key or it contains key but value is
     *                     set to null, the defaultValue will be returned
     * @return
     */
    public static String safeGetProperty(Properties properties, String key, String defaultValue, boolean canBeNull) {
        if (properties == null) {
            return defaultValue;
        }
        // getProperty also falls back to the Properties' defaults table.
        String value = properties.getProperty(key);
        if (value == null && !canBeNull) {
            return defaultValue;
        }
        return value;
    }


    /**
     * Creates a directory indicated by the path
     *
     * @param path
     * @return
     */
    public static File createDir(String path) {

        File dir;

        dir = new File(path);
        // delete only succeeds on a file or empty directory, so an existing non-empty directory is
        // kept and its contents survive.
        dir.delete();
        dir.mkdirs();
        // Writable only by the owner, while readable and executable by everyone.
        dir.setWritable(true, true);
        dir.setExecutable(true, false);
        dir.setReadable(true, false);
        return dir;
    }
    public static String getAgentType() {
        // Falls back to the app agent type when the agentType system property is unset.
        return System.getProperty("agentType", AgentType.APP_AGENT.toString());
    }
}
