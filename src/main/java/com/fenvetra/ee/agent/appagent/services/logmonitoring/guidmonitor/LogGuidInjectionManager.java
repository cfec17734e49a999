/*
 * Tags the current transaction's request guid into the diagnostic context of up to three logging
 * frameworks when a transaction starts, and removes it when it ends. onStart formats the guid once
 * per framework and passes it under a fixed key to LogGuidInjectionReflector, using one
 * LogGuidInjector per framework. Each failed tag raises that framework's counter, and on the sixth
 * failure the framework is marked skipped. onEnd untags only frameworks that are not skipped, so
 * the skip flags are state shared between the two calls. reset clears the counters and flags so
 * that all frameworks are tried again.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.concurrent.atomic.AtomicInteger;

public class LogGuidInjectionManager implements LogGuidInjectionConstants {
    /**
     * Slot numbers into the reflector's three-element caches; each injector needs a distinct value
     * from 0 to 2, or lookups for one framework would return another framework's cached class or
     * method.
     */
    public static final int LOG4J_CACHE_INDEX = 0;
    public static final int SLF4J_CACHE_INDEX = 1;
    public static final int LOG4J2_CACHE_INDEX = 2;

    private static final String LOG4J_MDC_CLASS_NAME = "org.apache.log4j.MDC";
    private static final String LOG4J_MDC_PUT_METHOD_NAME = "put";
    /**
     * log4j's put takes an Object value, unlike the String-typed put of the other two frameworks,
     * so the method lookup must use these exact parameter types.
     */
    private static final Class[] LOG4J_MDC_PUT_METHOD_ARG_TYPES = new Class[]{
            String.class, Object.class
    };
    private static final String LOG4J_MDC_REMOVE_METHOD_NAME = "remove";
    private static final Class[] LOG4J_MDC_REMOVE_METHOD_ARG_TYPES = new Class[]{
            String.class
    };
    protected final LogGuidInjector log4jInjector = new LogGuidInjector(LOG4J_MDC_CLASS_NAME, LOG4J_MDC_PUT_METHOD_NAME, LOG4J_MDC_PUT_METHOD_ARG_TYPES,
            LOG4J_MDC_REMOVE_METHOD_NAME, LOG4J_MDC_REMOVE_METHOD_ARG_TYPES, LOG4J_CACHE_INDEX);

    private static final String SLF4J_MDC_CLASS_NAME = "org.slf4j.MDC";
    private static final String SLF4J_MDC_PUT_METHOD_NAME = "put";
    private static final Class[] SLF4J_MDC_PUT_METHOD_ARG_TYPES = new Class[]{
            String.class, String.class
    };
    private static final String SLF4J_MDC_REMOVE_METHOD_NAME = "remove";
    private static final Class[] SLF4J_MDC_REMOVE_METHOD_ARG_TYPES = new Class[]{
            String.class
    };
    protected final LogGuidInjector slf4jInjector = new LogGuidInjector(SLF4J_MDC_CLASS_NAME, SLF4J_MDC_PUT_METHOD_NAME, SLF4J_MDC_PUT_METHOD_ARG_TYPES,
            SLF4J_MDC_REMOVE_METHOD_NAME, SLF4J_MDC_REMOVE_METHOD_ARG_TYPES, SLF4J_CACHE_INDEX);

    // log4j2 keeps its mapped diagnostic context in ThreadContext
    private static final String LOG4J2_MDC_CLASS_NAME = "org.apache.logging.log4j.ThreadContext";
    private static final String LOG4J2_MDC_PUT_METHOD_NAME = "put";
    private static final Class[] LOG4J2_MDC_PUT_METHOD_ARG_TYPES = new Class[]{
            String.class, String.class
    };
    private static final String LOG4J2_MDC_REMOVE_METHOD_NAME = "remove";
    private static final Class[] LOG4J2_MDC_REMOVE_METHOD_ARG_TYPES = new Class[]{
            String.class
    };
    protected final LogGuidInjector log4j2Injector = new LogGuidInjector(LOG4J2_MDC_CLASS_NAME, LOG4J2_MDC_PUT_METHOD_NAME, LOG4J2_MDC_PUT_METHOD_ARG_TYPES,
            LOG4J2_MDC_REMOVE_METHOD_NAME, LOG4J2_MDC_REMOVE_METHOD_ARG_TYPES, LOG4J2_CACHE_INDEX);

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.LogGuidInjectionManager");
    protected static final String LOGGER_FORMAT = "No longer attempting to inject BT guid for %s after %s failures.";
    /**
     * The same key is used for put and remove, so the entry written in onStart is the one cleared
     * in onEnd.
     */
    private static final String MDC_KEY = "AD.requestGUID";
    /**
     * Only failed tags in onStart raise these counters; failed untags in onEnd are not counted.
     */
    private final AtomicInteger log4jFailCount = new AtomicInteger(0);
    private final AtomicInteger slf4jFailCount = new AtomicInteger(0);
    private final AtomicInteger log4j2FailCount = new AtomicInteger(0);

    private boolean skipLog4j = false;
    private boolean skipSlf4j = false;
    private boolean skipLog4j2 = false;

    /**
     * Tags the guid for each log framework; a framework is skipped and the fact logged
     * once it has failed more than five times.
     */
    public void onStart(ICurrentTransactionContext currentTransactionContext) {
        // Fetched once so that all three frameworks receive the same guid.
        final String guid = currentTransactionContext.getOrCreateRequestGuid();
        boolean result;
        if (!skipLog4j) {
            result = LogGuidInjectionReflector.safeTag(log4jInjector, MDC_KEY,
                    String.format(LogGuidInjectionConstants.DEFAULT_FORMAT_STRING, guid));
            // Because of short-circuit evaluation, the counter grows only on a failed tag.
            // Failures one to five keep the framework active, while the sixth returns true, logs a
            // message such as "... for log4j after 6 failures." and sets the skip flag. The
            // failures need not be consecutive, since a success never lowers the count.
            if (!result && checkFailureAndIncrement(log4jFailCount)) {
                logger.info(String.format(LOGGER_FORMAT, "log4j", this.log4jFailCount) );
                skipLog4j = true;
            }
        }
        if (!skipSlf4j) {
            result = LogGuidInjectionReflector.safeTag(slf4jInjector, MDC_KEY,
                    String.format(LogGuidInjectionConstants.DEFAULT_FORMAT_STRING, guid));
            if (!result && checkFailureAndIncrement(slf4jFailCount)) {
                logger.info(String.format(LOGGER_FORMAT, "slf4j", this.slf4jFailCount) );
                skipSlf4j = true;
            }
        }
        if (!skipLog4j2) {
            result = LogGuidInjectionReflector.safeTag(log4j2Injector, MDC_KEY,
                    String.format(LogGuidInjectionConstants.DEFAULT_FORMAT_STRING, guid));
            if (!result && checkFailureAndIncrement(log4j2FailCount)) {
                logger.info(String.format(LOGGER_FORMAT, "log4j2", this.log4j2FailCount) );
                skipLog4j2 = true;
            }
        }
    }

    /**
     * Mirrors onStart: a framework skipped there is not untagged here, while one that failed to
     * tag but is still under the limit is still untagged, and the result of that call is
     * discarded.
     */
    public void onEnd() {
        if (!skipLog4j) {
            LogGuidInjectionReflector.safeUnTag(log4jInjector, MDC_KEY);
        }
        if (!skipSlf4j) {
            LogGuidInjectionReflector.safeUnTag(slf4jInjector, MDC_KEY);
        }
        if (!skipLog4j2) {
            LogGuidInjectionReflector.safeUnTag(log4j2Injector, MDC_KEY);
        }
    }

    /**
     * After this, the next onStart tries all three frameworks again, each with a fresh allowance
     * of five failures.
     */
    public void reset() {
        this.log4jFailCount.set(0);
        this.slf4jFailCount.set(0);
        this.log4j2FailCount.set(0);
        this.skipLog4j = false;
        this.skipSlf4j = false;
        this.skipLog4j2 = false;
    }

    /**
     * Increments before comparing, so the call that moves the count from 5 to 6 is the first to
     * report true; later calls would also report true, but onStart stops calling once the skip
     * flag is set.
     */
    protected boolean checkFailureAndIncrement(AtomicInteger failureCount) {
        return failureCount.incrementAndGet() > 5;
    }
    protected boolean reachFailureLimit(AtomicInteger failureCount) {
        return failureCount.get() > 5;
    }
}
