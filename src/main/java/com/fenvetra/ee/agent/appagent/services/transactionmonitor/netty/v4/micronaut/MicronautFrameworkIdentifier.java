package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.micronaut;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Tells whether the application runs on Micronaut, whose HTTP server is built on Netty: the
 * Micronaut interceptors on Netty classes only act then, leaving plain Netty applications to the
 * Netty interceptors. Micronaut is recognised once its application class is visible to the
 * calling (application) thread; until then every call looks again.
 */
@Singleton
public class MicronautFrameworkIdentifier {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.micronaut.MicronautFrameworkIdentifier");

    static final String MICRONAUT_MARKER_CLASS = "io.micronaut.runtime.Micronaut";

    private volatile boolean micronautFound;

    @Inject
    public MicronautFrameworkIdentifier() {
    }

    public boolean isMicronautFrameworkBeingUsed() {
        // Once found, the result is never reset, and later calls skip the class lookup.
        if (micronautFound) {
            return true;
        }
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // A missing context loader gives false without caching it, so a later call on another
        // thread can still find Micronaut.
        if (loader == null) {
            return false;
        }
        try {
            // With initialize=false, Micronaut's static initialisers are not run. A failure is not
            // cached, so every call on a thread without Micronaut repeats this lookup.
            Class.forName(MICRONAUT_MARKER_CLASS, false, loader);
            micronautFound = true;
            logger.info("Micronaut framework identified");
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
