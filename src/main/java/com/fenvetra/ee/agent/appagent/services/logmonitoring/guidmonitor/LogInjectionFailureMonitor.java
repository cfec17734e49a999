/*
 * Keeps, for each logging framework, a failure counter per class loader in three bounded maps
 * built with the same scheduler manager, default size and limit property. checkFailedClassLoader
 * picks the map by the LogFrameworks value and returns the stored counter for the given loader, or
 * stores and returns a new zero counter. reset empties all three maps so that every loader starts
 * again at zero.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentWeakKeyIdentityHashMap;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class LogInjectionFailureMonitor {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.LogInjectionFailureMonitor");
    private final Map<ClassLoader, AtomicInteger> log4jFailedClassLoaders;
    private final Map<ClassLoader, AtomicInteger> log4j2FailedClassLoaders;
    private final Map<ClassLoader, AtomicInteger> slf4jFailedClassLoaders;
    private static final int DEFAULT_MAP_SIZE = 128;
    /**
     * One property name serves all three maps, so a single setting governs the limit of each.
     */
    private static final String LOG_INJECTION_FAILED_CLASSLOADER_MAP_LIMIT_PROPERTY = "LogInjection-FailedClassloaderMap-limit";

    @Inject
    public LogInjectionFailureMonitor(final IAgentSchedulerManager schedulerManager){
        this.log4jFailedClassLoaders = new BoundedConcurrentWeakKeyIdentityHashMap<ClassLoader, AtomicInteger>(
                schedulerManager, DEFAULT_MAP_SIZE, "TransactionMonitoringService", LOG_INJECTION_FAILED_CLASSLOADER_MAP_LIMIT_PROPERTY,
                null, logger);
        this.log4j2FailedClassLoaders = new BoundedConcurrentWeakKeyIdentityHashMap<ClassLoader, AtomicInteger>(
                schedulerManager, DEFAULT_MAP_SIZE, "TransactionMonitoringService", LOG_INJECTION_FAILED_CLASSLOADER_MAP_LIMIT_PROPERTY,
                null, logger);
        this.slf4jFailedClassLoaders = new BoundedConcurrentWeakKeyIdentityHashMap<ClassLoader, AtomicInteger>(
                schedulerManager, DEFAULT_MAP_SIZE, "TransactionMonitoringService", LOG_INJECTION_FAILED_CLASSLOADER_MAP_LIMIT_PROPERTY,
                null, logger);
    }

    /**
     * The first call for a loader creates its counter at 0, and later calls for the same loader
     * and framework return that stored counter, so the caller's increments accumulate. A null
     * framework fails with NullPointerException at the switch, and the default branch covers any
     * value not listed.
     */
    public AtomicInteger checkFailedClassLoader(ClassLoader classLoader, LogFrameworks logFrameworks) {
        switch (logFrameworks) {
            case log4j:
                return this.log4jFailedClassLoaders.computeIfAbsent(classLoader,cl -> new AtomicInteger(0));
            case log4j2:
                return this.log4j2FailedClassLoaders.computeIfAbsent(classLoader,cl -> new AtomicInteger(0));
            case slf4j:
                return this.slf4jFailedClassLoaders.computeIfAbsent(classLoader,cl -> new AtomicInteger(0));
            default:
                throw  new IllegalArgumentException("LogFrameworks not supported");
        }
    }

    /**
     * Counters handed out before this call are no longer in any map, so later calls receive new
     * zero counters.
     */
    public void reset() {
        this.log4jFailedClassLoaders.clear();
        this.log4j2FailedClassLoaders.clear();
        this.slf4jFailedClassLoaders.clear();
    }

    public enum LogFrameworks {
        log4j, log4j2, slf4j

    }
}
