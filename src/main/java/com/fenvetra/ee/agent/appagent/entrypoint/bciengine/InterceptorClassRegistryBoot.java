package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Interceptors bound by class rather than by instance: the registry makes one instance of the class
 * (through its no-argument constructor) the first time instrumented code needs it, and keeps it.
 */
public class InterceptorClassRegistryBoot {

    private static final ConcurrentHashMap<String, Class<?>> CLASSES = new ConcurrentHashMap<String, Class<?>>();
    private static final ConcurrentHashMap<String, AMethodInterceptor> INSTANCES =
            new ConcurrentHashMap<String, AMethodInterceptor>();

    private InterceptorClassRegistryBoot() {
    }

    /**
     * Binds an interceptor class under a name, normally its class name. Binding another class under
     * the same name drops the instance made from the earlier one.
     */
    public static void bindClass(String name, Class<?> interceptorClass) {
        if (name == null || interceptorClass == null) {
            return;
        }
        Class<?> previous = CLASSES.put(name, interceptorClass);
        if (previous != null && previous != interceptorClass) {
            INSTANCES.remove(name);
        }
    }

    /**
     * The instance for the class bound under this name, made on first use; null when nothing is
     * bound or the class cannot be made into an interceptor.
     */
    public static AMethodInterceptor getInterceptor(String name) {
        AMethodInterceptor instance = INSTANCES.get(name);
        if (instance != null) {
            return instance;
        }
        Class<?> cls = CLASSES.get(name);
        if (cls == null || !AMethodInterceptor.class.isAssignableFrom(cls)) {
            return null;
        }
        try {
            AMethodInterceptor created = (AMethodInterceptor) cls.getDeclaredConstructor().newInstance();
            AMethodInterceptor raced = INSTANCES.putIfAbsent(name, created);
            return raced != null ? raced : created;
        } catch (Throwable t) {
            BaseMethodInterceptorDelegatorBoot.logWarn("Could not create interceptor " + cls.getName(), t);
            return null;
        }
    }
}
