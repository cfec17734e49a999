/*
 * Creates agent executors through AgentExecutorFactory, each with its own thread factory. That
 * factory numbers thread names, makes threads daemons and registers each thread with the shared
 * listener list. Through reflection it also clears the threads' inherited thread-local map and
 * replaces their inherited access control context. init must run first: it stores the logger,
 * resolves the Thread fields and captures the replacement context in the calling thread. If the
 * security manager is reported removed, only the thread-local field is used.
 */
package com.fenvetra.ee.agent.configuration.impl;

import com.fenvetra.ee.agent.configuration.spi.AgentThreadListener;
import com.fenvetra.ee.agent.util.AgentSystemUtil;
import com.fenvetra.ee.agent.util.thread.AgentThread;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.collections.bounded.safety.ICustomAction;
import com.fenvetra.ee.util.javaspecific.scheduler.AgentExecutorFactory;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.IAgentScheduledThreadPoolExecutor;

import java.lang.reflect.Field;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.ProtectionDomain;
import java.util.List;
import java.util.concurrent.ThreadFactory;

/**
 * Factory responsible for creating the thread pools for the agent <p/> Needs to reflectively access some of the threading classes to ensure that threads of the agent do not
 * inherit the security context of the code that started the thread.
 */
public class AgentSchedulerThreadPoolExecutorFactory {
    /**
     * Names of private JDK fields looked up reflectively; the two access control context names
     * cover two JVM layouts, tried in that order.
     */
    private final String INHERITABLE_THREAD_LOCALS = "inheritableThreadLocals";
    private final String IBM_ACCESS_CONTROL_CONTEXT = "accessControlContext";
    private final String INHERITED_ACCESS_CONTROL_CONTEXT = "inheritedAccessControlContext";
    private final String ACC_PROTECTION_DOMAIN_ARRAY_FIELD = "context";

    private ILogger logger;

    /**
     * Either a context holding only this class loader's protection domain or, failing that, the
     * init caller's own context; it stays null when the security manager is reported removed, and
     * then threads keep their inherited context.
     */
    private AccessControlContext defaultCleanContext;
    private Field inheritableThreadLocalsField;
    private Field inheritedAccessControlContextField;
    private final AgentExecutorFactory executorFactory;

    public AgentSchedulerThreadPoolExecutorFactory(final AgentExecutorFactory executorFactory) {
        this.executorFactory = executorFactory;
    }

    /**
     * Public plain variant; the bounded and non-pausing variants below are package-private and
     * used by AgentSchedulerManagerInstance.
     */
    public IAgentScheduledThreadPoolExecutor createExecutor(int poolSize, final String name, final List<AgentThreadListener> agentThreadListeners, ILogger logger) {
        return executorFactory.newScheduledThreadPool(poolSize, createThreadFactory(name, agentThreadListeners),logger);
    }

    IAgentScheduledThreadPoolExecutor createExecutor(int poolSize, int maxTasksAllowed,final BoundsPolicy policy,final ICustomAction customAction,final String name, final List<AgentThreadListener> agentThreadListeners, ILogger logger) {
        return executorFactory.newScheduledThreadPool(poolSize,maxTasksAllowed,policy,customAction,createThreadFactory(name, agentThreadListeners),logger);
    }

    IAgentScheduledThreadPoolExecutor createNonPauseExecutor(int poolSize, ILogger logger,final String name, final List<AgentThreadListener> agentThreadListeners) {
        return executorFactory.newNonPausedScheduledThreadPool(poolSize, createThreadFactory(name, agentThreadListeners), logger);
    }
    private ThreadFactory createThreadFactory(final String name, final List<AgentThreadListener> agentThreadListeners) {
        return new ThreadFactory() {
            // Counter per thread factory, and each create call makes a new factory, so every pool
            // numbers its threads from 0, for example "AD Thread-Hotspot Processor0".
            int i = 0;

            public Thread newThread(Runnable r) {
                // Parent context is stripped before the thread is returned to the executor, and so
                // before it starts.
                Thread t = removeParentContext(new AgentThread(r, name + i++));
                // Daemon threads do not keep the JVM alive at exit.
                t.setDaemon(true);
                for (AgentThreadListener listener : agentThreadListeners) {
                    listener.registerThread(t);
                }
                return t;
            }
        };
    }

