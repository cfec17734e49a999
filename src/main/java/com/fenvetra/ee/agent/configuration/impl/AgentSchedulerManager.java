package com.fenvetra.ee.agent.configuration.impl;

import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.spi.IAgentScheduledThreadPoolExecutor;

/**
 * The process-wide scheduler manager. The kernel calls init once at construction (the proxy's
 * control server calls initProxyCoreScheduler before any node starts); afterwards every part of
 * the agent reaches the same pools through these static methods.
 */
public final class AgentSchedulerManager {

    /**
     * Created when the class loads and never replaced, so the same instance survives shutdownNow
     * and a later init.
     */
    private static final AgentSchedulerManagerInstance INSTANCE = new AgentSchedulerManagerInstance();
    /**
     * Written only under the class lock; volatile lets unlocked readers see the latest value.
     */
    private static volatile boolean initialized;

    private AgentSchedulerManager() {
    }

    /**
     * Creates the agent's pools once; later calls return the same manager without creating more.
     */
    public static synchronized IAgentSchedulerManager init(ILogger logger, AgentSchedulerThreadPoolExecutorFactory factory) {
        // Repeat calls ignore their logger and factory arguments.
        if (!initialized) {
            INSTANCE.init(logger, factory);
            initialized = true;
        }
        return INSTANCE;
    }

    public static IAgentSchedulerManager getInstance() {
        return INSTANCE;
    }

    /**
     * Not guarded by initialized; every call goes straight to the instance.
     */
    public static void initProxyCoreScheduler(int reqThreadCount, ILogger logger, AgentSchedulerThreadPoolExecutorFactory factory) {
        INSTANCE.initProxyCoreScheduler(reqThreadCount, logger, factory);
    }

    /**
     * Not guarded by initialized; every call goes straight to the instance.
     */
    public static void initProxySchedulers(int asyncMsgThreadCount, int asyncReqThreadCount, int shutdownReqThreadCount, ILogger logger) {
        INSTANCE.initProxySchedulers(asyncMsgThreadCount, asyncReqThreadCount, shutdownReqThreadCount, logger);
    }

    public static IAgentScheduledThreadPoolExecutor getAgentGlobalScheduler() {
        return INSTANCE.getAgentGlobalScheduler();
    }

    public static IAgentScheduledExecutorService getProxyAsyncMsgProcessor() {
        return INSTANCE.getProxyAsyncMsgProcessor();
    }

    public static IAgentScheduledExecutorService getProxyAsyncReqProcessor() {
        return INSTANCE.getProxyAsyncReqProcessor();
    }

    public static IAgentScheduledExecutorService getProxyShutdownReqProcessor() {
        return INSTANCE.getProxyShutdownReqProcessor();
    }

    public static IAgentScheduledExecutorService getProxyControlReqProcessor() {
        return INSTANCE.getProxyControlReqProcessor();
    }

    /**
     * Stops every pool; a later init creates them again.
     */
    public static synchronized void shutdownNow() {
        try {
            INSTANCE.shutdownNow();
        } finally {
            // In finally, so the next init creates the pools again even if the shutdown threw.
            initialized = false;
        }
    }
}
