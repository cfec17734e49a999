package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.util.scrub.SensitiveDataConfig;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.util.logging.ILogger;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The JVM's start options, system properties and environment, as the agent reports and logs them.
 */
public final class AgentSystemInfo {

    private AgentSystemInfo() {
    }

    /** The JVM's input arguments; empty when they cannot be read. */
    public static String[] getVMArgs() {
        try {
            // Reading the arguments can throw a SecurityException, which is a RuntimeException, so
            // logging still goes on with no arguments.
            List<String> args = ManagementFactory.getRuntimeMXBean().getInputArguments();
            return args.toArray(new String[0]);
        } catch (RuntimeException e) {
            return new String[0];
        }
    }

    /** A copy of the system properties as strings. */
    public static Map<String, String> getVMSystemProperties() {
        Map<String, String> result = new HashMap<String, String>();
        try {
            Properties p = System.getProperties();
            // stringPropertyNames includes default properties and skips any entry whose key or
            // value is not a String.
            for (String name : p.stringPropertyNames()) {
                result.put(name, p.getProperty(name));
            }
        } catch (SecurityException e) {
            // none readable
        }
        return result;
    }

    public static Map<String, String> getEnvironmentVariables() {
        try {
            // System.getenv() returns an unmodifiable map, so it is copied to let callers change
            // the result.
            return new HashMap<String, String>(System.getenv());
        } catch (SecurityException e) {
            return new HashMap<String, String>();
        }
    }

    /**
     * Logs the machine, the JVM, its start options and system properties at info level, with
     * sensitive values scrubbed.
     */
    public static void logVMInfo(ILogger logger, SensitiveDataScrubber scrubber) {
        logger.info("Machine: " + SystemInfo.getMachineInfo());
        logger.info("JVM: " + SystemInfo.getVMInfo());
        String[] args = getVMArgs();
        if (scrubber != null) {
            // The return value is ignored, so only changes the scrubber makes inside the array
            // reach the log.
            scrubber.scrubSystemProperties(args);
        }
        StringBuilder sb = new StringBuilder("JVM start options:");
        for (String a : args) {
            sb.append(' ').append(a);
        }
        logger.info(sb.toString());
        Map<String, String> props = getVMSystemProperties();
        if (scrubber != null) {
            scrubber.scrubDataMap(props, SensitiveDataConfig.Type.SYSTEM_PROPERTIES);
        }
        // A TreeMap sorts the properties by name, which keeps the log line stable from run to run.
        logger.info("System properties: " + new TreeMap<String, String>(props));
    }
}