    /**
     * Each reflective step is skipped when its field was not resolved, so without init this
     * changes only the context class loader.
     */
    private Thread removeParentContext(final Thread t) {
        try {
            if (inheritedAccessControlContextField != null && defaultCleanContext != null) {
                inheritedAccessControlContextField.set(t, defaultCleanContext);
            }
            if (inheritableThreadLocalsField != null) {
                // Nulling this field drops the thread-local values the new thread would otherwise
                // inherit from whichever thread triggered its creation.
                inheritableThreadLocalsField.set(t, null);
            }

        } catch (IllegalAccessException e) {
            logger.warn("Could not set field in class Thread.", e);
        }
        // Optionally makes the agent's own class loader the thread's context loader instead of the
        // creator's.
        if (AgentSystemUtil.useAgentClassLoaderAsContext()) {
            t.setContextClassLoader(AgentSchedulerThreadPoolExecutorFactory.class.getClassLoader());
        }
        return t;
    }

    /**
     * Synchronized so that concurrent init calls do not interleave their field setup.
     */
    public synchronized void init(ILogger logger) {
        this.logger = logger;

        try {
            inheritableThreadLocalsField = Thread.class.getDeclaredField(INHERITABLE_THREAD_LOCALS);
            inheritableThreadLocalsField.setAccessible(true);
        } catch (NoSuchFieldException e) {
            logger.warn("InheritableThreadLocals field in class Thread not found.", e);
        }

        // Returning here leaves the access control fields null, so removeParentContext only clears
        // thread locals.
        if (AgentSystemUtil.isSecurityManagerRemoved()) {
           return;
        }

        initializeAccessControlFields();
    }

    /**
     * Resolves the Thread field under its first name, then its alternate name. It then reads the
     * private ProtectionDomain array of the current context and builds a one-domain context from
     * the first domain whose class loader is this class's loader.
     */
    private void initializeAccessControlFields() {
        // Try the sun model
        try {
            inheritedAccessControlContextField = Thread.class.getDeclaredField(INHERITED_ACCESS_CONTROL_CONTEXT);
            inheritedAccessControlContextField.setAccessible(true);
        } catch (NoSuchFieldException e) {
            // Try the IBM model
            try {
                inheritedAccessControlContextField = Thread.class.getDeclaredField(IBM_ACCESS_CONTROL_CONTEXT);
                inheritedAccessControlContextField.setAccessible(true);
            } catch (NoSuchFieldException e1) {
                logger.warn("InheritedAccessControlContext field in class Thread not found.", e1);
            }
        }

        // Grab the current Access Control Context
        AccessControlContext parentACC = AccessController.getContext();
        // Save off the parents ProtectionDomain[]
        try {
            Field arrayField = AccessControlContext.class.getDeclaredField(ACC_PROTECTION_DOMAIN_ARRAY_FIELD);
            arrayField.setAccessible(true);

            final ProtectionDomain[] protectionDomains =  (ProtectionDomain[]) arrayField.get(parentACC );

            if(protectionDomains != null) {
                //Look for the agent protection domain based on the agent's classloader.
                final ClassLoader targetClassLoader = AgentSchedulerThreadPoolExecutorFactory.class.getClassLoader();
                for(ProtectionDomain domain : protectionDomains) {
                    if(domain.getClassLoader() == targetClassLoader) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Found Agent ProtectionDomain and creating new AccessControlContext");
                        }
                        defaultCleanContext = new AccessControlContext(new ProtectionDomain[] {domain});
                        // Only the first matching domain is used.
                        break;
                    }
                }
            } else if (logger != null) {
                logger.warn(String.format("Unable to find ProtectionDomain array for %s", parentACC));
            }
        } catch (NoSuchFieldException e) {
            logger.warn("Could not find field in class AccessControlContext", e);
        } catch (IllegalAccessException e) {
           logger.warn("Error creating default ProtectionDomain.", e);
        }

        // Reached when the array was null, unreadable or had no domain from this class loader.
        if(defaultCleanContext == null){
            defaultCleanContext = parentACC;
            logger.warn("Unable to create default AccessControlContext, will use parent's AccessControlContext.");
        }
    }
}
