package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon;

import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

/**
 * Reads a value from an AWS SDK request object by its getter (v1 "getBucketName", v2
 * "bucket"), without SDK classes at compile time.
 */
public final class AWSRequestReader {

    private AWSRequestReader() {
    }

    /**
     * The first getter of the request that gives a value, as text; null when none does.
     */
    public static String read(Object[] paramValues, String... getters) {
        // A null or empty argument array, or a null first argument, gives null without calling any
        // getter.
        if (paramValues == null || paramValues.length == 0 || paramValues[0] == null) {
            return null;
        }
        // Getters are tried in the order given, and the first non-null value wins. A getter that
        // is missing or throws is skipped. No getters gives null.
        for (String getter : getters) {
            try {
                Object value = ReflectionUtility.invokeMethod(paramValues[0], getter);
                if (value != null) {
                    // The value is returned through its toString.
                    return value.toString();
                }
            } catch (Exception e) {
                // try the next getter
            }
        }
        return null;
    }
}
