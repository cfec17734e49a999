package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Holds the packages of message senders whose read-only messages may be made writable so that
 * the correlation header can be added on send (JMSMessageReflector.setHeader).
 */
public class JMSExitPointDelegate {

    /**
     * The set is replaced whole and never changed in place. It is volatile, so readers see the
     * latest set without locking. It starts empty.
     */
    private static volatile Set<String> packagesWhichAllowRewriting = Collections.emptySet();

    private JMSExitPointDelegate() {
    }

    public static Set<String> getPackagesWhichAllowRewriting() {
        return packagesWhichAllowRewriting;
    }

    /**
     * Sets the packages from a comma separated list.
     */
    public static void setPackagesWhichAllowRewriting(String commaSeparatedPackages) {
        // For example, " com.a, ,com.b,com.a" gives {com.a, com.b}: entries are trimmed, blanks
        // are dropped and duplicates are kept once, in first-seen order. Null gives the empty set.
        Set<String> packages = new LinkedHashSet<String>();
        if (commaSeparatedPackages != null) {
            for (String p : commaSeparatedPackages.split(",")) {
                if (!p.trim().isEmpty()) {
                    packages.add(p.trim());
                }
            }
        }
        packagesWhichAllowRewriting = Collections.unmodifiableSet(packages);
    }
}
