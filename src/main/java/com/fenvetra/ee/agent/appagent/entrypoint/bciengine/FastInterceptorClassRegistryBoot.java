package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the bound instances of the fast interceptors by their class name. A rule names its
 * interceptor by class; instrumented code reaches the instance bound here for that class. Binding
 * again replaces the instance bound before.
 */
public class FastInterceptorClassRegistryBoot {

    /**
     * Keyed by the instance's runtime class name, so a lookup must use that exact name.
     */
    private static final ConcurrentHashMap<String, AMethodInterceptor> INSTANCES_BY_CLASS =
            new ConcurrentHashMap<String, AMethodInterceptor>();

    private FastInterceptorClassRegistryBoot() {
    }

    /**
     * Binds an interceptor instance under its class name. A null instance (an injector that could
     * not build it) is ignored.
     */
    public static void bindFastInterceptorInstance(AMethodInterceptor interceptor) {
        if (interceptor != null) {
            // An earlier instance is replaced. The version bump makes cached interceptor arrays
            // resolve again, so the new instance is used.
            INSTANCES_BY_CLASS.put(interceptor.getClass().getName(), interceptor);
            BaseMethodInterceptorDelegatorBoot.bindingsChanged();
        }
    }

    /**
     * The instance bound for this interceptor class, or null.
     */
    public static AMethodInterceptor getFastInterceptorInstance(String interceptorClassName) {
        return INSTANCES_BY_CLASS.get(interceptorClassName);
    }

    /**
     * Removes the instance bound for this class, so the rules naming it call nothing any more.
     */
    public static void unbindFastInterceptorInstance(String interceptorClassName) {
        // The version is bumped only when something was removed, so unbinding an unknown name
        // keeps the cached resolutions.
        if (INSTANCES_BY_CLASS.remove(interceptorClassName) != null) {
            BaseMethodInterceptorDelegatorBoot.bindingsChanged();
        }
    }

    public static int getActivityProducerOutgoingCorrelationInterceptorId() {
        return FastInterceptorClassRegistry.getActivityProducerOutgoingCorrelationInterceptorId();
    }

    public static int getActivityProducerInProcessCorrelationInterceptorId() {
        return FastInterceptorClassRegistry.getActivityProducerInProcessCorrelationInterceptorId();
    }

    public static int getActivityProcessingLoopInterceptorId() {
        return FastInterceptorClassRegistry.getActivityProcessingLoopInterceptorId();
    }
}
