package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.util.Arrays;

import javax.inject.Inject;
import javax.management.Attribute;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Runs the commands of a dynamic services command file against the MBeans, one per line:
 * {@code invoke <object name> <operation> [string arguments...]} or
 * {@code set <object name> <attribute> <value>}. Blank lines and lines starting with '#' are
 * skipped. Each command's outcome is written to the results file.
 */
public class DynamicServiceManagerCommandFileProcessor {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.dynamicservice.CommandFileProcessor");

    private final DynamicServiceMBeanManager mbeanManager;

    @Inject
    public DynamicServiceManagerCommandFileProcessor(DynamicServiceMBeanManager mbeanManager) {
        this.mbeanManager = mbeanManager;
    }

    /**
     * @return how many commands succeeded and how many failed
     */
    public int[] processCommands(File commandsFile, File resultsFile) {
        int ok = 0;
        int failed = 0;
        // FileWriter without append replaces any earlier results file.
        try (BufferedReader in = new BufferedReader(new FileReader(commandsFile));
             PrintWriter out = new PrintWriter(new FileWriter(resultsFile))) {
            String line;
            while ((line = in.readLine()) != null) {
                String command = line.trim();
                if (command.length() == 0 || command.startsWith("#")) {
                    continue;
                }
                try {
                    // Words split on runs of whitespace, so no argument can contain a space.
                    // "invoke d:type=X reload now" gives operation reload with the argument "now".
                    Object result = run(command.split("\\s+"));
                    out.println("OK " + command + (result == null ? "" : " -> " + result));
                    ok++;
                } catch (Exception e) {
                    out.println("FAILED " + command + " : " + e);
                    failed++;
                }
            }
        } catch (IOException e) {
            logger.error("Could not process command file " + commandsFile, e);
        }
        return new int[]{ok, failed};
    }

    private Object run(String[] words) throws Exception {
        // Every command needs a verb, an object name and a target.
        if (words.length < 3) {
            throw new IllegalArgumentException("too few words");
        }
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName(words[1]);
        // The name may be known to this manager or only to the platform server.
        if (!mbeanManager.isRegistered(name) && !server.isRegistered(name)) {
            throw new IllegalArgumentException("no MBean " + name);
        }
        if ("invoke".equals(words[0])) {
            String[] args = Arrays.copyOfRange(words, 3, words.length);
            // Every argument is passed as text, so the signature is String repeated once per
            // argument.
            String[] signature = new String[args.length];
            Arrays.fill(signature, String.class.getName());
            return server.invoke(name, words[2], args, signature);
        }
        // A set with any other word count falls through to the unknown-command error.
        if ("set".equals(words[0]) && words.length == 4) {
            Object value = words[3];
            for (MBeanAttributeInfo info : server.getMBeanInfo(name).getAttributes()) {
                // Only boolean attributes are converted, and every other value is passed as a
                // String.
                if (info.getName().equals(words[2]) && "boolean".equals(info.getType())) {
                    value = Boolean.valueOf(words[3]);
                }
            }
            server.setAttribute(name, new Attribute(words[2], value));
            return null;
        }
        throw new IllegalArgumentException("unknown command " + words[0]);
    }
}
